/*
 * Robolectric tests that drive AppWebActivity through its JsLoveApp JavaScript interface and check
 * its replies. Each interface call answers by evaluating a callback script in the web view. The
 * tests therefore idle the main looper, read the last evaluated script and match substrings such
 * as the callback name and status. Replies produced by background tasks are awaited by polling
 * that script. Dialogs, started intents, permission results, broadcasts and shadowed system
 * services stand in for user actions and the platform.
 */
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
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.waytohey.dating.R;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import ru.quavinia.android.repository.NetworkRepository;
import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.vo.HostsApi;

@RunWith(RobolectricTestRunner.class)
public class AppWebActivityTest {

    private ActivityController<AppWebActivity> controller;
    private AppWebActivity activity;
    private ShadowActivity shadow;
    /**
     * The JavaScript interface object registered under JsLoveApp; calling its methods is how the
     * page talks to the activity.
     */
    private JsLoveApp page;

    @Before
    public void start() {
        // setup() runs create, start and resume, so the web view and its interface exist before
        // any test step.
        controller = Robolectric.buildActivity(AppWebActivity.class).setup();
        activity = controller.get();
        shadow = shadowOf(activity);
        page = (JsLoveApp) shadowOf(activity.webView).getJavascriptInterface("JsLoveApp");
    }

    /**
     * Runs pending main-thread tasks first, because replies are posted there, and then returns the
     * last script, which is null before any reply.
     */
    private String answer() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /**
     * Fails with the whole answer as the message when any part is missing.
     */
    private void assertAnswer(String... parts) {
        String answer = answer();
        for (String part : parts) {
            assertTrue(answer, answer.contains(part));
        }
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds), for a reply that differs from old; it
     * returns the latest reply even when time runs out.
     */
    private String awaitNewAnswer(String old) throws InterruptedException {
        for (int i = 0; i < 100 && Objects.equals(old, answer()); i++) {
            Thread.sleep(50);
        }
        return answer();
    }

