/*
 * Hosts one WebView page and gives its JavaScript access to device features through the JsLoveApp
 * bridge, whose listener stores callback ids in this activity's fields and calls its helper
 * methods. Every reply goes through response, which turns a map plus a status into JSON and
 * evaluates callbackId(json) in the page on the UI thread. Requests that need a system dialog or
 * another activity leave their callback ids in fields or lists and are answered later from
 * onRequestPermissionsResult, onActivityResult or the SMS receiver. Those are matched by request
 * codes: 3 QR scan, 4 SMS consent, 5 location permission, 6 notification permission, 7 Google
 * sign-in.
 */
package ru.quavinia.android.ui;

import static java.util.Collections.singletonMap;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.quavinia.android.api.model.ShortcutModel;
import ru.quavinia.android.repository.NetworkRepository;
import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.vo.UrlPattern;

public class AppWebActivity extends FragmentActivity {

    /**
     * Set to this in onCreate; the listener uses it wherever a Context is needed.
     */
    Context context;
    /**
     * Also set to this in onCreate; the listener reads the content resolver through it and hands
     * it to the settings dialog.
     */
    Activity ownerActivity;
    WebView webView;
    BillingHelper billing;
    /**
     * Filled by onInitWebview with the sorted URL patterns, an init script and an expiry time.
     */
    final PatternsCache patternsCache = new PatternsCache();
    List<UrlPattern> urlPatterns;
    /**
     * Every page call waiting on the same location permission dialog; all are answered together
     * and then cleared under request code 5.
     */
    final List<String> locationCallbackIds = new ArrayList<>();
    /**
     * QR callers waiting on one scanner result; all get the same outcome and the list is cleared
     * under request code 3.
     */
    final List<String> qrCallbackIds = new ArrayList<>();

    /**
     * Single-slot callback ids: a second request of the same kind overwrites the first, so only
     * the latest caller receives the reply.
     */
    String orderError, eventCallbackId, registeredCallbackId, cameraCallbackId, attCallbackId, startUrl, locationTracker;
    String inAppInitCallbackId, inAppBuyCallbackId, consumeCallbackId, smsCallbackId, pushCallbackId;
    String oauthProvider, oauthCallbackId;
    JsLoveApp.Credentials oauthCredentials;
    /**
     * smsWaiting gates SMS replies. It is set when retrieval starts and cleared after one message
     * is delivered or on stop, so each start yields at most one sms reply.
     */
    boolean smsWaiting, showCameraChooser, attRequested, webViewLoaded;

    /**
     * Created lazily by registerSmsReceiver and kept, so the receiver is registered at most once
     * per activity.
     */
    private BroadcastReceiver smsReceiver;

