package com.amazon.horizon.android.sensorsourcing.lib.transport;

/**
 * Data Node
 * Holds a piece of sensor data along with the timestamp
 */
public class DataNode<T> {
    public final T value;
    public final long time;

    public DataNode(T value, long time) {
        this.value = value;
        this.time = time;
    }

    /**
     * Creates a data node
     * @param value
     * @param time
     * @return
     */
    public static <T> DataNode<T> create(T value, long time) {
        return new DataNode<T>(value, time);
    }
};
