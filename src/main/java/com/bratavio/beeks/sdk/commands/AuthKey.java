/*
 * Writes a new 16-byte key to the device as an opcode-prefixed 17-byte command, reads the IO
 * characteristic back and broadcasts whether the device acknowledged it. checkReturningValue
 * judges success from the first reply byte. The success broadcast carries the key that was set
 * alongside the raw reply and is addressed to this app's package. The failure broadcast carries
 * only the raw reply. As with the other commands, the write callback starts the read and the read
 * callback clears the thread's waiting flag.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * Change the Auth Key.
 */
public class AuthKey extends Command implements OnCharacteristicWrite, OnCharacteristicRead {
    /**
     * Must be set through setAuthKey before execute and hold at least 16 bytes. Only the first 16
     * are copied, so a longer array is cut off and a shorter one throws
     * ArrayIndexOutOfBoundsException.
     */
    private byte[] authKey;

    public AuthKey(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] commandAndPayload = new byte[17];
        // Layout is the opcode at index 0, then the key at indexes 1 to 16, so key byte i lands at
        // index i+1; for example, authKey[0] goes to commandAndPayload[1].
        commandAndPayload[0] = 0x06;
        for (int i = 1; i <= 16; i++) {
            commandAndPayload[i] = authKey[i - 1];
        }

        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    public void setAuthKey(byte[] authKey) {
        // Keeps the caller's array reference, so changes to that array before execute alter what
        // is sent and what is broadcast on success.
        this.authKey = authKey;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);

        if (checkReturningValue(value)) {
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.AUTH_KEY);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
            returningValueIntent.putExtra(BroadcastIntentKey.AUTH_KEY, authKey);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            // setPackage limits delivery of this intent to receivers in the app's own package.
            returningValueIntent.setPackage(context.getPackageName());
            context.sendBroadcast(returningValueIntent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.AUTH_KEY);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(invalidValueOnTheIoCharacteristic);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }

    /**
     * Success is a first byte of 0x86, which is 0x06 with the high bit set; no reply is a failure.
     */
    public boolean checkReturningValue(byte[] bytes) {
        return bytes != null && bytes.length > 0 && bytes[0] == (byte) 0x86;
    }
}
