package com.amazon.horizon.android.sensorsourcing.lib.core;

/** A reading produced by a {@link Sensor}. */
public interface Record {
    /** Time the record was created, in milliseconds since the epoch. */
    long getTime();
}
