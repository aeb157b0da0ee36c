package com.amazon.horizon.android.sensorsourcing.lib.sensors;

import android.telephony.CellInfo;

import java.util.Collection;

/** A record created by the {@link CellSensor}.  */
public class CellRecord extends BaseRecord {

    /** Reported cell towers. */
    private final Collection<CellInfo> mCellInfo;

    /**
     * Constructor
     * @param time time the record was generated
     * @param cellInfo the cell tower information
     */
    public CellRecord(long time, Collection<CellInfo> cellInfo) {
        super(time);
        // The collection is kept by reference; this constructor makes no copy of the list passed
        // in.
        mCellInfo = cellInfo;
    }

    /** Accessor to the cell tower information. */
    public Collection<CellInfo> getCellInfo() {
        return mCellInfo;
    }

}
