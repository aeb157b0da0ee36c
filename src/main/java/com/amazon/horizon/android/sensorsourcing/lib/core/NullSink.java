package com.amazon.horizon.android.sensorsourcing.lib.core;

/** A {@link Sink} that discards every record. */
public final class NullSink implements Sink {
    /** Shared instance. */
    public static final NullSink INSTANCE = new NullSink();

    private NullSink() { }

    @Override
    public void process(Record record) { }
}
