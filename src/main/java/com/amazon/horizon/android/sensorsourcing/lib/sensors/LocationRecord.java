package com.amazon.horizon.android.sensorsourcing.lib.sensors;

import android.location.Location;

/** A record created by the {@link LocationSensor}.  */
public class LocationRecord extends BaseRecord {
    /** Reported location. */
    private final Location mLocation;
    
    /**
     * Constructor.
     * @param time time record was generated
     * @param location location from location provider
     */
    public LocationRecord(long time, Location location) {
        super(time);
        // The Location instance delivered to the listener is stored as is, without a copy.
        mLocation = location;
    }

    /** Accessor to the location data. */
    public Location getLocation() {
        return mLocation;
    }

}
