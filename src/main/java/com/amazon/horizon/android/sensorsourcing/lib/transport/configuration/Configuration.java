package com.amazon.horizon.android.sensorsourcing.lib.transport.configuration;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder class to hold the client configuration information returned by the Sensor
 * Sourcing Configuration Service.
 */
public final class Configuration {
    // Temporary Credentials (vended by the service)
    public static final String AWS_ACCESS_KEY_ID     = "awsAccessId";
    public static final String AWS_ACCESS_KEY_SECRET = "awsSecretKey";
    public static final String AWS_SESSION_TOKEN     = "awsSessionToken";

    public static final String AWS_CREDENTIALS = "awsCredentials";
    public static final String EXPIRY_INFO = "expiryInfo";

    // Server time and expiry duration of the configuration
    public static final String SERVER_TIME_MS = "serverTimeMS";
    public static final String EXPIRY_DURATION_MS = "expiryDurationMS";

    private static final int INVALID_TIME = -1;

    private static final String TAG = Configuration.class.getName();

    // SharedPrefs keys for individual configuration items. "configuration.<sub_namespace>.<config_key>"
    public static final String SHARED_PREFS_ACCESS_KEY_ID;
    public static final String SHARED_PREFS_ACCESS_KEY_SECRET;
    public static final String SHARED_PREFS_SESSION_TOKEN;
    public static final String SHARED_PREFS_SERVER_TIME_MS;
    public static final String SHARED_PREFS_EXPIRY_DURATION_MS;

    // The namespace for all configuration items "configuration.<sub_namespace>.<config_key>"
    public static final String CONFIGURATION = "configuration";

    private final String mAwsAccessKeyId;
    private final String mAwsAccessKeySecret;
    private final String mAwsSessionToken;
    private final long mServerTimeInMS;
    private final long mExpiryDurationInMS;

    static {
        // Construct all the SharedPreferences keys.
        SHARED_PREFS_ACCESS_KEY_ID = getCredsSharedPrefsKey(AWS_ACCESS_KEY_ID);
        SHARED_PREFS_ACCESS_KEY_SECRET = getCredsSharedPrefsKey(AWS_ACCESS_KEY_SECRET);
        SHARED_PREFS_SESSION_TOKEN = getCredsSharedPrefsKey(AWS_SESSION_TOKEN);
        SHARED_PREFS_SERVER_TIME_MS = getExpirySharedPrefsKey(SERVER_TIME_MS);
        SHARED_PREFS_EXPIRY_DURATION_MS = getExpirySharedPrefsKey(EXPIRY_DURATION_MS);
    }

    private Configuration(String awsAccessKeyId, String awsAccessKeySecret,
                          String awsSessionToken, long serverTime, long expDur) {
        mAwsSessionToken = awsSessionToken;
        mAwsAccessKeyId = awsAccessKeyId;
        mAwsAccessKeySecret = awsAccessKeySecret;
        mServerTimeInMS = serverTime;
        mExpiryDurationInMS = expDur;
    }

    public String getAwsAccessKeyId() { return mAwsAccessKeyId; }

    public String getAwsAccessKeySecret() { return mAwsAccessKeySecret; }

    public String getAwsSessionToken() { return mAwsSessionToken; }

    public long getServerTime(TimeUnit units) { return units.convert(mServerTimeInMS, TimeUnit.MILLISECONDS); }

    public long getExpiryDuration(TimeUnit units) {
        return units.convert(mExpiryDurationInMS, TimeUnit.MILLISECONDS);
    }

