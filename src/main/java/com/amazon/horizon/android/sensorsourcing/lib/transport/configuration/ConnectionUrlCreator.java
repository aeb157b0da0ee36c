/*
 * Builds the request URL for the configuration service by adding the application type id as a
 * query parameter to a fixed endpoint, and the constructor rejects a null or empty id so every
 * generated URL carries one.
 */
package com.amazon.horizon.android.sensorsourcing.lib.transport.configuration;

import android.net.Uri;

/**
 * A class to create the correct URL for connecting to the configuration service.
 */
public class ConnectionUrlCreator {
    private static final String HOST = "https://config-host.example:1054/";
    private static final String URL = HOST + "v1/GetClientConfiguration";
    private final String mAppTypeId;

    public ConnectionUrlCreator(String applicationTypeId) {
        if (applicationTypeId == null || applicationTypeId.isEmpty()) {
            throw new IllegalArgumentException("ApplicationTypeId cannot be null or Empty!");
        }
        this.mAppTypeId = applicationTypeId;
    }

    public String generateUrl() {
        Uri.Builder builder = Uri.parse(URL).buildUpon();
        // Uri.Builder encodes the value, so an id of "a b" is sent as applicationTypeId=a%20b.
        builder.appendQueryParameter("applicationTypeId", mAppTypeId);
        return builder.build().toString();
    }
}
