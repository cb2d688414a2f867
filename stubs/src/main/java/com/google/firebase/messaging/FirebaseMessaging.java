// Stand-in for Firebase Cloud Messaging, whose tokens come from Google's servers: it makes a random
// token itself and keeps it until l() drops it, as the app calls it to have the next getToken() make a new one.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }

        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }

        return Tasks.forResult(token);
    }

    public synchronized void l() {
        token = null;
    }
}
