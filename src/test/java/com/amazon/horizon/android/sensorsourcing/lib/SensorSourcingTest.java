/*
 * End-to-end check of the library: records from real sensors reach the caller's sink, and the
 * batch written on stop is uploaded and decrypts to the same readings. The test runs two
 * start/stop cycles. The first collects and writes one file without uploading it. The second lets
 * the transport move that file into the stub server's upload folder. The uploaded line is then
 * decoded, decrypted with the server's private key, gunzipped and parsed.
 */
package com.amazon.horizon.android.sensorsourcing.lib;

import static com.amazon.horizon.android.sensorsourcing.TestSupport.lteCell;
import static com.amazon.horizon.android.sensorsourcing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.horizon.android.sensorsourcing.TestSupport;
import com.amazon.horizon.android.sensorsourcing.client.DeviceMetadataProvider;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.CellSensor;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.LocationSensor;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.WiFiSensor;
import com.amazon.horizon.android.sensorsourcing.service.R;
import com.amazon.horizon.sensorsourcing.proto.SensorProto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import stubserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class SensorSourcingTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private SensorSourcing build(TestSupport.RecordingSink sink) {
        final LocationSensor.Config location = new LocationSensor.Config();
        // GPS only, with the same provider list as filter, so only the simulated GPS fixes count.
        location.providers = new String[] {LocationManager.GPS_PROVIDER};
        location.providerFilters = location.providers;
        final WiFiSensor.Config wifi = new WiFiSensor.Config();
        // Both scan triggers off, so Wi-Fi readings come only from the scan-results broadcast.
        wifi.periodicScanIntervalMs = WiFiSensor.DONT_SCAN;
        wifi.locationChangeScanIntervalMs = WiFiSensor.DONT_SCAN;
        return new SensorSourcing.Builder(mApp)
                .withLocationSensorConfig(location)
                .withWiFiSensorConfig(wifi)
                .withCellSensorConfig(new CellSensor.Config())
                .withSinks(List.of(sink))
                .withDeviceMetadataProvider(new DeviceMetadataProvider(mApp))
                .withPublicKeyFetchUrl(mApp.getString(R.string.public_key_url))
                .build();
    }

    private void feedReadings() {
        final LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        // First fix: latitude 47.5.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setScanResults(
                List.of(ShadowScanResult.newInstance("home", "aa:bb:cc:dd:ee:ff", "", -50, 2437)));
        // The broadcast makes the Wi-Fi sensor read the scan results just set.
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setAllCellInfo(List.of(lteCell("310", "260", 42)));
        // A second fix past the sensor's minimum time and distance.
        final Location next = new Location(fix);
        // One degree north and 2 s later clears the location sensor's minimum distance and time,
        // so a second location record is produced.
        next.setLatitude(48.5);
        next.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + TimeUnit.SECONDS.toNanos(2));
        shadowOf(locationManager).simulateLocation(next);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void readingsFromTheSensorsAreUploadedEncrypted() throws Exception {
        for (String feature : new String[] {PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_WIFI}) {
            shadowOf(mApp.getPackageManager()).setSystemFeature(feature, true);
        }
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("310260");
        // Registered before build() so the provider registry creates its events through this
        // factory.
        final List<MetricEvent> events = TestSupport.registerMetricsService();
        final TestSupport.RecordingSink sink = new TestSupport.RecordingSink();
        final File outputDir = new File(mApp.getFilesDir(), SensorSourcing.OUTPUT_DIR_NAME);
        final ConfigServer server = ConfigServer.start();
        try {
            final SensorSourcing sourcing = build(sink);
            sourcing.start();
            feedReadings();
            sourcing.stop();
            // At least one location, Wi-Fi and cell record each plus the second fix, so four or
            // more.
            assertTrue(sink.records.size() >= 4);
            // The first event belongs to the first start and carries the metadata tag.
            assertEquals("310260", events.get(0).getStrings().get("SimOperator"));

            final String[] files = outputDir.list();
            // Far fewer readings than BATCH_SIZE, so only the flush in stop() wrote a line, and
            // only one file exists.
            assertEquals(1, files.length);
            // Where the stub server stores uploaded files, under the file's own name.
            final File uploaded = new File(System.getProperty("java.io.tmpdir"), "s3/horizon-trails/" + files[0]);
            sourcing.start();
            // The second start runs the transport; the wait ends once the file is uploaded and the
            // output folder is empty.
            waitFor(() -> uploaded.exists() && outputDir.list().length == 0);
            sourcing.stop();
            // The second start tagged its own event with the metadata again.
            assertEquals("310260", events.get(1).getStrings().get("SimOperator"));

            final String line;
            try (ZipFile zip = new ZipFile(uploaded)) {
                line = new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(),
                        StandardCharsets.UTF_8);
            }
            // The writer appended one newline after the single Base64 line.
            assertTrue(line.endsWith("\n"));
            // Reverses the write path: Base64, then the EncryptedMessage protobuf, then RSA/AES
            // decryption with the stub server's private key.
            final byte[] data = TestSupport.decrypt(SensorProto.EncryptedMessage.parseFrom(
                    Base64.decode(line.trim(), Base64.NO_WRAP)), server.getPrivateKey());
            final SensorProto.SensorData readings = SensorProto.SensorData.parseFrom(
                    new GZIPInputStream(new ByteArrayInputStream(data)));
            // Both fixes arrive in order, as 47.5 and 48.5.
            assertEquals(2, readings.getLocationsCount());
            assertEquals(47.5f, readings.getLocations(0).getLatitudeDeg(), 0);
            assertEquals(48.5f, readings.getLocations(1).getLatitudeDeg(), 0);
            // The BSSID is stored without colons.
            assertEquals("aabbccddeeff", readings.getAccessPoints(0).getBssid());
            assertEquals(42, readings.getCellTowers(0).getLteIdentity().getCi());
            // Removes the uploaded file so it cannot affect a later run.
            uploaded.delete();
        } finally {
            server.stop();
        }
    }
}
