/*
 * Runs the whole app on Robolectric as a device would, against a local stub config server, and
 * prints the log to stdout. It grants the permissions and features the sensors need, boots the
 * app, starts the service from the intent the boot broadcast produced, and turns collection on. It
 * then runs the main looper for the requested time and destroys the service. It is started by
 * hand, and the server is stopped even if a step throws.
 */
package com.amazon.horizon.android.sensorsourcing.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.amazon.dcp.settings.SettingsCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.ConfigServer;

/**
 * Starts the app as a device would, on Robolectric, for -Dseconds (10 by default), printing the
 * log: mvn -q test -Dtest=StartApp -Dseconds=10. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        // Routes the Robolectric log to stdout so the run can be watched.
        ShadowLog.stream = System.out;
        final ConfigServer server = ConfigServer.start();
        try {
            final Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.RECEIVE_BOOT_COMPLETED);
            for (String feature : new String[] {PackageManager.FEATURE_LOCATION_GPS,
                    PackageManager.FEATURE_LOCATION_NETWORK, PackageManager.FEATURE_WIFI,
                    PackageManager.FEATURE_TELEPHONY}) {
                shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
            }

            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            ShadowLooper.idleMainLooper();
            // Builds the service from the intent the boot receiver actually sent, not from a fresh
            // one.
            final ServiceController<SensorDataCollectorService> service = Robolectric
                    .buildService(SensorDataCollectorService.class, shadowOf(app).getNextStartedService())
                    .create().startCommand(0, 1);
            app.getSharedPreferences(SettingsCache.STORE_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean("ShouldCollectSensorData", true).apply();

            // The seconds system property, default 10, sets how long collection runs.
            runMainLooper(TimeUnit.SECONDS.toMillis(Integer.getInteger("seconds", 10)));
            service.destroy();
            // An extra second of looper time lets the work posted by destroy() run before the
            // server stops.
            runMainLooper(1000);
        } finally {
            server.stop();
        }
    }

    private static void runMainLooper(long millis) throws InterruptedException {
        // Each pass advances the main looper's clock by 50 ms and then sleeps 50 ms, so looper
        // time and wall time move together and network work off the main thread keeps pace.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }
}
