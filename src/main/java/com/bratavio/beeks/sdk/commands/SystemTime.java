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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * Writes the beacon clock as Unix seconds under opcode 0x10, or in get mode asks for it, then
 * reads back the result.
 */
public class SystemTime extends Command implements
        GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

    /**
     * Defaults to the moment of construction, so a later execute without setDate sends a time that
     * is already out of date.
     */
    private Date date = new Date();
    private boolean getRequest = false;

    public SystemTime(BeaconConfigurationThread beaconConfigurationThread,
                      Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    /**
     * Method to initiate a write command towards the beacon
     * to set the {@link #date} object reference.
     *
     * @param bluetoothGatt
     */
    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        //The System Time UTC must be configured computing the Epoch. An Epoch is a reference date
        //from which computers compute time (USUALLY 00:00 on January 1, 1970)
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        // Dividing by 1000 truncates milliseconds; for example 1700000000999 ms becomes 1700000000
        // s.
        Long dateLong = date.getTime() / 1000; //Getting time in GMT +00 and converting to seconds
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putLong(dateLong);
        //this returns the seconds passed from 01/01/1970 00:00

        //To send the date to the beacon, it's necessary to send a byte array. In specific, it will
        //take the low 4 bytes. The values below = operation:SetDate + 4 time bytes in little-endian
        //order, as EnableDataLog writes the clock

        byte[] dateBytes = byteBuffer.array();
        byte[] commandAndPayload = {CombinedServiceCommand.SYSTEM_TIME, dateBytes[0], dateBytes[1], dateBytes[2], dateBytes[3]};
        if (getRequest) {
            // The clock is read with the bare opcode
            commandAndPayload = new byte[]{CombinedServiceCommand.SYSTEM_TIME};
        }

        //Register as a listener
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);

        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }
    
    /**
     * @param date the date to set
     */
    public void setDate(Date date) {
        this.date = date;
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
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    /**
     * Broadcasts the value read from the IO characteristic.
     *
     * @param gatt
     * @param characteristic The characteristic that was read from the associated remote device.
     * @param status         {@link BluetoothGatt#GATT_SUCCESS} if the read operation was completed successfully.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {

        byte[] value = readCharacteristicValue(characteristic);

        // 0x90 is opcode 0x10 with the high bit set, taken as a success reply; no reply is a
        // failure.
        if (value != null && value.length > 0 && value[0] == CombinedServiceCommand.REPLY_SYSTEM_TIME) {
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.SYSTEM_TIME);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(returningValueIntent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
        else {
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);

            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.SYSTEM_TIME);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(invalidValueOnTheIoCharacteristic);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }

    @Override
    public void setGetRequestMode(boolean isRequestMode) {
        this.getRequest = isRequestMode;
    }

}
