/*
 * Stand-in (stubs/) for the device metrics service client, which can't be had off the device.
 */
package com.amazon.client.metrics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Collects data points, tags, timers and counters until its factory records and clears it. */
public class MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final List<DataPoint> mDataPoints = new ArrayList<>();
    private final Map<String, String> mStrings = new LinkedHashMap<>();
    private final Map<String, List<Double>> mTimers = new LinkedHashMap<>();
    private final Map<String, Double> mCounters = new LinkedHashMap<>();

    public MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public synchronized void addDataPoint(DataPoint dataPoint) {
        mDataPoints.add(dataPoint);
    }

    public synchronized void addString(String key, String value) {
        mStrings.put(key, value);
    }

    public synchronized void addTimer(String name, double value) {
        mTimers.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
    }

    public synchronized void incrementCounter(String name, double value) {
        mCounters.merge(name, value, Double::sum);
    }

    public synchronized List<DataPoint> getDataPoints() {
        return new ArrayList<>(mDataPoints);
    }

    public synchronized Map<String, String> getStrings() {
        return new LinkedHashMap<>(mStrings);
    }

    public synchronized Map<String, List<Double>> getTimers() {
        return new LinkedHashMap<>(mTimers);
    }

    public synchronized Map<String, Double> getCounters() {
        return new LinkedHashMap<>(mCounters);
    }

    synchronized void clear() {
        mDataPoints.clear();
        mTimers.clear();
        mCounters.clear();
    }

    @Override
    public synchronized String toString() {
        return mProgram + "/" + mSource + " dataPoints=" + mDataPoints + " strings=" + mStrings
                + " timers=" + mTimers + " counters=" + mCounters;
    }
}
