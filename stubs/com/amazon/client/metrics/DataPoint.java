/*
 * Stand-in (stubs/) for the device metrics service client, which can't be had off the device.
 */
package com.amazon.client.metrics;

/** One value recorded under a name, with its sample count and type. */
public class DataPoint {
    private final String mName;
    private final String mValue;
    private final int mSamples;
    private final DataPointType mType;

    /**
     * @throws MetricsException when the name is empty or the sample count is below 1
     */
    public DataPoint(String name, String value, int samples, DataPointType type) throws MetricsException {
        if (name == null || name.isEmpty() || samples < 1) {
            throw new MetricsException("Invalid data point " + name + " with " + samples + " samples");
        }
        mName = name;
        mValue = value;
        mSamples = samples;
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mName + "=" + mValue + "(" + mSamples + " " + mType + ")";
    }
}