    /**
     * Grants the retriever's send permission, then broadcasts a successful retrieval carrying the
     * text Code 1 plus one extra chosen by the caller; that extra decides whether the activity
     * gets a consent intent.
     */
    private void sms(String extra, Parcelable value) {
        shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 1")
                .putExtra(extra, value));
    }

    /**
     * Opens the admin dialog through the page, enters the URL, sets the debug checkbox and presses
     * OK. Both answer() calls flush main-thread work, so the dialog exists first and the effects
     * of the click are applied afterwards.
     */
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

    /**
     * Seeds saved hosts (name a with one address) and a remote-config default. It then restarts
     * the activity with a fresh NetworkRepository, applies the caller's hosts and returns what
     * ended up saved.
     */
    private HostsApi startWithHosts(String remote, String applied) {
        AppPreferences.getInstance().setHostsApi(new Gson().fromJson("{hostNames:[a],addresses:[{hostName:a,address:'127.0.0.2'}]}", HostsApi.class));
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("addresses", remote));
        // Clears the static singleton so that getInstance builds a new repository after the
        // restart instead of returning the one from the earlier setup.
        ReflectionHelpers.setStaticField(NetworkRepository.class, "instance", null);
        // Running start() again replaces the activity built by @Before.
        start();
        NetworkRepository.getInstance(null, null).applyHostsApi(new Gson().fromJson(applied, HostsApi.class));
        return AppPreferences.getInstance().getHostsApi();
    }

    @Test
    public void startLoadsStartPage() {
        assertEquals("https://dating.example", shadowOf(activity.webView).getLastLoadedUrl());
    }

    /**
     * Patterns come back highest priority first (3 before 1). The start URL is loaded, the
     * shortcut is published with its URL as intent data, and the share text is stored.
     */
    @Test
    public void initWebviewLoadsPageCachesPatternsAndPublishesShortcuts() {
        page.initWebview("init", "{urlPatterns:[{priority:1},{priority:3}],startUrl:'https://a.example',"
                + "shortcuts:[{id:c,title:Chat,url:'https://c.example'}],share:{text:Join}}");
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
        assertAnswer("device1");
    }

    /**
     * With no VIEW intent the url field is an empty string; once one is set, its data URL is
     * returned.
     */
    @Test
    public void callbackUrlAnswersOpenedUrl() {
        page.callbackUrl("url");
        assertAnswer("\"url\":\"\"");
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://c.example")));
        page.callbackUrl("url");
        assertAnswer("https://c.example");
    }

    /**
     * checkActivities(true) makes starting an unresolvable intent throw under Robolectric, so the
     * unknown action passes only if the activity catches the failure.
     */
    @Test
    public void actionStartsActivityAndLogsUnknownOne() {
        page.action(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadow.getNextStartedActivity().getAction());
        shadowOf(activity.getApplication()).checkActivities(true);
        page.action("no.such.ACTION");
    }

    /**
     * attStatus reports the value stored by the last attRequest, which is false after a refusal;
     * the second request itself answers true.
     */
    @Test
    public void attRequestAndStatus() {
        page.attRequest("att", false);
        page.attStatus("att", true);
        assertAnswer("false");
        page.attRequest("att", true);
        assertAnswer("true");
    }

    /**
     * A truncated JSON option string still reaches the callback, with an exception field and error
     * status instead of a crash.
     */
    @Test
    public void unparsableJsonAnswersError() {
        page.locationGet("loc", "{timeout");
        assertAnswer("loc({\"exception\":", "\"status\":\"error\"})");
    }

    /**
     * Stored credentials prefill the password field. OK closes the dialog, loads the URL and sets
     * the debug cookie PHPSTORM on it. Unchecking the box clears the stored session, and checking
     * it again stores one.
     */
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
        adminSettings("https://o.example", true);
        assertNotNull(AppPreferences.getInstance().getDebugSession());
    }

    /**
     * An incomplete URL keeps the dialog open and shows a toast instead of saving.
     */
    @Test
    public void adminSettingsRefusesInvalidUrl() {
        assertTrue(adminSettings("https://", false).isShowing());
        assertEquals("Server URL is invalid !", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Only products the fake billing client knows appear, each mapped to its type; gold is left
     * out.
     */
    @Test
    public void inAppInitAnswersKnownProducts() {
        activity.billing.client.addProduct("vip", "subs");
        page.inAppInit("init", "[vip,gold]");
        assertAnswer("{\"products\":{\"vip\":\"subs\"},\"status\":\"success\"}");
    }

    /**
     * Buying without a purchase ends with code 1 for both product types. Once an active vip
     * subscription has been queried, buying it shows a fragment tagged new_album_tag. OK only
     * closes it, while the control button opens the subscriptions page.
     */
    @Test
    public void inAppBuyEndsUnpaidOrShowsQueriedActiveSubscription() {
        activity.billing.client.addProduct("coins", "inapp");
        activity.billing.client.addProduct("vip", "subs");
        page.inAppInit("init", "[coins,vip]");
        page.inAppBuy("buy", "coins", "{}");
        assertAnswer("buy({\"code\":1,");
        page.inAppBuy("buy2", "vip", "{}");
        assertAnswer("buy2({\"code\":1,");

        activity.billing.client.addPurchase("vip");
        page.inAppQueryPurchases("query");
        assertAnswer("query({\"status\":\"success\"})");
        // On the control-button pass the activity is recreated before the click, checking that the
        // fragment survives recreation.
        for (int button : new int[]{R.id.ok_button, R.id.control_button}) {
            page.inAppBuy("buy3", "vip", "{}");
            answer();
            if (button == R.id.control_button) {
                activity = controller.recreate().get();
            }
            activity.getSupportFragmentManager().findFragmentByTag("new_album_tag")
                    .getView().findViewById(button).performClick();
            answer();
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("new_album_tag"));
        assertTrue(shadow.getNextStartedActivity().getDataString().contains("play.google.com/store/account/subscriptions"));
    }

    /**
     * Consuming an owned item succeeds; repeating the call answers error code 8, because the
     * purchase was already consumed.
     */
    @Test
    public void inAppConsumeOwnedAndNotOwned() {
        activity.billing.client.addPurchase("coins");
        page.inAppConsume("consume", "coins", null);
        assertAnswer("success");
        page.inAppConsume("consume", "coins", null);
        assertAnswer("{\"code\":8,\"status\":\"error\"}");
    }

    /**
     * A location stamped now falls within the allowed age of 60000, so its latitude 55.75 is
     * answered.
     */
    @Test
    public void locationGetAnswersKnownLocation() {
        shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        Location location = new Location("gps");
        location.setTime(System.currentTimeMillis());
        location.setLatitude(55.75);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        page.locationGet("loc", "{age:60000}");
        assertAnswer("55.75");
    }

    /**
     * Without location permission the answer is an error carrying permissionGranted false.
     */
    @Test
    public void locationGetDeniedAnswersError() {
        page.locationGet("loc", "{}");
        assertAnswer("\"permissionGranted\":false", "error");
    }

    /**
     * Request code 5 is used and the asked flag is saved. A result with one denial and one grant
     * still answers granted true, so a single grant is enough here.
     */
    @Test
    public void locationPermissionRequestAnswersGrant() {
        page.locationPermissionRequest("perm");
        assertEquals(5, shadow.getLastRequestedPermission().requestCode);
        assertTrue(AppPreferences.getInstance().isLocationPermissionAsked());
        activity.onRequestPermissionsResult(5, new String[2], new int[]{-1, 0});
        assertAnswer("perm({\"granted\":true");
    }

    /**
     * awaitNewAnswer(null) waits for the reply to starting the retriever before the broadcast is
     * sent; an SMS without a consent intent is passed to the sms callback.
     */
    @Test
    public void smsRetrieveStartSendsRetrievedSms() throws Exception {
        page.smsRetrieveStart("sms");
        awaitNewAnswer(null);
        sms("other", null);
        assertAnswer("sms(", "Code 1");
    }

    /**
     * The consent intent from the broadcast is launched for a result; accepting it with the
     * message Code 2 answers the otp callback with that text.
     */
    @Test
    public void smsOtpStartSendsConsentedSms() throws Exception {
        page.smsOtpStart("otp");
        awaitNewAnswer(null);
        sms(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent"));
        answer();
        Intent consent = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(consent, -1, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 2"));
        assertAnswer("otp(", "Code 2");
    }

    /**
     * After smsOtpStop the later SMS from the running retriever is no longer answered, and
     * stopping retrieval still reports success.
     */
    @Test
    public void smsStopsSendNoLaterSms() throws Exception {
        page.smsRetrieveStart("sms");
        awaitNewAnswer(null);
        page.smsOtpStop("otp");
        sms("other", null);
        assertFalse(answer().contains("Code 1"));
        page.smsRetrieveStop("stop");
        assertEquals("stop({\"status\":\"success\"})", answer());
    }

    /**
     * Replaces the package's signatures with one known value so the computed hash is deterministic
     * and can be compared exactly.
     */
    @Test
    public void smsRetrieveHashAnswersAppHash() {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        page.smsRetrieveHash("hash");
        assertAnswer("RQmPhgMw3dL");
    }

    /**
     * The refresh answers success once the new token has been obtained in the background; after
     * that pushToken returns a different token.
     */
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

    /**
     * At the current API level the notification permission is requested with code 6, and the grant
     * result decides between a token and an error. With SDK_INT forced to 32, whether
     * notifications are enabled decides instead.
     */
    @Test
    public void pushRequestPermissionAnswersTokenOrError() {
        page.pushRequestPermission("push");
        assertEquals(6, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(6, new String[1], new int[]{0});
        assertAnswer("\"token\":");
        activity.onRequestPermissionsResult(6, new String[1], new int[]{-1});
        assertAnswer("Notifications are disabled");

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            page.pushRequestPermission("old");
            assertAnswer("\"token\":");
            shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
            page.pushRequestPermission("old");
            assertAnswer("Notifications are disabled");
        } finally {
            // Runs even when an assertion fails, so later tests do not run under the lowered
            // SDK_INT.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /**
     * Only the notification tagged chat1 is cancelled; chat2 and the untagged one remain, with
     * chat2 listed first.
     */
    @Test
    public void pushNotifCloseCancelsTaggedNotification() {
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        notifications.notify("chat1", 1, new Notification());
        notifications.notify("chat2", 2, new Notification());
        notifications.notify(3, new Notification());
        page.pushNotifClose("close", "chat1");
        answer();
        assertEquals("chat2", notifications.getActiveNotifications()[0].getTag());
        assertEquals(2, notifications.getActiveNotifications().length);
    }

    /**
     * A RESULT_OK scan passes the SCAN_RESULT text to the callback; a cancelled scan with no data
     * answers error.
     */
    @Test
    public void qrScanAnswersTextOrError() {
        page.qrScan("qr");
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadow.receiveResult(scan, -1, new Intent().putExtra("SCAN_RESULT", "hello"));
        assertAnswer("qr(", "hello");
        page.qrScan("qr2");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, 0, null);
        assertAnswer("qr2(", "error");
    }

    /**
     * An OK sign-in result carries a parsed account whose email and token id are answered; a
     * cancelled result without data answers error.
     */
    @Test
    public void nativeOauthAnswersAccountOrError() throws Exception {
        page.nativeOauth("gp", "{clientId:client}", "oauth");
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        GoogleSignInAccount account = GoogleSignInAccount.zab(
                "{expirationTime:1,grantedScopes:[],obfuscatedIdentifier:x,email:'a@b.example',tokenId:token1}");
        shadow.receiveResult(signIn, -1, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        assertAnswer("a@b.example", "token1");
        shadow.receiveResult(signIn, 0, null);
        assertAnswer("error");
    }

    /**
     * The review flow fails under Robolectric. The test polls for about 5 seconds until
     * AppWebActivity has logged twice, then checks that the second log's throwable names the
     * store.
     */
    @Test
    public void inAppReviewEndsInLoggedLibraryError() throws Exception {
        page.inAppReview("review");
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("AppWebActivity").size() < 2; i++) {
            answer();
            Thread.sleep(50);
        }
        assertTrue(ShadowLog.getLogsForTag("AppWebActivity").get(1).throwable.getMessage().contains("Play Store"));
    }

    /**
     * The saved a, the remote b and a fixed API host are merged in that order, with the caller's c
     * appended and the duplicate a dropped; both distinct addresses are kept.
     */
    @Test
    public void hostsFromPreferencesRemoteConfigAndCallerAreMergedAndSaved() {
        HostsApi saved = startWithHosts("{hostNames:[b],addresses:[{hostName:b,address:'127.0.0.3'}]}", "{hostNames:[c,a]}");
        assertEquals(Arrays.asList("a", "b", "api.dating.example", "c"), saved.getHostNames());
        assertEquals(2, saved.getAddresses().size());
    }

    /**
     * The replace flags make the caller's lists overwrite the saved and remote ones entirely.
     */
    @Test
    public void hostsAreReplacedWhenFlagsSaySo() {
        HostsApi saved = startWithHosts("", "{hostNames:[c],replaceHostNames:true,"
                + "addresses:[{hostName:c,address:'127.0.0.4'}],replaceAddresses:true}");
        assertEquals(Arrays.asList("c"), saved.getHostNames());
        assertEquals(1, saved.getAddresses().size());
    }

    /**
     * Unparsable remote JSON is skipped, which leaves only the saved host and the fixed API host.
     */
    @Test
    public void malformedRemoteHostsAreIgnored() {
        assertEquals(Arrays.asList("a", "api.dating.example"), startWithHosts("{hostNames:", "{}").getHostNames());
    }
}
