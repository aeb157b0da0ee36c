/*
 * Turns accumulated SensorData into a gzip-compressed SensorData protobuf. serialize calls
 * buildSensorData, which converts each location, access point and cell reading with its own
 * builder and drops cells it cannot represent, then compresses the encoded bytes. Each record
 * carries two wall-clock times that calculateTimeStamp derives from boot-relative clocks: when the
 * reading was accumulated and when the platform observed it. Cell records are produced only for
 * GSM, LTE and WCDMA cells whose MCC and MNC are at most 999.
 */
package com.amazon.horizon.android.sensorsourcing.lib.transport;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.SystemClock;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;

import com.amazon.horizon.sensorsourcing.proto.SensorProto;
import com.amazon.horizon.sensorsourcing.proto.SensorProtoVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/**
 * Helper functions for serializing sensor data using Protocol Buffers
 */
public final class DataSerializer {

    private static final String TAG = DataSerializer.class.getName();
    /**
     * MCC and MNC have at most three digits, so any larger value is treated as invalid.
     */
    private static final int MAX_ALLOWED_MCC = 999;
    private static final int MAX_ALLOWED_MNC = 999;

    private DataSerializer(){
        // prevent instantiation
    }

    /**
     * Serialize a location
     *
     * @param dataNode
     * @return
     */
    public static SensorProto.Location buildLocation(DataNode<Location> dataNode) {
        // Latitude, longitude and altitude are narrowed from double to float for the protobuf
        // fields. getTime is already wall-clock milliseconds, so only dataNode.time goes through
        // calculateTimeStamp.
        return SensorProto.Location.newBuilder()
            .setTimestampMs(calculateTimeStamp(dataNode.time))
            .setAccuracyM(dataNode.value.getAccuracy())
            .setAltitudeM((float) dataNode.value.getAltitude())
            .setBearingDeg(dataNode.value.getBearing())
            .setLatitudeDeg((float) dataNode.value.getLatitude())
            .setLongitudeDeg((float) dataNode.value.getLongitude())
            .setSpeedMps(dataNode.value.getSpeed())
            .setObservedTimestampMs(dataNode.value.getTime())
            .build();
    }

    /**
     * Serialize a scan result
     *
     * @param dataNode
     * @return
     */
    public static SensorProto.AccessPoint buildAccessPoint(DataNode<ScanResult> dataNode) {
        // ScanResult.timestamp counts microseconds since boot. Converting to milliseconds, e.g.
        // 5,000,000 us to 5,000 ms, puts it on the clock calculateTimeStamp expects.
        long observedScanElapsedTime =
                TimeUnit.MILLISECONDS.convert(dataNode.value.timestamp, TimeUnit.MICROSECONDS);
        return SensorProto.AccessPoint.newBuilder()
            .setTimestampMs(calculateTimeStamp(dataNode.time))
            .setBssid(stripBSSID(dataNode.value.BSSID))
            .setFrequencyMhz(dataNode.value.frequency)
            .setLevelDbm(dataNode.value.level)
            .setObservedTimestampMs(calculateTimeStamp(observedScanElapsedTime))
            .build();
    }

    /**
     * Serialize a cell tower
     *
     * @param dataNode
     * @return
     */
    public static SensorProto.CellTower buildCellTower(DataNode<CellInfo> dataNode) {
        // Stays null when the type-specific builder rejects the MCC or MNC, which the conditional
        // return checks.
        SensorProto.CellTower.Builder cellTowerBuilder = null;

        // Determine if we know this type of cell tower
        if (dataNode.value instanceof CellInfoGsm) {
            cellTowerBuilder = buildGSMCellTower((CellInfoGsm)dataNode.value);
        } else if (dataNode.value instanceof CellInfoLte) {
            cellTowerBuilder = buildLTECellTower((CellInfoLte)dataNode.value);
        } else if (dataNode.value instanceof CellInfoWcdma) {
            cellTowerBuilder = buildWCDMACellTower((CellInfoWcdma)dataNode.value);
        } else {
            // We don't know what this is
            return null;
        }
        // CellInfo.getTimeStamp is in nanoseconds since boot, so it is converted to milliseconds
        // before the wall-clock conversion.
        long observedCellInfoElapsedTime =
            (TimeUnit.MILLISECONDS.convert(dataNode.value.getTimeStamp(), TimeUnit.NANOSECONDS));
        // A null result makes buildSensorData skip this cell rather than add it.
        return (cellTowerBuilder == null) ? null : cellTowerBuilder
            .setTimestampMs(calculateTimeStamp(dataNode.time))
            .setObservedTimestampMs(calculateTimeStamp(observedCellInfoElapsedTime))
            .build();
    }

