/*
 * Helpers shared by the Robolectric tests: a looper-driven wait, a library context on the main
 * looper, an LTE cell factory, decryption of the library's encrypted message, a capturing metrics
 * factory and a recording sink. The decrypt helper mirrors the envelope format the library writes,
 * so the tests can read uploaded data back.
 */
package com.amazon.horizon.android.sensorsourcing;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.telephony.CellInfoLte;

import com.amazon.android.codahalemetrics.dcmregistry.ActiveMetricRegistry;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.horizon.android.sensorsourcing.lib.core.Ctx;
import com.amazon.horizon.android.sensorsourcing.lib.core.Record;
import com.amazon.horizon.android.sensorsourcing.lib.core.Sink;

import com.amazon.horizon.sensorsourcing.proto.SensorProto;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowLooper;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Helpers shared by the tests. */
public final class TestSupport {
    private TestSupport() { }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass checks the condition first, then asserts the 10 s deadline, idles the main
        // looper so posted work runs, and sleeps 10 ms; a condition that never holds fails with
        // "timed out".
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A library context on the main looper with a plain registry. */
    public static Ctx mainCtx() {
        // Uses a bare registry rather than one from the provider, so no metrics service is needed.
        return new Ctx(RuntimeEnvironment.getApplication(), android.os.Looper.getMainLooper(),
                new ActiveMetricRegistry());
    }

    public static CellInfoLte lteCell(String mcc, String mnc, int ci) {
        // Only MCC, MNC and CI vary; TAC is always 7 and PCI always 9.
        return CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder()
                .setMcc(mcc).setMnc(mnc).setCi(ci).setTac(7).setPci(9).build()).build();
    }

    /** Opens an EncryptedMessage: the RSA-OAEP wrapped AES key decrypts the AES-CBC payload. */
    public static byte[] decrypt(SensorProto.EncryptedMessage message, PrivateKey privateKey)
            throws GeneralSecurityException {
        // The OAEP key unwrap must match the padding the encryptor used, or doFinal throws.
        final Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        final Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The unwrapped bytes become the AES key and the message's IV starts the CBC chain.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(message.getKey().toByteArray()), "AES"),
                new IvParameterSpec(message.getIv().toByteArray()));
        return aes.doFinal(message.getPayload().toByteArray());
    }

    /** Registers a metrics factory as the app's system service; returns the events it makes. */
    public static List<MetricEvent> registerMetricsService() {
        // Thread-safe list so events created on any thread can be added while the test reads.
        final List<MetricEvent> events = new CopyOnWriteArrayList<>();
        // Installed under the system service name the provider registry looks up, so registries
        // built after this call create their events here.
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService("com.amazon.client.metrics.api",
                new MetricsFactory() {
                    @Override
                    public MetricEvent createMetricEvent(String program, String source) {
                        final MetricEvent event = new MetricEvent(program, source);
                        events.add(event);
                        return event;
                    }

                    // Recording does nothing; tests read the events from the returned list
                    // instead.
                    @Override
                    public void record(MetricEvent event) { }
                });
        return events;
    }

    /** Keeps what it is given, with the thread it came on. */
    public static class RecordingSink implements Sink {
        /**
         * Thread-safe so records from a sensor thread and reads from the test thread can
         * interleave.
         */
        public final List<Record> records = new CopyOnWriteArrayList<>();
        /**
         * Holds the thread of the latest record only, so tests can check which thread callbacks
         * came on.
         */
        public volatile Thread thread;

        @Override
        public void process(Record record) {
            thread = Thread.currentThread();
            records.add(record);
        }
    }
}
