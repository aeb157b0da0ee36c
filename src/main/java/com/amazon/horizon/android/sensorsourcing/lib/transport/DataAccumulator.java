/*
 * Buffers timestamped location, Wi-Fi scan and cell readings in three per-sensor accumulators. It
 * keeps the readings of one sensor that fall just before or just after readings of another sensor.
 * Adding a reading of one type flushes the other two accumulators: their held-back "before"
 * readings move into the output, and a window opens for their next "after" readings. Readings
 * outside those windows are held in a bounded buffer or dropped. fetch drains all kept readings
 * into a SensorData, and size reports the weighted count still waiting.
 */
package com.amazon.horizon.android.sensorsourcing.lib.transport;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.telephony.CellInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Data Accumulator
 * Collects sensor data with the ability to retain sensor readings
 * before and after a target reading
 */
public class DataAccumulator {
    /**
     * Default values
     */
    public static final int DEFAULT_MAX_SCANS_BEFORE = 256;
    public static final int DEFAULT_MAX_SCANS_AFTER = 256;
    public static final int DEFAULT_MAX_LOCATIONS_BEFORE = 4;
    public static final int DEFAULT_MAX_LOCATIONS_AFTER = 4;
    public static final int DEFAULT_MAX_CELLS_BEFORE = 32;
    public static final int DEFAULT_MAX_CELLS_AFTER = 32;

    /**
     * Weight that each kept reading adds to size(). With 1, the size is a plain count.
     */
    public static final int DEFAULT_SIZE = 1;

    /**
     * Scans whose SSID ends in this, in any letter case, are never accumulated.
     */
    private final static String SSID_PRIVACY_FILTER = "_nomap";

    private final Accumulator<DataNode<Location>> mLocationAccumulator;
    private final Accumulator<DataNode<ScanResult>> mScanAccumulator;
    private final Accumulator<DataNode<CellInfo>> mCellAccumulator;

    public static class Config {
        public int maxScansBefore = DEFAULT_MAX_SCANS_BEFORE;
        public int maxScansAfter = DEFAULT_MAX_SCANS_AFTER;
        public int maxLocationsBefore = DEFAULT_MAX_LOCATIONS_BEFORE;
        public int maxLocationsAfter = DEFAULT_MAX_LOCATIONS_AFTER;
        public int maxCellsBefore = DEFAULT_MAX_CELLS_BEFORE;
        public int maxCellsAfter = DEFAULT_MAX_CELLS_AFTER;

        public int locationSize = DEFAULT_SIZE;
        public int scanSize = DEFAULT_SIZE;
        public int cellSize = DEFAULT_SIZE;
    }

    private static class Accumulator<T> {

        private final ArrayList<T> mObjects;

        // Circular buffer use for knowing whats going on "before" the mark
        private final ArrayList<T> mBeforeObjects;

        private final int mItemSize;
        private final int mMaxBefore;
        private final int mMaxAfter;
        /**
         * Counts the readings accepted directly into mObjects since the last flush. Starting at
         * mMaxAfter means nothing is kept until the first flush.
         */
        private int mAfterCount;

        /**
         * Sum of mItemSize over mObjects only. Readings waiting in mBeforeObjects do not count.
         */
        private int mSize;

        public Accumulator(int maxBefore, int maxAfter, int itemSize) {
            mMaxBefore = maxBefore;
            mMaxAfter = maxAfter;
            mItemSize = itemSize;

            mObjects = new ArrayList<>();
            mBeforeObjects = new ArrayList<>();
            mAfterCount = maxAfter;
            mSize = 0;
        }

        public void flush() {
            // Runs when another sensor reports, and turns the held-back readings into output. For
            // example, with maxBefore 4 and six readings added, only the four newest are held, so
            // four move over and size rises by 4 * itemSize.
            if (mBeforeObjects.size() > 0) {
                for (T object : mBeforeObjects) {
                    mObjects.add(object);
                }

                mSize += mItemSize * mBeforeObjects.size();
                mBeforeObjects.clear();
            }
            // Reset even when nothing was held, so the next mMaxAfter readings go straight to
            // output.
            mAfterCount = 0;
        }

        public void add(T object) {
            // Example with maxAfter 4: after a flush, readings 1 to 4 are kept directly and
            // reading 5 goes to the before buffer.
            if (mMaxAfter > mAfterCount) {
                mObjects.add(object);
                mSize += mItemSize;
                mAfterCount++;
            } else {
                mBeforeObjects.add(object);

                // Remove the first item in the list if we are over the limit
                if (mBeforeObjects.size() > mMaxBefore) {
                    // Drops the oldest reading, so at most mMaxBefore of the newest readings wait
                    // for the next flush.
                    mBeforeObjects.remove(0);
                }
            }
        }

        public int size() {
            return mSize;
        }

        public List<T> fetch() {
            // Returns a copy and empties the output. The before buffer and the after window carry
            // over to the next fetch.
            List<T> l = new ArrayList<T>(mObjects);
            mObjects.clear();
            mSize = 0;

            return l;
        }
    }

    /**
     * Constructor
     *
     * @param config Accumulator configuration
     */
    public DataAccumulator(Config config) {
        // Each sensor type gets its own window sizes and weight from the config.
        mLocationAccumulator = new Accumulator<>(config.maxLocationsBefore,
            config.maxLocationsAfter, config.locationSize);
        mScanAccumulator = new Accumulator<>(config.maxScansBefore,
            config.maxScansAfter, config.scanSize);
        mCellAccumulator = new Accumulator<>(config.maxCellsBefore,
            config.maxCellsAfter, config.cellSize);
    }

    public int size() {
        return mLocationAccumulator.size() + mScanAccumulator.size() +
            mCellAccumulator.size();
    }

    public SensorData fetch() {
        SensorData data = new SensorData();
        data.locations = mLocationAccumulator.fetch();
        data.scans = mScanAccumulator.fetch();
        data.cells = mCellAccumulator.fetch();
        return data;
    }

    public void addLocation(Location location, long elapsedTime) {
        mScanAccumulator.flush();
        mCellAccumulator.flush();
        mLocationAccumulator.add(DataNode.create(location, elapsedTime));
    }

    public void addScans(Collection<ScanResult> scans, long elapsedTime) {
        mLocationAccumulator.flush();
        mCellAccumulator.flush();

        for (ScanResult scan : scans) {
            // Lowercasing with Locale.US keeps the suffix check independent of the device
            // language. Scans with no SSID are kept.
            if (scan.SSID == null || !scan.SSID.toLowerCase(Locale.US).endsWith(SSID_PRIVACY_FILTER)) {
                mScanAccumulator.add(DataNode.create(scan, elapsedTime));
            }
        }
    }

    public void addCells(Collection<CellInfo> cells, long elapsedTime) {
        mLocationAccumulator.flush();
        mScanAccumulator.flush();

        for (CellInfo cell : cells) {
            mCellAccumulator.add(DataNode.create(cell, elapsedTime));
        }
    }
};
