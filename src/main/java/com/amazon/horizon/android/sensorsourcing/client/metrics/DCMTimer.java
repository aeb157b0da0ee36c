package com.amazon.horizon.android.sensorsourcing.client.metrics;

import com.amazon.client.metrics.MetricEvent;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricBuilder;
import com.codahale.metrics.Timer;

import java.util.concurrent.TimeUnit;

/**
 * This class will allow Metrics collected on timer to be
 * published by DCM.  Collection is done via the methods available with a regular
 *  codahale MetricsRegistry.
 *
 * The most important method here is the update, for example:
 *
 * timer.update(duration, TimeUnit.SECONDS), which also records the duration in milliseconds on DCM.
 */
public class DCMTimer extends Timer {
    private final MetricEvent mEvent;
    private final String mTimerName;

    public DCMTimer(MetricEvent event, String timer) {
        super();
        mEvent = event;
        mTimerName = timer;
    }

    /**
     * Codahale keeps the original unit, but DCM always gets milliseconds. TimeUnit.convert
     * truncates, so 1500 microseconds records 1 ms and 2 seconds records 2000 ms.
     */
    @Override
    public void update(long duration, TimeUnit unit) {
        super.update(duration, unit);
        mEvent.addTimer(mTimerName, TimeUnit.MILLISECONDS.convert(duration, unit));
    }

    /**
     * Builder for DCMTimer. isInstance matches only DCMTimer.
     */
    public static class DCPTimerBuilder implements MetricBuilder {
        private final MetricEvent bEvent;
        private final String bTimerName;

        public DCPTimerBuilder (final MetricEvent event, final String timerName) {
            bTimerName = timerName;
            bEvent = event;
        }


        @Override
        public DCMTimer newMetric() {
            return new DCMTimer(bEvent, bTimerName);
        }

        @Override
        public boolean isInstance(Metric metric) {
            return DCMTimer.class.isInstance(metric);
        }

    }
}
