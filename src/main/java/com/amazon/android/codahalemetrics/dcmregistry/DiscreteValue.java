package com.amazon.android.codahalemetrics.dcmregistry;

import com.codahale.metrics.Metric;

/**
 * Base class for discrete value metrics; does nothing by default.
 */
public class DiscreteValue implements Metric {
    /**
     * Both methods ignore their input; this is what callers get when no DCM metrics factory
     * exists.
     */
    public void addDataPoint(String discreteValue) { }
    public void addTag(String tag, String value) { }
}
