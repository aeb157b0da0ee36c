package com.amazon.android.codahalemetrics.dcmregistry;

import com.amazon.client.metrics.MetricEvent;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricBuilder;
import com.codahale.metrics.Timer;

import java.util.concurrent.TimeUnit;

/**
 * DCMTimer
 */
public class DCMTimer extends Timer {
    private final MetricEvent mEvent;
    private final String mTimerName;

    /**
     * Constructor for the timer
     * @param event MetricEvent
     * @param timer String
     */
    public DCMTimer(MetricEvent event, String timer) {
        mEvent = event;
        mTimerName = timer;
    }

    /**
     * Timer.Context.stop() reports through this overload in nanoseconds, so a 3,000,000 ns span is
     * sent as 3 ms.
     */
    @Override
    public void update(long duration, TimeUnit unit) {
        super.update(duration, unit);
        // Event timers are in milliseconds. convert truncates, so 2 s gives 2000 and 1500 µs gives
        // 1.
        mEvent.addTimer(mTimerName, TimeUnit.MILLISECONDS.convert(duration, unit));
    }

    /**
     * Builder for a DCMTimer
     */
    public static class DCPTimerBuilder implements MetricBuilder {
        private final String bTimerName;
        private final MetricEvent bEvent;

        public DCPTimerBuilder(final MetricEvent event,
                               final String timerName) {
            bTimerName = timerName;
            bEvent = event;
        }

        /**
         * Returns a new DCMTimer
         * @return DCMTimer
         */
        @Override
        public DCMTimer newMetric() {
            return new DCMTimer(bEvent, bTimerName);
        }

        /**
         * Check that input metric is a DCMTimer instance
         * @param metric Metric
         */
        @Override
        public boolean isInstance(Metric metric) {
            return DCMTimer.class.isInstance(metric);
        }
    }
}
