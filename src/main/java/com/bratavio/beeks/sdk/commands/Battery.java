/*
 * Requests the battery level with a single opcode byte on the IO characteristic, reads the reply
 * after the write completes and broadcasts it. A reply counts as correct only when it has at least
 * two bytes and starts with the battery reply opcode. The level is then taken from the second byte
 * and sent as its own extra beside the full raw reply. The write callback chains into the read,
 * and the read callback clears the thread's waiting flag on both outcomes.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * Reading the Battery level.
 */
public class Battery extends Command implements OnCharacteristicWrite, OnCharacteristicRead {

    public Battery(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        // No payload follows; the opcode alone asks for the level.
        byte[] commandAndPayload = { CombinedServiceCommand.BATTERY };
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Registering for the read event before reading puts the listener in place before the read
        // reply can arrive.
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);

        // length > 1 is required because value[1] is read below, so a one-byte reply with the
        // right opcode counts as a failure. For example, the reply {REPLY_BATTERY, 0x5A}
        // broadcasts BATTERY as the byte 0x5A.
        if (value != null && value.length > 1 && value[0] == CombinedServiceCommand.REPLY_BATTERY) {
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BATTERY);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
            // Put as a Java byte, so values above 127 arrive negative; a receiver must mask with
            // 0xFF to get 0 to 255.
            returningValueIntent.putExtra(BroadcastIntentKey.BATTERY, value[1]);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(returningValueIntent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            // On no reply or a mismatched opcode the raw reply is still broadcast so the receiver
            // can inspect it.
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BATTERY);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(invalidValueOnTheIoCharacteristic);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }
}
