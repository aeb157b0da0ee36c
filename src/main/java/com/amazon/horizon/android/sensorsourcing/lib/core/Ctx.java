package com.amazon.horizon.android.sensorsourcing.lib.core;

import android.content.Context;
import android.os.Looper;

import com.amazon.android.codahalemetrics.dcmregistry.ActiveMetricRegistry;

/** Library context: what the sensors and the transport share. */
public class Ctx {
    private final Context mAndroidContext;
    private final Looper mAndroidLooper;
    private final ActiveMetricRegistry mMetricRegistry;

    /**
     * Constructor.
     * @param androidContext the application context
     * @param androidLooper the looper every library callback runs on
     * @param metricRegistry the registry metrics are recorded in
     */
    public Ctx(Context androidContext, Looper androidLooper, ActiveMetricRegistry metricRegistry) {
        mAndroidContext = androidContext;
        mAndroidLooper = androidLooper;
        mMetricRegistry = metricRegistry;
    }

    public Context getAndroidContext() {
        return mAndroidContext;
    }

    public Looper getAndroidLooper() {
        return mAndroidLooper;
    }

    public ActiveMetricRegistry getMetricRegistry() {
        return mMetricRegistry;
    }
}
