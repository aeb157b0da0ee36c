/*
 * Drives the location, Wi-Fi and cell sensors under Robolectric and checks what each one hands to
 * a recording sink. Each test feeds in simulated fixes, scan broadcasts or cell lists through the
 * framework shadows. Each test gives a sensor its context and sink, starts it, and then idles the
 * looper the sensor works on so that posted callbacks run before the asserts. The location and
 * cell tests also inject one more event after stop to show that stopping cuts off further records.
 * Feature flags on the shadow package manager decide which hardware counts as present.
 */
package com.amazon.horizon.android.sensorsourcing.lib.sensors;

import static com.amazon.horizon.android.sensorsourcing.TestSupport.lteCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.amazon.android.codahalemetrics.dcmregistry.ActiveMetricRegistry;
import com.amazon.horizon.android.sensorsourcing.TestSupport;
import com.amazon.horizon.android.sensorsourcing.lib.core.Ctx;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    /**
     * Robolectric makes a fresh application for each test, so feature flags and shadow state set
     * in one test do not carry into the next.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Any code that asks the package manager about this feature afterwards gets the answer set
     * here.
     */
    private void setFeature(String feature, boolean supported) {
        shadowOf(mApp.getPackageManager()).setSystemFeature(feature, supported);
    }

    /**
     * Only the provider and the accuracy are set; the accuracy is the value the GPS accuracy gauge
     * is expected to report.
     */
    private static Location fix(String provider, float accuracy) {
        final Location location = new Location(provider);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void locationSensorPassesFixesOfFilteredProvidersUntilStopped() {
        setFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        setFeature(PackageManager.FEATURE_LOCATION_NETWORK, true);
        final LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        final ActiveMetricRegistry registry = new ActiveMetricRegistry();
        final LocationSensor.Config config = new LocationSensor.Config();
        // The sensor listens on the passive provider but keeps only GPS fixes, so the 30 m network
        // fix below should be dropped.
        config.providers = new String[] {LocationManager.PASSIVE_PROVIDER};
        config.providerFilters = new String[] {LocationManager.GPS_PROVIDER};
        final LocationSensor sensor = new LocationSensor(
                new Ctx(mApp, mApp.getMainLooper(), registry), config);
        final TestSupport.RecordingSink sink = new TestSupport.RecordingSink();
        sensor.setSink(sink);
        sensor.start();

        // Both fixes are queued on the main looper and arrive only when it is idled, which should
        // leave one record, the GPS fix.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 7f));
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 30f));
        ShadowLooper.idleMainLooper();
        assertEquals(1, sink.records.size());
        assertEquals(LocationManager.GPS_PROVIDER, ((LocationRecord) sink.records.get(0)).getLocation().getProvider());
        // This looks up the existing gauge. The builder throws if it has to create one, so the
        // test fails if the sensor never registered LocationSensor.gpsAccuracy.
        final Gauge<?> accuracy = registry.instrumentation().metric("LocationSensor.gpsAccuracy",
                new MetricBuilder<Gauge>() {
                    @Override
                    public Gauge newMetric() {
                        throw new AssertionError("no accuracy gauge");
                    }

                    @Override
                    public boolean isInstance(Metric metric) {
                        return metric instanceof Gauge;
                    }
                });
        // 7 is the accuracy of the one GPS fix that was accepted.
        assertEquals(7f, accuracy.getValue());
        // One accepted GPS fix gives one timer sample.
        assertEquals(1, registry.timer("LocationSensor.gpsFixInterval").getCount());

        // After stop, a further GPS fix must not reach the sink, so the count stays at 1.
        sensor.stop();
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 5f));
        ShadowLooper.idleMainLooper();
        assertEquals(1, sink.records.size());
    }

    @Test
    public void wifiSensorScansOnceForCloseLocationChangesAndRecordsResults() {
        final WifiManager wifiManager = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // The shadow returns this one access point whenever scan results are read.
        shadowOf(wifiManager).setScanResults(List.of(ShadowScanResult.newInstance("home", "aa:bb:cc:dd:ee:ff", "", -50, 2437)));
        final WiFiSensor.Config config = new WiFiSensor.Config();
        // Periodic scanning is off, so any record in this test can only come from the triggers
        // exercised below.
        config.periodicScanIntervalMs = WiFiSensor.DONT_SCAN;
        final TestSupport.RecordingSink sink = new TestSupport.RecordingSink();

        // With Wi-Fi reported absent, this sensor must record nothing even when a scan-results
        // broadcast arrives.
        setFeature(PackageManager.FEATURE_WIFI, false);
        final WiFiSensor withoutWifi = new WiFiSensor(TestSupport.mainCtx(), config);
        withoutWifi.setSink(sink);
        withoutWifi.start();
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(sink.records.isEmpty());

        // A second sensor with Wi-Fi present shares the same sink, so it must still be empty at
        // this point.
        setFeature(PackageManager.FEATURE_WIFI, true);
        final WiFiSensor sensor = new WiFiSensor(TestSupport.mainCtx(), config);
        sensor.setSink(sink);
        sensor.start();
        final LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // Two identical GPS fixes at the same spot should cause a single scan, giving exactly one
        // record.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 5f));
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 5f));
        ShadowLooper.idleMainLooper();

        assertEquals(1, sink.records.size());
        assertEquals("home", ((WiFiRecord) sink.records.get(0)).getScanResults().iterator().next().SSID);
        sensor.stop();
    }

    @Test
    public void cellSensorRecordsCellChangesOnTheLibraryLooper() {
        // A separate thread stands in for the library looper, so the test can check that the sink
        // runs on it and not on the main thread.
        final HandlerThread library = new HandlerThread("library");
        library.start();
        final TelephonyManager telephonyManager = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        final CellSensor sensor = new CellSensor(
                new Ctx(mApp, library.getLooper(), new ActiveMetricRegistry()), new CellSensor.Config());
        final TestSupport.RecordingSink sink = new TestSupport.RecordingSink();
        sensor.setSink(sink);
        sensor.start();
        // This runs the work the sensor posted on start.
        shadowOf(library.getLooper()).idle();
        // Listening reports the current (empty) cell list once.
        sink.records.clear();

        final CellInfo cell = lteCell("310", "260", 42);
        // The test relies on the shadow passing the new list to the sensor's listener; the sensor
        // posts onto the library looper, and idling that looper runs it.
        shadowOf(telephonyManager).setAllCellInfo(List.of(cell));
        shadowOf(library.getLooper()).idle();
        assertEquals(1, sink.records.size());
        // The sink must have been called on the library HandlerThread.
        assertSame(library, sink.thread);
        // The record holds the same cell the shadow reported.
        assertEquals(List.of(cell), List.copyOf(((CellRecord) sink.records.get(0)).getCellInfo()));

        // This keeps the sensor's listener so it can be called directly after stop.
        final PhoneStateListener listener = shadowOf(telephonyManager).getListener();
        // A signal strength change while the cell list is null must add no record.
        shadowOf(telephonyManager).setAllCellInfo(null);
        listener.onSignalStrengthsChanged(null);
        shadowOf(library.getLooper()).idle();
        assertEquals(1, sink.records.size());

        // After stop, even a direct onCellInfoChanged call on the old listener must add no record.
        sensor.stop();
        shadowOf(telephonyManager).setAllCellInfo(List.of(cell));
        listener.onCellInfoChanged(List.of(cell));
        shadowOf(library.getLooper()).idle();
        assertEquals(1, sink.records.size());
        // Quits the thread so it does not outlive the test.
        library.quit();
    }
}
