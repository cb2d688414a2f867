/*
 * Builds the XDEBUG_SESSION cookie string from the debug session stored in preferences.
 */
package ru.quavinia.android.utils.network;

import ru.quavinia.android.utils.AppPreferences;

public class CookieUtil {

    public static String getDebugCookies() {
        return "XDEBUG_SESSION=" + AppPreferences.getInstance().getDebugSession();
    }
}
