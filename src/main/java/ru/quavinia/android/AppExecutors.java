package ru.quavinia.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class AppExecutors {

    private static AppExecutors instance;

    private final Executor mainThread = new Handler(Looper.getMainLooper())::post;

    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }

        return instance;
    }

    public Executor mainThread() {
        return mainThread;
    }
}
