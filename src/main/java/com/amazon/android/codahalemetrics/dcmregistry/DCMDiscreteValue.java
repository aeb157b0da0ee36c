package com.amazon.android.codahalemetrics.dcmregistry;

import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.DataPointType;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsException;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricBuilder;

/**
 * DCMDiscreteValue
 */
public class DCMDiscreteValue extends DiscreteValue {
    /**
     * This is the shared event owned by the registry's reporter, so every data point and tag lands
     * on it.
     */
    private final MetricEvent mEvent;
    private final String mDiscreteValueName;

    /**
     * Constructor for DCMDiscreteValue
     * @param event MetricEvent
     * @param discreteValueName String
     */
    public DCMDiscreteValue(final MetricEvent event,
                            final String discreteValueName) {
        mEvent = event;
        mDiscreteValueName = discreteValueName;
    }

    /**
     * Add a discrete value DataPoint
     * @param discreteValue String
     */
    @Override
    public void addDataPoint(String discreteValue) {
        // A MetricsException drops this data point silently, and the caller gets no signal.
        try {
            // Each call records one occurrence (count 1) of the given value under this metric's
            // name, typed DV.
            final DataPoint dataPoint = new DataPoint(mDiscreteValueName, discreteValue, 1, DataPointType.DV);
            mEvent.addDataPoint(dataPoint);
        } catch (MetricsException e) {
            // nothing to do here
        }
    }

    /**
     * Add a key-value tag
     * @param key String
     * @param value String
     */
    @Override
    public void addTag(String key, String value) {
        // A null or empty key or value is ignored rather than sent as a tag.
        if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
            mEvent.addString(key, value);
        }
    }

    /**
     * Builds a new DCMDiscreteValue
     */
    public static class DCMDiscreteValueBuilder implements MetricBuilder {
        private final MetricEvent bEvent;
        private final String bDiscreteValueName;

        /**
         * Constructor for the builder
         * @param event MetricEvent
         * @param discreteValueName String
         */
        public DCMDiscreteValueBuilder(final MetricEvent event, final String discreteValueName) {
            bEvent = event;
            bDiscreteValueName = discreteValueName;
        }

        /**
         * Returns a new DCMDiscreteValue
         */
        @Override
        public Metric newMetric() {
            // The new metric is bound to the event held when the builder was made, not to any
            // later one.
            return new DCMDiscreteValue(bEvent, bDiscreteValueName);
        }

        /**
         * Check that input metric is a DCMDiscreteValue instance
         * @param metric Metric
         */
        @Override
        public boolean isInstance(Metric metric) {
            return DCMDiscreteValue.class.isInstance(metric);
        }
    }
}
