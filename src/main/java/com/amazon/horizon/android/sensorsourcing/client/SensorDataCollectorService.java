package com.amazon.horizon.android.sensorsourcing.client;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.amazon.horizon.android.sensorsourcing.service.R;

/**
 * A service which collects sensor data.
 */
public class SensorDataCollectorService extends Service {
    private String mLogTag;
    private SensorDataCollectorServiceHandlerThread mHandlerThread;
    private HandlerThreadBinder mBinder;

    @Override
    public void onCreate() {
        super.onCreate();

        // Example: an app name of "Foo" gives the tag "Foo_SensorDataCollectorService".
        this.mLogTag = String.format("%s_%s",
                                     getString(R.string.app_name),
                                     SensorDataCollectorService.class.getSimpleName());
        this.mHandlerThread = new SensorDataCollectorServiceHandlerThread(this);
        this.mBinder = new HandlerThreadBinder();

        Log.i(mLogTag, "Created.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This only queues the stop, which runs later on the handler thread; the looper then quits.
        mHandlerThread.stopSourcing();
        mHandlerThread.quitSafely();

        Log.i(mLogTag, "Destroyed.");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        handleStart();

        // After a kill, the system restarts the service and calls this again; startSourcing
        // tolerates repeats.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    private synchronized void handleStart() {
        Log.i(mLogTag, "Handling Start.");
        mHandlerThread.startSourcing();
    }

    /**
     * Lets bound clients in the same process reach the handler thread directly.
     */
    public class HandlerThreadBinder extends Binder {
        public SensorDataCollectorServiceHandlerThread getHandlerThread() {
            return SensorDataCollectorService.this.mHandlerThread;
        }
    }
}
