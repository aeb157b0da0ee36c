/*
 * Tests each stage between the sensors and the upload on its own, with inputs built by hand.
 * DataAccumulator buffers readings around scans and cells, and DataSerializer turns a SensorData
 * into gzipped protobuf. DataEncryptor wraps bytes in an RSA envelope, and AESHelper does
 * symmetric encryption. ApportioningWriter rolls text lines into numbered zip files. Outputs are
 * read back with the standard gzip and zip classes or the generated SensorProto parser, so each
 * assert shows the exact format a stage produces.
 */
package com.amazon.horizon.android.sensorsourcing.lib.transport;

import static com.amazon.horizon.android.sensorsourcing.TestSupport.lteCell;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.SystemClock;

import com.amazon.horizon.android.sensorsourcing.TestSupport;
import com.amazon.horizon.sensorsourcing.proto.SensorProto;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.SecretKey;

/** The steps between the sensors and the upload: accumulate, serialize, encrypt, write. */
@RunWith(RobolectricTestRunner.class)
public class PipelineTest {
    /**
     * A directory made for each test and deleted afterwards; the writer test puts its zip files
     * here.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Every field is fixed except the latitude, which the tests use to tell fixes apart; time 1234
     * comes back as the observed timestamp.
     */
    private static Location location(double latitude) {
        final Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(-122.25);
        location.setAccuracy(5f);
        location.setTime(1234L);
        return location;
    }

    /**
     * The BSSID is given in upper case with colons; the serializer test expects it lowercased and
     * without colons.
     */
    private static ScanResult scan(String ssid) {
        return ShadowScanResult.newInstance(ssid, "AA:BB:CC:DD:EE:FF", "", -60, 2412);
    }

    @Test
    public void accumulatorKeepsWindowsAroundOtherReadingsAndDropsNomap() {
        final DataAccumulator.Config config = new DataAccumulator.Config();
        // Keep at most two locations from before a non-location reading and one from after it.
        config.maxLocationsBefore = 2;
        config.maxLocationsAfter = 1;
        final DataAccumulator accumulator = new DataAccumulator(config);

        // Locations on their own are held back, so the size stays 0.
        accumulator.addLocation(location(1), 1);
        accumulator.addLocation(location(2), 2);
        accumulator.addLocation(location(3), 3);
        assertEquals(0, accumulator.size());

        // The _NoMap network is dropped, so this keeps one scan plus the two latest locations, 2
        // and 3: 2 + 1 = 3.
        accumulator.addScans(Arrays.asList(scan("home"), scan("Cafe_NoMap")), 4);
        assertEquals(3, accumulator.size());
        // Only the first location after the scan is kept (maxLocationsAfter = 1), so latitude 5 is
        // left out.
        accumulator.addLocation(location(4), 5);
        accumulator.addLocation(location(5), 6);

        // fetch returns the buffered data and empties the accumulator, as the last size check
        // shows.
        final SensorData data = accumulator.fetch();
        assertEquals(Arrays.asList(2.0, 3.0, 4.0),
                data.locations.stream().map(node -> node.value.getLatitude()).collect(java.util.stream.Collectors.toList()));
        assertEquals(1, data.scans.size());
        assertEquals("home", data.scans.get(0).value.SSID);
        assertTrue(data.cells.isEmpty());
        assertEquals(0, accumulator.size());
    }

