package com.bratavio.beeks.sdk.interfaces;

import android.bluetooth.BluetoothGatt;

/**
 * Receives the GATT event that BeaconConfigurationThread relays to its current subscriber.
 */
public interface OnServicesDiscovered {
    /**
     * Services can be looked up on gatt only once status is GATT_SUCCESS.
     */
    void onServicesDiscovered(BluetoothGatt gatt, int status);
}
