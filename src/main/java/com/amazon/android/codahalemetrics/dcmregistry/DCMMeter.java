package com.amazon.android.codahalemetrics.dcmregistry;

import com.amazon.client.metrics.MetricEvent;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricBuilder;

/**
 * DCMMeter
 */
public class DCMMeter extends Meter {
    private final MetricEvent mEvent;
    private final String mCounterName;

    /**
     * Creates a new {@link DCMMeter} which counts every event.
     * @param event MetricEvent
     * @param counterName String
     */
    public DCMMeter(final MetricEvent event, final String counterName) {
        mEvent = event;
        mCounterName = counterName;
    }

    @Override
    public void mark() {
        // One mark adds 1 to the event counter named after the meter, alongside the local rate.
        mark(1);
    }

    @Override
    public void mark(long n) {
        super.mark(n);
        // n is added to the event counter as given; for example, mark(5) adds 5.
        mEvent.incrementCounter(mCounterName, n);
    }

    /**
     * A builder for DCMMeter metric instances.
     */
    public static class DCMMeterBuilder implements MetricBuilder {
        private final MetricEvent bEvent;
        private final String bCounterName;

        public DCMMeterBuilder(final MetricEvent event, final String counterName) {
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