    @Test
    public void serializerWritesGzippedProtobufAndDropsOutOfRangeCells() throws Exception {
        final long now = SystemClock.elapsedRealtime();
        final SensorData data = new SensorData();
        data.locations = List.of(DataNode.create(location(47.5), now));
        data.scans = List.of(DataNode.create(scan("home"), now));
        // The second cell has no MCC and is expected to be dropped, which leaves one tower.
        data.cells = List.of(DataNode.create(lteCell("310", "260", 42), now),
                DataNode.create(lteCell(null, "260", 43), now));

        // serialize returns gzip-compressed bytes, so they are unzipped before parsing.
        final SensorProto.SensorData proto = SensorProto.SensorData.parseFrom(
                new GZIPInputStream(new ByteArrayInputStream(DataSerializer.serialize(data))));

        assertEquals(1, proto.getVersion());
        // 47.5 is exactly representable as a float, so a zero delta works.
        assertEquals(47.5f, proto.getLocations(0).getLatitudeDeg(), 0);
        assertEquals(5f, proto.getLocations(0).getAccuracyM(), 0);
        assertEquals(1234L, proto.getLocations(0).getObservedTimestampMs());
        assertTrue(Math.abs(System.currentTimeMillis() - proto.getLocations(0).getTimestampMs()) < 5000);
        assertEquals("aabbccddeeff", proto.getAccessPoints(0).getBssid());
        assertEquals(-60, proto.getAccessPoints(0).getLevelDbm());
        assertEquals(2412, proto.getAccessPoints(0).getFrequencyMhz());
        assertEquals(1, proto.getCellTowersCount());
        assertEquals(SensorProto.CellTower.Type.lte, proto.getCellTowers(0).getType());
        assertEquals(310, proto.getCellTowers(0).getMcc());
        assertEquals(42, proto.getCellTowers(0).getLteIdentity().getCi());
    }

    @Test
    public void encryptedMessagesDecrypt() throws Exception {
        final byte[] message = "readings".getBytes(StandardCharsets.UTF_8);
        // A fresh 2048-bit RSA pair. The public key goes into the envelope, and
        // TestSupport.decrypt uses the private key to recover the message.
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair keys = generator.generateKeyPair();

        final SensorProto.EncryptedMessage envelope = SensorProto.EncryptedMessage.parseFrom(
                new DataEncryptor().envelopeEncryption(message, keys.getPublic()));
        assertEquals(1, envelope.getVersion());
        assertArrayEquals(message, TestSupport.decrypt(envelope, keys.getPrivate()));

        final AESHelper aes = AESHelper.newInstance();
        final SecretKey key = aes.generateKey();
        assertArrayEquals(message, aes.decrypt(key, aes.encrypt(key, message)));
        // Two encryptions of the same message under one key differ, so the ciphertext is
        // randomized.
        assertFalse(Arrays.equals(aes.encrypt(key, message), aes.encrypt(key, message)));
        // Five bytes are not valid ciphertext; decrypt returns null rather than throwing.
        assertNull(aes.decrypt(key, new byte[5]));
    }

    @Test
    public void writerRollsZipFilesByRecordCount() throws Exception {
        final File directory = new File(mFolder.getRoot(), "out");
        // Each output file holds two records, one per line as this test writes them.
        final ApportioningWriter writer = new ApportioningWriter(directory, 2);

        // Until a file is rolled, its lines sit in the hidden .horizon.txt work file, even when
        // full and flushed.
        writer.write("a\nb\n");
        writer.flush();
        assertArrayEquals(new String[] {".horizon.txt"}, directory.list());
        // A third line starts the next file. Closing twice must not fail, and a new writer that is
        // closed with nothing written adds no file.
        writer.write("c\n");
        writer.close();
        writer.close();
        new ApportioningWriter(directory, 2).close();

        final String[] names = directory.list();
        Arrays.sort(names);
        assertEquals(2, names.length);
        // Names carry a timestamp and then a sequence number, .0 then .1, so sorting puts the
        // first file first.
        assertTrue(names[0], names[0].matches("horizon-\\d{4}\\.\\d\\d\\.\\d\\d-\\d{6}\\.0\\.txt\\.zip"));
        assertTrue(names[1], names[1].matches("horizon-.*\\.1\\.txt\\.zip"));
        try (ZipFile zip = new ZipFile(new File(directory, names[0]))) {
            final ZipEntry entry = zip.entries().nextElement();
            // Each zip holds one entry named like the zip without .zip, and the entry holds the
            // raw lines.
            assertEquals(names[0].replace(".zip", ""), entry.getName());
            assertEquals("a\nb\n", new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