    /**
     * Converts the passed in JSON object representing the ClientConfiguration from the Sensor
     * Sourcing Configuration Service and returns the converted holder object.
     */
    public static Configuration fromJSON(String jsonConfiguration) {
        Configuration configuration = null;
        if (null == jsonConfiguration) {
            return null;
        }

        try {
            JSONObject jsonContainer = new JSONObject(jsonConfiguration);
            JSONObject jsonConfig = jsonContainer.getJSONObject(CONFIGURATION);
            JSONObject credsObj = jsonConfig.getJSONObject(AWS_CREDENTIALS);

            String awsAccessKeyId = credsObj.getString(AWS_ACCESS_KEY_ID);
            String awsAccessKeySecret = credsObj.getString(AWS_ACCESS_KEY_SECRET);
            String awsSessionToken = credsObj.getString(AWS_SESSION_TOKEN);

            // Parse the serverTime and expiry duration from the configuration
            if (awsAccessKeyId != null && awsSessionToken != null && awsAccessKeySecret != null) {
                JSONObject expiryObj = jsonConfig.getJSONObject(EXPIRY_INFO);
                long serverTimeInMS = expiryObj.getLong(SERVER_TIME_MS);
                long expiryDurationInMS = expiryObj.getLong(EXPIRY_DURATION_MS);
                if (serverTimeInMS >= 0 && expiryDurationInMS >= 0) {
                    configuration = new Configuration(awsAccessKeyId, awsAccessKeySecret, awsSessionToken,
                            serverTimeInMS, expiryDurationInMS);
                }
            }
        } catch (JSONException je) {
            Log.e(TAG, je.getMessage());
        }
        return configuration;
    }

    /**
     * Writes this configuration object into the SharedPreferences.
     */
    public void serialize(SharedPreferences.Editor editor) {
        editor.putString(SHARED_PREFS_ACCESS_KEY_ID, mAwsAccessKeyId);
        editor.putString(SHARED_PREFS_ACCESS_KEY_SECRET, mAwsAccessKeySecret);
        editor.putString(SHARED_PREFS_SESSION_TOKEN, mAwsSessionToken);
        editor.putLong(SHARED_PREFS_SERVER_TIME_MS, mServerTimeInMS);
        editor.putLong(SHARED_PREFS_EXPIRY_DURATION_MS, mExpiryDurationInMS);
    }

    /**
     * Converts the passed in SharedPreferences into a Configuration object. This method is
     * just the inverse of the serialize method above. Returns null if the data in SharedPrefs
     * is invalid.
     */
    public static Configuration fromSharedPreferences(SharedPreferences prefs) {
        Configuration config = null;
        String awsAccessKeyId = prefs.getString(SHARED_PREFS_ACCESS_KEY_ID, null);
        String awsAccessKeySecret = prefs.getString(SHARED_PREFS_ACCESS_KEY_SECRET, null);
        String awsSessionToken = prefs.getString(SHARED_PREFS_SESSION_TOKEN, null);
        long serverTimeInMS = prefs.getLong(SHARED_PREFS_SERVER_TIME_MS, INVALID_TIME);
        long expiryDurationInMS = prefs.getLong(SHARED_PREFS_EXPIRY_DURATION_MS, INVALID_TIME);

        // If none of the expected keys are null and serverTime and expiry duration are valid
        // values, return a valid Configuration object.
        if (awsAccessKeyId != null && awsSessionToken != null && awsAccessKeySecret != null
                && serverTimeInMS >= 0 && expiryDurationInMS >= 0) {
            config =
                new Configuration(awsAccessKeyId, awsAccessKeySecret, awsSessionToken, serverTimeInMS,
                        expiryDurationInMS);
        }
        return config;
    }

    /**
     * Checks the validity of this Configuration Object. A Configuration is expired if the serverTime
     * + expiry duration is not greater than the client's current time. Returns true if the passed in
     * Configuration is not null and is valid, false otherwise.
     */
    public static boolean isValid(Configuration configuration) {
        boolean valid = false;
        if (configuration != null) {
            long expiryTime =
                configuration.getServerTime(TimeUnit.MILLISECONDS) +
                    configuration.getExpiryDuration(TimeUnit.MILLISECONDS);
            valid = (System.currentTimeMillis() < expiryTime);
        }
        return valid;
    }

    private static String getExpirySharedPrefsKey(String key) {
        return getSharedPrefsKey(EXPIRY_INFO, key);
    }

    private static String getCredsSharedPrefsKey(String key) {
        return getSharedPrefsKey(AWS_CREDENTIALS, key);
    }

    private static String getSharedPrefsKey(String namespace, String key) {
        return String.format(Locale.US, "%s.%s.%s", CONFIGURATION, namespace, key);
    }
}
