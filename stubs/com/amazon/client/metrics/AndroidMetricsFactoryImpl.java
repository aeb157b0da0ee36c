/*
 * Stand-in (stubs/) for the device metrics service client, which can't be had off the device.
 */
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

/** The app's metrics factory: each recorded event goes to the log and is then cleared. */
public final class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final String TAG = AndroidMetricsFactoryImpl.class.getName();
    private static AndroidMetricsFactoryImpl sInstance;

    private AndroidMetricsFactoryImpl() { }

    public static synchronized AndroidMetricsFactoryImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AndroidMetricsFactoryImpl();
        }
        return sInstance;
    }

    @Override
    public MetricEvent createMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(MetricEvent event) {
        Log.i(TAG, event.toString());
        event.clear();
    }
}
