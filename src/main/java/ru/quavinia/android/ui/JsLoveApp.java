/*
 * Exposes @JavascriptInterface methods to page JavaScript under the name chosen in
 * AppWebActivity.onCreate, and forwards each call to a Listener. Arguments that arrive as JSON
 * strings are parsed here with one Gson instance into a string list, LocationTimeout, Credentials
 * or WebviewParams. A JsonParseException goes to onException with the caller's callback id, and
 * the call stops there. WebView runs these methods on its own background thread, not the UI
 * thread, so the listener must move UI work to the main thread. Most methods take a callbackId
 * naming the page function that will receive the reply.
 */
package ru.quavinia.android.ui;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ru.quavinia.android.api.model.ShareModel;
import ru.quavinia.android.api.model.ShortcutModel;
import ru.quavinia.android.vo.UrlPattern;

public class JsLoveApp {

    /**
     * Receives every bridge call; AppWebActivity binds it to a JsLoveAppListener for that
     * activity.
     */
    private final Listener listener;
    /**
     * Shared by all parsing methods below; one Gson instance can be reused across calls.
     */
    private final Gson gson = new Gson();

    public JsLoveApp(Listener listener) {
        this.listener = listener;
    }

    /**
     * No callback id is passed, so the listener has nothing to address a reply to.
     */
    @JavascriptInterface
    public void orderError(String orderError, String orderId) {
        listener.onOrderError(orderError, orderId);
    }

    @JavascriptInterface
    public void eventSubscribe(String callbackId, String event, String params) {
        listener.onEventSubscribe(callbackId, event, params);
    }

    @JavascriptInterface
    public void inAppBuy(String callbackId, String productId, String json) {
        listener.onInAppBuy(callbackId, productId, json);
    }

    /**
     * productIds is a JSON array string; e.g. ["a","b"] gives a two-element list. The TypeToken
     * keeps the String element type that erasure would otherwise lose.
     */
    @JavascriptInterface
    public void inAppInit(String callbackId, String productIds) {
        List<String> ids;
        try {
            ids = gson.fromJson(productIds, new TypeToken<List<String>>() {}.getType());
        } catch (JsonParseException e) {
            // On a parse failure the error reply goes to this callback and the listener's
            // onInAppInit is never called.
            listener.onException(callbackId, e);
            return;
        }
        listener.onInAppInit(callbackId, ids);
    }

    @JavascriptInterface
    public void inAppQueryPurchases(String callbackId) {
        listener.onInAppQueryPurchases(callbackId);
    }

    @JavascriptInterface
    public void inAppReview(String callbackId) {
        listener.onInAppReview(callbackId);
    }

    /**
     * The callback id is queued by the listener and answered after the permission dialog closes.
     */
    @JavascriptInterface
    public void locationPermissionRequest(String callbackId) {
        listener.onLocationPermissionRequest(callbackId);
    }

    /**
     * The string becomes an Intent action in AppWebActivity.handleAction.
     */
    @JavascriptInterface
    public void action(String action) {
        listener.onAction(action);
    }

    @JavascriptInterface
    public void smsRetrieveStop(String callbackId) {
        listener.onSmsRetrieveStop(callbackId);
    }

    @JavascriptInterface
    public void smsRetrieveHash(String callbackId) {
        listener.onSmsRetrieveHash(callbackId);
    }

    @JavascriptInterface
    public void smsRetrieveStart(String callbackId) {
        listener.onSmsRetrieveStart(callbackId);
    }

    @JavascriptInterface
    public void smsOtpStop(String callbackId) {
        listener.onSmsOtpStop(callbackId);
    }

    @JavascriptInterface
    public void smsOtpStart(String callbackId) {
        listener.onSmsOtpStart(callbackId);
    }

    @JavascriptInterface
    public void showCameraChooser(String callbackId) {
        listener.onShowCameraChooser(callbackId);
    }

    /**
     * A null or empty string makes Gson return null, which reaches requestLocation as age 0 and
     * forces a fresh fix.
     */
    @JavascriptInterface
    public void locationGet(String callbackId, String locationTimeout) {
        LocationTimeout timeout;
        try {
            timeout = gson.fromJson(locationTimeout, LocationTimeout.class);
        } catch (JsonParseException e) {
            listener.onException(callbackId, e);
            return;
        }
        listener.onLocationGet(callbackId, timeout);
    }

    @JavascriptInterface
    public void registerCallback(String callbackId) {
        listener.onRegisterCallback(callbackId);
    }

    @JavascriptInterface
    public void qrScan(String callbackId) {
        listener.onQrScan(callbackId);
    }

    @JavascriptInterface
    public void locationTracker(String callbackId, String locationTracker) {
        listener.onLocationTracker(callbackId, locationTracker);
    }

    /**
     * permissionState arrives as a plain JavaScript number and is forwarded unchanged.
     */
    @JavascriptInterface
    public void permissionState(String callbackId, int permissionState) {
        listener.onPermissionState(callbackId, permissionState);
    }

    @JavascriptInterface
    public void attRequest(String callbackId, boolean permissionRequested) {
        listener.onAttRequest(callbackId, permissionRequested);
    }

