/*
 * Stand-in (stubs/) for the device metrics service client, which can't be had off the device.
 */
package com.amazon.client.metrics;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Records its one event through the factory at a fixed rate on one thread; starting again first
 * shuts down any earlier schedule.
 */
public class PeriodicMetricReporterImpl implements PeriodicMetricReporter {
    private final MetricsFactory mFactory;
    private final MetricEvent mEvent;
    private ScheduledExecutorService mExecutor;

    public PeriodicMetricReporterImpl(MetricsFactory factory, String program, String source,
                                      MetricEventType type, Priority priority) {
        mFactory = factory;
        mEvent = factory.createMetricEvent(program, source);
    }

    @Override
    public MetricEvent getMetricEvent() {
        return mEvent;
    }

    @Override
    public synchronized void startRecordingPeriodically(long period, TimeUnit unit) {
        shutdown();
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                mFactory.record(mEvent);
            }
        }, period, period, unit);
    }

    @Override
    public synchronized void shutdown() {
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
    }
}
