/*
 * Stand-in (stubs/) for the device metrics service client, which can't be had off the device.
 */
package com.amazon.client.metrics;

public class MetricsException extends Exception {
    public MetricsException(String message) {
        super(message);
    }
}
