package com.bratavio.beeks.sdk.constants;

/**
 * How a scan rule restricts beacons; RANGE_IGNORE_RESTRICTION's int is no real RSSI and marks a
 * bound that is not set.
 */
public enum BeaconRestriction {
    INCLUSIVE(0),
    EXCLUSIVE(1),
    LESS_THAN(2),
    GREATER_THAN(3),
    EQUAL_TO(4),
    /**
     * Integer.MIN_VALUE is far below any real RSSI, so it cannot be confused with a bound that was
     * set.
     */
    RANGE_IGNORE_RESTRICTION(Integer.MIN_VALUE);

    private final int intType;

    BeaconRestriction(int intType) {
        this.intType = intType;
    }

    public int getIntType() {
        return intType;
    }
}
