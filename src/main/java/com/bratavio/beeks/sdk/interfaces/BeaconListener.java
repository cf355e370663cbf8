package com.bratavio.beeks.sdk.interfaces;

import com.bratavio.beeks.sdk.domainobjects.Beacon;

/**
 * What BeaconManager reports to the app while scanning.
 */
public interface BeaconListener {
    /**
     * A beacon, or a further frame type of a found device, passed the scan rules.
     */
    void onBeaconFound(Beacon beacon);
    /**
     * Called when a scan is started while the Bluetooth adapter is disabled.
     */
    void bluetoothIsNotEnabled();
}
