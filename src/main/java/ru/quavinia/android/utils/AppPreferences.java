/*
 * Stores app settings in one private SharedPreferences file through a process-wide singleton. The
 * host lists and the share model are saved as Gson JSON, while the server URL, debug session,
 * admin credentials and permission flags are saved as plain values. init must run before
 * getInstance, which otherwise returns null. Every setter writes with apply, so getters see the
 * new value at once while the disk write happens later.
 */
package ru.quavinia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.google.gson.Gson;

import ru.quavinia.android.api.model.ShareModel;
import ru.quavinia.android.vo.HostsApi;

public class AppPreferences {

    private static AppPreferences instance;

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    private AppPreferences(Context context) {
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Each call replaces the instance with a new one bound to the given context.
     */
    public static void init(Context context) {
        instance = new AppPreferences(context);
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    public HostsApi getHostsApi() {
        // Returns null when nothing was saved, because Gson maps a null string to null.
        return gson.fromJson(preferences.getString("hosts_api", null), HostsApi.class);
    }

    public void setHostsApi(HostsApi hostsApi) {
        preferences.edit().putString("hosts_api", gson.toJson(hostsApi)).apply();
    }

    public String getDebugSession() {
        return preferences.getString("debug_session", null);
    }

    public void setDebugSession(String debugSession) {
        preferences.edit().putString("debug_session", debugSession).apply();
    }

    /**
     * Removing the key makes getDebugSession return null again, unlike storing an empty string.
     */
    public void clearDebugSession() {
        preferences.edit().remove("debug_session").apply();
    }

    public String getServerUrl() {
        return preferences.getString("server_url", null);
    }

    public void setServerUrl(String serverUrl) {
        preferences.edit().putString("server_url", serverUrl).apply();
    }

    public Pair<String, String> getAdminCredentials() {
        String login = preferences.getString("admin_login", null);
        // A missing login means there are no credentials at all; a stored login without a password
        // yields an empty password.
        return login == null ? null : new Pair<>(login, preferences.getString("admin_password", ""));
    }

    public void setAdminCredentials(String login, String password) {
        preferences.edit().putString("admin_login", login).putString("admin_password", password).apply();
    }

    public boolean isLocationPermissionAsked() {
        return preferences.getBoolean("location_permission_asked", false);
    }

    public void setLocationPermissionAsked(boolean asked) {
        preferences.edit().putBoolean("location_permission_asked", asked).apply();
    }

    public boolean isAttAllowed() {
        return preferences.getBoolean("att_allowed", false);
    }

    public void setAttAllowed(boolean allowed) {
        preferences.edit().putBoolean("att_allowed", allowed).apply();
    }

    public void setShareModel(ShareModel shareModel) {
        preferences.edit().putString("share_model", gson.toJson(shareModel)).apply();
    }
}
