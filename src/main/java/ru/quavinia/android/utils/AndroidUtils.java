/*
 * Static helpers over Android context services: re-applying the default locale to the app's
 * resources, checking whether any location provider is on, and launching a barcode scanner whose
 * result comes back to the calling activity.
 */
package ru.quavinia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;

import java.util.Locale;

public class AndroidUtils {

    /**
     * Copies the JVM default locale into the resources configuration, so strings resolved
     * afterwards use that locale.
     */
    public static void updateLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(Locale.getDefault());
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns true when either the GPS or the network provider is enabled; one of them is enough.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The scan result arrives in the activity's onActivityResult under the given requestCode.
     */
    public static void openQrScanner(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), requestCode);
    }
}
