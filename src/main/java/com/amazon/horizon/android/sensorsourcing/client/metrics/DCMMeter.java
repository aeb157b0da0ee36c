package com.amazon.horizon.android.sensorsourcing.client.metrics;

import com.amazon.client.metrics.MetricEvent;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricBuilder;

/**
 * This is an extension to Codahale metric Meter class.  This is specific to allow
 * Metrics collected on mark to be published with the DCMClient.
 *
 * The most important method here is the mark, which also increments the counter
 * on the DCM metric event.
 */
public class DCMMeter extends Meter {

    private final MetricEvent mEvent;
    private final String mCounterName;


    public DCMMeter(MetricEvent event, String counterName) {
        super();
        mEvent = event;
        mCounterName = counterName;
    }

    /**
     * Every mark updates both the codahale rate and the DCM counter. A plain mark adds 1.
     */
    @Override
    public void mark() {
        mark(1);
    }

    @Override
    public void mark(final long n) {
        // The count is passed to DCM as a double, so mark(5) raises the counter by 5.0.
        super.mark(n);
        mEvent.incrementCounter(mCounterName, n);
    }


    /**
     * Builder for DCMMeter. isInstance matches only DCMMeter.
     */
    public static class DCMMeterBuilder implements MetricBuilder {
        private final MetricEvent bEvent;
        private final String bCounterName;


        public DCMMeterBuilder(MetricEvent event, String counterName) {
            bEvent = event;
            bCounterName = counterName;
        }


        @Override
        public Metric newMetric() {
            return new DCMMeter(bEvent, bCounterName);
        }

        @Override
        public boolean isInstance(Metric metric) {
            return DCMMeter.class.isInstance(metric);
        }

    }
}
