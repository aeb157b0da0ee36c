package com.amazon.android.codahalemetrics.dcmregistry;

import android.content.Context;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEventType;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.Priority;

import java.util.concurrent.TimeUnit;

/**
 * RegistryProvider
 */
public final class RegistryProvider {
    /**
     * Latched once the DCM classes fail to load; later calls skip the lookup and get a no-op
     * registry.
     */
    private static boolean mDCMNotAvailable;

    private RegistryProvider() { }

    /**
     * Creates a registry based on the DCM availability
     * @param context Context
     * @param config Config
     * @return ActiveMetricRegistry
     */
    public static ActiveMetricRegistry createRegistry(final Context context, final Config config) {
        final MetricsFactory factory = getMetricsFactory(context);
        // Without a factory, metrics are kept locally and never reported.
        return (factory == null) ? new ActiveMetricRegistry() : new DCMMetricRegistry(factory, config);

    }

    private static MetricsFactory getMetricsFactory(final Context context) {
        MetricsFactory factory = null;
        if (!mDCMNotAvailable) {
            try {
                // The system service is tried first, and the library singleton is the fallback
                // when the service is absent.
                factory = (MetricsFactory) context.getSystemService("com.amazon.client.metrics.api");
                if (factory == null) {
                    factory = AndroidMetricsFactoryImpl.getInstance(context);
                }
            } catch (NoClassDefFoundError e) {
                mDCMNotAvailable = true;
            }
        }
        return factory;
    }

    /**
     * Config object
     */
    public static class Config {
        public String dcmProgramName;
        public String dcmSource;
        public MetricEventType dcmMetricEventType;
        public Priority dcmMetricPriority;
        public long dcmRecordPeriod;
        public TimeUnit dcmRecordPeriodUnit;
    }
}
