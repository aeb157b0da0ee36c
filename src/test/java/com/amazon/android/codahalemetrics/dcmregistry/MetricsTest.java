/*
 * Checks how two metric registries turn timers, meters, histograms and discrete values into the
 * fields of a MetricEvent. The first test installs a recording metrics factory as a system service
 * before the provider builds its registry, so the event the registry creates is captured. The
 * second binds a client registry straight to an event it makes itself.
 */
package com.amazon.android.codahalemetrics.dcmregistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.horizon.android.sensorsourcing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {
    @Test
    public void providerRegistryRecordsEachKindOnTheReporterEvent() {
        final RegistryProvider.Config config = new RegistryProvider.Config();
        // A one-hour period keeps a scheduled record from running during the test; the assertions
        // read the event after stop().
        config.dcmRecordPeriod = 1;
        config.dcmRecordPeriodUnit = TimeUnit.HOURS;
        final List<MetricEvent> events = TestSupport.registerMetricsService();
        final ActiveMetricRegistry registry =
                RegistryProvider.createRegistry(RuntimeEnvironment.getApplication(), config);
        assertTrue(registry instanceof DCMMetricRegistry);

        // The meter exists before start() and is still counted.
        registry.meter("m");
        registry.start();
        registry.timer("t").update(2, TimeUnit.SECONDS);
        registry.timer("t").update(1500, TimeUnit.MICROSECONDS);
        registry.meter("m").mark();
        registry.meter("m").mark(5);
        registry.histogram("h").update(3);
        registry.discreteValue("dv").addDataPoint("x");
        registry.discreteValue("dv").addTag("k", "v");
        registry.discreteValue("dv").addTag("empty", "");
        registry.instrumentation().meter("m").mark();
        registry.stop();

        final MetricEvent event = events.get(0);
        // 2 s is recorded as 2000.0 and 1500 µs as 1.0, so timer values are in milliseconds with
        // the fraction truncated.
        assertEquals(List.of(2000.0, 1.0), event.getTimers().get("t"));
        // 6 is the two marks on registry.meter("m"), 1 + 5; the mark made through
        // instrumentation() is not part of it.
        assertEquals(6.0, event.getCounters().get("m"), 0);
        // Histogram values land among the timers.
        assertEquals(List.of(3.0), event.getTimers().get("h"));
        assertEquals("dv", event.getDataPoints().get(0).getName());
        assertEquals("x", event.getDataPoints().get(0).getValue());
        // Only the tag with a non-empty value appears in the strings.
        assertEquals(Collections.singletonMap("k", "v"), event.getStrings());
    }

    @Test
    public void eventBoundClientRegistryRecordsItsThreeKinds() {
        final MetricEvent event = new MetricEvent("p", "s");
        final com.amazon.horizon.android.sensorsourcing.client.metrics.DCMMetricRegistry registry =
                new com.amazon.horizon.android.sensorsourcing.client.metrics.DCMMetricRegistry(event);

        registry.timer("t").update(3, TimeUnit.SECONDS);
        registry.meter("m").mark();
        registry.meter("m").mark(2);
        registry.histogram("h").update(4);

        // 3 s becomes 3000.0, the meter sums 1 + 2, and the histogram again lands among the
        // timers.
        assertEquals(List.of(3000.0), event.getTimers().get("t"));
        assertEquals(3.0, event.getCounters().get("m"), 0);
        assertEquals(List.of(4.0), event.getTimers().get("h"));
    }
}
