package com.amazon.android.codahalemetrics.dcmregistry;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.PeriodicMetricReporter;
import com.amazon.client.metrics.PeriodicMetricReporterImpl;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

/**
 * DCMMetricRegistry
 */
public class DCMMetricRegistry extends ActiveMetricRegistry {
    /**
     * This plain registry is returned by instrumentation(); metrics put there never reach the
     * event.
     */
    private final ActiveMetricRegistry mBaseMetricRegistry;
    private final RegistryProvider.Config mConfig;
    private final MetricsFactory mFactory;
    /**
     * Set only by start(). Builders capture its current value, so metrics requested before start()
     * hold null until start() drops them.
     */
    private MetricEvent mEvent;
    private PeriodicMetricReporter mReporter;

    /**
     * Constructor
     * @param factory MetricsFactory
     * @param config Config
     */
    public DCMMetricRegistry(MetricsFactory factory, RegistryProvider.Config config) {
        mBaseMetricRegistry = new ActiveMetricRegistry();
        mConfig = config;
        mFactory = factory;
    }

    @Override
    public Timer timer(String name) {
        return (DCMTimer) metric(name, new DCMTimer.DCPTimerBuilder(mEvent, name));
    }

    @Override
    public Meter meter(String name) {
        return (DCMMeter) metric(name, new DCMMeter.DCMMeterBuilder(mEvent, name));
    }

    @Override
    public Histogram histogram(String name) {
        return (DCMHistogram) metric(name, new DCMHistogram.DCMHistogramBuilder(mEvent, name));
    }

    @Override
    public DiscreteValue discreteValue(String discreteValueName) {
        return (DCMDiscreteValue) metric(discreteValueName,
                new DCMDiscreteValue.DCMDiscreteValueBuilder(mEvent, discreteValueName));
    }


    @Override
    public MetricRegistry instrumentation() {
        return mBaseMetricRegistry;
    }

    /**
     * Starts metric recording with pre-set interval
     */
    @Override
    public void start() {
        // Each start() builds a new reporter and event and drops the metrics bound to the old one
        // (or to none, before the first start), so metrics asked for afterwards record on the new
        // event.
        removeMatching(MetricFilter.ALL);
        mReporter = new PeriodicMetricReporterImpl(mFactory,
                mConfig.dcmProgramName,
                mConfig.dcmSource,
                mConfig.dcmMetricEventType,
                mConfig.dcmMetricPriority);
        mEvent = mReporter.getMetricEvent();
        mReporter.startRecordingPeriodically(mConfig.dcmRecordPeriod, mConfig.dcmRecordPeriodUnit);
    }

    /**
     * Stops the metric recording reporter
     */
    @Override
    public void stop() {
        // Requires a prior start(), since mReporter is only assigned there.
        mReporter.shutdown();
    }
}
