package com.amazon.horizon.android.sensorsourcing.lib.core;

/** A source of records that hands them to its sink between start and stop. */
public interface Sensor {
    void setSink(Sink sink);

    void start();

    void stop();
}
