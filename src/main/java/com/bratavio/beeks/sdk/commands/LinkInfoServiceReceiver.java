package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.bratavio.beeks.sdk.interfaces.OnCharacteristicChange;

/**
 * The characteristic change handler subscribed at connect, so that a link info (channel quality)
 * notification arriving before NotificationController subscribes has a handler to reach. Such a
 * frame is not asked for by any command and is dropped; NotificationController replaces this
 * handler when notifications are turned on.
 */
public class LinkInfoServiceReceiver implements OnCharacteristicChange {

    /**
     * Left empty: a frame reaching this handler is dropped with no broadcast and no change of
     * state.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }
}