    /**
     * Build protocol buffer of sensor data
     * @param data sensor data
     * @return
     */
    public static SensorProto.SensorData buildSensorData(SensorData data) {
        final SensorProto.SensorData.Builder builder = SensorProto.SensorData.newBuilder();

        // The schema version is set even when every list is null or empty.
        builder.setVersion(SensorProtoVersion.SENSOR_DATA_VERSION);

        // Each list may be null, which is treated like an empty list.
        if (data.locations != null) {
            for (DataNode<Location> location : data.locations)
                builder.addLocations(buildLocation(location));
        }

        if (data.scans != null) {
            for (DataNode<ScanResult> scan : data.scans)
                builder.addAccessPoints(buildAccessPoint(scan));
        }

        if (data.cells != null) {
            for (DataNode<CellInfo> cell : data.cells) {
                final SensorProto.CellTower cellTower = buildCellTower(cell);
                // Unknown cell types and out-of-range MCC or MNC come back null and are left out,
                // so the output may hold fewer towers than data.cells.
                if (cellTower != null) {
                    builder.addCellTowers(cellTower);
                }
            }
        }

        return builder.build();
    }

    /**
     * Serialize the sensor data into a gzip-compressed protocol buffer
     *
     * @param data combination of collected data
     * @return byte[] gzip-compressed protobuf binary
     * @throws IOException
     */
    public static byte[] serialize(SensorData data) throws IOException {
       return compress(buildSensorData(data).toByteArray());
    }

