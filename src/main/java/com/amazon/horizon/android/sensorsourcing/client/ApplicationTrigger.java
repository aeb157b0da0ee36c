package com.amazon.horizon.android.sensorsourcing.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Broadcast receiver which starts the Sensor Sourcing Service once the broadcast is received
 */
public class ApplicationTrigger extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.v(ApplicationTrigger.class.getName(), "Triggering the application: " + intent.getAction());
        // Any received action starts the service; repeated starts are harmless because sourcing is
        // built only once.
        context.startService(new Intent(context, SensorDataCollectorService.class));
    }
}
