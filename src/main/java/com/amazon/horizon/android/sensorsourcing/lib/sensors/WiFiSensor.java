package com.amazon.horizon.android.sensorsourcing.lib.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amazon.horizon.android.sensorsourcing.lib.core.Ctx;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Collect information on WiFi AP's in the area.  By default, will perform scans in response
 * to location changes as well as initiate scans at periodic intervals.
 * 
 * Note: requires {@link android.Manifest.permission#ACCESS_WIFI_STATE}.
 */
public class WiFiSensor extends AbstractSensor {
    private static final String INSTRUMENTATION_GROUP = WiFiSensor.class.getSimpleName();

    /** Value used to disable WiFi scans when passed as either config values. */
    public static final long DONT_SCAN = -1;

    /** Interval to scan at as default config value */
    public static final long DEFAULT_PERIODIC_SCAN_INTERVAL_MS =
            TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);

    /** Interval between scans in / out of areas as default config value. */
    public static final long DEFAULT_LOCATION_CHANGE_SCAN_INTERVAL_MS =
            TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);

    /** Minimum interval of time between scans in / out of areas. */
    private final long mLocationChangeScanIntervalMs;

    /** When the last scan was launched after a location change callback. */
    private long mLocationChangeScanTime;

    /** Metric time for results to be delivered */
    private Timer.Context mScanDelayMetricContext;

    /** Handler for running posted tasks. */
    private final Handler mHandler;

    /** Looper.  Shared by all callbacks, handler and listeners. */
    private final Looper mLooper;

    /** Android context. */
    private final Context mContext;

    /** Interval between periodic scans. */
    private final long mPeriodicScanIntervalMs;

    /** Guard against repeated calls to start and stop. */
    private boolean mStarted;

    /** Sync for access to mStarted. */
    private final Object mStartedSync;

    /** Wifi manager.  Source of scan results. */
    private final WifiManager mWifiManager;

    /** Location manager.  Used to listen to passive location updates. */
    private final LocationManager mLocationManager;

    /** Listener for changes in AP information.  */
    private final BroadcastReceiver mWifiChangeReceiver;

    /** Run a new periodic scan. */
    private final Runnable mPeriodicScanRunnable;

    /** Listens for location changes, which acts as a trigger for new scans. */
    private final LocationListener mLocationChangeListener;

    /** Tracks time between new scans and setting scan results. */
    private final Timer mScanDelayMetric;

    /** Tracks number of scans - including periodic and location-change triggered. */
    private final Meter mScanCountMetric;

    /** Tracks the number of AP results returned in each scan. */
    private final Histogram mScanSizeMetric;

    /**
     * Constructor
     * @param ctx Application context
     * @param config config for this sensor
     */
    public WiFiSensor(Ctx ctx, Config config) {
        mContext = ctx.getAndroidContext();
        mLooper = ctx.getAndroidLooper();
        mHandler = new Handler(mLooper);
        mPeriodicScanIntervalMs = config.periodicScanIntervalMs;
        mLocationChangeScanIntervalMs = config.locationChangeScanIntervalMs;
        mStartedSync = new Object();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mWifiChangeReceiver = newWifiChangeReceiver();
        mPeriodicScanRunnable = (DONT_SCAN != mPeriodicScanIntervalMs)
                ? newPeriodicScanRunable() : null;
        mLocationChangeListener = (DONT_SCAN != mLocationChangeScanIntervalMs)
                ? newLocationChangeListener() : null;
        mScanDelayMetric = ctx.getMetricRegistry().instrumentation()
                .timer(MetricRegistry.name(INSTRUMENTATION_GROUP, "ScanDelay"));
        mScanCountMetric = ctx.getMetricRegistry().instrumentation()
                .meter(MetricRegistry.name(INSTRUMENTATION_GROUP, "ScansReceived"));
        mScanSizeMetric = ctx.getMetricRegistry().instrumentation()
                .histogram(MetricRegistry.name(INSTRUMENTATION_GROUP, "ResultsInScan"));
    }

    @Override
    public void start() {
        // Without the WiFi system feature, start does nothing and mStarted stays false, so stop is
        // also a no-op.
        if (!mStarted && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            mStarted = true;
            // Reset on every start, so the first location change after start triggers a scan
            // whatever the interval.
            mLocationChangeScanTime = Long.MIN_VALUE;

            // Passing mHandler makes onReceive run on the sensor looper, the same one used by the
            // scan runnable and the location listener.
            mContext.registerReceiver(mWifiChangeReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
                    null, mHandler);

            if (mPeriodicScanRunnable != null) {
                // The first scan is posted rather than run directly, so it happens on the looper
                // thread. The runnable then reposts itself.
                mHandler.post(mPeriodicScanRunnable);
            }

            if (mLocationChangeListener != null) {
                // Zero time and distance take every passive fix. The interval check in the
                // listener does the throttling instead.
                mLocationManager.requestLocationUpdates(
                        LocationManager.PASSIVE_PROVIDER, 0, 0,
                        mLocationChangeListener, mLooper);
            }
        }
    }

    @Override
    public void stop() {
        if (mStarted) {
            synchronized (mStartedSync) {
                mStarted = false;
            }

            mContext.unregisterReceiver(mWifiChangeReceiver);
            
            if (mLocationChangeListener != null) {
                mLocationManager.removeUpdates(mLocationChangeListener);
            }

            if (mPeriodicScanRunnable != null) {
                // Removing pending callbacks ends the repost chain. A run already in progress sees
                // mStarted as false and does not repost.
                mHandler.removeCallbacks(mPeriodicScanRunnable);
            }
        }
    }

    /** If results were returned, send them downstream. */
    private void processScanResults() {
        // The delay timer runs from the earliest pending startScan to the next results broadcast.
        // Results that arrive with no pending scan are still counted, but no delay is recorded.
        if (null != mScanDelayMetricContext) {
            mScanDelayMetricContext.stop();
            mScanDelayMetricContext = null;
        }

        mScanCountMetric.mark();

        Collection<ScanResult> scanResults = mWifiManager.getScanResults();

        // A null result list counts as a scan of size zero and sends no record.
        if (scanResults == null) {
            mScanSizeMetric.update(0);
            return;
        }

        long t = System.currentTimeMillis();

        mScanSizeMetric.update(scanResults.size());
        WiFiRecord record = new WiFiRecord(t, scanResults);
        getSink().process(record);
    }

    /** Request new access point data. */
    private void startScan() {
        // A context that is already running is kept, so repeated requests before results arrive
        // are measured from the earliest one.
        if (null == mScanDelayMetricContext) {
            mScanDelayMetricContext = mScanDelayMetric.time();
        }
        mWifiManager.startScan();
    }

    private BroadcastReceiver newWifiChangeReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (mStartedSync) {
                    if (mStarted) {
                        processScanResults();
                    }
                }
            }
        };
    }

    private LocationListener newLocationChangeListener() {
        return new LocationListener() {
            public void onLocationChanged(Location location) {
                synchronized (mStartedSync) {
                    if (mStarted) {
                        // Throttling uses elapsedRealtime, which is unaffected by wall-clock
                        // changes. Record times use currentTimeMillis.
                        long t = SystemClock.elapsedRealtime();

                        // Long.MIN_VALUE marks that no location-triggered scan has run yet;
                        // the subtraction would overflow in that case.
                        if (mLocationChangeScanTime == Long.MIN_VALUE
                                || mLocationChangeScanIntervalMs <= (t - mLocationChangeScanTime)) {
                            // With the 5000 ms default, fixes at 0, 3000 and 6000 ms trigger scans
                            // at 0 and 6000 only.
                            mLocationChangeScanTime = t;
                            startScan();
                        }
                    }
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };
    }

    private Runnable newPeriodicScanRunable() {
        return new Runnable() {
            @Override
            public void run() {
                synchronized (mStartedSync) {
                    if (mStarted) {
                        startScan();
                        // The runnable reschedules itself only while started, so the chain ends on
                        // the first run after stop. With the default, a scan is requested about
                        // every 5 s.
                        mHandler.postDelayed(this, mPeriodicScanIntervalMs);
                    }
                }
            }
        };
    }

    /**
     * Configuration for a WiFiSensor instance. Both intervals are in milliseconds.
     */
    public static class Config {
        /** Period between scan requests, DONT_SCAN to disable. */
        public long periodicScanIntervalMs = DEFAULT_PERIODIC_SCAN_INTERVAL_MS;

        /** Minimum time between scans triggered by location changes, DONT_SCAN to disable. */
        public long locationChangeScanIntervalMs = DEFAULT_LOCATION_CHANGE_SCAN_INTERVAL_MS;
    }

}
