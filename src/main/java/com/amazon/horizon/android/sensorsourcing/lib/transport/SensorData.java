package com.amazon.horizon.android.sensorsourcing.lib.transport;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.telephony.CellInfo;

import java.util.List;

/**
 * The readings that {@link DataAccumulator#fetch()} hands to {@link DataSerializer}, each with the
 * elapsed realtime it was added at.
 */
public class SensorData {
    public List<DataNode<Location>> locations;
    public List<DataNode<ScanResult>> scans;
    public List<DataNode<CellInfo>> cells;
}
