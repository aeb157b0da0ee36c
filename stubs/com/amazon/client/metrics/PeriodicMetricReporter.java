/*
 * Stand-in (stubs/) for the device metrics service client, which can't be had off the device.
 */
package com.amazon.client.metrics;

import java.util.concurrent.TimeUnit;

/** Hands one metric event to its factory at a fixed period. */
public interface PeriodicMetricReporter {
    MetricEvent getMetricEvent();

    void startRecordingPeriodically(long period, TimeUnit unit);

    void shutdown();
}
