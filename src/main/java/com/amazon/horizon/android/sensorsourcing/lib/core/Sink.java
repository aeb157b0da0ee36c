package com.amazon.horizon.android.sensorsourcing.lib.core;

/** Destination of the records a {@link Sensor} produces. */
public interface Sink {
    /**
     * Handle one record.
     * @param record the record
     */
    void process(Record record);
}
