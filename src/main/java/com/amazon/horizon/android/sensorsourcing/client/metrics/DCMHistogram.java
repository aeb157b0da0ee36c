package com.amazon.horizon.android.sensorsourcing.client.metrics;

import com.amazon.client.metrics.MetricEvent;
import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricBuilder;

/**
 * This class will allow Metrics collected on Histogram to be
 * published by DCM.  Collection is done via the methods available with a regular
 *  codahale MetricsRegistry.
 *
 * The most important method here is the update, which also records the value
 * as a timer on the DCM metric event.
 */
public class DCMHistogram extends com.codahale.metrics.Histogram {

    private final MetricEvent mMetricEvent;
    private final String mCounterName;


    /**
     * Each histogram keeps its own decaying reservoir for local statistics and also writes every
     * sample to the shared DCM event under counterName.
     */
    public DCMHistogram(MetricEvent metricEvent, String counterName) {
        super(new ExponentiallyDecayingReservoir());
        mMetricEvent = metricEvent;
        mCounterName = counterName;
    }

    /**
     * Every sample goes to both the codahale statistics and the DCM event as a timer value. The
     * int overload widens the value to long.
     */
    @Override
    public void update(final int value) {
        update((long) value);
    }

    @Override
    public void update(final long value) {
        super.update(value);
        mMetricEvent.addTimer(mCounterName, value);
    }


    /**
     * Builder that lets the registry create histograms bound to one event and name. isInstance
     * matches only DCMHistogram, so a metric of another type under the same name does not match.
     */
    public static class DCMHistogramBuilder implements MetricBuilder {
        private final MetricEvent bEvent;
        private final String bCounterName;

        public DCMHistogramBuilder (final MetricEvent event, final String timerName) {
            bCounterName = timerName;
            bEvent = event;
        }


        @Override
        public Metric newMetric() {
            return new DCMHistogram(bEvent, bCounterName);
        }

        @Override
        public boolean isInstance(Metric metric) {
            return DCMHistogram.class.isInstance(metric);
        }

    }
}
