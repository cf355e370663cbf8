/*
 * Reads the beacon's status record straight from the IO characteristic, without writing a request
 * first, and hands the result on in one of two ways. execute marks the configuration thread as
 * waiting, registers for the read callback and starts the read. onCharacteristicRead either
 * broadcasts the raw bytes or, when the default-request flag is set, copies the revision from them
 * into the thread's default settings. It clears the waiting flag afterwards.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Status extends Command implements OnCharacteristicRead {
    private boolean defaultRequest = false;

    public Status(BeaconConfigurationThread beaconConfigurationThread,
                  Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString, false, true);
    }

    /**
     * Reads the status from the IO characteristic.
     *
     * @param bluetoothGatt
     */
    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        // Set before the read starts so the configuration thread holds further commands until
        // onCharacteristicRead clears it.
        beaconConfigurationThread.setWaitingForBleCallback(true);
        //Register as a listener
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);

        super.readIOCharacteristic(bluetoothGatt);
    }

    /**
     * Broadcasts the status, or stores the revision in the default settings for a default request.
     *
     * @param gatt
     * @param characteristic The characteristic that was read from the associated remote device.
     * @param status         {@link BluetoothGatt#GATT_SUCCESS} if the read operation was completed successfully.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();

        if (!this.isDefaultRequest()) {
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.STATUS);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, false);

            context.sendBroadcast(returningValueIntent);
        } else {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // Voltage is the signed byte at index 1 in steps of 10 above 2600, scaled by 0.001, so
            // 50 gives (2600 + 500) * 0.001 = 3.1. Temperature below is the little-endian short at
            // index 2 in steps of 0.25, so 100 gives 25.0.
            float vbatt = (float) (2600 + buffer.get(1) * 10) * (float) 0.001;
            float temp = (float) buffer.getShort(2) * 0.25f;
            // Revision is the little-endian short at bytes 17 and 18, so this branch needs a reply
            // of at least 19 bytes. A shorter one throws IndexOutOfBoundsException before the
            // waiting flag below is cleared.
            short revision = buffer.getShort(17);
            this.beaconConfigurationThread.getDefaultSettings().setRevision(revision);
            
        }
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }

    public boolean isDefaultRequest() {
        return defaultRequest;
    }

    public void setDefaultRequest(boolean defaultRequest) {
        this.defaultRequest = defaultRequest;
    }
}
