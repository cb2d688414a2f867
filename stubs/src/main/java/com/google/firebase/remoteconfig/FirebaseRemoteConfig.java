// Stand-in for Firebase Remote Config (not served here): serves the values given to setDefaultsAsync.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, Object> values = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }

        return instance;
    }

    /**
     * Applies at once and returns no Task, unlike Firebase; no fetch ever overrides these values.
     */
    public void setDefaultsAsync(Map<String, ?> defaults) {
        values.clear();
        values.putAll(defaults);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
