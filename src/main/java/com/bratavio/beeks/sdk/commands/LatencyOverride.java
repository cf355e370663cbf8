/*
 * Reads or writes the latency override byte through the IO characteristic and broadcasts the reply
 * under LATENCY_OVERRIDE. execute sends the command alone for a get, or the command with
 * latencyOverride for a set. After the write callback the characteristic is read back.
 * onCharacteristicRead accepts the reply only if it is at least two bytes long and passes
 * checkReturningValue. Either way the reply bytes are broadcast and the configuration thread's
 * waiting flag is cleared.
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

public class LatencyOverride extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

    /**
     * Byte sent in set mode and expected back as value[1] in a set reply.
     */
    private byte latencyOverride;
    private boolean getRequest = false;

    public LatencyOverride(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] valueToWrite;
        if (getRequest) {
            //get request mode
            valueToWrite = new byte[]{CombinedServiceCommand.LATENCY_OVERRIDE};
        } else {
            //set request mode
            valueToWrite = new byte[]{CombinedServiceCommand.LATENCY_OVERRIDE, latencyOverride};
        }
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(valueToWrite, bluetoothGatt);
    }

    public void setLatencyOverride(byte latencyOverride) {
        this.latencyOverride = latencyOverride;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Both branches below broadcast the decrypted reply; one without the override byte is
        // incorrect.
        byte[] value = readCharacteristicValue(characteristic);

        // Even a get reply must be at least two bytes long to be accepted. The accepted broadcast
        // has no separate extra for the override byte, so receivers read it from RETURNING_VALUE.
        if (value != null && value.length > 1 && checkReturningValue(value, getRequest)){
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.LATENCY_OVERRIDE);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);

            context.sendBroadcast(returningValueIntent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            //broadcast the raw value of the io characteristic
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.LATENCY_OVERRIDE);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);

            context.sendBroadcast(invalidValueOnTheIoCharacteristic);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }

    @Override
    public void setGetRequestMode(boolean getRequest) {
        this.getRequest = getRequest;
    }

    /**
     * A get check only requires value[0] to be REPLY_LATENCY_OVERRIDE. A set check also needs
     * value[1] to equal latencyOverride; for example, setting 3 and receiving
     * {REPLY_LATENCY_OVERRIDE, 3} passes. Callers must supply at least two bytes for a set check.
     */
    public boolean checkReturningValue(byte[] value, boolean isGetCommand){
        boolean valueCorrect;
        if (isGetCommand){
            valueCorrect = value[0] == CombinedServiceCommand.REPLY_LATENCY_OVERRIDE;
        }
        else {
            // Reads the current latencyOverride field, so a change made after execute alters which
            // reply passes.
            valueCorrect = (value[0]== CombinedServiceCommand.REPLY_LATENCY_OVERRIDE) && (value[1] == latencyOverride);
        }
        return valueCorrect;
    }
}
