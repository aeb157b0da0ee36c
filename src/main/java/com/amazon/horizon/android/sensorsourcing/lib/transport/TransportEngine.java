/*
 * Runs a two-state machine for transport. start begins in the credentials state, and each state
 * then calls transitionTo to switch to the other. States come from a replaceable factory. Each
 * state receives the engine to reach its context, output directory and configuration preferences.
 * transitionTo starts the new state and makes it current without cancelling the previous one.
 */
package com.amazon.horizon.android.sensorsourcing.lib.transport;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.horizon.android.sensorsourcing.lib.core.Ctx;

import java.io.File;

public class TransportEngine {
    public interface State {
        void start();
        void cancel();
        EngineState type();
    }

    public enum EngineState {
        TransportFilesState,
        GetCredentialsState
    }

    public static class EngineStateCreator {
        public State getInstanceOf(final EngineState state, final TransportEngine engine) {

            // An enum value not handled here yields null, which transitionTo treats as no change.
            State retval = null;
            switch (state) {
                case TransportFilesState:
                    retval = new TransportFilesState(engine);
                    break;
                case GetCredentialsState:
                    retval = new GetCredentialsState(engine);
                    break;
            }

            return retval;
        }
    }

    private static final String TAG = TransportEngine.class.getName();
    private static final String CONFIGURATION_SHARED_PREFS = "com.amazon.horizon.configuration.store";

    private final Ctx mCtx;
    private final File mOutputDir;
    private final EngineStateCreator mFactory;
    private State mCurrentState;

    public TransportEngine(final Ctx ctx, final File outputDir)
    {
        this(ctx, outputDir, new EngineStateCreator());
    }
    public TransportEngine(final Ctx ctx, final File outputDir, EngineStateCreator factory) {
        mCtx = ctx;
        mOutputDir = outputDir;
        mFactory = factory;
    }

    public void start() {
        Log.d(TAG, "Starting transport engine.");
        transitionTo(EngineState.GetCredentialsState);
    }

    public void stop() {
        Log.d(TAG, "Stopping the transport engine.");
        // Requires start to have run, since only transitionTo sets the current state.
        mCurrentState.cancel();
    }


    public void transitionTo(final EngineState state) {
        final State newState = mFactory.getInstanceOf(state, this);

        if (null != newState) {
            // The state becomes current before its start runs. A state that transitions
            // synchronously inside start, as the credentials state does with a valid stored
            // configuration, is therefore replaced by the state it moves to.
            mCurrentState = newState;
            mCurrentState.start();
        }
    }

    public State getCurrentState() {
        return mCurrentState;
    }

    public SharedPreferences getSharedPreferences() {
        // MODE_PRIVATE keeps the stored credentials readable only by this app.
        return mCtx.getAndroidContext().getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
    }

    public String getSharedPreferencesName() {
        return CONFIGURATION_SHARED_PREFS;
    }

    public Ctx getCtx() {
        return mCtx;
    }
    public File getOutputDir() {
        return mOutputDir;
    }
}
