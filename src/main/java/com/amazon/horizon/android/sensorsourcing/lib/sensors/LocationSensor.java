package com.amazon.horizon.android.sensorsourcing.lib.sensors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.horizon.android.sensorsourcing.lib.core.Ctx;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricBuilder;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Record location data.  By default, will receive location updates from "network" and "gps"
 * providers at one second intervals.
 * 
 * Note: requires {@link android.Manifest.permission#ACCESS_FINE_LOCATION} or
 * {@link android.Manifest.permission#ACCESS_COARSE_LOCATION}.
 */
public class LocationSensor extends AbstractSensor {
    private static final String INSTRUMENTATION_GROUP = LocationSensor.class.getSimpleName();

    /** Frequency at which the location is updated. */
    public static final long DEFAULT_UPDATE_TIME_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);

    /** Distance from current location after which listeners will be notified of a location change. */
    public static final float DEFAULT_UPDATE_DISTANCE_M = 5f;

    /** Android context. */
    private final Context mContext;

    /** Location manager. Manages location providers. */
    private final LocationManager mLocationManager;

    /** Listener for location changes.  Receives updates from all requested location providers. */
    private final LocationListener mLocationListener;

    /** Frequency at which the location is updated. */
    private final long mUpdateTimeMs;

    /** Distance from current location after which listeners will be notified of a location change. */
    private final float mUpdateDistanceM;

    /** Providers to request location updates from. */
    private final String[] mProvidersList;

    /** Providers to accept location updates from.  May be a superset of mProvidersList. */
    private final String[] mProviderFiltersList;

    /** Guard against repeated calls to start and stop. */
    private boolean mStarted;

    /** Sync for access to mStarted. */
    private final Object mStartedSync;

    /** Specific thread for location change callbacks. */
    private final Looper mLooper;

    /** Tracks the accuracy of location fixes, grouped by provider. */
    private final Map<String, FloatGauge> mProviderAccuracyMetricMap;
    /** Tracks the timing between new location fixes, grouped by provider. */
    private final Map<String, Timer> mProviderIntervalMetricMap;

    /** Tracks the update intervals, grouped by provider. */
    private final Map<String, Timer.Context> mProviderIntervalMetricContextMap;

    /**
     * Constructor.
     * @param ctx library context
     * @param config configuration for the sensor instance
     */
    public LocationSensor(Ctx ctx, Config config) {
        mContext = ctx.getAndroidContext();
        mUpdateTimeMs = config.updateTimeMs;
        mUpdateDistanceM = config.updateDistanceM;
        // Only a null array falls back to the defaults. An empty array is kept, so no provider is
        // requested or accepted.
        mProvidersList = config.providers != null ? config.providers : getDefaultProviders();
        mProviderFiltersList = config.providerFilters != null
                ? config.providerFilters : getDefaultProviderFilters();
        mLooper = ctx.getAndroidLooper();
        mStartedSync = new Object();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = newLocationListener();
        mProviderIntervalMetricMap = new HashMap<>();
        mProviderAccuracyMetricMap = new HashMap<>();
        mProviderIntervalMetricContextMap = new HashMap<>();

        // Accuracy and interval metrics exist only for filter providers that pass
        // isProviderAvailable. processLocationChange looks them up by provider name.
        for (String providerName: mProviderFiltersList) {
            setupAccuracyMetricForProvider(providerName, ctx);
            setupIntervalTimersForProvider(providerName, ctx);
        }
    }

    /**
     * Get default location providers.
     * @return provider names suitable for {@link LocationManager#getProvider(String)}.
     */
    public static String[] getDefaultProviders() {
        return new String[] {
                LocationManager.NETWORK_PROVIDER,
                LocationManager.GPS_PROVIDER
        };
    }

    /**
     * Get default location filters (providers to accept fixes from).
     * @return filter names suitable for {@link LocationManager#getProvider(String)}.
     */
    public static String[] getDefaultProviderFilters() {
        return new String[] {
                LocationManager.NETWORK_PROVIDER,
                LocationManager.GPS_PROVIDER
        };
    }

    @Override
    public void start() {
        if (!mStarted) {
            mStarted = true;

            for (String provider: mProvidersList) {
                // A provider is skipped when its hardware feature is missing. Any name other than
                // gps, network or passive is treated as unavailable.
                if (isProviderAvailable(provider)) {
                    mLocationManager.requestLocationUpdates(provider, mUpdateTimeMs, mUpdateDistanceM,
                            mLocationListener, mLooper);
                }
            }

            // Each available filter provider starts an interval timer here, so its first fix
            // measures the time since start.
            for (String providerName : mProviderFiltersList) {
                setupTimerContextForProvider(providerName);
            }
        }
    }

    @Override
    public void stop() {
        if (mStarted) {
            synchronized (mStartedSync) {
                mStarted = false;
            }
            // A single removeUpdates call unregisters the listener from every provider it was
            // requested on.
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    /** New location data, send it downstream. */
    private void processLocationChange(Location location) {
        if (location != null) {
            String providerName = location.getProvider();
            // Fixes from providers outside the filter list are dropped without touching metrics or
            // sending a record.
            if (Arrays.asList(mProviderFiltersList).contains(providerName)) {
                // The previous timer context is stopped and a new one started, which records the
                // gap between consecutive fixes from the same provider. For example, fixes at 0 s
                // and 1.2 s record 1.2 s.
                mProviderIntervalMetricContextMap.get(providerName).stop();
                mProviderIntervalMetricContextMap.put(providerName,
                        mProviderIntervalMetricMap.get(providerName).time());
                mProviderAccuracyMetricMap.get(providerName)
                        .setValue(location.getAccuracy());
                long time = System.currentTimeMillis();
                LocationRecord locationRecord = new LocationRecord(time, location); 
                getSink().process(locationRecord);
            }
        }
    }

    /**
     * Helper for determining if a given location provider is available to use.
     * @param providerName provider to query availability for
     * @return true if the provider is available, otherwise false
     */
    private boolean isProviderAvailable(String providerName) {
        // Gps needs FEATURE_LOCATION_GPS and network needs FEATURE_LOCATION_NETWORK. Passive is
        // accepted without a feature check, and any other name is rejected.
        return
                LocationManager.GPS_PROVIDER.equals(providerName)
                        ? isFeatureEnabled(PackageManager.FEATURE_LOCATION_GPS)
                        : LocationManager.NETWORK_PROVIDER.equals(providerName)
                        ? isFeatureEnabled(PackageManager.FEATURE_LOCATION_NETWORK)
                        : LocationManager.PASSIVE_PROVIDER.equals(providerName);
    }

    /**
     * Helper to test system features to see if they're enabled.
     * @param featureName the feature name to test
     * @return true if the feature is enabled, otherwise false
     */
    private boolean isFeatureEnabled(String featureName) {
        return mContext.getPackageManager().hasSystemFeature(featureName);
    }

    private void setupAccuracyMetricForProvider(String providerName, Ctx ctx) {
        if (isProviderAvailable(providerName)) {
            // For example, the gps provider gives "gpsAccuracy", which MetricRegistry.name turns
            // into "LocationSensor.gpsAccuracy".
            String metricName = String.format("%sAccuracy", providerName);
            mProviderAccuracyMetricMap.put(providerName, ctx.getMetricRegistry().instrumentation()
                    .metric(MetricRegistry.name(INSTRUMENTATION_GROUP, metricName),
                            FloatGauge.BUILDER));
        }
    }

    private void setupIntervalTimersForProvider(String providerName, Ctx ctx) {
        if (isProviderAvailable(providerName)) {
            // For example, the network provider gives "networkFixInterval".
            String metricName = String.format("%sFixInterval", providerName);

            mProviderIntervalMetricMap.put(providerName, ctx.getMetricRegistry().instrumentation()
                    .timer(MetricRegistry.name(INSTRUMENTATION_GROUP, metricName)));
        }
    }

    private void setupTimerContextForProvider(String providerName) {
        if (isProviderAvailable(providerName)) {
            // Any context left from an earlier start is replaced here, not stopped.
            mProviderIntervalMetricContextMap.put(providerName,
                    mProviderIntervalMetricMap.get(providerName).time());
        }
    }

    /**
     * Construct a new location listener.
     * @return new listener instance
     */
    private LocationListener newLocationListener() {
        return new LocationListener() {
            /** {@inheritDoc} */
            @Override
            public void onLocationChanged(Location location) {
                // The flag is checked under the lock that stop takes, so no record is sent once
                // stop has cleared the flag.
                synchronized (mStartedSync) {
                    if (mStarted) {
                        processLocationChange(location);
                    }
                }
            }

            /** {@inheritDoc} */
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            /** {@inheritDoc} */
            @Override
            public void onProviderEnabled(String provider) {}

            /** {@inheritDoc} */
            @Override
            public void onProviderDisabled(String provider) {}
        };
    }

    /** Configuration for a LocationSensor instance. */
    public static class Config {
        /** Frequency at which the location is updated. */
        public long updateTimeMs = DEFAULT_UPDATE_TIME_MS;

        /** Distance from current location after which listeners will be notified of a location change. */
        public float updateDistanceM = DEFAULT_UPDATE_DISTANCE_M;

        /** Location providers to request updates from. */
        public String[] providers = null;

        /** Location providers to accept updates from. */
        public String[] providerFilters = null;
    }

    /**
     * Helper for {@link com.codahale.metrics.Gauge}s that report on {@code float} values.
     */
    private static class FloatGauge implements Gauge<Float> {

        /**
         * The registry's metric call uses this to create a FloatGauge and to check the type of a
         * metric already registered under the same name.
         */
        public static final MetricBuilder<FloatGauge> BUILDER = new MetricBuilder<FloatGauge>() {
            /** {@inheritDoc} */
            @Override
            public FloatGauge newMetric() {
                return new FloatGauge();
            }

            /** {@inheritDoc} */
            @Override
            public boolean isInstance(Metric metric) {
                return metric instanceof FloatGauge;
            }
        };

        /**
         * Holds the last value passed to setValue, and is 0 before the first call.
         */
        private float mValue;

        /** {@inheritDoc} */
        @Override
        public Float getValue() {
            return mValue;
        }

        /**
         * Set the backing value.
         * @param value new value
         */
        public void setValue(float value) {
            mValue = value;
        }
    }
}
