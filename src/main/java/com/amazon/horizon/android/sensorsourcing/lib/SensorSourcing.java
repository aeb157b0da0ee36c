/*
 * Wires the configured sensors to the caller's sinks and to an upload pipeline, and exposes a
 * builder that fixes the looper and metrics registry everything uses. The constructor makes one
 * sensor per non-null config, in the order location, Wi-Fi, cell. start() starts metrics, fetches
 * the key and installs one shared sink that fans each record out to every caller sink and then to
 * the accumulator. Once the accumulator reaches BATCH_SIZE, writeBatch() serializes, encrypts and
 * appends one line to a lazily created writer. stop() flushes the remainder and closes that
 * writer. The instance keeps its state in plain fields with no locking, so every call must come
 * from one thread; start and stop may alternate any number of times.
 */
package com.amazon.horizon.android.sensorsourcing.lib;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.amazon.android.codahalemetrics.dcmregistry.ActiveMetricRegistry;
import com.amazon.android.codahalemetrics.dcmregistry.DiscreteValue;
import com.amazon.android.codahalemetrics.dcmregistry.RegistryProvider;
import com.amazon.client.metrics.MetricEventType;
import com.amazon.client.metrics.Priority;
import com.amazon.horizon.android.sensorsourcing.lib.core.Ctx;
import com.amazon.horizon.android.sensorsourcing.lib.core.Record;
import com.amazon.horizon.android.sensorsourcing.lib.core.Sensor;
import com.amazon.horizon.android.sensorsourcing.lib.core.Sink;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.CellRecord;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.CellSensor;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.LocationRecord;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.LocationSensor;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.WiFiRecord;
import com.amazon.horizon.android.sensorsourcing.lib.sensors.WiFiSensor;
import com.amazon.horizon.android.sensorsourcing.lib.transport.ApportioningWriter;
import com.amazon.horizon.android.sensorsourcing.lib.transport.DataAccumulator;
import com.amazon.horizon.android.sensorsourcing.lib.transport.DataEncryptor;
import com.amazon.horizon.android.sensorsourcing.lib.transport.DataSerializer;
import com.amazon.horizon.android.sensorsourcing.lib.transport.SensorData;
import com.amazon.horizon.android.sensorsourcing.lib.transport.TransportEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The library's entry point. Joins the sensors to the sinks and to the transport pipeline: the
 * records are accumulated, serialized, envelope-encrypted with the fetched public key and written
 * as Base64 lines into zip files that the transport engine uploads.
 *
 * Everything runs on the looper of the thread that calls {@link Builder#build()}.
 */
public class SensorSourcing {
    private static final String TAG = SensorSourcing.class.getName();

    /** Accumulated size at which the readings are written out as one line. */
    public static final int BATCH_SIZE = 64;

    /** Lines written into one file before it is rolled. */
    public static final int MAX_RECORDS_PER_FILE = 100;

    /** Folder under the app's files dir that holds the files to upload. */
    public static final String OUTPUT_DIR_NAME = "sensordata";

    /** Discrete value that carries the device metadata as tags. */
    private static final String DEVICE_METADATA = "DeviceMetadata";

    /** Gives the library the device's metadata. */
    public interface IDeviceMetadataProvider {
        /**
         * Called once on every start(), which iterates the returned map directly, so it must not
         * return null; each entry becomes one tag.
         */
        Map<String, String> deviceMetadata();
    }

    /**
     * Shared by the sensors, the transport engine and start/stop, which use its registry.
     */
    private final Ctx mCtx;
    private final List<Sensor> mSensors;
    /**
     * Caller sinks, each handed every record before the accumulator sees it.
     */
    private final List<Sink> mSinks;
    private final IDeviceMetadataProvider mDeviceMetadataProvider;
    private final String mPublicKeyFetchUrl;
    private final File mOutputDir;
    private final TransportEngine mTransportEngine;
    private final DataAccumulator mAccumulator;
    private final DataEncryptor mEncryptor;

    private boolean mStarted;
    /**
     * Refetched on every start(); while null, every batch that writeBatch() takes is discarded.
     */
    private PublicKey mPublicKey;
    /**
     * Null until the first batch after a start, and reset to null by stop(), so each started span
     * writes through a fresh writer.
     */
    private ApportioningWriter mWriter;

    /**
     * Takes the caller's sink list and the other settings from the builder; the sensors are built
     * here, but nothing starts until start().
     */
    private SensorSourcing(Builder builder, Ctx ctx) {
        mCtx = ctx;
        mSinks = builder.mSinks;
        mDeviceMetadataProvider = builder.mDeviceMetadataProvider;
        mPublicKeyFetchUrl = builder.mPublicKeyFetchUrl;
        mSensors = new ArrayList<>();
        if (builder.mLocationSensorConfig != null) {
            mSensors.add(new LocationSensor(ctx, builder.mLocationSensorConfig));
        }
        if (builder.mWiFiSensorConfig != null) {
            mSensors.add(new WiFiSensor(ctx, builder.mWiFiSensorConfig));
        }
        if (builder.mCellSensorConfig != null) {
            mSensors.add(new CellSensor(ctx, builder.mCellSensorConfig));
        }
        // The same folder is given to the writer and to the transport engine, which is how written
        // lines reach the upload path.
        mOutputDir = new File(ctx.getAndroidContext().getFilesDir(), OUTPUT_DIR_NAME);
        // A failed mkdirs is only logged; later writes into the missing folder then fail inside
        // writeBatch and are logged there.
        if (!mOutputDir.isDirectory() && !mOutputDir.mkdirs()) {
            Log.e(TAG, "Unable to create " + mOutputDir);
        }
        mTransportEngine = new TransportEngine(ctx, mOutputDir);
        mAccumulator = new DataAccumulator(new DataAccumulator.Config());
        mEncryptor = new DataEncryptor();
    }

    /** Starts the metrics, the sensors and the transport. A repeated start does nothing. */
    public void start() {
        if (mStarted) {
            return;
        }
        // Set before any of the work below, so stop() will run its teardown even if a later step
        // here throws.
        mStarted = true;

        final ActiveMetricRegistry registry = mCtx.getMetricRegistry();
        // The registry is started before the tags are added, and the tags are re-added on each
        // start, so every started registry carries the device metadata.
        registry.start();
        if (mDeviceMetadataProvider != null) {
            final DiscreteValue metadata = registry.discreteValue(DEVICE_METADATA);
            for (Map.Entry<String, String> entry : mDeviceMetadataProvider.deviceMetadata().entrySet()) {
                metadata.addTag(entry.getKey(), entry.getValue());
            }
        }

        // A blocking HTTP request on the calling thread; any failure yields null, and readings are
        // then dropped until the next successful start.
        mPublicKey = fetchPublicKey(mPublicKeyFetchUrl);

        // Single sink shared by all sensors: caller sinks run first, in list order, and only then
        // is the record accumulated; an exception from a caller sink skips accumulation of that
        // record.
        final Sink sink = new Sink() {
            @Override
            public void process(Record record) {
                for (Sink target : mSinks) {
                    target.process(record);
                }
                accumulate(record);
            }
        };
        for (Sensor sensor : mSensors) {
            // The sink is set before start() so no record can arrive without one.
            sensor.setSink(sink);
            sensor.start();
        }
        // Started last, after the sensors are already producing records.
        mTransportEngine.start();
    }

    /**
     * Stops the sensors, writes out what is left and closes the file, then stops the transport and
     * the metrics. Does nothing unless started.
     */
    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;

        // Sensors stop first so no record can be accumulated after the final write below.
        for (Sensor sensor : mSensors) {
            sensor.stop();
        }
        // A partial batch below BATCH_SIZE is written here rather than lost; an empty accumulator
        // writes nothing.
        if (mAccumulator.size() > 0) {
            writeBatch();
        }
        if (mWriter != null) {
            try {
                // Closing ends the current file; a close failure is only logged and the writer is
                // still dropped.
                mWriter.close();
            } catch (IOException e) {
                Log.e(TAG, "Unable to close the output file: " + e.getMessage());
            }
            mWriter = null;
        }
        mTransportEngine.stop();
        // Metrics stop last, after the transport.
        mCtx.getMetricRegistry().stop();
    }

    /**
     * Stamps each reading with elapsed realtime at arrival rather than the record's own time. A
     * record of any other type reaches the caller sinks but adds nothing here.
     */
    private void accumulate(Record record) {
        final long now = SystemClock.elapsedRealtime();
        if (record instanceof LocationRecord) {
            mAccumulator.addLocation(((LocationRecord) record).getLocation(), now);
        } else if (record instanceof WiFiRecord) {
            mAccumulator.addScans(((WiFiRecord) record).getScanResults(), now);
        } else if (record instanceof CellRecord) {
            mAccumulator.addCells(((CellRecord) record).getCellInfo(), now);
        }

        if (mAccumulator.size() >= BATCH_SIZE) {
            writeBatch();
        }
    }

    /** Takes what the accumulator holds and writes it as one encrypted line, when a key is known. */
    private void writeBatch() {
        // The batch is taken before the key check, so with no key the fetched batch is discarded
        // instead of kept for a later start.
        final SensorData batch = mAccumulator.fetch();
        if (mPublicKey == null) {
            Log.w(TAG, "No public key: readings dropped.");
            return;
        }

        try {
            // The serialized batch is envelope-encrypted with the fetched key; the tests open it
            // by unwrapping an AES key with RSA-OAEP and decrypting an AES-CBC payload.
            final byte[] message = mEncryptor.envelopeEncryption(DataSerializer.serialize(batch), mPublicKey);
            if (mWriter == null) {
                mWriter = new ApportioningWriter(mOutputDir, MAX_RECORDS_PER_FILE);
            }
            // NO_WRAP keeps the Base64 text free of line breaks, so the appended newline is the
            // only separator and each line is exactly one encrypted batch.
            mWriter.write(Base64.encodeToString(message, Base64.NO_WRAP) + "\n");
            // Flushed per line so each written batch reaches the file without waiting for close().
            mWriter.flush();
        } catch (GeneralSecurityException | IOException e) {
            // On a crypto or I/O failure the batch is lost; the writer is kept for later batches.
            Log.e(TAG, "Unable to write readings: " + e.getMessage());
        }
    }

    /** Fetches the RSA public key: the response body is the Base64 of its X.509 encoding. */
    private static PublicKey fetchPublicKey(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Public key fetch answered " + connection.getResponseCode());
                return null;
            }
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Reads the whole body in 4 KB chunks until end of stream, whatever its length.
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
            }
            // DEFAULT decoding also accepts Base64 split across lines.
            final byte[] encoded = Base64.decode(body.toByteArray(), Base64.DEFAULT);
            final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
            Log.i(TAG, "Public key fetched.");
            return key;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Unable to fetch the public key: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Builds a {@link SensorSourcing}; a sensor is made for each config given. */
    public static class Builder {
        private final Context mContext;
        private LocationSensor.Config mLocationSensorConfig;
        private WiFiSensor.Config mWiFiSensorConfig;
        private CellSensor.Config mCellSensorConfig;
        private List<Sink> mSinks = new ArrayList<>();
        private IDeviceMetadataProvider mDeviceMetadataProvider;
        private String mPublicKeyFetchUrl;

        public Builder(Context context) {
            // Keeps the application context instead of the one passed in.
            mContext = context.getApplicationContext();
        }

        public Builder withLocationSensorConfig(LocationSensor.Config config) {
            mLocationSensorConfig = config;
            return this;
        }

        public Builder withWiFiSensorConfig(WiFiSensor.Config config) {
            mWiFiSensorConfig = config;
            return this;
        }

        public Builder withCellSensorConfig(CellSensor.Config config) {
            mCellSensorConfig = config;
            return this;
        }

        public Builder withSinks(List<Sink> sinks) {
            // Copies the caller's list, so later changes to it do not reach the built instance.
            mSinks = new ArrayList<>(sinks);
            return this;
        }

        public Builder withDeviceMetadataProvider(IDeviceMetadataProvider provider) {
            mDeviceMetadataProvider = provider;
            return this;
        }

        public Builder withPublicKeyFetchUrl(String url) {
            mPublicKeyFetchUrl = url;
            return this;
        }

        /** Builds on the calling thread's looper, where the sensors then call back. */
        public SensorSourcing build() {
            final RegistryProvider.Config metricsConfig = new RegistryProvider.Config();
            metricsConfig.dcmProgramName = "SensorSourcing";
            metricsConfig.dcmSource = "SensorSourcingLibrary";
            metricsConfig.dcmMetricEventType = MetricEventType.DEFAULT;
            metricsConfig.dcmMetricPriority = Priority.NORMAL;
            metricsConfig.dcmRecordPeriod = 15;
            metricsConfig.dcmRecordPeriodUnit = TimeUnit.MINUTES;

            final Ctx ctx = new Ctx(mContext, Looper.myLooper(),
                    RegistryProvider.createRegistry(mContext, metricsConfig));
            return new SensorSourcing(this, ctx);
        }
    }
}
