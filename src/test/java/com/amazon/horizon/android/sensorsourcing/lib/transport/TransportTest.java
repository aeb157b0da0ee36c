/*
 * Tests credentials in three places. Configuration reads credentials and an expiry from JSON and
 * keeps them in SharedPreferences. ConfigurationServiceClient fetches such a configuration over
 * HTTP. TransportEngine switches between uploading files and getting credentials depending on
 * whether the stored configuration is still valid. The json helper builds the payload shape
 * fromJSON accepts, and store writes it through Configuration.serialize into whatever preferences
 * it is given. Tests that run work in the background block on waitFor until a callback or a file
 * change shows the work is done.
 */
package com.amazon.horizon.android.sensorsourcing.lib.transport;

import static com.amazon.horizon.android.sensorsourcing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.horizon.android.sensorsourcing.TestSupport;
import com.amazon.horizon.android.sensorsourcing.lib.transport.configuration.Configuration;
import com.amazon.horizon.android.sensorsourcing.lib.transport.configuration.ConfigurationServiceClient;
import com.amazon.horizon.android.sensorsourcing.lib.transport.configuration.ConnectionCreator;
import com.amazon.horizon.android.sensorsourcing.lib.transport.configuration.ConnectionUrlCreator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.ConfigServer;

/** Configuration, its service client and the transport engine. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * serverTimeMS plus expiryDurationMS sets when the configuration stops being valid. For
     * example, a server time 120 s old with a 60 s expiry already ran out 60 s ago.
     */
    private static String json(long serverTime, long expiry) {
        return "{\"configuration\":{\"awsCredentials\":{\"awsAccessId\":\"id\",\"awsSecretKey\":\"secret\","
                + "\"awsSessionToken\":\"token\"},\"expiryInfo\":{\"serverTimeMS\":" + serverTime
                + ",\"expiryDurationMS\":" + expiry + "}}}";
    }

    /**
     * commit writes synchronously, so the values are stored before the test or the engine reads
     * them.
     */
    private static void store(SharedPreferences prefs, String json) {
        final SharedPreferences.Editor editor = prefs.edit();
        Configuration.fromJSON(json).serialize(editor);
        editor.commit();
    }

    @Test
    public void configurationReadsJsonAndRoundTripsThroughPreferences() {
        final Configuration configuration = Configuration.fromJSON(json(System.currentTimeMillis(), 60000));
        assertTrue(Configuration.isValid(configuration));

        final SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("test", Context.MODE_PRIVATE);
        // Empty preferences give null, not a default configuration.
        assertNull(Configuration.fromSharedPreferences(prefs));
        store(prefs, json(System.currentTimeMillis(), 60000));
        final Configuration stored = Configuration.fromSharedPreferences(prefs);
        assertEquals("id", stored.getAwsAccessKeyId());
        assertEquals("secret", stored.getAwsAccessKeySecret());
        assertEquals("token", stored.getAwsSessionToken());
        // 60000 ms read back in seconds gives 60.
        assertEquals(60, stored.getExpiryDuration(java.util.concurrent.TimeUnit.SECONDS));

        // The configuration expired 60 s ago, so it is not valid.
        assertFalse(Configuration.isValid(Configuration.fromJSON(json(System.currentTimeMillis() - 120000, 60000))));
        assertFalse(Configuration.isValid(null));
        // A negative server time, an empty configuration object and null JSON all make fromJSON
        // return null.
        assertNull(Configuration.fromJSON(json(-1, 60000)));
        assertNull(Configuration.fromJSON("{\"configuration\":{}}"));
        assertNull(Configuration.fromJSON(null));
    }

    /**
     * Runs the client and blocks until its callback fires. done is kept apart from result so that
     * a null configuration, meaning the fetch failed, still ends the wait.
     */
    private static Configuration fetch(ConnectionCreator connectionCreator) throws InterruptedException {
        final AtomicReference<Boolean> done = new AtomicReference<>();
        final AtomicReference<Configuration> result = new AtomicReference<>();
        // client-test is the name of the preferences file the client stores into, which the
        // service test reads back.
        new ConfigurationServiceClient(RuntimeEnvironment.getApplication(), "client-test",
                connectionCreator, configuration -> {
                    result.set(configuration);
                    done.set(true);
                }).execute();
        waitFor(() -> done.get() != null);
        return result.get();
    }

    /** Answers 200 with the given body. */
    private static ConnectionCreator answering(String body) {
        // Overrides generateUrlConnection so the client gets a canned connection without any
        // network.
        return new ConnectionCreator(null) {
            @Override
            public HttpURLConnection generateUrlConnection() {
                // A connection with no URL whose connect and disconnect do nothing.
                return new HttpURLConnection(null) {
                    @Override
                    public int getResponseCode() {
                        return HTTP_OK;
                    }

                    @Override
                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
                    }

                    @Override
                    public void connect() { }

                    @Override
                    public void disconnect() { }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        };
    }

    @Test
    public void serviceClientStoresTheFetchedConfiguration() throws Exception {
        final ConnectionCreator service = new ConnectionCreator(new ConnectionUrlCreator("HorizonTransport"));
        // Before the stub server starts, fetching through this creator gives null.
        assertNull(fetch(service));
        // A 200 response whose body is not configuration JSON also gives null.
        assertNull(fetch(answering("not a configuration")));

        // Once the stub server is running, the same creator yields a valid configuration. The
        // client must also have written it to the client-test preferences.
        final ConfigServer server = ConfigServer.start();
        try {
            final Configuration configuration = fetch(service);
            assertTrue(Configuration.isValid(configuration));
            final Configuration stored = Configuration.fromSharedPreferences(RuntimeEnvironment.getApplication()
                    .getSharedPreferences("client-test", Context.MODE_PRIVATE));
            assertEquals(configuration.getAwsAccessKeyId(), stored.getAwsAccessKeyId());
        } finally {
            server.stop();
        }
    }

    @Test
    public void engineUploadsWithValidConfigurationAndRefetchesWhenInvalid() throws Exception {
        final File outputDir = mFolder.newFolder("out");
        final File file = new File(outputDir, "upload-test.txt.zip");
        Files.writeString(file.toPath(), "data");
        // The upload is expected as a file of the same name under s3/horizon-trails in the temp
        // directory. It is deleted first so that a leftover from an earlier run cannot pass the
        // check.
        final File uploaded = new File(System.getProperty("java.io.tmpdir"), "s3/horizon-trails/" + file.getName());
        uploaded.delete();

        final TransportEngine engine = new TransportEngine(TestSupport.mainCtx(), outputDir);
        // A valid configuration stored before start sends the engine straight to
        // TransportFilesState.
        store(engine.getSharedPreferences(), json(System.currentTimeMillis(), 60000));
        engine.start();
        assertEquals(TransportEngine.EngineState.TransportFilesState, engine.getCurrentState().type());
        // The local file disappears once the engine has uploaded it.
        waitFor(() -> !file.exists());
        assertEquals("data", Files.readString(uploaded.toPath()));

        // Once the stored configuration has expired, the next transfer attempt moves to
        // GetCredentialsState and leaves the new file in place.
        store(engine.getSharedPreferences(), json(System.currentTimeMillis() - 120000, 60000));
        Files.writeString(file.toPath(), "more");
        engine.transitionTo(TransportEngine.EngineState.TransportFilesState);
        waitFor(() -> engine.getCurrentState().type() == TransportEngine.EngineState.GetCredentialsState);
        assertTrue(file.exists());
        engine.stop();
    }
}
