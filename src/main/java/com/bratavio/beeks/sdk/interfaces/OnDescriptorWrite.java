package com.bratavio.beeks.sdk.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Receives the GATT event that BeaconConfigurationThread relays to its current subscriber.
 */
public interface OnDescriptorWrite {
    /**
     * A status other than BluetoothGatt.GATT_SUCCESS means the descriptor write failed.
     */
    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
}
