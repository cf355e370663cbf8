package com.bratavio.beeks.sdk.interfaces;

import android.bluetooth.BluetoothGatt;

/**
 * Receives the GATT event that BeaconConfigurationThread relays to its current subscriber.
 */
public interface OnConnectionStateChange {
    /**
     * newState is a BluetoothProfile state, such as STATE_CONNECTED; status is the GATT status.
     */
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
}
