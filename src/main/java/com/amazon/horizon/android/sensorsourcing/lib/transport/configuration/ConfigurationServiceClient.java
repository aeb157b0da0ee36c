package com.amazon.horizon.android.sensorsourcing.lib.transport.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import lombok.SneakyThrows;

/**
 * A class that interacts with the Sensor Sourcing Configuration Service to retrieve
 * configuration data like tokens, etc.
 */
public class ConfigurationServiceClient extends AsyncTask<Void, Void, String> {
    private final String mSharedPrefsName;
    private final ConnectionCreator mConnectionCreator;
    private final IResultListener mListener;
    private final Context mContext;

    private static final String TAG = ConfigurationServiceClient.class.getName();

    public interface IResultListener {
        /**
         * The callback method that is invoked when the ConfigurationServiceClient
         * finishes accessing the Configuration Service.
         *
         * @param configuration Is null if the configuration service returns no configuration.
         */
        void done(Configuration configuration);
    }

    public ConfigurationServiceClient(Context context, String sharedPrefsName,
                                      ConnectionCreator connectionCreator,
                                      IResultListener listener) {
        if (null == connectionCreator || null == context) {
            throw new IllegalArgumentException("ConnectionCreator or Context cannot be null");
        }
        if (null == sharedPrefsName || sharedPrefsName.isEmpty()) {
            throw new IllegalArgumentException("Cannot create or retrieve shared preferences for empty name.");
        }
        mContext = context;
        mSharedPrefsName = sharedPrefsName;
        mConnectionCreator = connectionCreator;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Check for Network Connection first and cancel if not found
        checkForNetworkConnection();
    }

    @Override
    protected void onPostExecute(String result) {
        if (!isCancelled()) {
            updateSharedPrefs(result);
        }
    }
    @Override
    protected String doInBackground(Void... params) {
        // If this task has been cancelled then bail out NOW.
        return (isCancelled()) ? null : getClientConfiguration();
    }

    //region Helpers
    private void checkForNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (null == ni || !ni.isConnected()) {
            // There is no network connection. Skip processing.
            cancel(true);
        }
    }

    /**
     * Gets Client Configuration from the Configuration Service. Returns an empty string if
     * the service does not answer with HTTP 200 or the request fails.
     */
    @SneakyThrows
    private String getClientConfiguration() {
        // The connection to the configuration service URL
        HttpURLConnection connection = null;

        String result = null;
        if (null != (connection = mConnectionCreator.generateUrlConnection())) {
            StringBuilder builder = new StringBuilder();

            // Read in the response
            BufferedReader reader = null;
            try {
                int statusCode = connection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(is));
                    String line;

                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            result = builder.toString();
        }
        return result;
    }

    private void updateSharedPrefs(String jsonConfiguration) {
        Configuration configuration = null;
        if (jsonConfiguration != null && !jsonConfiguration.isEmpty()) {
            // Update persisted credentials on success
            SharedPreferences sharedPrefs = mContext.getSharedPreferences(mSharedPrefsName, Context.MODE_PRIVATE);
            configuration = Configuration.fromJSON(jsonConfiguration);
            if (configuration != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                configuration.serialize(editor);
                editor.commit();
            }
            // The parsed configuration, or null when the body was not one.
            if (mListener != null) {
                mListener.done(configuration);
            }
        } else {
            // No response or server error -> inform listener
            if (mListener != null) {
                mListener.done(null);
            }
        }
    }
    //endregion
}
