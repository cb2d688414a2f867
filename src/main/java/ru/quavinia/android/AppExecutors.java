/*
 * Holds one eagerly created instance whose executor posts each task to a Handler on the main
 * looper, so bridge-thread code can run UI work there.
 */
package ru.quavinia.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class AppExecutors {

    private static final AppExecutors instance = new AppExecutors();

    private final Executor mainThread = new Handler(Looper.getMainLooper())::post;

    public static AppExecutors getInstance() {
        return instance;
    }

    public Executor mainThread() {
        return mainThread;
    }
}
