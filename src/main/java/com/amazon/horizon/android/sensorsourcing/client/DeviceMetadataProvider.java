package com.amazon.horizon.android.sensorsourcing.client;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.amazon.horizon.android.sensorsourcing.lib.SensorSourcing;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link SensorSourcing.IDeviceMetadataProvider}
 * to return device's metadata to the Sensor Sourcing library.
 */
public class DeviceMetadataProvider implements SensorSourcing.IDeviceMetadataProvider {

    private static final String SIM_OPERATOR = "SimOperator";

    private final TelephonyManager mTelephonyManager;
    private final HashMap<String, String> mDeviceMetadata;

    public DeviceMetadataProvider(final Context context) {
        this.mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.mDeviceMetadata = new HashMap<>();
    }

    @Override
    public Map<String, String> deviceMetadata() {
        // The value is refreshed on each call. The same map is returned every time, so earlier
        // references see the new value.
        mDeviceMetadata.put(SIM_OPERATOR, mTelephonyManager.getSimOperator());
        return mDeviceMetadata;
    }
}
