package com.amazon.horizon.android.sensorsourcing.lib.sensors;

import android.content.Context;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.amazon.horizon.android.sensorsourcing.lib.core.Ctx;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;

import java.util.List;

/**
 * Record cell-related information using telephony framework.  Monitors both signal strength and
 * phone state changes to collect data from neighboring towers, even though not actively connected
 * to them.
 */
public class CellSensor extends AbstractSensor {
    private static final String INSTRUMENTATION_GROUP = CellSensor.class.getSimpleName();

    /** Telephony manager.  Source of information. */
    private final TelephonyManager mTelephonyManager;

    /**
     * Listener for telephony information updates.  Handles both signal strength updates and
     * connected/neighboring cell change events.
     */
    private final PhoneStateListener mListener;

    /** Android context. */
    private final Context mContext;

    /** Guard against repeated calls to start and stop. */
    private boolean mStarted;

    /** Sync for access to mStarted. */
    private final Object mStartedSync;

    /** Counts number of times the signal strength changes */
    private final Meter mSignalChangeCountMetric;

    /** Counts number of times the connected/neighboring cell changes */
    private final Meter mCellChangeCountMetric;

    /** Tracks the number of active and neighboring cells returned in each scan. */
    private final Histogram mScanSizeMetric;

    /**
     * Constructor
     * @param ctx library context
     * @param config config for this sensor
     */
    public CellSensor(Ctx ctx, Config config) {
        mContext = ctx.getAndroidContext();
        mStartedSync = new Object();
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is wrapped in a PhoneStateListenerProxy so its callbacks run on the library
        // looper and not on the thread telephony calls back on.
        mListener = newPhoneStateListener(ctx.getAndroidLooper());
        mSignalChangeCountMetric = ctx.getMetricRegistry().instrumentation()
                .meter(MetricRegistry.name(INSTRUMENTATION_GROUP, "SignalChangeCount"));
        mCellChangeCountMetric = ctx.getMetricRegistry().instrumentation()
                .meter(MetricRegistry.name(INSTRUMENTATION_GROUP, "CellChangeCount"));
        mScanSizeMetric = ctx.getMetricRegistry().instrumentation()
                .histogram(MetricRegistry.name(INSTRUMENTATION_GROUP, "ResultsInScan"));
    }
    
    @Override
    public void start() {
        if (!mStarted) {
            mStarted = true;
            // Both masks go in one listen call, and the LISTEN_NONE call in stop on the same
            // listener clears both.
            mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                    | PhoneStateListener.LISTEN_CELL_INFO);
        }
    }

    @Override
    public void stop() {
        if (mStarted) {
            synchronized (mStartedSync) {
                // Taking the lock waits for any callback already inside its synchronized block to
                // finish, and callbacks that run later see false.
                mStarted = false;
            }
            mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /** Get new cell information and send it downstream. */
    private void processCellInfoChange() {
        // Both callbacks re-query the full list here; the list handed to onCellInfoChanged is not
        // used.
        List<CellInfo> cellInfo = mTelephonyManager.getAllCellInfo();

        processCellInfoChange(cellInfo);
    }

    /** Send cell information downstream. */
    private void processCellInfoChange(List<CellInfo> cellInfo) {
        // A null list sends no record and leaves the histogram untouched. An empty list still
        // sends a record and records a size of zero.
        if (cellInfo != null) {
            mScanSizeMetric.update(cellInfo.size());
            long time = System.currentTimeMillis();
            CellRecord record = new CellRecord(time, cellInfo); 
            getSink().process(record);
        }
    }
    
    /**
     * Make a new telephony state listener.
     * @param looper specific looper for listener callbacks
     * @return new listener
     */
    private PhoneStateListener newPhoneStateListener(final Looper looper) {
        PhoneStateListener listener = new PhoneStateListener() {

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                // The flag is checked under the same lock that stop uses, so a callback queued on
                // the looper sends nothing after stop.
                synchronized (mStartedSync) {
                    if (mStarted) {
                        mSignalChangeCountMetric.mark();
                        processCellInfoChange();
                    }
                }
            }

            @Override
            public void onCellInfoChanged(List<CellInfo> cellInfo) {
                synchronized (mStartedSync) {
                    if (mStarted) {
                        mCellChangeCountMetric.mark();
                        processCellInfoChange();
                    }
                }
            }
        };

        return new PhoneStateListenerProxy(listener, looper);
    }

    /** Configuration options for this sensor. */
    public static class Config {
    }

}