    /**
     * Turns an unsuccessful task into an error reply to the current smsCallbackId, with the
     * exception's string form; success sends nothing here.
     */
    final OnCompleteListener<Void> smsListener = task -> {
        if (!task.isSuccessful()) {
            responseError(smsCallbackId, singletonMap("exception", String.valueOf(task.getException())));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppPreferences must be initialised before any getInstance call below, including the one
        // passed to NetworkRepository.
        AppPreferences.init(getApplicationContext());
        context = this;
        ownerActivity = this;
        NetworkRepository.getInstance(FirebaseRemoteConfig.getInstance(), AppPreferences.getInstance());
        billing = new BillingHelper(this);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is added before the first loadUrl, so the first page already sees a global
        // JsLoveApp object; it only works because JavaScript was enabled on the line above.
        webView.addJavascriptInterface(new JsLoveApp(new JsLoveAppListener(this)), "JsLoveApp");
        setContentView(webView);

        // The first page is the stored server URL or the fixed default; onInitWebview may later
        // load a different start URL.
        loadWebView(getStartUrl());
    }

    String getStartUrl() {
        String serverUrl = AppPreferences.getInstance().getServerUrl();
        // TextUtils.isEmpty is true for null as well as "", so both fall back to the default
        // address.
        return TextUtils.isEmpty(serverUrl) ? "https://dating.example" : serverUrl;
    }

    void loadWebView(String url) {
        webView.loadUrl(url);
    }

    /**
     * All success replies funnel through response with status success; responseError does the same
     * with status error.
     */
    void responseSuccess(String callbackId, Map<String, ?> params) {
        response(callbackId, params, "success");
    }

    void responseError(String callbackId, Map<String, ?> params) {
        response(callbackId, params, "error");
    }

    /**
     * Copies params so the caller's map is not changed, and the status key overwrites any status
     * the caller supplied. For example, responseDeviceId("cb", "x1") evaluates
     * cb({"deviceId":"x1","status":"success"}); key order may vary because a HashMap is used.
     */
    private void response(String callbackId, Map<String, ?> params, String status) {
        Map<String, Object> json = new HashMap<>(params);
        json.put("status", status);
        String script = callbackId + "(" + new Gson().toJson(json) + ")";
        // evaluateJavascript must run on the UI thread, and callers may be on the bridge thread or
        // a billing callback.
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    void responseDeviceId(String callbackId, String deviceId) {
        responseSuccess(callbackId, singletonMap("deviceId", deviceId));
    }

    void responseOtpHash(String callbackId, String hash) {
        responseSuccess(callbackId, singletonMap("hash", hash));
    }

    void responseSmsRetrieveStop(String callbackId) {
        responseSuccess(callbackId, new HashMap<>());
    }

    void responseAttStatus(String callbackId, boolean allowed) {
        responseSuccess(callbackId, singletonMap("allowed", allowed));
    }

    /**
     * The token arrives asynchronously; success replies with key token, and failure goes to
     * responsePushError with the exception.
     */
    void responsePushToken(String callbackId) {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> responseSuccess(callbackId, singletonMap("token", token)))
                .addOnFailureListener(e -> responsePushError(e, callbackId));
    }

    void responsePushError(Exception e, String callbackId) {
        // A null exception means the app itself decided notifications are off, and that case gets
        // a fixed message instead of e.getMessage().
        responseError(callbackId, singletonMap("exception", e != null ? e.getMessage() : "Notifications are disabled"));
    }

    /**
     * The three flags are sent in both outcomes. A null location turns the reply into an error
     * carrying only the flags, while a fix adds latitude, longitude and accuracy.
     */
    void responseLocation(String callbackId, Location location, boolean permissionGranted, boolean showRationale, boolean locationEnabled) {
        Map<String, Object> params = new HashMap<>();
        params.put("permissionGranted", permissionGranted);
        params.put("showRationale", showRationale);
        params.put("locationEnabled", locationEnabled);

        if (location == null) {
            responseError(callbackId, params);
            return;
        }

        params.put("latitude", location.getLatitude());
        params.put("longitude", location.getLongitude());
        params.put("accuracy", location.getAccuracy());
        responseSuccess(callbackId, params);
    }

    /**
     * onLocationGet calls this only after it has checked that a location permission is held and
     * location is enabled, which is why the replies below pass fixed flags true, false, true.
     */
    void requestLocation(String callbackId, JsLoveApp.LocationTimeout locationTimeout) {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // The network fix replaces the GPS one when there is no GPS fix or the network fix is
        // newer, so last ends up the most recent of the two or null.
        if (last == null || network != null && network.getTime() > last.getTime()) {
            last = network;
        }

        // age is the largest acceptable age of a cached fix in milliseconds. With no timeout it is
        // 0, and now - time < 0 is false, so a fresh fix is always requested.
        long age = locationTimeout != null ? locationTimeout.age : 0;
        // For example, age 60000 and a fix 30000 ms old gives 30000 < 60000, so the cached fix is
        // sent at once. A fix 90000 ms old instead waits for a new GPS update.
        if (last != null && System.currentTimeMillis() - last.getTime() < age) {
            responseLocation(callbackId, last, true, false, true);
        } else {
            // The single update is delivered on the main looper, and the callback replies with
            // whatever location it gets.
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER,
                    location -> responseLocation(callbackId, location, true, false, true), Looper.getMainLooper());
        }
    }

    void setLocationTracker(String locationTracker) {
        this.locationTracker = locationTracker;
    }

    /**
     * attRequested false means the page has just asked for permission, so allowed is stored as
     * true before reporting. Otherwise the stored value is reported unchanged.
     */
    void requestAttStatus(String callbackId) {
        if (!attRequested) {
            AppPreferences.getInstance().setAttAllowed(true);
        }

        responseAttStatus(callbackId, AppPreferences.getInstance().isAttAllowed());
    }

    void requestPushPermission(String callbackId) {
        pushCallbackId = callbackId;
        // Request code 6 routes the result to the push branch of onRequestPermissionsResult, which
        // answers pushCallbackId.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 6);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // granted is true if any single result was granted; e.g. coarse granted with fine denied
        // still counts, and an empty array from a cancelled dialog gives false.
        boolean granted = false;
        for (int result : grantResults) {
            granted |= result == PackageManager.PERMISSION_GRANTED;
        }

        // Code 5 is used by onLocationPermissionRequest. Every queued caller receives the same
        // granted flag, and the queue is emptied so the next dialog starts fresh.
        if (requestCode == 5) {
            for (String callbackId : locationCallbackIds) {
                responseSuccess(callbackId, singletonMap("granted", granted));
            }
            locationCallbackIds.clear();
        } else if (requestCode == 6) {
            // Code 6 replies with a push token when granted, or otherwise with the fixed
            // notifications-disabled error.
            if (granted) {
                responsePushToken(pushCallbackId);
            } else {
                responsePushError(null, pushCallbackId);
            }
        }
    }

