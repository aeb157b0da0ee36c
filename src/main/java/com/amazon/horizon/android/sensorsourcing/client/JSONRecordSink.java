package com.amazon.horizon.android.sensorsourcing.client;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.util.Log;

import com.amazon.horizon.android.sensorsourcing.lib.core.Record;
import com.amazon.horizon.android.sensorsourcing.lib.core.Sink;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.CellRecord;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.LocationRecord;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.WiFiRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link com.amazon.horizon.android.sensorsourcing.lib.core.Sink} implementation which writes
 * each record to the log as one JSON object.
 */
public class JSONRecordSink implements Sink {
    private static final String TAG = JSONRecordSink.class.getName();

    /**
     * The record's time and readings: a location's provider, latitude, longitude and accuracy, each
     * scan result's BSSID, SSID, level and frequency, each cell's type and identity.
     */
    @Override
    public void process(final Record record) {
        try {
            final JSONObject json = new JSONObject();
            json.put("time", record.getTime());

            if (record instanceof LocationRecord) {
                final Location location = ((LocationRecord) record).getLocation();
                json.put("provider", location.getProvider());
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
                json.put("accuracy", location.getAccuracy());
            } else if (record instanceof WiFiRecord) {
                final JSONArray scans = new JSONArray();
                for (ScanResult scan : ((WiFiRecord) record).getScanResults()) {
                    scans.put(new JSONObject()
                            .put("bssid", scan.BSSID)
                            .put("ssid", scan.SSID)
                            .put("level", scan.level)
                            .put("frequency", scan.frequency));
                }
                json.put("scans", scans);
            } else if (record instanceof CellRecord) {
                final JSONArray cells = new JSONArray();
                for (CellInfo cell : ((CellRecord) record).getCellInfo()) {
                    cells.put(new JSONObject()
                            .put("type", cell.getClass().getSimpleName())
                            .put("identity", cellIdentity(cell)));
                }
                json.put("cells", cells);
            }

            Log.v(TAG, json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Unable to write the record as JSON: " + e.getMessage());
        }
    }

    private static String cellIdentity(final CellInfo cell) {
        if (cell instanceof CellInfoGsm) {
            return String.valueOf(((CellInfoGsm) cell).getCellIdentity());
        } else if (cell instanceof CellInfoLte) {
            return String.valueOf(((CellInfoLte) cell).getCellIdentity());
        } else if (cell instanceof CellInfoWcdma) {
            return String.valueOf(((CellInfoWcdma) cell).getCellIdentity());
        }
        return null;
    }
}
