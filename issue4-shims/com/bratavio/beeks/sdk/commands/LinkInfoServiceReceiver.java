package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.bratavio.beeks.sdk.interfaces.OnCharacteristicChange;

/**
 * TEMPORARY compile shim, not part of the SDK (see ConnectWithEncryption in this folder).
 */
public class LinkInfoServiceReceiver implements OnCharacteristicChange {

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }
}
