package com.codahale.metrics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

/**
 * Stand-in (stubs/) for the metrics-core variant the code was written against, which no registry
 * serves: it takes the place of metrics-core 3.0.2's class of the same name, whose metric builders
 * are private. Only the members the code calls; the metrics themselves come from metrics-core.
 */
public class MetricRegistry {
    private final ConcurrentMap<String, Metric> mMetrics = new ConcurrentHashMap<>();

    /**
     * Joins the non-empty parts with dots, for example name("A", "b") is "A.b".
     */
    public static String name(String name, String... names) {
        final StringBuilder builder = new StringBuilder();
        append(builder, name);
        if (names != null) {
            for (String part : names) {
                append(builder, part);
            }
        }
        return builder.toString();
    }

    private static void append(StringBuilder builder, String part) {
        if (part != null && !part.isEmpty()) {
            if (builder.length() > 0) {
                builder.append('.');
            }
            builder.append(part);
        }
    }

    public Timer timer(String name) {
        return metric(name, builder(Timer.class, Timer::new));
    }

    public Meter meter(String name) {
        return metric(name, builder(Meter.class, Meter::new));
    }

    public Histogram histogram(String name) {
        return metric(name, builder(Histogram.class, () -> new Histogram(new ExponentiallyDecayingReservoir())));
    }

    private static <T extends Metric> MetricBuilder<T> builder(final Class<T> type, final Supplier<T> factory) {
        return new MetricBuilder<T>() {
            @Override
            public T newMetric() {
                return factory.get();
            }

            @Override
            public boolean isInstance(Metric metric) {
                return type.isInstance(metric);
            }
        };
    }

    /**
     * Unregisters every metric that the filter matches.
     */
    public void removeMatching(MetricFilter filter) {
        mMetrics.entrySet().removeIf(entry -> filter.matches(entry.getKey(), entry.getValue()));
    }

    /**
     * Returns the metric registered under the name when the builder accepts it, else registers a
     * new one from the builder.
     * @throws IllegalArgumentException when a metric of another kind has the name
     */
    @SuppressWarnings("unchecked")
    public <T extends Metric> T metric(String name, MetricBuilder<T> builder) {
        final Metric existing = mMetrics.computeIfAbsent(name, key -> builder.newMetric());
        if (!builder.isInstance(existing)) {
            throw new IllegalArgumentException(name + " is already used for a different type of metric");
        }
        return (T) existing;
    }
}
