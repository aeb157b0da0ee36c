/*
 * Forwards signal-strength and cell-info callbacks to a wrapped PhoneStateListener so that they
 * run on the thread of a given Looper. Each override checks whether the calling thread already
 * runs that looper. If it does, the wrapped listener is called at once. If not, the argument is
 * packed into a Message tagged with a code, and the Handler's callback later unpacks it by that
 * code on the looper thread.
 */
package com.amazon.horizon.android.sensorsourcing.lib.sensors;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import java.util.List;

/** Helper for {@link PhoneStateListener} implementations that move processing to different loops. */
public class PhoneStateListenerProxy extends PhoneStateListener {

    /** Message code for {@link PhoneStateListener#onSignalStrengthsChanged(SignalStrength)}. */
    private static final int MSG_SIGNAL_STRENGTH_CHANGED = 1;

    /** Message code for {@link PhoneStateListener#onCellInfoChanged(List)}. */
    private static final int MSG_CELL_INFO_CHANGED = 2;

    /** Underlying listener to callback. */
    private final PhoneStateListener mListener;

    /** Event processor. */
    private final Handler mHandler;
    
    /**
     * Constructor.
     * @param listener the listener to callback on.
     * @param looper specific thread for the listener's callbacks
     */
    public PhoneStateListenerProxy(PhoneStateListener listener, Looper looper) {
        mListener = listener;
        mHandler = new Handler(looper, new Handler.Callback() {
            /** {@inheritDoc} */
            @Override
            public boolean handleMessage(Message msg) {
                // Returning false for an unknown code lets the Handler fall back to its own
                // handleMessage.
                boolean processed = true;

                switch (msg.what) {
                case MSG_SIGNAL_STRENGTH_CHANGED:
                    mListener.onSignalStrengthsChanged((SignalStrength) msg.obj);
                    break;

                case MSG_CELL_INFO_CHANGED:
                    // This unchecked cast holds because only onCellInfoChanged posts this code,
                    // and it always posts its List argument.
                    mListener.onCellInfoChanged((List<CellInfo>) msg.obj);
                    break;

                default:
                    processed = false;
                }

                return processed;
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // On the target looper the call is made directly, so the wrapped listener runs at once
        // instead of after other queued messages.
        if (mHandler.getLooper() == Looper.myLooper()) {
            mListener.onSignalStrengthsChanged(signalStrength);
        } else {
            // sendToTarget queues the message on mHandler, so the wrapped listener runs later on
            // the looper thread, in posting order.
            mHandler.obtainMessage(MSG_SIGNAL_STRENGTH_CHANGED, signalStrength).sendToTarget();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        if (mHandler.getLooper() == Looper.myLooper()) {
            mListener.onCellInfoChanged(cellInfo);
        } else {
            // A null list is carried through as msg.obj and handed on unchanged.
            mHandler.obtainMessage(MSG_CELL_INFO_CHANGED, cellInfo).sendToTarget();
        }
    }

}
