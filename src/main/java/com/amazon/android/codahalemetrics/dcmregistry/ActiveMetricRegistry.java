package com.amazon.android.codahalemetrics.dcmregistry;

import com.codahale.metrics.MetricRegistry;

/**
 * Metric registry that can be stopped/started.
 */
public class ActiveMetricRegistry extends MetricRegistry {
    /**
     * No-ops here; DCMMetricRegistry overrides both.
     */
    public void start() { }

    public void stop() { }

    public MetricRegistry instrumentation() {
        return this;
    }

    /**
     * Returns a fresh no-op value on every call; nothing is registered under the name.
     */
    public DiscreteValue discreteValue(String discreteValueName) {
        return new DiscreteValue();
    }
}
