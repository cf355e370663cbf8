package com.bratavio.beeks.sdk.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Receives the GATT event that BeaconConfigurationThread relays to its current subscriber.
 */
public interface OnDescriptorRead {
    /**
     * The descriptor's value is valid only when status is BluetoothGatt.GATT_SUCCESS.
     */
    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
}