    /**
     * Writes the whole message into an in-memory buffer and returns the compressed bytes. An empty
     * message still gives a gzip header and trailer.
     */
    private static byte[] compress(byte[] message) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzipOut = new GZIPOutputStream(out);
        gzipOut.write(message);
        // finish writes the gzip trailer, so reading the buffer before this would give a truncated
        // stream.
        gzipOut.finish();
        gzipOut.close();
        message = out.toByteArray();
        out.close();
        return message;
    }

    /**
     * Strip out all non-hex characters from the BSSID
     *
     * @param bssid
     * @return
     */
    private static String stripBSSID(final String bssid) {
        // Example: "AA:BB:CC:00:11:22" becomes "aabbcc001122". Lowercasing first keeps upper-case
        // hex digits, and Locale.ROOT avoids language-specific case rules.
        return bssid.toLowerCase(Locale.ROOT).replaceAll("[^0-9a-f]", "");
    }

    /**
     * Serialize a GSM cell tower
     *
     * @param cellInfo
     * @return
     */
    private static SensorProto.CellTower.Builder buildGSMCellTower(CellInfoGsm cellInfo) {
        SensorProto.CellTower.Builder builder = SensorProto.CellTower.newBuilder();
        final CellIdentityGsm identityGsm = cellInfo.getCellIdentity();
        // Send null for out of range values, including Android's UNAVAILABLE (Integer.MAX_VALUE)
        if(identityGsm.getMcc() > MAX_ALLOWED_MCC || identityGsm.getMnc() > MAX_ALLOWED_MNC) {
            // The null builder makes buildCellTower return null, which drops this tower.
            return null;
        }
        final CellSignalStrengthGsm strengthGsm = cellInfo.getCellSignalStrength();
        // Cell ID and location area code form the GSM-specific identity, stored beside the shared
        // MCC, MNC and signal fields.
        final SensorProto.CellTower.GSMIdentity gsmIdentity = SensorProto.CellTower.GSMIdentity.
                newBuilder().setCid(identityGsm.getCid()).setLac(identityGsm.getLac()).build();
        // Timestamps are not set here; buildCellTower adds them to the returned builder.
        builder = builder.setMcc(identityGsm.getMcc())
                .setMnc(identityGsm.getMnc())
                .setSignalStrengthDbm(strengthGsm.getDbm())
                .setSignalStrengthAsu(strengthGsm.getAsuLevel())
                .setType(SensorProto.CellTower.Type.gsm)
                .setGsmIdentity(gsmIdentity);

        return builder;
    }

    /**
     * Serialize a LTE cell tower
     *
     * @param cellInfo
     * @return
     */
    private static SensorProto.CellTower.Builder buildLTECellTower(CellInfoLte cellInfo) {
        SensorProto.CellTower.Builder builder = SensorProto.CellTower.newBuilder();
        final CellIdentityLte cellIdentityLte = cellInfo.getCellIdentity();
        // Send null for out of range values, including Android's UNAVAILABLE (Integer.MAX_VALUE)
        if(cellIdentityLte.getMcc() > MAX_ALLOWED_MCC || cellIdentityLte.getMnc() > MAX_ALLOWED_MNC) {
            return null;
        }
        final CellSignalStrengthLte cellSignalStrengthLte = cellInfo.getCellSignalStrength();
        // LTE is identified by cell identity, tracking area code and physical cell ID instead of
        // the CID and LAC used for GSM.
        final SensorProto.CellTower.LTEIdentity lteIdentity = SensorProto.CellTower.LTEIdentity.
                newBuilder()
                .setCi(cellIdentityLte.getCi())
                .setTac(cellIdentityLte.getTac())
                .setPci(cellIdentityLte.getPci()).build();

        builder = builder.setMcc(cellIdentityLte.getMcc())
                    .setMnc(cellIdentityLte.getMnc())
                    .setSignalStrengthDbm(cellSignalStrengthLte.getDbm())
                    .setSignalStrengthAsu(cellSignalStrengthLte.getAsuLevel())
                    .setType(SensorProto.CellTower.Type.lte)
                    .setLteIdentity(lteIdentity);
        return builder;
    }

    /**
     * Serialize a WCDMA cell tower
     *
     * @param cellInfo
     * @return
     */
    private static SensorProto.CellTower.Builder buildWCDMACellTower(CellInfoWcdma cellInfo) {
        SensorProto.CellTower.Builder builder = SensorProto.CellTower.newBuilder();
        final CellIdentityWcdma cellIdentityWcdma = cellInfo.getCellIdentity();
        // Send null for out of range values, including Android's UNAVAILABLE (Integer.MAX_VALUE)
        if(cellIdentityWcdma.getMcc() > MAX_ALLOWED_MCC || cellIdentityWcdma.getMnc() > MAX_ALLOWED_MNC) {
            return null;
        }
        final CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfo.getCellSignalStrength();
        // WCDMA keeps CID and LAC as GSM does, and adds the primary scrambling code.
        final SensorProto.CellTower.WCDMAIdentity wcdmaIdentity = SensorProto.CellTower.
                WCDMAIdentity.newBuilder()
                .setCid(cellIdentityWcdma.getCid())
                .setLac(cellIdentityWcdma.getLac())
                .setPsc(cellIdentityWcdma.getPsc()).build();

        builder = builder.setMcc(cellIdentityWcdma.getMcc())
                .setMnc(cellIdentityWcdma.getMnc())
                .setSignalStrengthDbm(cellSignalStrengthWcdma.getDbm())
                .setSignalStrengthAsu(cellSignalStrengthWcdma.getAsuLevel())
                .setType(SensorProto.CellTower.Type.wcdma)
                .setWcdmaIdentity(wcdmaIdentity);
        return builder;
    }

    /**
     * Calculate timestamp of an event as number of milliseconds since january 1, 1970
     * @param uptimeMilliSeconds The time of the event as elapsed realtime in milliseconds.
     * @return Timestamp associated with the event, or 0 if it lies in the future
     */
    private static long calculateTimeStamp(final long uptimeMilliSeconds) {
        // Gives the age of the event on the boot clock, which keeps counting during sleep. For
        // example, elapsedRealtime 10,000 and an event at 7,000 give 3,000 ms.
        final long timeDiffMs = SystemClock.elapsedRealtime() - uptimeMilliSeconds;
        if (timeDiffMs < 0) {
            return 0;
        }
        // Subtracts the age from the current wall clock: with currentTimeMillis 1,000,000 and age
        // 3,000, the result is 997,000.
        return System.currentTimeMillis() - timeDiffMs;
    }

};
