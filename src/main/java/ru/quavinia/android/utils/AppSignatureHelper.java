/*
 * Computes the short app hashes used for SMS retrieval, one for each signing certificate of this
 * package.
 */
package ru.quavinia.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public class AppSignatureHelper {

    private final Context context;

    public AppSignatureHelper(Context context) {
        this.context = context;
    }

    /**
     * For each signature it takes SHA-256 over the package name, a space and the signature's hex
     * characters. It keeps the first 9 bytes, encodes them with Base64 without padding or line
     * breaks into 12 characters, and keeps the first 11. A failed package lookup or digest is
     * logged and leaves the list empty.
     */
    public ArrayList<String> getAppSignatures() {
        ArrayList<String> hashes = new ArrayList<>();
        String packageName = context.getPackageName();

        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;

            for (Signature signature : signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest((packageName + " " + signature.toCharsString()).getBytes(StandardCharsets.UTF_8));
                hashes.add(Base64.encodeToString(Arrays.copyOfRange(digest, 0, 9), Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 11));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Log.e("AppSignatureHelper", "Unable to get the app hash", e);
        }

        return hashes;
    }
}
