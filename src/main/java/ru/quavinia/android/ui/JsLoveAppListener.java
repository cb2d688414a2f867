/*
 * Carries out each bridge call against one AppWebActivity. It records the caller's callback id in
 * the activity's fields or queues, changes shared flags such as smsWaiting and attRequested, and
 * calls the activity or its BillingHelper, which later reply to the page. Calls arrive on
 * WebView's bridge thread, so many replies are posted through AppExecutors' main-thread executor
 * or runOnUiThread, while billing and several activity calls run directly on the calling thread.
 * Some requests finish later in the activity's result callbacks, keyed by request codes chosen
 * here: 3 for QR scans and 5 for location permission.
 */
package ru.quavinia.android.ui;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import ru.quavinia.android.AppExecutors;
import ru.quavinia.android.api.model.ShareModel;
import ru.quavinia.android.api.model.ShortcutModel;
import ru.quavinia.android.repository.PayInfoController;
import ru.quavinia.android.utils.AndroidUtils;
import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.utils.AppSignatureHelper;
import ru.quavinia.android.utils.PermissionUtils;
import ru.quavinia.android.utils.SMSAutoHelper;
import ru.quavinia.android.vo.UrlPattern;

class JsLoveAppListener implements JsLoveApp.Listener {

    /**
     * All state lives in the activity's package-private fields; this class keeps none of its own.
     */
    final AppWebActivity webActivity;

    JsLoveAppListener(AppWebActivity activity) {
        webActivity = activity;
    }

    @Override
    public void onOrderError(String orderError, String orderId) {
        webActivity.orderError = orderError;
    }

    @Override
    public void onEventSubscribe(String callbackId, String event, String params) {
        // Only the latest subscriber's callback id is kept.
        webActivity.eventCallbackId = callbackId;
    }

    @Override
    public void onInAppBuy(String callbackId, String productId, String json) {
        // Set before billing is called, because launchBillingFlow replies to this field.
        webActivity.inAppBuyCallbackId = callbackId;

        Log.d("AppWebActivity", "--------> onInAppBuy: productId = " + productId);
        // Relies on the type recorded by an earlier inAppInit; a product never queried is treated
        // as a one-time purchase.
        if (PayInfoController.isSubscription(productId)) {
            Log.d("AppWebActivity", "--------> product is subscription");

            int subscribeCount = webActivity.billing.getActiveSubscriptionCount();

            // A subscription flow starts only when no subscription is active. Otherwise a dialog
            // points the user to the store's subscription management page, and the buy callback
            // gets no reply.
            if (subscribeCount <= 0) {
                webActivity.billing.launchSubscription(productId, json);
            } else {
                ActiveSubDialog dialog = (ActiveSubDialog) webActivity.getSupportFragmentManager().findFragmentByTag("new_album_tag");
                // Looking up the tag first keeps repeated taps from stacking a second dialog.
                if (dialog == null){
                    new ActiveSubDialog()
                            .setUrl("https://play.google.com/store/account/subscriptions?package=com.example.dating")
                            .show(webActivity.getSupportFragmentManager(), "new_album_tag");
                }
            }
        } else {
            Log.d("AppWebActivity", "--------> product is inapp");

            webActivity.billing.launchPurchase(productId, json);
        }
    }

    @Override
    public void onInAppInit(String callbackId, List<String> productIds) {
        // queryProducts replies to this field, so it has to be set before the query.
        webActivity.inAppInitCallbackId = callbackId;

        Log.d("AppWebActivity", "---------> onInAppInit(): skus.length = " + productIds.size());

        for (String prodId: productIds) {
            Log.d("AppWebActivity", "---------> productId: = " + prodId);
        }

        webActivity.billing.queryProducts(productIds);
    }

