/*
 * Checks whether a permission rationale should be shown for any of several permissions.
 */
package ru.quavinia.android.utils;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {

    /**
     * Stops at the first permission that needs a rationale; with no permissions given it returns
     * false.
     */
    public static boolean shouldShowRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }

        return false;
    }
}
