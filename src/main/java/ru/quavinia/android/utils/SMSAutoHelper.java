/*
 * Starts SMS listening through Play services in one of two modes and reports only whether the
 * start succeeded, to a single shared listener; the SMS itself arrives separately by broadcast.
 */
package ru.quavinia.android.utils;

import android.content.Context;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnCompleteListener;

public class SMSAutoHelper {

    private final OnCompleteListener<Void> listener;
    private final Context context;

    public SMSAutoHelper(OnCompleteListener<Void> listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void startRetriever() {
        SmsRetriever.getClient(context).startSmsRetriever().addOnCompleteListener(listener);
    }

    public void startUserConsent() {
        // A null sender lets the consent prompt accept a message from any number.
        SmsRetriever.getClient(context).startSmsUserConsent(null).addOnCompleteListener(listener);
    }
}
