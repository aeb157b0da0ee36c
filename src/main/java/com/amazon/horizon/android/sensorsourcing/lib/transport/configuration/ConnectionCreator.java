package com.amazon.horizon.android.sensorsourcing.lib.transport.configuration;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the connection to the configuration service URL made by a {@link ConnectionUrlCreator}.
 */
public class ConnectionCreator {
    private final ConnectionUrlCreator mUrlCreator;

    public ConnectionCreator(ConnectionUrlCreator urlCreator) {
        mUrlCreator = urlCreator;
    }

    public HttpURLConnection generateUrlConnection() throws IOException {
        return (HttpURLConnection) new URL(mUrlCreator.generateUrl()).openConnection();
    }
}
