package com.amazon.horizon.sensorsourcing.proto;

/** Holds the Current SensorData Proto Versions. */
public final class SensorProtoVersion {
	/** Version of the SensorData. */
	public static final int SENSOR_DATA_VERSION = 1;

	/** Version of the EncryptedMessage. */
	public static final int ENCRYPTED_MESSAGE_VERSION = 1;

	/** Size of ACCESS_POINT as a serialized Proto. */
	public static final int ACCESS_POINT_SIZE = 34;

	/** Size of LOCATION as a serialized Proto. */
	public static final int LOCATION_SIZE = 50;

	/** Size of an LTE CELL_TOWER as a serialized Proto. */
	public static final int CELL_TOWER_SIZE_LTE = 44;

	/** Size of a WCDMA CELL_TOWER as a serialized Proto. */
	public static final int CELL_TOWER_SIZE_WCDMA = 44;

	/** Size of a GSM CELL_TOWER as a serialized Proto. */
	public static final int CELL_TOWER_SIZE_GSM = 40;

	/** Defines the Length of the Sensor Item Length as two bytes. */
	public static final int ITEM_LENGTH_SIZE = 2;

    /**
     * Private so this constants-only holder can never be instantiated outside the class; all
     * values are static final ints and are read directly as SensorProtoVersion.FIELD.
     */
    private SensorProtoVersion() {
        //NOT USED.
    }
}
