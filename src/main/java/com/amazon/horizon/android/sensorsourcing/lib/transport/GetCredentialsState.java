/*
 * Obtains a valid configuration with AWS session credentials before files are transported. If the
 * configuration stored in the engine's shared preferences is already valid, the state moves on at
 * once. Otherwise it starts an asynchronous configuration-service client and moves on only when
 * the configuration that client delivers is valid. If the delivered configuration is invalid, the
 * engine stays in this state and nothing here retries.
 */
package com.amazon.horizon.android.sensorsourcing.lib.transport;

import android.util.Log;

import com.amazon.horizon.android.sensorsourcing.lib.transport.configuration.Configuration;
import com.amazon.horizon.android.sensorsourcing.lib.transport.configuration.ConfigurationServiceClient;
import com.amazon.horizon.android.sensorsourcing.lib.transport.configuration.ConnectionCreator;
import com.amazon.horizon.android.sensorsourcing.lib.transport.configuration.ConnectionUrlCreator;

public class GetCredentialsState implements TransportEngine.State{
    private static final String TAG = GetCredentialsState.class.getName();
    private static final String APP_TYPE_ID = "HorizonTransport";
    private final TransportEngine mEngine;
    private ConfigurationServiceClient mClient;

    public GetCredentialsState(final TransportEngine engine) {
        mEngine = engine;
    }

    public void start() {
        Log.i(TAG, "Starting GetCredentialsState");
        final Configuration configuration = Configuration.fromSharedPreferences(mEngine.getSharedPreferences());

        if (Configuration.isValid(configuration)) {
            Log.d(TAG, "Configuration was valid.");
            transitionState();
        } else {
            Log.d(TAG, "Attempting to fetch configuration.");
            // The listener checks the configuration handed to it, not the preferences, before
            // switching states.
            mClient = createConfigurationServiceClient(new ConfigurationServiceClient.IResultListener() {
                @Override
                public void done(Configuration configuration) {
                    if (Configuration.isValid(configuration)) {
                        transitionState();
                    }
                }
            });

            // The client is kept in a field so that cancel can stop the fetch.
            mClient.execute((Void) null);
        }
    }

    public void cancel() {
        Log.i(TAG, "Cancelling GetCredentialsState");

        if (null != mClient) {
            // There is no client when start found a valid stored configuration or has not run yet.
            mClient.cancel(true);
        }
    }

    public TransportEngine.EngineState type() {
        return TransportEngine.EngineState.GetCredentialsState;
    }

    public ConfigurationServiceClient createConfigurationServiceClient(ConfigurationServiceClient.IResultListener listener) {
        // Passes the same shared-preferences name that start reads through the engine.
        return new ConfigurationServiceClient(mEngine.getCtx().getAndroidContext(),
                mEngine.getSharedPreferencesName(),
                getConnectionCreator(),
                listener);
    }

    private void transitionState() {
        mEngine.transitionTo(TransportEngine.EngineState.TransportFilesState);
    }

    private ConnectionCreator getConnectionCreator() {
        return new ConnectionCreator(new ConnectionUrlCreator(APP_TYPE_ID));
    }
}
