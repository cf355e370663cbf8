/*
 * Reads the battery type over the IO characteristic. In default-request mode it stores the parsed
 * battery and device types into the configuration thread's default settings and sends no
 * broadcast; otherwise it broadcasts the reply. The request is always the opcode alone, and the
 * get/set mode changes only the SET_OPERATION flag in the broadcast. EncryptUtilis.verifyCommand
 * decides whether a broadcast reply is correct. Call setDefaultRequest and setGetRequestMode
 * before execute, because onCharacteristicRead reads both flags when the reply arrives.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.constants.DeviceTypes;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;

/**
 * Get battery type.
 */
public class BatteryType extends Command implements OnCharacteristicWrite, OnCharacteristicRead, GetSupported {
    /**
     * Starts as false, so SET_OPERATION is broadcast as true unless setGetRequestMode(true) was
     * called.
     */
    private boolean getRequest;
    /**
     * When true, the reply fills the default settings instead of going out as a broadcast.
     */
    private boolean defaultRequest = false;

    public BatteryType(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] commandAndPayload = { CombinedServiceCommand.BATTERY_TYPE };
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);

        if (!isDefaultRequest()) {
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BATTERY_TYPE);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, EncryptUtilis.verifyCommand(CombinedServiceCommand.BATTERY_TYPE, value));
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            // Inverted: a get request reports SET_OPERATION as false.
            returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
            context.sendBroadcast(returningValueIntent);
        } else {
            // Reply layout is opcode, battery type, device type; the first get() skips the opcode.
            if (value != null && value.length > 2) {
                // Example: the reply {opcode, 0x02, 0x05} sets battery type 0x02 and device type
                // 0x05; any bytes after index 2 are ignored.
                ByteBuffer buffer = ByteBuffer.wrap(value);
                buffer.get();
                beaconConfigurationThread.getDefaultSettings().setBatteryType((buffer.get()));
                beaconConfigurationThread.getDefaultSettings().setDeviceType((buffer.get()));
            } else {
                // With no full reply, device type is set to 255 and battery type is left unchanged.
                beaconConfigurationThread.getDefaultSettings().setDeviceType(DeviceTypes.UNKNOWN);
            }
        }
        // Cleared on every path, including the default-request path that sends no broadcast.
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }

    @Override
    public void setGetRequestMode(boolean getRequest) {
        this.getRequest = getRequest;
    }

    public boolean isDefaultRequest() {
        return defaultRequest;
    }

    public void setDefaultRequest(boolean defaultRequest) {
        this.defaultRequest = defaultRequest;
    }
}
