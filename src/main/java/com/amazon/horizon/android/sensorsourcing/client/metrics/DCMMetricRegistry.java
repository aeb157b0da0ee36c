package com.amazon.horizon.android.sensorsourcing.client.metrics;

import com.amazon.client.metrics.MetricEvent;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

/**
 * This is an extension to Codahale metric registry.  This enables us to use the
 * Meters, Timers, and Histograms.  We initialize with the DCM client metricEvents.
 */
public class DCMMetricRegistry extends MetricRegistry {

    private final MetricEvent mMetricEvent;

    /**
     * @param metricEvent DCM metric event the created metrics publish to
     */
    public DCMMetricRegistry(final MetricEvent metricEvent) {
        mMetricEvent = metricEvent;
    }

    /**
     * The metric name is also used as the DCM timer or counter name, so registry keys and DCM
     * names are always the same.
     */
    @Override
    public Timer timer(String name) {
        // The cast relies on the builder always creating a DCMTimer. The other overrides rely on
        // their builders in the same way.
        return (DCMTimer) metric(name, new  DCMTimer.DCPTimerBuilder(this.mMetricEvent, name));
    }

    @Override
    public Meter meter(String name) {
        return (DCMMeter) metric(name, new DCMMeter.DCMMeterBuilder(this.mMetricEvent, name));
    }

    @Override
    public Histogram histogram(String name) {
        return (DCMHistogram) metric(name, new DCMHistogram.DCMHistogramBuilder(this.mMetricEvent, name));
    }
}