    /**
     * Called on every SMS start; after the first call it returns early, so the one receiver serves
     * all later requests.
     */
    void registerSmsReceiver() {
        if (smsReceiver != null) {
            return;
        }

        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSmsRetrieved(intent.getExtras());
            }
        };
        // Only senders holding SmsRetriever.SEND_PERMISSION can deliver this broadcast, and
        // RECEIVER_EXPORTED lets it come from outside the app.
        registerReceiver(smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION, null, RECEIVER_EXPORTED);
    }

    /**
     * Messages that arrive while no request is waiting are dropped.
     */
    private void onSmsRetrieved(Bundle extras) {
        if (!smsWaiting) {
            return;
        }

        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        // A non-success status sends an error with the status code but leaves smsWaiting set, so a
        // later message can still answer.
        if (status.getStatusCode() != CommonStatusCodes.SUCCESS) {
            responseError(smsCallbackId, singletonMap("code", status.getStatusCode()));
        } else if (extras.containsKey(SmsRetriever.EXTRA_CONSENT_INTENT)) {
            // In the consent flow the message arrives only after the user approves in another
            // activity, whose result comes back under request code 4.
            startActivityForResult(extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT), 4);
        } else {
            responseSms(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
        }
    }

    /**
     * Clearing smsWaiting before replying makes this the only sms reply for the current start.
     */
    private void responseSms(String message) {
        if (smsWaiting) {
            smsWaiting = false;
            responseSuccess(smsCallbackId, singletonMap("sms", message));
        }
    }

    /**
     * oauthCredentials must already be set, as onNativeOauth does, because its clientId is used
     * for the ID token; the result returns under request code 7.
     */
    void startGoogleSignIn() {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(oauthCredentials.clientId)
                .build();
        startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), 7);
    }

    /**
     * Failures are only logged, and neither branch sends a reply to the page.
     */
    void launchInAppReview() {
        ReviewManager reviewManager = ReviewManagerFactory.create(this);
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewManager.launchReviewFlow(this, task.getResult());
            } else {
                Log.e("AppWebActivity", "requestReviewFlow failed", task.getException());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // text is null when the scan was cancelled, failed or returned no data; every queued
        // caller then gets an error with resultCode, otherwise the scanned text.
        if (requestCode == 3) {
            String text = resultCode == RESULT_OK && data != null ? data.getStringExtra("SCAN_RESULT") : null;
            for (String callbackId : qrCallbackIds) {
                if (text != null) {
                    responseSuccess(callbackId, singletonMap("text", text));
                } else {
                    responseError(callbackId, singletonMap("code", resultCode));
                }
            }
            qrCallbackIds.clear();
        } else if (requestCode == 4 && resultCode == RESULT_OK && data != null) {
            responseSms(data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE));
        } else if (requestCode == 7) {
            try {
                // getResult throws ApiException when sign-in failed or was cancelled, and the
                // catch replies with its status code; success sends provider, email and ID token.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                Map<String, Object> params = new HashMap<>();
                params.put("provider", oauthProvider);
                params.put("email", account.getEmail());
                params.put("token", account.getIdToken());
                responseSuccess(oauthCallbackId, params);
            } catch (ApiException e) {
                responseError(oauthCallbackId, singletonMap("code", e.getStatusCode()));
            }
        }
    }

    /**
     * The string is used directly as an Intent action. When no activity handles it, the failure is
     * only logged and nothing is sent to the page.
     */
    void handleAction(String action) {
        try {
            startActivity(new Intent(action));
        } catch (ActivityNotFoundException e) {
            Log.e("AppWebActivity", "No activity for action " + action, e);
        }
    }

    void processCallback(String callbackId) {
        Uri data = getIntent().getData();
        // Replies with the data URI of the intent that started this activity, such as a shortcut's
        // URL, or an empty string when there is none.
        responseSuccess(callbackId, singletonMap("url", data != null ? data.toString() : ""));
    }

    /**
     * Each shortcut reopens this activity with ACTION_VIEW and its URL, which processCallback
     * later reports. setDynamicShortcuts replaces the whole set, so an empty list removes all
     * dynamic shortcuts.
     */
    void setupShortcuts(List<ShortcutModel> shortcuts) {
        List<ShortcutInfo> infos = new ArrayList<>();
        for (ShortcutModel shortcut : shortcuts) {
            infos.add(new ShortcutInfo.Builder(this, shortcut.getId())
                    .setShortLabel(shortcut.getTitle())
                    .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(shortcut.getUrl()), this, AppWebActivity.class))
                    .build());
        }
        getSystemService(ShortcutManager.class).setDynamicShortcuts(infos);
    }

    /**
     * Read by clearHonorBadge to decide whether to reset the launcher badge.
     */
    String getDeviceBrand() {
        return Build.BRAND;
    }
}
