/*
 * Reads or writes a single amount byte under the LATENCY_OFF command and checks the reply before
 * broadcasting it. execute writes one byte for a get or two for a set, and the write callback
 * starts a read of the IO characteristic. onCharacteristicRead validates the reply with
 * checkReturningValue and broadcasts it with RETURNING_COMMAND_CORRECT set to true or false. The
 * waiting flag set in execute is cleared on both outcomes.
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

public class LatencyOff extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

    /**
     * Sent only in set mode. It is compared against the echoed byte when a set reply is checked.
     */
    private byte amount;
    private boolean getRequest = false;

    public LatencyOff(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] valueToWrite;
        // A get request is the command byte alone, so the amount field is ignored.
        if (getRequest) {
            //get request mode
            valueToWrite = new byte[]{CombinedServiceCommand.LATENCY_OFF};
        } else {
            //set request mode
            valueToWrite = new byte[]{CombinedServiceCommand.LATENCY_OFF, amount};
        }
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(valueToWrite, bluetoothGatt);
    }

    public void setAmount(byte amount) {
        this.amount = amount;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Reply layout is a status byte followed by the amount (an echo of it for a set request);
        // a shorter reply is incorrect.
        byte[] value = readCharacteristicValue(characteristic);
        // Null and one-byte replies are rejected before checkReturningValue runs, which keeps its
        // value[1] access in range.
        if (value != null && value.length > 1 && checkReturningValue(value, getRequest)) {
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.LATENCY_OFF);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
            // The amount read back; a set reply echoes the request.
            returningValueIntent.putExtra(BroadcastIntentKey.AMOUNT, value[1]);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);

            context.sendBroadcast(returningValueIntent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            // A rejected reply is still broadcast under the same type, without AMOUNT and with the
            // raw bytes, which may be null.
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.LATENCY_OFF);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);//broadcast the raw value of the io characteristic

            context.sendBroadcast(invalidValueOnTheIoCharacteristic);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }

    @Override
    public void setGetRequestMode(boolean getRequest) {
        this.getRequest = getRequest;
    }

    /**
     * A set check needs at least two bytes. For example, after setAmount(5), the reply
     * {REPLY_LATENCY_OFF, 5} passes and {REPLY_LATENCY_OFF, 4} fails. A get check ignores every
     * byte after the first.
     */
    public boolean checkReturningValue(byte[] value, boolean isGetCommand){
        boolean valueCorrect;
        if (isGetCommand){
            valueCorrect = value[0] == CombinedServiceCommand.REPLY_LATENCY_OFF;
        }
        else {
            // Compares against the current amount field, so changing it between execute and the
            // reply changes the outcome.
            valueCorrect = (value[0]==CombinedServiceCommand.REPLY_LATENCY_OFF) && (value[1] == amount);
        }
        return valueCorrect;
    }
}
