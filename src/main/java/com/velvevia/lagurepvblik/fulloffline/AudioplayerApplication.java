/*
 * Stores the Application instance in a static field when the process starts, so getContext returns
 * null only before onCreate has run.
 */
package com.velvevia.lagurepvblik.fulloffline;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one (NetworkUtils,
 * AudioCacheMap).
 */
public class AudioplayerApplication extends Application {
    private static Context context;

    static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
