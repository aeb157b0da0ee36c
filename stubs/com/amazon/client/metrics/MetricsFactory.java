/*
 * Stand-in (stubs/) for the device metrics service client, which can't be had off the device.
 */
package com.amazon.client.metrics;

/** Where metric events are made and sent. */
public interface MetricsFactory {
    MetricEvent createMetricEvent(String program, String source);

    /** Sends what the event holds. */
    void record(MetricEvent event);
}
