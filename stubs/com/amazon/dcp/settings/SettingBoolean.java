/*
 * Stand-in (stubs/) for the device settings service, which can't be had off the device: the
 * settings live in the app's SharedPreferences file "com.amazon.dcp.settings", where the service's
 * values land.
 */
package com.amazon.dcp.settings;

/** A boolean setting read from the {@link SettingsCache} store. */
public class SettingBoolean {
    private final String mKey;
    private final boolean mDefaultValue;

    public SettingBoolean(String key, boolean defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public boolean getValue() {
        return SettingsCache.getStore().getBoolean(mKey, mDefaultValue);
    }
}
