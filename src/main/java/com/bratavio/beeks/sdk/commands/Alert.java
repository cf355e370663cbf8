/*
 * Sends one alert command with a one-byte level to the device's IO characteristic, then reads that
 * characteristic back and broadcasts whether the reply starts with the alert reply opcode.
 * execute, onCharacteristicWrite and onCharacteristicRead run as a chain. Each step registers this
 * object for the next BLE callback before starting the operation that triggers it. The
 * configuration thread's waiting flag is raised in execute and lowered after the read reply has
 * been handled.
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

public class Alert extends Command implements OnCharacteristicWrite, OnCharacteristicRead {
    /**
     * Sent as the payload byte after the opcode; it stays 0 if setAlertLevel is not called before
     * execute.
     */
    private byte alertLevel;

    public Alert(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt){
        // Raised before the write so the thread knows a BLE reply is pending; it is cleared at the
        // end of onCharacteristicRead.
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] commandAndPayload = {CombinedServiceCommand.ALERT, alertLevel};
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload,bluetoothGatt);
    }

    public void setAlertLevel(byte alertLevel) {
        this.alertLevel = alertLevel;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The write callback only triggers the read-back; the command's result is taken from the
        // read, not from this callback.
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);
        boolean reportCorrect = true;

        // A null reply and a wrong first byte both yield a broadcast with correct=false that still
        // carries value as read.
        if (value == null) {
            reportCorrect = false;
        }else if (value[0] != CombinedServiceCommand.REPLY_ALERT) {
            reportCorrect = false;
        }

        Intent returningValueIntent = new Intent(broadcastActionString);
        returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.ALERT);
        returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, reportCorrect);
        returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);

        // Without a context no broadcast is sent, but the waiting flag is still cleared below.
        if(context!=null){
            context.sendBroadcast(returningValueIntent);
        }
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }
}
