/*
 * Stand-in (stubs/) for the configuration service and the public key server, which can't be had
 * here. Listens on 127.0.0.1:1054; stubs/hosts points the host the code names at this machine.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * GET /v1/GetClientConfiguration?applicationTypeId=... answers new temporary credentials valid for
 * an hour from now; GET /v1/GetPublicKey answers the Base64 X.509 encoding of the RSA key pair
 * made at start.
 */
public final class ConfigServer {
    public static final int PORT = 1054;
    public static final long EXPIRY_DURATION_MS = TimeUnit.HOURS.toMillis(1);

    private final HttpServer mServer;
    private final KeyPair mKeyPair;

    private ConfigServer(HttpServer server, KeyPair keyPair) {
        mServer = server;
        mKeyPair = keyPair;
    }

    public static ConfigServer start() throws IOException, NoSuchAlgorithmException {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final ConfigServer stub = new ConfigServer(
                HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0), generator.generateKeyPair());
        stub.mServer.createContext("/v1/GetClientConfiguration", stub::configuration);
        stub.mServer.createContext("/v1/GetPublicKey", stub::publicKey);
        stub.mServer.start();
        return stub;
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
        System.out.println("Configuration and key server on 127.0.0.1:" + PORT);
    }
}
