package com.amazon.horizon.android.sensorsourcing.client;

import android.app.Application;

import com.amazon.dcp.settings.SettingsCache;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Main application for the sensor sourcing service.
 */
public class HorizonAndroidSourcingServiceApp extends Application {
    private static final Executor THREAD_POOL = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();

        SettingsCache.setContext(getApplicationContext());

        // This blocks a background thread rather than the main one; setContext must run before it.
        THREAD_POOL.execute(new Runnable() {
            @Override
            public void run() {
                SettingsCache.waitForInitialSync();
            }
        });
    }
}
