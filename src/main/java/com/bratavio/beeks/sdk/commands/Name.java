/*
 * Reads or writes the beacon's three-byte name through the IO characteristic and broadcasts the
 * result. execute sets the waiting flag and writes the NAME opcode, alone or followed by the three
 * stored name bytes, then subscribes for the write callback. onCharacteristicWrite subscribes for
 * the read callback and reads the reply. onCharacteristicRead validates the reply, broadcasts a
 * NAME intent and clears the waiting flag. The fields set through setName and setGetRequestMode
 * are read in execute and again when the reply is checked.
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

public class Name extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

    private boolean getRequest = false;
    /**
     * Always exactly three bytes once setName has run; execute indexes 0 to 2 directly, so set
     * mode needs setName called first.
     */
    private byte[] name;

    public Name(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {

        // access to the shared variable in beaconConfigurationThread is needed
        beaconConfigurationThread.setWaitingForBleCallback(true);

        byte[] commandAndPayload;
        if (getRequest) {
            commandAndPayload = new byte[1];
            commandAndPayload[0] = CombinedServiceCommand.NAME;
        } else {
            // setName pads a shorter name with zero bytes to three.
            commandAndPayload = new byte[4];
            // The set command is the opcode followed by the three name bytes, e.g. name n0, n1, n2
            // gives NAME, n0, n1, n2.
            commandAndPayload[0] = CombinedServiceCommand.NAME;
            commandAndPayload[1] = name[0];
            commandAndPayload[2] = name[1];
            commandAndPayload[3] = name[2];
        }

        // Subscribing before the write routes its callback to onCharacteristicWrite, which then
        // issues the read.
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);

        // write to the io characteristic
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    public void setName(byte[] name) {
        // Arrays.copyOf copies the bytes and fixes the length at three: a 5-byte input keeps only
        // its first three bytes, and later changes to the caller's array do not reach this
        // command.
        this.name = Arrays.copyOf(name, 3);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // read the return value
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        // The reply is fetched only after the write completes and is handled in
        // onCharacteristicRead.
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);
        // A reply shorter than the opcode and three name bytes is incorrect.
        if (value != null && value.length > 3 && checkReturningValue(value, getRequest)) {
            // broadcast that values was set successfully
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.NAME);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
                    true);
            // Bytes 1 to 3 of the reply are the name.
            byte[] name = Arrays.copyOfRange(value, 1, 4);
            returningValueIntent.putExtra(BroadcastIntentKey.NAME, name);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(returningValueIntent);

            // beaconConfigurationThread is not blocked anymore
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            // broadcast that values was not set successfully
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.NAME);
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
     * Get mode accepts any reply whose first byte is REPLY_NAME. Set mode needs the reply to echo
     * all three written name bytes at indices 1 to 3, so a mismatch in any byte marks it
     * incorrect. Indices up to 3 are read, so callers pass at least four bytes, as the length
     * check in onCharacteristicRead ensures.
     */
    public boolean checkReturningValue(byte[] claimedBytes, boolean getRequest) {

        boolean claimedBytesAreCorrect = true;

        if (getRequest) {
            if (claimedBytes[0] != CombinedServiceCommand.REPLY_NAME)
                claimedBytesAreCorrect = false;
        } else {
            if (claimedBytes[0] != CombinedServiceCommand.REPLY_NAME ||
                    claimedBytes[1] != name[0] ||
                    claimedBytes[2] != name[1] ||
                    claimedBytes[3] != name[2]) {
                claimedBytesAreCorrect = false;
            }
        }

        return claimedBytesAreCorrect;
    }
}
