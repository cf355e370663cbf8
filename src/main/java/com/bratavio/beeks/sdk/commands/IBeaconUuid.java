/*
 * Sends a get or set request for the iBeacon advertisement UUID over the IO characteristic, then
 * reads the reply back and broadcasts it. execute marks the configuration thread as waiting,
 * registers for the write callback and writes. onCharacteristicWrite registers for the read
 * callback and reads. onCharacteristicRead broadcasts the raw reply and clears the waiting flag.
 * setUuid and setGetRequestMode must be called before execute.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * Wrapping the set and get of the iBeacon advertisement UUID
 */

public class IBeaconUuid extends Command implements OnCharacteristicWrite, OnCharacteristicRead {

    /**
     * Raw UUID bytes placed after the two header bytes of a set request. It must be non-null and
     * at most 16 bytes long when getRequest is false.
     */
    private byte[] uuid = null;
    /**
     * False by default, so the command is a set unless setGetRequestMode(true) is called. The
     * negated flag is reported back as SET_OPERATION.
     */
    private boolean getRequest = false;

    public IBeaconUuid(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    public void setUuid(byte[] uuid) {
        this.uuid = uuid;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);

        Intent returningValueIntent = new Intent(broadcastActionString);
        returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BEACON_ADV_UUID);
        // Correctness depends only on verifyCommand against BEACON_ADV. The reply is broadcast
        // either way, so the receiver must check RETURNING_COMMAND_CORRECT.
        boolean returnCommand = EncryptUtilis.verifyCommand(CombinedServiceCommand.BEACON_ADV, value);
        returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, returnCommand);
        returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
        returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);

        context.sendBroadcast(returningValueIntent);
        // Cleared after the broadcast, which ends the wait started in execute.
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] valueToWrite;
        if (getRequest) {
            //get request mode
            valueToWrite = new byte[]{CombinedServiceCommand.BEACON_ADV, CombinedServiceCommand.BCN_CMD_IBEACON_UUID};
        } else {
            //set request mode
            valueToWrite = new byte[18];
            valueToWrite[0] = CombinedServiceCommand.BEACON_ADV;
            valueToWrite[1] = CombinedServiceCommand.BCN_CMD_IBEACON_UUID;
            // Fills slots 2 to 17. A shorter UUID leaves the remaining slots zero; for example, a
            // 10-byte array fills slots 2 to 11 and leaves 12 to 17 as 0.
            for (int i = 0; i < uuid.length; i++) {
                valueToWrite[i + 2] = uuid[i];
            }
        }
        // Registered before the write, so the write callback reaches onCharacteristicWrite, which
        // starts the read-back.
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(valueToWrite, bluetoothGatt);
    }

    public void setGetRequestMode(boolean getRequest) {
        this.getRequest = getRequest;
    }
}