    @JavascriptInterface
    public void attStatus(String callbackId, boolean attStatus) {
        listener.onAttStatus(callbackId, attStatus);
    }

    @JavascriptInterface
    public void pushToken(String callbackId) {
        listener.onPushToken(callbackId);
    }

    @JavascriptInterface
    public void pushTokenRefresh(String callbackId) {
        listener.onPushTokenRefresh(callbackId);
    }

    /**
     * Parameter order differs from the other methods: provider and credentials come first and the
     * callback id last.
     */
    @JavascriptInterface
    public void nativeOauth(String provider, String credentials, String callbackId) {
        Credentials parsed;
        try {
            parsed = gson.fromJson(credentials, Credentials.class);
        } catch (JsonParseException e) {
            listener.onException(callbackId, e);
            return;
        }
        listener.onNativeOauth(provider, parsed, callbackId);
    }

    @JavascriptInterface
    public void pushNotifClose(String callbackId, String tagChat) {
        listener.onPushNotifClose(callbackId, tagChat);
    }

    /**
     * params is one JSON object whose urlPatterns, startUrl, shortcuts and share keys fill
     * WebviewParams by field name.
     */
    @JavascriptInterface
    public void initWebview(String callbackId, String params) {
        WebviewParams parsed;
        try {
            parsed = gson.fromJson(params, WebviewParams.class);
        } catch (JsonParseException e) {
            listener.onException(callbackId, e);
            return;
        }
        listener.onInitWebview(parsed.urlPatterns, callbackId, parsed.startUrl, parsed.shortcuts, parsed.share);
    }

    @JavascriptInterface
    public void pushRequestPermission(String callbackId) {
        listener.onPushRequestPermission(callbackId);
    }

    @JavascriptInterface
    public void deviceIdGet(String callbackId) {
        listener.onDeviceIdGet(callbackId);
    }

    /**
     * oldSkuOrToken is passed through unchanged.
     */
    @JavascriptInterface
    public void inAppConsume(String callbackId, String sku, String oldSkuOrToken) {
        listener.onInAppConsume(callbackId, sku, oldSkuOrToken);
    }

    /**
     * Takes no arguments; the listener opens the settings dialog on the main thread.
     */
    @JavascriptInterface
    public void adminSettings() {
        listener.onAdminSettings();
    }

    @JavascriptInterface
    public void callbackUrl(String callbackId) {
        listener.onCallbackUrl(callbackId);
    }

    /**
     * Gson fills these public fields by name, and absent keys stay 0.
     */
    public static class LocationTimeout {
        public long timeout;
        /**
         * The largest acceptable age, in milliseconds, of a last-known fix that requestLocation
         * may reuse.
         */
        public long age;
        public float accuracy;
    }

    public static class Credentials {
        /**
         * startGoogleSignIn uses this as the client id for the requested ID token.
         */
        public String clientId;
    }

    /**
     * Gson sets these private fields reflectively, so no accessors are needed; absent keys stay
     * null.
     */
    private static class WebviewParams {
        List<UrlPattern> urlPatterns;
        String startUrl;
        ArrayList<ShortcutModel> shortcuts;
        ShareModel share;
    }

    /**
     * Has one callback per bridge method, with JSON arguments already parsed; onException receives
     * parse failures together with the caller's callback id.
     */
    public interface Listener {
        void onOrderError(String orderError, String orderId);
        void onEventSubscribe(String callbackId, String event, String params);
        void onInAppBuy(String callbackId, String productId, String json);
        void onInAppInit(String callbackId, List<String> productIds);
        void onInAppQueryPurchases(String callbackId);
        void onInAppReview(String callbackId);
        void onLocationPermissionRequest(String callbackId);
        void onAction(String action);
        void onSmsRetrieveStop(String callbackId);
        void onSmsRetrieveHash(String callbackId);
        void onSmsRetrieveStart(String callbackId);
        void onSmsOtpStop(String callbackId);
        void onSmsOtpStart(String callbackId);
        void onShowCameraChooser(String callbackId);
        void onLocationGet(String callbackId, LocationTimeout locationTimeout);
        void onRegisterCallback(String callbackId);
        void onQrScan(String callbackId);
        void onLocationTracker(String callbackId, String locationTracker);
        void onPermissionState(String callbackId, int permissionState);
        void onAttRequest(String callbackId, boolean permissionRequested);
        void onAttStatus(String callbackId, boolean attStatus);
        void onPushToken(String callbackId);
        void onPushTokenRefresh(String callbackId);
        void onNativeOauth(String provider, Credentials credentials, String callbackId);
        void onPushNotifClose(String callbackId, String tagChat);
        /**
         * startUrlIfEmpty receives WebviewParams.startUrl as parsed.
         */
        void onInitWebview(List<UrlPattern> urlPatterns, String callbackId, String startUrlIfEmpty,
                           ArrayList<ShortcutModel> shortcuts, ShareModel share);
        void onPushRequestPermission(String callbackId);
        void onDeviceIdGet(String callbackId);
        void onException(String callbackId, Exception exception);
        void onInAppConsume(String callbackId, String sku, String oldSkuOrToken);
        void onAdminSettings();
        void onCallbackUrl(String callbackId);
    }
}
