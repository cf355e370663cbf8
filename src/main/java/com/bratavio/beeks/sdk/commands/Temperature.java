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

/**
 * Requests the temperature with opcode 0x11 and broadcasts the raw reply.
 */
public class Temperature extends Command implements OnCharacteristicWrite, OnCharacteristicRead {

    public Temperature(BeaconConfigurationThread beaconConfigurationThread, Context context,
                       String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    /**
     * Method to initiate a write command towards the beacon
     * to request the temperature.
     *
     * @param bluetoothGatt
     */
    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        //Get the I/O characteristic and write the command
        beaconConfigurationThread.setWaitingForBleCallback(true);
        //the command/opcode to get the temperature
        byte[] commandAndPayload = new byte[]{CombinedServiceCommand.TEMPERATURE};

        //Register as a listener
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    /**
     * Reads the IO characteristic once the write has completed.
     *
     * @param gatt
     * @param characteristic {@link BluetoothGattCharacteristic} The characteristic that was written to the associated remote device.
     * @param status         {@link BluetoothGatt#GATT_SUCCESS} if the write operation was completed successfully.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
        // The read listener is added only after the write completes, so a stray read arriving
        // earlier is not handled here.
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    /**
     * Broadcasts the temperature value read from the IO characteristic.
     *
     * @param gatt
     * @param characteristic The characteristic that was read from the associated remote device.
     * @param status         {@link BluetoothGatt#GATT_SUCCESS} if the read operation was completed successfully.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);

        boolean reportCorrect = true;
        // Success needs reply opcode 0x91, the request opcode with the high bit set; a null or
        // empty value still gets broadcast, marked as incorrect.
        if ((value == null) || (value.length == 0) || (value[0] != CombinedServiceCommand.REPLY_TEMPERATURE))
            reportCorrect = false;

        Intent returningValueIntent = new Intent(broadcastActionString);
        returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.TEMPERATURE);
        returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, reportCorrect);
        returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
        returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, false);

        context.sendBroadcast(returningValueIntent);

        // Released whatever the reply was, so a bad reply cannot stall the queue.
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }
}
