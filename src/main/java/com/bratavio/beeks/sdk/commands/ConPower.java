/*
 * Reads or sets the beacon's connection power level. In set mode execute writes the opcode
 * followed by the level, and in get mode it writes only the opcode. Once the write completes the
 * IO characteristic is read. The reply is then checked and broadcast as a CON_POWER intent
 * carrying the correct flag, the level byte and the raw bytes. Both outcomes clear the shared
 * thread's busy flag.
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

public class ConPower extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {
    /**
     * The level sent in set mode and expected back in the reply; it stays 0 unless setPowerLevel
     * was called.
     */
    private byte powerLevel;
    /**
     * Chooses between the one-byte read request and the two-byte set request; it defaults to
     * false, which is set mode.
     */
    private boolean getRequest = false;

    public ConPower(BeaconConfigurationThread configurationThread, Context context, String broadcastActionString) {
        super(configurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        final byte[] commandAndPayload;
        if(getRequest){
            commandAndPayload = new byte[]{CombinedServiceCommand.CON_POWER};
        }else{
            commandAndPayload = new byte[]{CombinedServiceCommand.CON_POWER, powerLevel};
        }

        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    public void setPowerLevel(byte powerLevel) {
        this.powerLevel = powerLevel;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A reply without the opcode and the level byte is incorrect.
        byte[] value = readCharacteristicValue(characteristic);
        // The length check runs first because checkReturningValue reads bytes[1] in set mode
        // without checking the length.
        if (value != null && value.length > 1 && checkReturningValue(value, getRequest)) {
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.CON_POWER);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
            // The reported level is the reply's second byte, which in set mode has already been
            // checked to equal the requested level.
            returningValueIntent.putExtra(BroadcastIntentKey.CON_POWER, value[1]);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(returningValueIntent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.CON_POWER);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(invalidValueOnTheIoCharacteristic);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }

    @Override
    public void setGetRequestMode(boolean isGetRequest) {
        this.getRequest = isGetRequest;
    }

    /**
     * Validates a reply of at least two bytes: the first byte must be REPLY_CON_POWER, and in set
     * mode the second must also equal powerLevel. With powerLevel 4, the reply {REPLY_CON_POWER,
     * 4} passes and {REPLY_CON_POWER, 3} fails. In get mode any second byte passes.
     */
    public boolean checkReturningValue(byte[] bytes, boolean getRequest) {
        boolean returningValuesOK = true;
        if(getRequest){
            if (bytes[0] != CombinedServiceCommand.REPLY_CON_POWER) {
                returningValuesOK = false;
            }
        }else{
            if (bytes[0] != CombinedServiceCommand.REPLY_CON_POWER || bytes[1] != powerLevel) {
                returningValuesOK = false;
            }
        }
        return returningValuesOK;
    }
}
