/*
 * Clears the beacon's data log in two BLE round trips. execute writes a three-byte clear request
 * to the IO characteristic, and the write callback then starts a read of that same characteristic.
 * The read callback judges the reply and broadcasts it. The busy flag on the shared configuration
 * thread is raised at the start and lowered only after the reply has been handled, so this command
 * holds the thread from the write until the read.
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

public class ClearDataLog extends Command implements OnCharacteristicWrite, OnCharacteristicRead {

    public ClearDataLog(BeaconConfigurationThread configurationThread, Context context, String broadcastActionString) {
        super(configurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        // Marks the thread as busy; onCharacteristicRead is the only place in this class that
        // clears the flag again.
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] commandAndPayload = new byte[]{CombinedServiceCommand.DATA_LOG, CombinedServiceCommand.DATA_LOG_CLEAR, 1};

        // Registered before the write starts so that the write completion is routed to this
        // command's onCharacteristicWrite.
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The read listener is set before the read is issued, for the same reason the write
        // listener is set before the write.
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Goes through readCharacteristicValue so that an encrypted reply is decrypted first. A
        // null or empty result counts as a failed command.
        byte[] value = readCharacteristicValue(characteristic);
        boolean reportCorrect;

        // Define command is correct or not
        if(value == null || value.length == 0){
            reportCorrect = false;
        }else{
            // Only the first byte decides: a reply such as {-85, anything} counts as correct, and
            // any other first byte counts as a failure.
            reportCorrect = (value[0] == -85);
        }

        // Prepare Result Intent
        Intent returningValueIntent = new Intent(broadcastActionString);
        returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.ALERT);
        returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, reportCorrect);
        // The reply bytes are attached whether or not the check passed, so receivers can inspect a
        // failed reply too.
        returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);

        // Send Intent
        if(context != null){
            context.sendBroadcast(returningValueIntent);
        }

        // Allow other command
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }
}
