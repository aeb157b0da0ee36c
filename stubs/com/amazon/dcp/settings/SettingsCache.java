/*
 * Stand-in (stubs/) for the device settings service, which can't be had off the device: the
 * settings live in the app's SharedPreferences file "com.amazon.dcp.settings", where the service's
 * values land.
 */
package com.amazon.dcp.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.CopyOnWriteArrayList;

/** The settings store; every change to it is told to the listeners. */
public final class SettingsCache {
    /** Name of the SharedPreferences file that holds the settings. */
    public static final String STORE_NAME = "com.amazon.dcp.settings";

    public interface IListener {
        void onCacheUpdated();
    }

    private static final SettingsCache INSTANCE = new SettingsCache();
    private static volatile Context sContext;

    private final CopyOnWriteArrayList<IListener> mListeners = new CopyOnWriteArrayList<>();

    /** Held here because SharedPreferences keeps its listeners only weakly. */
    private final SharedPreferences.OnSharedPreferenceChangeListener mStoreListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    INSTANCE.notifyListeners();
                }
            };

    private SettingsCache() { }

    /** Points the cache at the app's store and watches the store for changes. */
    public static void setContext(Context context) {
        sContext = context;
        getStore().registerOnSharedPreferenceChangeListener(INSTANCE.mStoreListener);
    }

    /** Loads the store and tells the listeners once. */
    public static void waitForInitialSync() {
        getStore().getAll();
        INSTANCE.notifyListeners();
    }

    public static SettingsCache getInstance() {
        return INSTANCE;
    }

    public void addListener(IListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(IListener listener) {
        mListeners.remove(listener);
    }

    static SharedPreferences getStore() {
        return sContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    private void notifyListeners() {
        for (IListener listener : mListeners) {
            listener.onCacheUpdated();
        }
    }
}
