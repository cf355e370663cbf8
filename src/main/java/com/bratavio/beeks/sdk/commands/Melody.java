/*
 * Sends a melody command to the beacon over the IO characteristic and broadcasts the outcome.
 * execute sets the configuration thread's waiting flag. It writes either the opcode alone (get
 * mode) or the opcode followed by the melody (set mode), and subscribes for the write callback.
 * onCharacteristicWrite then subscribes for the read callback and reads the reply.
 * onCharacteristicRead checks the reply, broadcasts a MELODY intent and clears the waiting flag.
 * The getRequest and melody fields are read across all three steps, so they should stay unchanged
 * from execute until the read completes.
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

import java.util.Arrays;

public class Melody extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

    /**
     * Chooses between reading the beacon's melody (true) and writing the stored melody (false); it
     * stays false until setGetRequestMode changes it, and keeps its value for later executions.
     */
    private boolean getRequest = false;
    /**
     * Set-mode payload; execute reads its length and checkReturningValue compares the reply length
     * against it, so it has to be set before a set-mode execute.
     */
    private byte[] melody;

    public Melody(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {

        // access to the shared variable in beaconConfigurationThread is needed
        beaconConfigurationThread.setWaitingForBleCallback(true);

        byte[] commandAndPayload;
        if (getRequest) {
            commandAndPayload = new byte[1];
            commandAndPayload[0] = CombinedServiceCommand.MELODY;
        } else {
            int melodyLength = melody.length;
            commandAndPayload = new byte[melodyLength + 1];
            commandAndPayload[0] = CombinedServiceCommand.MELODY;
            // Each melody byte moves up one place behind the opcode, so a 4-byte melody m0..m3
            // becomes the 5-byte command MELODY, m0, m1, m2, m3, and an empty melody sends the
            // opcode alone.
            for (int i = 1; i <= melodyLength; i++) {
                commandAndPayload[i] = melody[i - 1];
            }
        }

        // Subscribing before the write routes the write callback to onCharacteristicWrite, which
        // continues the exchange with the read.
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);

        // write to the io characteristic
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    public void setMelody(byte[] melody) {
        // Stores the caller's array reference, so changes made to that array before execute change
        // what is sent and what the reply length is checked against.
        this.melody = melody;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // read the return value
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        // The reply is read only after the write callback, and the read result arrives in
        // onCharacteristicRead.
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);
        // No reply is incorrect. Both branches clear the waiting flag, so the configuration thread is released whether or
        // not the reply is correct.
        if (value != null && value.length > 0 && checkReturningValue(value, getRequest)) {
            // broadcast that values was set successfully
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.MELODY);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
                    true);
            // In get mode the melody is the reply after its opcode.
            returningValueIntent.putExtra(BroadcastIntentKey.MELODY,
                    getRequest ? Arrays.copyOfRange(value, 1, value.length) : melody);
            // The raw reply, opcode included, is attached in both outcomes so a receiver can
            // inspect it.
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(returningValueIntent);

            // beaconConfigurationThread is not blocked anymore
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            // broadcast that values was not set successfully
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.MELODY);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
                    false);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE,
                    value);
            context.sendBroadcast(invalidValueOnTheIoCharacteristic);

            // beaconConfigurationThread is not blocked anymore
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }

    @Override
    public void setGetRequestMode(boolean getRequest) {
        this.getRequest = getRequest;
    }

    /**
     * Get mode checks only the reply opcode. Set mode also needs the reply to be exactly one byte
     * longer than the melody, e.g. 5 bytes for a 4-byte melody, but the melody bytes themselves
     * are not compared. claimedBytes[0] is read unguarded, so callers pass a non-empty array, as
     * onCharacteristicRead does.
     */
    public boolean checkReturningValue(byte[] claimedBytes, boolean getRequest) {

        boolean claimedBytesAreCorrect = true;

        if (getRequest) {
            if (claimedBytes[0] != CombinedServiceCommand.REPLY_MELODY)
                claimedBytesAreCorrect = false;
        } else {
            if (claimedBytes[0] != CombinedServiceCommand.REPLY_MELODY || (claimedBytes.length - 1) != melody.length)
                claimedBytesAreCorrect = false;
        }

        return claimedBytesAreCorrect;
    }
}
