package com.amazon.horizon.android.sensorsourcing.lib.sensors;

import com.amazon.horizon.android.sensorsourcing.lib.core.Record;

/**
 * Base class for {@link com.amazon.horizon.android.sensorsourcing.lib.core.Record}
 * implementations
 */
public class BaseRecord implements Record {

    /** Time the record was created. */
    private final long mTime;

    /**
     * Constructor.
     * @param time creation time of the record
     */
    public BaseRecord(long time) {
        // The time is stored as given; the sensors here pass System.currentTimeMillis taken when
        // the record is built.
        mTime = time;
    }

    /** {@inheritDoc} */
    @Override
    public long getTime() {
        return mTime;
    }
}
