/*
 * Sends a temperature-log control command chosen by the operation byte and broadcasts the beacon's
 * reply. execute builds one of three payloads after the temperature-log opcode, marks the thread
 * as waiting and registers for the write callback. onCharacteristicWrite then registers for reads
 * and reads the IO characteristic. onCharacteristicRead broadcasts the reply with a correctness
 * flag from EncryptUtilis.verifyCommand and clears the waiting flag. setOperation must be called
 * before execute to pick anything but disabling.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

public class TemperatureLog extends Command implements OnCharacteristicWrite, OnCharacteristicRead{

    /**
     * Stays 0, the DISABLE_TEMPERATURE_LOG value, until setOperation is called, so a fresh
     * instance sends the disable payload.
     */
    private byte operation;
    //TODO: Implement get request
    private boolean getRequest = false;


    public static final byte DISABLE_TEMPERATURE_LOG = 0;

    public TemperatureLog(BeaconConfigurationThread beaconConfigurationThread,
                          Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
        Log.e("TempLog", "Into temp log");
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        //Get the I/O characteristic and write the command
        Log.e("TempLog", "Executing: " + operation);
        if(operation == CombinedServiceValue.DELETE_TEMPERATURE_LOG) {
            beaconConfigurationThread.setWaitingForBleCallback(true);
            // Delete sends the operation byte once: the opcode plus one value byte.
            byte[] commandAndPayload = new byte[]{CombinedServiceCommand.TEMPERATURE_LOG, operation};

            beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
            super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
        }

        if(operation == DISABLE_TEMPERATURE_LOG) {
            beaconConfigurationThread.setWaitingForBleCallback(true);
            // Disable sends two zero bytes after the opcode, the same shape as the repeated-value
            // payload below with 0 in both places.
            byte[] commandAndPayload = new byte[]{CombinedServiceCommand.TEMPERATURE_LOG, 0x00, 0x00};

            beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
            super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
        }

        // Any other operation, 0x01 to 0xfe, sends the value repeated.
        if(operation != DISABLE_TEMPERATURE_LOG && operation != CombinedServiceValue.DELETE_TEMPERATURE_LOG) {
            beaconConfigurationThread.setWaitingForBleCallback(true);
            // The value is written twice, giving a three-byte command; for operation 0x05 the
            // payload is opcode, 0x05, 0x05.
            byte[] commandAndPayload = new byte[]{CombinedServiceCommand.TEMPERATURE_LOG, operation, operation};

            beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
            super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
        }

    }

    public void setOperation(byte operation) {
        this.operation = operation;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(bluetoothGatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);

        Intent returningValueIntent = new Intent(broadcastActionString);
        returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.TEMPERATURE_LOG);
        // The raw reply is broadcast even when verification fails, with RETURNING_COMMAND_CORRECT
        // set to false.
        returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, EncryptUtilis.verifyCommand(CombinedServiceCommand.TEMPERATURE_LOG, value));
        returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
        // SET_OPERATION is the inverse of getRequest, the only place that flag is read; execute
        // sends the same payloads either way.
        returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
        returningValueIntent.putExtra(BroadcastIntentKey.OPERATION, operation);

        context.sendBroadcast(returningValueIntent);

        // Cleared only here, after the reply, so the thread waits across both the write and the
        // read callbacks.
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }

    public void setGetRequestMode(boolean isRequestMode) {
        this.getRequest = isRequestMode;
    }
}
