package com.amazon.horizon.android.sensorsourcing.client;

import com.amazon.horizon.android.sensorsourcing.lib.core.Record;
import com.amazon.horizon.android.sensorsourcing.lib.core.Sink;

/**
 * A {@link com.amazon.horizon.android.sensorsourcing.lib.core.Sink} implementation which currently
 * discards every record.
 */
public class JSONRecordSink implements Sink {
    /**
     * This is the only sink the handler thread configures, so collected records go nowhere.
     */
    @Override
    public void process(final Record record) {

    }
}
