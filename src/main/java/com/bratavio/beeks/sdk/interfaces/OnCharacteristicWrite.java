package com.bratavio.beeks.sdk.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives the GATT event that BeaconConfigurationThread relays to its current subscriber.
 */
public interface OnCharacteristicWrite {
    /**
     * A status other than BluetoothGatt.GATT_SUCCESS (0) means the write did not succeed.
     */
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
}
