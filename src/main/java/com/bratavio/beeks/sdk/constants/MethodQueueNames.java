package com.bratavio.beeks.sdk.constants;

/**
 * Calls BeaconManager queues while the scan service is not bound, replayed once it binds.
 */
public enum MethodQueueNames {
    /**
     * One constant for each kind of call that BeaconManager holds back until the scan service
     * binds.
     */
    START_SCAN,
    STOP_SCAN,
    UPDATE_SCAN_TYPE_RULES,
    UPDATE_SCAN_RANGE_RULES,
    UPDATE_RANGE_RULES,
    UPDATE_TEMPERATURE_RULES,
    UPDATE_EDDYSTONE_URI_RULES,
    UPDATE_SID_RULES,
    UPDATE_IBCN_UUID_RULES,
    UPDATE_EDDYSTONE_UID_RULES,
    EXPIRE_BEACONS
}
