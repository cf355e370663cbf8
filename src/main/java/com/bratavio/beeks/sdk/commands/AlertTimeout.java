/*
 * Writes a one-byte alert timeout to the IO characteristic, reads the characteristic back after
 * the write completes, and broadcasts whether the reply begins with the timeout reply opcode. The
 * write callback starts the read. The read callback sends the broadcast and clears the
 * configuration thread's waiting flag.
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

public class AlertTimeout extends Command implements OnCharacteristicWrite, OnCharacteristicRead {
    /**
     * Sent as a raw byte; values from 128 to 255 must be passed in their signed byte form.
     */
    private byte timeout;
    /**
     * Largest value one unsigned byte holds; for example, (byte) 200 is stored as -56 but still
     * goes out as the same bits, 0xC8.
     */
    public static final int maximumTimeout = 255;

    public AlertTimeout(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    public void setTimeout(byte timeout) {
        this.timeout = timeout;
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt){
        byte[] commandAndPayload = {CombinedServiceCommand.ALERT_TIMEOUT, timeout};
        // Here the payload is built before the waiting flag is raised; the order does not change
        // what is written.
        beaconConfigurationThread.setWaitingForBleCallback(true);
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);
        boolean reportCorrect = true;

        // A null reply or a first byte other than the timeout reply opcode marks the result
        // incorrect; value is broadcast unchanged in both cases.
        if (value == null) {
            reportCorrect = false;
        }else if (value[0] != CombinedServiceCommand.REPLY_ALERT_TIMEOUT) {
            reportCorrect = false;
        }

        Intent returningValueIntent = new Intent(broadcastActionString);
        returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.ALERT_TIMEOUT);
        returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, reportCorrect);
        returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
        context.sendBroadcast(returningValueIntent);
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }
}