    @Override
    public void onInAppQueryPurchases(String callbackId) {
        Log.d("AppWebActivity", "-----------> onInAppQueryPurchases(): isBillingConnected = " + webActivity.billing.isConnected());

        // connect queries purchases once the client is connected, so the explicit query runs only
        // when the client is already connected.
        if (!webActivity.billing.isConnected()) {
            webActivity.runOnUiThread(() -> {
                webActivity.billing.connect();
            });
        } else {
            webActivity.billing.queryPurchases();
        }

        // The empty success reply is posted right away and does not wait for the purchase query.
        webActivity.runOnUiThread(() -> {
            webActivity.responseSuccess(callbackId, new HashMap<>());
        });
    }

    @Override
    public void onInAppReview(String callbackId) {
        Log.d("AppWebActivity", "-------------> receive inAppReview callback id = " + callbackId);

        // The callback id is not stored, and launchInAppReview sends no reply.
        webActivity.launchInAppReview();
    }

    @Override
    public void onLocationPermissionRequest(String callbackId) {
        // Queued so that every caller waiting on the same dialog is answered under request code 5
        // in onRequestPermissionsResult.
        webActivity.locationCallbackIds.add(callbackId);
        ActivityCompat.requestPermissions(webActivity, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, 5);
        // onLocationGet reads this flag to tell apart a permission never asked for from one
        // already refused.
        AppPreferences.getInstance().setLocationPermissionAsked(true);
    }

    @Override
    public void onAction(String action) {
        webActivity.handleAction(action);
    }

    @Override
    public void onSmsRetrieveStop(String callbackId) {
        Log.d("AppWebActivity", "-----------> otpStatus: smsRetrieveStop()");

        // With smsWaiting cleared, the activity ignores any SMS that arrives afterwards.
        webActivity.smsWaiting = false;

        AppExecutors.getInstance().mainThread().execute(() -> {
            webActivity.responseSmsRetrieveStop(callbackId);
        });
    }

    @Override
    public void onSmsRetrieveHash(String callbackId) {
        Log.d("AppWebActivity", "-----------> otpStatus: smsRetrieveHash()");

        AppSignatureHelper appSignatureHelper = new AppSignatureHelper(webActivity.context);

        // Sends the first entry of the list that getAppSignatures returns.
        String otpHash = appSignatureHelper.getAppSignatures().get(0);

        Log.d("AppWebActivity", "-----------> otpStatus: otpHash = " + otpHash);

        AppExecutors.getInstance().mainThread().execute(() -> {
            webActivity.responseOtpHash(callbackId, otpHash);
        });
    }

    @Override
    public void onSmsRetrieveStart(String callbackId) {
        Log.d("AppWebActivity", "-----------> otpStatus: smsRetrieveStart()");

        // The flag and callback id must be set before starting, because the SMS receiver and
        // smsListener read them.
        webActivity.smsWaiting = true;
        webActivity.smsCallbackId = callbackId;
        webActivity.registerSmsReceiver();

        // Differs from onSmsOtpStart only in calling startRetriever instead of startUserConsent.
        new SMSAutoHelper(webActivity.smsListener, webActivity.context).startRetriever();
    }

    @Override
    public void onSmsOtpStop(String callbackId) {
        Log.d("AppWebActivity", "-----------> otpStatus: smsOtpStop()");
        // Unlike onSmsRetrieveStop, this sends no reply.
        webActivity.smsWaiting = false;
    }

    @Override
    public void onSmsOtpStart(String callbackId) {
        Log.d("AppWebActivity", "-----------> otpStatus: smsOtpStart() callbackId = " + callbackId);

        webActivity.smsWaiting = true;
        webActivity.smsCallbackId = callbackId;
        webActivity.registerSmsReceiver();

        new SMSAutoHelper(webActivity.smsListener, webActivity.context).startUserConsent();
    }

    @Override
    public void onShowCameraChooser(String callbackId) {
        Log.d("AppWebActivity", "----------> showCameraChooser()");

        // Both values are only recorded, and the page gets no reply here.
        webActivity.cameraCallbackId = callbackId;
        webActivity.showCameraChooser = true;
    }

