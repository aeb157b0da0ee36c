package com.amazon.android.codahalemetrics.dcmregistry;

import com.amazon.client.metrics.MetricEvent;
import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricBuilder;

/**
 * DCMHistogram
 */

public class DCMHistogram extends Histogram {
    private final MetricEvent mMetricEvent;
    private final String mCounterName;

    /**
     * Constructor
     * @param metricEvent MetricEvent
     * @param counterName String
     */
    public DCMHistogram(MetricEvent metricEvent, String counterName) {
        // The exponentially decaying reservoir keeps local snapshots weighted toward recent
        // samples.
        super(new ExponentiallyDecayingReservoir());
        mMetricEvent = metricEvent;
        mCounterName = counterName;
    }

    @Override
    public void update(int value) {
        // Each sample feeds both the local reservoir and the event, where it is recorded as a
        // timer under the counter name.
        update((long) value);
    }

    @Override
    public void update(long value) {
        super.update(value);
        mMetricEvent.addTimer(mCounterName, value);
    }

    /**
     * A builder for DCMHistogram metric instances.
     */
    public static class DCMHistogramBuilder implements MetricBuilder {
        private final String bCounterName;
        private final MetricEvent bEvent;

        public DCMHistogramBuilder(final MetricEvent event,
                                   final String counterName) {
            bCounterName = counterName;
            bEvent = event;
        }

        @Override
        public Metric newMetric() {
            return new DCMHistogram(bEvent, bCounterName);
        }

        /**
         * Return if the given metric is a {@link DCMHistogram}
         * @param metric Metric
         */
        @Override
        public boolean isInstance(Metric metric) {
            return DCMHistogram.class.isInstance(metric);
        }
    }
}
