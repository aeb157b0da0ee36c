package com.amazon.horizon.android.sensorsourcing.lib.sensors;

import android.net.wifi.ScanResult;

import java.util.Collection;

/** A record created by the {@link com.amazon.horizon.android.sensorsourcing.lib.sensors.WiFiSensor}.  */
public class WiFiRecord extends BaseRecord {

    /** AP information scanned from the area. */
    private final Collection<ScanResult> mScanResults;

    /**
     * Constructor.
     * @param time time the record was generated
     * @param scanResults the scan results
     */
    public WiFiRecord(long time, Collection<ScanResult> scanResults) {
        super(time);
        // The results are kept by reference as passed in, and the record does not copy them.
        mScanResults = scanResults;
    }

    /** Accessor for scan results. */
    public Collection<ScanResult> getScanResults() {
        return mScanResults;
    }

}
