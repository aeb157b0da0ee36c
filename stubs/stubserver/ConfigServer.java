/*
 * Stand-in (stubs/) for the configuration service and the public key server, which can't be had
 * here. Listens for HTTPS on 127.0.0.1:1054 with the certificate for config-host.example that the
 * build makes (pom.xml, keytool); stubs/hosts points the host the code names at this machine.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * GET /v1/GetClientConfiguration?applicationTypeId=... answers new temporary credentials valid for
 * an hour from now; GET /v1/GetPublicKey answers the Base64 X.509 encoding of the RSA key pair
 * made at start.
 */
public final class ConfigServer {
    public static final int PORT = 1054;
    public static final long EXPIRY_DURATION_MS = TimeUnit.HOURS.toMillis(1);
    /** The server's key and certificate, made by the build (pom.xml); the tests trust the same file. */
    private static final String KEY_STORE = "target/config-host.p12";
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    private final HttpServer mServer;
    private final KeyPair mKeyPair;

    private ConfigServer(HttpServer server, KeyPair keyPair) {
        mServer = server;
        mKeyPair = keyPair;
    }

    public static ConfigServer start() throws IOException, GeneralSecurityException {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        final ConfigServer stub = new ConfigServer(server, generator.generateKeyPair());
        stub.mServer.createContext("/v1/GetClientConfiguration", stub::configuration);
        stub.mServer.createContext("/v1/GetPublicKey", stub::publicKey);
        stub.mServer.start();
        return stub;
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The key that decrypts what was encrypted with the served public key. */
    public PrivateKey getPrivateKey() {
        return mKeyPair.getPrivate();
    }

    private void configuration(HttpExchange exchange) throws IOException {
        final String query = exchange.getRequestURI().getQuery();
        if (query == null || !query.matches("(.*&)?applicationTypeId=[^&]+.*")) {
            answer(exchange, 400, "applicationTypeId is missing");
            return;
        }
        final String json = String.format("{\"configuration\":{"
                        + "\"awsCredentials\":{\"awsAccessId\":\"%s\",\"awsSecretKey\":\"%s\",\"awsSessionToken\":\"%s\"},"
                        + "\"expiryInfo\":{\"serverTimeMS\":%d,\"expiryDurationMS\":%d}}}",
                UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(),
                System.currentTimeMillis(), EXPIRY_DURATION_MS);
        answer(exchange, 200, json);
    }

    private void publicKey(HttpExchange exchange) throws IOException {
        answer(exchange, 200, Base64.getEncoder().encodeToString(mKeyPair.getPublic().getEncoded()));
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Configuration and key server on https://127.0.0.1:" + PORT);
    }
}
