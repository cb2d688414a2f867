package ru.quavinia.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.widget.*;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.waytohey.dating.R;

import java.util.Objects;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import ru.quavinia.android.utils.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class AppWebActivityTest {

    private AppWebActivity activity;
    private ShadowActivity shadow;
    private JsLoveApp page;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppWebActivity.class).setup().get();
        shadow = shadowOf(activity);
        page = (JsLoveApp) shadowOf(activity.webView).getJavascriptInterface("JsLoveApp");
    }

    private String answer() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private boolean answered(String text) {
        return answer().contains(text);
    }

    private String awaitNewAnswer(String old) throws InterruptedException {
        for (int i = 0; i < 100 && Objects.equals(old, answer()); i++) {
            Thread.sleep(50);
        }
        return answer();
    }

    private void sms(String extra, Parcelable value) {
        shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 1")
                .putExtra(extra, value));
    }

    private AlertDialog adminSettings(String url, boolean debug) {
        page.adminSettings();
        answer();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.web)).setText(url);
        ((CheckBox) dialog.findViewById(R.id.check_debug_session)).setChecked(debug);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answer();
        return dialog;
    }

    @Test
    public void startLoadsStartPage() {
        assertEquals("https://dating.example", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void initWebviewLoadsPageCachesPatternsAndPublishesShortcuts() {
        page.initWebview("init", "{\"urlPatterns\":[{\"priority\":1},{\"priority\":3}],\"startUrl\":\"https://a.example\","
                + "\"shortcuts\":[{\"id\":\"c\",\"title\":\"Chat\",\"url\":\"https://c.example\"}],\"share\":{\"text\":\"Join\"}}");
        answer();
        assertEquals("https://a.example", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(3, activity.patternsCache.urlPatterns.get(0).getPriority());
        assertEquals("https://c.example", activity.getSystemService(ShortcutManager.class)
                .getDynamicShortcuts().get(0).getIntent().getDataString());
        assertTrue(activity.getSharedPreferences("app_preferences", 0).getString("share_model", "").contains("Join"));
    }

    @Test
    public void deviceIdGetAnswersAndroidId() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        page.deviceIdGet("id");
        assertTrue(answered("\"deviceId\":\"device1\""));
    }

    @Test
    public void callbackUrlAnswersOpenedUrl() {
        page.callbackUrl("url");
        assertTrue(answered("\"url\":\"\""));
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://c.example")));
        page.callbackUrl("url");
        assertTrue(answered("\"url\":\"https://c.example\""));
    }

    @Test
    public void actionStartsActivityAndLogsUnknownOne() {
        page.action(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadow.getNextStartedActivity().getAction());
        shadowOf(activity.getApplication()).checkActivities(true);
        page.action("no.such.ACTION");
    }

    @Test
    public void attRequestAndStatus() {
        page.attRequest("att", false);
        page.attStatus("att", true);
        assertTrue(answered("\"allowed\":false"));
        page.attRequest("att", true);
        assertTrue(answered("\"allowed\":true"));
    }

    @Test
    public void unparsableJsonAnswersError() {
        page.locationGet("loc", "{timeout");
        assertTrue(answer().matches("loc\\(\\{\"exception\":.*\"status\":\"error\"}\\)"));
    }

    @Test
    public void adminSettingsSavesServerAndDebugSession() {
        AppPreferences.getInstance().setAdminCredentials("admin", "secret");
        AlertDialog dialog = adminSettings("https://t.example", true);
        assertEquals("secret", ((TextView) dialog.findViewById(R.id.password)).getText().toString());
        assertFalse(dialog.isShowing());
        assertEquals("https://t.example", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("XDEBUG_SESSION=PHPSTORM", CookieManager.getInstance().getCookie("https://t.example"));

        adminSettings("https://o.example", false);
        assertNull(AppPreferences.getInstance().getDebugSession());
    }

    @Test
    public void adminSettingsRefusesInvalidUrl() {
        assertTrue(adminSettings("https://", false).isShowing());
        assertEquals("Server URL is invalid !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inAppInitAnswersKnownProducts() {
        activity.billing.client.addProduct("vip", "subs");
        page.inAppInit("init", "[\"vip\",\"gold\"]");
        assertTrue(answered("{\"products\":{\"vip\":\"subs\"},\"status\":\"success\"}"));
    }

    @Test
    public void inAppBuyEndsUnpaidOrShowsActiveSubscription() {
        activity.billing.client.addProduct("coins", "inapp");
        activity.billing.client.addProduct("vip", "subs");
        page.inAppInit("init", "[\"coins\",\"vip\"]");
        page.inAppBuy("buy", "coins", "{}");
        assertTrue(answered("buy({\"code\":1,"));
        page.inAppBuy("buy2", "vip", "{}");
        assertTrue(answered("buy2({\"code\":1,"));

        activity.billing.client.addPurchase("vip");
        page.inAppQueryPurchases("query");
        for (int button : new int[]{R.id.control_button, R.id.ok_button}) {
            page.inAppBuy("buy3", "vip", "{}");
            answer();
            activity.getSupportFragmentManager().findFragmentByTag("new_album_tag")
                    .getView().findViewById(button).performClick();
            answer();
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("new_album_tag"));
        assertTrue(shadow.getNextStartedActivity().getDataString().contains("play.google.com/store/account/subscriptions"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void inAppQueryPurchasesConnectsAndAnswers() {
        page.inAppQueryPurchases("query");
        assertTrue(answered("success"));
        assertTrue(activity.billing.isConnected());
    }

    @Test
    public void inAppConsumeOwnedAndNotOwned() {
        activity.billing.client.addPurchase("coins");
        page.inAppConsume("consume", "coins", null);
        assertTrue(answered("success"));
        page.inAppConsume("consume", "coins", null);
        assertTrue(answered("{\"code\":8,\"status\":\"error\"}"));
    }

    @Test
    public void locationGetAnswersLastOrNewFix() {
        shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(System.currentTimeMillis());
        location.setLatitude(55.75);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        page.locationGet("loc", "{\"age\":60000}");
        assertTrue(answered("\"latitude\":55.75"));

        page.locationGet("loc2", "{\"age\":0}");
        location.setLatitude(59.93);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        assertTrue(answer().matches("loc2\\(.*\"latitude\":59.93.*"));
    }

    @Test
    public void locationGetDeniedOrSwitchedOffAnswersError() {
        page.locationGet("loc", "{}");
        assertTrue(answer().matches(".*\"permissionGranted\":false.*error.*"));
        shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        page.locationGet("loc", "{}");
        assertTrue(answer().matches(".*\"locationEnabled\":false.*error.*"));
    }

    @Test
    public void locationPermissionRequestAnswersGrant() {
        page.locationPermissionRequest("perm");
        assertEquals(5, shadow.getLastRequestedPermission().requestCode);
        assertTrue(AppPreferences.getInstance().isLocationPermissionAsked());
        activity.onRequestPermissionsResult(5, new String[2], new int[]{-1, 0});
        assertTrue(answered("perm({\"granted\":true"));
        page.locationPermissionRequest("perm2");
        activity.onRequestPermissionsResult(5, new String[2], new int[]{-1, -1});
        assertTrue(answered("perm2({\"granted\":false"));
    }

    @Test
    public void smsRetrieveStartSendsRetrievedSms() throws Exception {
        page.smsRetrieveStart("sms");
        assertTrue(awaitNewAnswer(null).contains("SmsRetriever.API is not available"));
        sms("other", null);
        assertTrue(answered("sms({\"sms\":\"Code 1\""));
    }

    @Test
    public void smsOtpStartSendsConsentedSms() throws Exception {
        page.smsOtpStart("otp");
        awaitNewAnswer(null);
        sms(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent"));
        answer();
        Intent consent = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(consent, -1, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 2"));
        assertTrue(answered("otp({\"sms\":\"Code 2\""));
    }

    @Test
    public void smsStopsSendNoLaterSms() throws Exception {
        page.smsRetrieveStart("sms");
        awaitNewAnswer(null);
        page.smsRetrieveStop("stop");
        sms("other", null);
        assertEquals("stop({\"status\":\"success\"})", answer());
        page.smsOtpStart("otp");
        awaitNewAnswer("stop({\"status\":\"success\"})");
        page.smsOtpStop("otp");
        sms("other", null);
        assertFalse(answered("Code 1"));
    }

    @Test
    public void smsRetrieveHashAnswersAppHash() {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        page.smsRetrieveHash("hash");
        assertTrue(answered("\"hash\":\"RQmPhgMw3dL\""));
    }

    @Test
    public void pushTokenAndRefresh() throws Exception {
        page.pushToken("push");
        String token = answer();
        assertTrue(token.contains("\"token\":"));
        page.pushTokenRefresh("refresh");
        assertEquals("refresh({\"status\":\"success\"})", awaitNewAnswer(token));
        page.pushToken("push");
        assertNotEquals(token, answer());
    }

    @Test
    public void pushRequestPermissionAnswersTokenOrError() {
        page.pushRequestPermission("push");
        assertEquals(6, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(6, new String[1], new int[]{0});
        assertTrue(answered("\"token\":"));
        activity.onRequestPermissionsResult(6, new String[1], new int[]{-1});
        assertTrue(answered("Notifications are disabled"));

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            page.pushRequestPermission("old");
            assertTrue(answered("\"token\":"));
            shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
            page.pushRequestPermission("old");
            assertTrue(answered("Notifications are disabled"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void pushNotifCloseCancelsTaggedNotification() {
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        Notification notification = new Notification.Builder(activity, "chat").setSmallIcon(R.drawable.rounded_dialog).build();
        notifications.notify("chat1", 1, notification);
        notifications.notify("chat2", 2, notification);
        page.pushNotifClose("close", "chat1");
        answer();
        assertEquals("chat2", notifications.getActiveNotifications()[0].getTag());
        assertEquals(1, notifications.getActiveNotifications().length);
    }

    @Test
    public void qrScanAnswersTextOrError() {
        page.qrScan("qr");
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadow.receiveResult(scan, -1, new Intent().putExtra("SCAN_RESULT", "hello"));
        assertTrue(answered("qr({\"text\":\"hello\""));
        page.qrScan("qr2");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, 0, null);
        assertTrue(answered("qr2({\"code\":0,\"status\":\"error\""));
    }

    @Test
    public void nativeOauthAnswersAccountOrError() throws Exception {
        page.nativeOauth("gp", "{\"clientId\":\"client\"}", "oauth");
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"expirationTime\":\"1\",\"grantedScopes\":[],"
                + "\"obfuscatedIdentifier\":\"x\",\"email\":\"a@b.example\",\"tokenId\":\"token1\"}");
        shadow.receiveResult(signIn, -1, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        assertTrue(answer().matches(".*\"email\":\"a@b.example\".*\"token\":\"token1\".*"));
        shadow.receiveResult(signIn, 0, null);
        assertTrue(answered("error"));
    }

    @Test
    public void inAppReviewEndsInLoggedLibraryError() throws Exception {
        page.inAppReview("review");
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("AppWebActivity").size() < 2; i++) {
            answer();
            Thread.sleep(50);
        }
        assertTrue(ShadowLog.getLogsForTag("AppWebActivity").get(1).throwable.getMessage().contains("Play Store"));
    }
}
