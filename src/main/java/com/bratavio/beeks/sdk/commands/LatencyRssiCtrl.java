/*
 * Reads or writes two RSSI latency control bytes, a level difference and a slot count, through the
 * IO characteristic. execute writes the command alone for a get, or the command followed by both
 * bytes for a set, and the write callback triggers a read-back. onCharacteristicRead checks the
 * reply and broadcasts it. On success, both bytes are also broadcast as separate extras; on
 * failure, only the raw reply is sent. The configuration thread's waiting flag is cleared in both
 * cases.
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

public class LatencyRssiCtrl extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

    /**
     * Second byte of a set request; a set reply must return it at value[1].
     */
    private byte levelDifference;
    /**
     * Third byte of a set request; a set reply must return it at value[2].
     */
    private byte numberOfSlots;
    private boolean getRequest = false;

    public LatencyRssiCtrl(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] valueToWrite;
        if (getRequest) {
            //get request mode
            valueToWrite = new byte[]{CombinedServiceCommand.LATENCY_RSSI_CTRL};
        } else {
            //set request mode
            valueToWrite = new byte[]{CombinedServiceCommand.LATENCY_RSSI_CTRL, levelDifference, numberOfSlots};
        }
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(valueToWrite, bluetoothGatt);
    }

    public void setLevelDifference(byte levelDifference) {
        this.levelDifference = levelDifference;
    }

    public void setNumberOfSlots(byte numberOfSlots) {
        this.numberOfSlots = numberOfSlots;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);

        // Both values are read from the reply, so a reply shorter than three bytes is incorrect.
        if (value != null && value.length > 2 && checkReturningValue(value, getRequest)){
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.LATENCY_RSSI_CTRL);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
            // The reply carries the values as the set writes them; a set reply echoes the request.
            returningValueIntent.putExtra(BroadcastIntentKey.LEVEL_DIFFERENCE, value[1]);
            returningValueIntent.putExtra(BroadcastIntentKey.NUMBER_OF_SLOTS, value[2]);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);

            context.sendBroadcast(returningValueIntent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            //broadcast the raw value of the io characteristic
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.LATENCY_RSSI_CTRL);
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
     * A set check needs at least three bytes, which onCharacteristicRead guarantees. For example,
     * with levelDifference 10 and numberOfSlots 4, {REPLY_LATENCY_RSSI_CTRL, 10, 4} passes, while
     * {REPLY_LATENCY_RSSI_CTRL, 4, 10} fails. A get check looks only at the first byte.
     */
    public boolean checkReturningValue(byte[] value, boolean isGetCommand){
        boolean valueCorrect;
        if (isGetCommand){
            valueCorrect = value[0] == CombinedServiceCommand.REPLY_LATENCY_RSSI_CTRL;
        }
        else {
            // A set reply must echo both bytes in order.
            valueCorrect = (value[0]==CombinedServiceCommand.REPLY_LATENCY_RSSI_CTRL) && (value[1] == levelDifference) && (value[2] == numberOfSlots);
        }
        return valueCorrect;
    }
}
