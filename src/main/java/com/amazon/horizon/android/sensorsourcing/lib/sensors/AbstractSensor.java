package com.amazon.horizon.android.sensorsourcing.lib.sensors;

import com.amazon.horizon.android.sensorsourcing.lib.core.NullSink;
import com.amazon.horizon.android.sensorsourcing.lib.core.Sensor;
import com.amazon.horizon.android.sensorsourcing.lib.core.Sink;

/**
 * Base class for {@link com.amazon.horizon.android.sensorsourcing.lib.core.Sensor}
 * implementations.
 */
public abstract class AbstractSensor implements Sensor {

    /** Underlying sink. */
    private Sink mSink = NullSink.INSTANCE;

    /**
     * Set the destination sink this sensor sends records to
     * @param sink the sink.
     */
    @Override
    public void setSink(Sink sink) {
        // A null sink is replaced by the shared NullSink, so getSink never returns null and
        // subclasses can call process without a check.
        mSink = sink == null ? NullSink.INSTANCE : sink;
    }

    /** Accessor to the output sink. */
    protected Sink getSink() {
        return mSink;
    }
}
