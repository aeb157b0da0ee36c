package com.codahale.metrics;

/**
 * Stand-in (stubs/): part of the metrics-core variant the code was written against, which no
 * registry serves. Makes a metric of one kind and tells whether a metric is of that kind, so that
 * {@link MetricRegistry#metric(String, MetricBuilder)} can create or reuse it.
 */
public interface MetricBuilder<T extends Metric> {
    T newMetric();

    boolean isInstance(Metric metric);
}
