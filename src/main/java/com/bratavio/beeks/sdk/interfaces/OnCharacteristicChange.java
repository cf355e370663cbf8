package com.bratavio.beeks.sdk.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives the GATT event that BeaconConfigurationThread relays to its current subscriber.
 */
public interface OnCharacteristicChange {
    /**
     * Same arguments as BluetoothGattCallback; the characteristic holds the newly notified value.
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
