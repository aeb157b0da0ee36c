/*
 * Gives the settings cache the application context at startup, then waits for its initial sync on
 * a single background thread so that onCreate returns without blocking on it.
 */
package com.amazon.horizon.android.sensorsourcing.client;

import android.app.Application;

import com.amazon.dcp.settings.SettingsCache;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AmazonSensorDataCollectorApp extends Application {
    private static final Executor THREAD_POOL = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();

        SettingsCache.setContext(getApplicationContext());
        THREAD_POOL.execute(new Runnable() {
            @Override
            public void run() {
                SettingsCache.waitForInitialSync();
            }
        });
    }
}
