package com.bratavio.beeks.sdk.interfaces;

import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.domainobjects.Beacon;

/**
 * Changes of one found beacon, for the listeners added to it.
 */
public interface OnBeaconChangeListener {
    /**
     * Fires only for the beacon it was added to, not for sightings of its associations.
     */
    void onRssiChanged(Beacon beacon, int rssi);
    void onRangeChanged(Beacon beacon, Range range);
    void onBeaconExit(Beacon beacon);
    void onBeaconEnter(Beacon beacon);
}