    @Override
    public void onLocationGet(String callbackId, JsLoveApp.LocationTimeout locationTimeout) {
        Log.d("AppWebActivity", "---------------> onLocationGet()");

        boolean permissionDenied = false;
        // Permission counts as denied only when fine and coarse are both missing, so coarse alone
        // is enough to continue.
        if ((ContextCompat.checkSelfPermission(webActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(webActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            permissionDenied = true;
        }

        boolean shouldShowRequestPermissionRationale = PermissionUtils.shouldShowRationale(webActivity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        Log.d("AppWebActivity", "------------> shouldShowRequestPermission #1 = " + shouldShowRequestPermissionRationale);

        // Until the app has asked once, the rationale flag is forced to true; after that the
        // answer from PermissionUtils is used.
        shouldShowRequestPermissionRationale = AppPreferences.getInstance().isLocationPermissionAsked() ? shouldShowRequestPermissionRationale : true;

        Log.d("AppWebActivity", "------------> shouldShowRequestPermission #2 = " + shouldShowRequestPermissionRationale);

        boolean locationEnabled = AndroidUtils.isLocationEnabled(webActivity);

        Log.d("AppWebActivity", "---------------> onLocationGet()  permissionDenied = " + permissionDenied +
                " | shouldShowRequestPermission = " + shouldShowRequestPermissionRationale +
                " | settingsEnabled = " + locationEnabled);

        if (locationTimeout != null) {
            Log.d("AppWebActivity", "---------------> locationTimeout: timeout = " + locationTimeout.timeout + " | age = " + locationTimeout.age + " | accuracy = " + locationTimeout.accuracy);
        }

        // Either failure replies at once with a null location, which becomes an error carrying the
        // three flags; e.g. permission held but location off gives permissionGranted true and
        // locationEnabled false.
        if (permissionDenied || !locationEnabled) {

            Log.d("AppWebActivity", "-----------> responseLocation #4");

            webActivity.responseLocation(callbackId, null, !permissionDenied, shouldShowRequestPermissionRationale, locationEnabled);
        } else {
            Log.d("AppWebActivity", "-----------> requestLocation #2");

            // Both checks passed, so requestLocation may reuse a recent fix or wait for a new one.
            webActivity.requestLocation(callbackId, locationTimeout);
        }
    }

    @Override
    public void onRegisterCallback(String callbackId) {
        webActivity.registeredCallbackId = callbackId;
    }

    @Override
    public void onQrScan(String callbackId) {
        // Queued so one scanner result answers every waiting caller; code 3 has to match the check
        // in onActivityResult.
        webActivity.qrCallbackIds.add(callbackId);
        AndroidUtils.openQrScanner(webActivity, 3);
    }

    @Override
    public void onLocationTracker(String callbackId, String locationTracker) {
        webActivity.setLocationTracker(locationTracker);
    }

    @Override
    public void onPermissionState(String callbackId, int permissionState) {

    }

    @Override
    public void onAttRequest(String callbackId, boolean permissionRequested) {
        // A requested permission resets attRequested, so requestAttStatus stores allowed as true
        // and reports it. A refusal stores false and reports false.
        if (permissionRequested) {
            webActivity.attRequested = false;
            webActivity.requestAttStatus(callbackId);
        } else {
            AppPreferences.getInstance().setAttAllowed(false);
            AppExecutors.getInstance().mainThread().execute(() -> {
                webActivity.responseAttStatus(callbackId, false);
            });
        }
    }

    @Override
    public void onAttStatus(String callbackId, boolean attStatus) {
        // Only a true status does anything. It marks the request as made, so requestAttStatus
        // reports the stored value unchanged; false sends no reply.
        if (attStatus) {
            webActivity.attCallbackId = callbackId;
            webActivity.attRequested = true;
            webActivity.requestAttStatus(callbackId);
        }
    }

    @Override
    public void onPushToken(String callbackId) {
        webActivity.responsePushToken(callbackId);
    }

    @Override
    public void onPushTokenRefresh(final String callbackId) {
        // deleteToken runs off the bridge thread. The reply is posted as soon as the call returns,
        // without waiting on the Task it returns.
        new Thread(() -> {
            FirebaseMessaging.getInstance().deleteToken();
            webActivity.runOnUiThread(() -> {
                webActivity.responseSuccess(callbackId, new HashMap<>());
            });
        }).start();
    }

    @Override
    public void onNativeOauth(String provider, JsLoveApp.Credentials credentials, String callbackId) {
        Log.d("AppWebActivity", "-------> onNativeOauth() social = " + provider);

        // All three are stored before sign-in, because startGoogleSignIn reads the credentials and
        // onActivityResult reads the provider and callback id.
        webActivity.oauthCredentials = credentials;
        webActivity.oauthProvider = provider;
        webActivity.oauthCallbackId = callbackId;

        // Only the provider "gp" starts a flow; any other value gets no reply.
        switch (provider) {
            case "gp":
                webActivity.startGoogleSignIn();
                break;
        }
    }

    @Override
    public void onPushNotifClose(String callbackId, final String tagChat) {
        Log.d("AppWebActivity", "----------> pushNotifClose() notifTag = " + tagChat);

        NotificationManager notificationManager = (NotificationManager) webActivity.context.getSystemService(Context.NOTIFICATION_SERVICE);

       // getActiveNotifications needs API 23, so on older devices nothing is cleared.
       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notiList = notificationManager.getActiveNotifications();

            Log.d("AppWebActivity", "----------> notiList.size = " + notiList.length);

            for (int i = 0; i < notiList.length; i++) {
                Log.d("AppWebActivity", "-----------> notiList[i].getTag() = " + notiList[i].getTag());

                // Every active notification with this exact tag is cancelled by tag and id, and
                // each match also posts a badge reset.
                if (notiList[i].getTag() != null && notiList[i].getTag().equals(tagChat)) {
                    Log.d("AppWebActivity", "-----------> ");

                    int id = notiList[i].getId();
                    Log.d("AppWebActivity", "---------> clear notif: notifTag = " + tagChat + " | notifId = " + id);
                    notificationManager.cancel(tagChat, id);

                    AppExecutors.getInstance().mainThread().execute(() -> {
                        clearHonorBadge();
                    });
                }
            }
        }
    }

    private void clearHonorBadge() {
        // The reset runs only when the brand string contains one specific name in either of two
        // casings; other brands keep their badge.
        if(webActivity.getDeviceBrand().contains("honor") || webActivity.getDeviceBrand().contains("HONOR")) {
            Log.d("AppWebActivity", "--------. ShortcutBadger.applyCount(context, 0)");

            ShortcutBadger.applyCount(webActivity.context, 0);
        }
    }

    @Override
    public void onInitWebview(List<UrlPattern> urlPatterns, String callbackId, final String startUrlIfEmpty, ArrayList<ShortcutModel> shortcuts, ShareModel share) {
        Log.d("AppWebActivity", "--------> initWebview() callback: urlPatterns.size = " + urlPatterns.size());

        // The given start URL is stored and also loaded below, whatever value the page sent.
        webActivity.startUrl = startUrlIfEmpty;

        webActivity.urlPatterns = urlPatterns;
        // Sorts in place by descending priority, so the list stored on the activity is the sorted
        // one; e.g. priorities 1, 5, 3 become 5, 3, 1.
        Collections.sort(webActivity.urlPatterns, (first, second) -> Integer.compare(second.getPriority(), first.getPriority()));
        webActivity.patternsCache.setUrlPatterns(webActivity.urlPatterns);
        // The cache holds the callback id as a javascript: URL and expires 600000 ms, that is ten
        // minutes, after now.
        webActivity.patternsCache.setInitScript("javascript:" + callbackId);
        webActivity.patternsCache.setExpireTime(System.currentTimeMillis() + 600000);

        Log.d("AppWebActivity", "--------> startUrl = " + startUrlIfEmpty);

        Log.d("AppWebActivity", "--------> call loadWebView()");
        // loadUrl must run on the main thread, and webViewLoaded is set only after the load has
        // been issued there.
        AppExecutors.getInstance().mainThread().execute(() -> {
            webActivity.loadWebView(startUrlIfEmpty);

            webActivity.webViewLoaded = true;
        });

        // Runs on the bridge thread and replaces every dynamic shortcut with this list.
        webActivity.setupShortcuts(shortcuts);

        // The share settings are stored for later use rather than applied here.
        AppPreferences.getInstance().setShareModel(share);
    }

    @Override
    public void onPushRequestPermission(String callbackId) {
        int sdkVersion = Build.VERSION.SDK_INT;
        Log.d("AppWebActivity", "--------> onPushRequestPermission: Build.VERSION.SDK_INT = " + sdkVersion);

        // From API 33 notifications need a runtime permission, answered under request code 6 in
        // onRequestPermissionsResult. Older versions only check whether the user left
        // notifications enabled.
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            webActivity.requestPushPermission(callbackId);
        } else {
            boolean isEnabledByUser = NotificationManagerCompat.from(webActivity.getApplicationContext()).areNotificationsEnabled();

            Log.d("AppWebActivity", "---------> isPushEnabled = " + isEnabledByUser);

            if (isEnabledByUser) {
                Log.d("AppWebActivity", "---------> responsePushToken()");

                webActivity.responsePushToken(callbackId);
            } else {
                // A null exception yields the fixed notifications-disabled message.
                webActivity.responsePushError(null, callbackId);
            }
        }
    }

    @Override
    public void onDeviceIdGet(String callbackId) {
        // Read on the bridge thread; only the reply is posted to the main thread.
        final String deviceId = Settings.Secure.getString(webActivity.ownerActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        AppExecutors.getInstance().mainThread().execute(() -> {
            webActivity.responseDeviceId(callbackId, deviceId);
        });
    }

    @Override
    public void onException(String callbackId, Exception exception) {
        Map<String, String> params = new HashMap<>();

        // Only the message is sent, under the key exception, with status error.
        params.put("exception", exception.getMessage());

        webActivity.responseError(callbackId, params);
    }

    @Override
    public void onInAppConsume(String callbackId, String sku, final String oldSkuOrToken) {
        Log.d("AppWebActivity", "---------> onInAppConsume: productId = " + sku);

        // consume replies to this field, so it has to be set before the call.
        webActivity.consumeCallbackId = callbackId;
        webActivity.billing.consume(sku);
    }

    @Override
    public void onAdminSettings() {
        // Posted to the main thread because it shows a dialog.
        AppExecutors.getInstance().mainThread().execute(() -> {
            showAdminSettings();
        });
    }

    @Override
    public void onCallbackUrl(String callbackId) {
        AppExecutors.getInstance().mainThread().execute(() -> {
            handleCallbackUrl(callbackId);
        });
    }

    /**
     * getStartUrl re-reads the stored server URL, so a changed setting takes effect on this
     * reload.
     */
    private void loadStartPage() throws Exception {
        webActivity.webView.loadUrl(webActivity.getStartUrl());
    }

    private void showAdminSettings() {
        AppDebugHelper.getInstance().showSettingsDialog(webActivity.context, () -> {
            loadStartPage();
        }, new AppDebugHelper.SettingsChangeListener() {
            @Override
            public void onServerUrlChanged(String url) {
            }
        }, webActivity.ownerActivity);
    }

    /**
     * Replies with the data URI of the intent that started the activity, or an empty string when
     * it has none.
     */
    private void handleCallbackUrl(String callbackId) {
        webActivity.processCallback(callbackId);
    }
}
