/*
 * Exercises the client around the library: the application's settings sync, the boot receiver that
 * starts the service, the collector service toggled by a setting, the metadata provider and the
 * JSON logging sink. The setting is driven by writing the settings store directly and then idling
 * the looper that observes it.
 */
package com.amazon.horizon.android.sensorsourcing.client;

import static com.amazon.horizon.android.sensorsourcing.TestSupport.lteCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.CellRecord;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.LocationRecord;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.WiFiRecord;
import com.amazon.horizon.android.sensorsourcing.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The client: the application, its trigger, the service and what it hands the library. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private void setCollecting(boolean collect) {
        // commit() writes synchronously, so the change is in the store before the looper is idled.
        mApp.getSharedPreferences(SettingsCache.STORE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("ShouldCollectSensorData", collect).commit();
    }

    @Test
    public void applicationPointsSettingsAtItsStoreAndSyncsOffTheMainThread() throws Exception {
        assertTrue(mApp instanceof HorizonAndroidSourcingServiceApp);
        final AtomicReference<Thread> syncThread = new AtomicReference<>();
        final CountDownLatch synced = new CountDownLatch(1);
        final SettingsCache.IListener listener = () -> {
            // compareAndSet keeps the first notifying thread only, so later syncs cannot overwrite
            // it.
            syncThread.compareAndSet(null, Thread.currentThread());
            synced.countDown();
        };
        SettingsCache.getInstance().addListener(listener);
        try {
            mApp.onCreate();
            // Fails if no sync is reported within 5 s.
            assertTrue(synced.await(5, TimeUnit.SECONDS));
            // The sync must not have run on the main thread.
            assertNotSame(Looper.getMainLooper().getThread(), syncThread.get());
        } finally {
            SettingsCache.getInstance().removeListener(listener);
        }
        setCollecting(true);
        // A setting read with default false returns true only if it reads the store just written.
        assertTrue(new SettingBoolean("ShouldCollectSensorData", false).getValue());
    }

    @Test
    public void bootCompletedStartsTheServiceAndResourcesResolve() {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot receiver so the service start it requests is recorded.
        ShadowLooper.idleMainLooper();
        assertEquals(SensorDataCollectorService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertEquals("Sensor Sourcing Service", mApp.getString(R.string.app_name));
        assertEquals("https://config-host.example:1054/v1/GetPublicKey", mApp.getString(R.string.public_key_url));
    }

    @Test
    public void serviceCollectsOnlyWhileTheSettingIsOn() throws InterruptedException {
        final LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        final ServiceController<SensorDataCollectorService> controller =
                Robolectric.buildService(SensorDataCollectorService.class).create().startCommand(0, 1);
        // The service's binder exposes its handler thread, whose looper runs the setting
        // reactions, so the test idles that looper rather than the main one.
        final Looper handlerLooper = ((SensorDataCollectorService.HandlerThreadBinder) controller.get()
                .onBind(new Intent())).getHandlerThread().getLooper();
        shadowOf(handlerLooper).idle();
        // With the setting unset, no location listener is registered.
        assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());

        setCollecting(true);
        shadowOf(handlerLooper).idle();
        assertFalse(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());

        setCollecting(false);
        shadowOf(handlerLooper).idle();
        // Turning the setting off removes the listeners again.
        assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());

        setCollecting(true);
        shadowOf(handlerLooper).idle();
        controller.destroy();
        // Destroy while collecting; waiting up to 5 s for the handler thread to end makes sure its
        // teardown has run before the check.
        handlerLooper.getThread().join(5000);
        assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void deviceMetadataReportsTheSimOperator() {
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("310260");
        // The SIM operator string set on the shadow is returned under the SimOperator key.
        assertEquals("310260", new DeviceMetadataProvider(mApp).deviceMetadata().get("SimOperator"));
    }

    @Test
    public void jsonSinkLogsEachRecordWithItsReadings() {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.5);
        final JSONRecordSink sink = new JSONRecordSink();
        sink.process(new LocationRecord(5, location));
        sink.process(new WiFiRecord(6, List.of(ShadowScanResult.newInstance("home", "aa:bb:cc:dd:ee:ff", "", -50, 2437))));
        sink.process(new CellRecord(7, List.of(lteCell("310", "260", 42))));

        // One log line per processed record, in processing order.
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(JSONRecordSink.class.getName());
        assertEquals(3, logs.size());
        // The record's time comes first, then provider and latitude.
        assertTrue(logs.get(0).msg, logs.get(0).msg.matches("\\{\"time\":5,\"provider\":\"gps\",\"latitude\":47.5,.*"));
        assertTrue(logs.get(1).msg, logs.get(1).msg.contains("\"bssid\":\"aa:bb:cc:dd:ee:ff\",\"ssid\":\"home\",\"level\":-50,\"frequency\":2437"));
        assertTrue(logs.get(2).msg, logs.get(2).msg.contains("\"type\":\"CellInfoLte\""));
        // The cell identity's text form is included, so the CI 42 shows up in it.
        assertTrue(logs.get(2).msg, logs.get(2).msg.contains("mCi=42"));
    }
}
