package com.amazon.horizon.android.sensorsourcing.client;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.horizon.android.sensorsourcing.lib.SensorSourcing;
import com.amazon.horizon.android.sensorsourcing.lib.core.Sink;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.CellSensor;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.LocationSensor;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.WiFiSensor;
import com.amazon.horizon.android.sensorsourcing.service.R;

import java.util.ArrayList;

/**
 * This class encapsulates the Looper of the service and checks for any settings changes as
 * well as controls the sensor sourcing processor.
 */
public final class SensorDataCollectorServiceHandlerThread extends HandlerThread {
    /**
     * Off by default: sourcing is built on start, but collection begins only when this reads true.
     */
    private static final SettingBoolean SHOULD_COLLECT_SENSOR_DATA = new SettingBoolean(
        "ShouldCollectSensorData", false);

    private static final String TAG = SensorDataCollectorServiceHandlerThread.class.getName();

    /**
     * Every access to the fields below goes through runnables posted here, so they need no
     * locking.
     */
    private final Handler mHandler;

    private final Context mContext;

    private SensorSourcing mSensorSourcing;
    private SettingsCache.IListener mListener;
    /**
     * Last applied value of the setting. It is reset to false on stop so that a later start
     * applies it again.
     */
    private boolean mCacheShouldCollectSensorData;

    public SensorDataCollectorServiceHandlerThread(final Context context) {
        super(SensorDataCollectorServiceHandlerThread.class.getSimpleName());

        this.mContext = context;

        // Must run before getLooper(), which returns null for an unstarted thread and otherwise
        // waits for the looper.
        start();

        this.mHandler = new Handler(getLooper());
    }

    public void startSourcing() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Repeat starts are no-ops while an instance exists.
                if (mSensorSourcing == null) {
                    mSensorSourcing = new SensorSourcing.Builder(mContext)
                                              .withLocationSensorConfig(createLocationSensorConfig())
                                              .withWiFiSensorConfig(createWiFiSensorConfig())
                                              .withCellSensorConfig(createCellSensorConfig())
                                              .withSinks(createSinks())
                                              .withDeviceMetadataProvider(new DeviceMetadataProvider(mContext))
                                              .withPublicKeyFetchUrl(mContext.getString(R.string.public_key_url))
                                              .build();

                    mListener = new SettingsCache.IListener() {
                        @Override
                        public void onCacheUpdated() {
                            syncSettings();
                        }
                    };

                    SettingsCache.getInstance().addListener(mListener);

                    // Covers a value cached before the listener existed; it is queued, so it runs
                    // after this runnable returns.
                    syncSettings();
                }
            }
        });
    }

    public void stopSourcing() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSensorSourcing != null) {
                    // The listener is removed first so that no further sync is queued for a
                    // stopped instance.
                    SettingsCache.getInstance().removeListener(mListener);

                    mSensorSourcing.stop();
                    mSensorSourcing = null;
                    mCacheShouldCollectSensorData = false;
                    mListener = null;
                }
            }
        });
    }

    private void syncSettings() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A stop may have run between posting and running, in which case there is nothing
                // to switch.
                if (mSensorSourcing != null) {
                    handleShouldCollectSensorDataSwitch();
                }
            }

            private void handleShouldCollectSensorDataSwitch() {
                boolean shouldCollectSensorData = SHOULD_COLLECT_SENSOR_DATA.getValue();

                if (mCacheShouldCollectSensorData != shouldCollectSensorData) {
                    Log.i(TAG, "ShouldCollectSensorData: " + String.valueOf(shouldCollectSensorData));

                    if (shouldCollectSensorData) {
                        mSensorSourcing.start();

                        mCacheShouldCollectSensorData = true;
                    } else {
                        mSensorSourcing.stop();

                        mCacheShouldCollectSensorData = false;
                    }
                } else {
                    Log.i(TAG, "Settings change not relevant.");
                }
            }
        });
    }

    private static LocationSensor.Config createLocationSensorConfig() {
        final LocationSensor.Config config = new LocationSensor.Config();
        // The passive provider makes no location requests itself; it only receives fixes that
        // other apps request.
        config.providers = new String[] { LocationManager.PASSIVE_PROVIDER };
        config.providerFilters = new String[] { LocationManager.GPS_PROVIDER };

        return config;
    }

    private static WiFiSensor.Config createWiFiSensorConfig() {
        final WiFiSensor.Config config = new WiFiSensor.Config();
        config.periodicScanIntervalMs = -1;

        return config;
    }

    private static CellSensor.Config createCellSensorConfig() {
        return new CellSensor.Config();
    }

    private static ArrayList<Sink> createSinks() {
        final ArrayList<Sink> sinks = new ArrayList<>();
        sinks.add(new JSONRecordSink());

        return sinks;
    }
}
