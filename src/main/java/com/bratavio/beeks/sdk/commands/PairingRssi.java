/*
 * Reads or writes the beacon's one-byte pairing RSSI through the IO characteristic and broadcasts
 * the outcome. execute sets the waiting flag, writes the PAIRING_RSSI opcode, adding the stored
 * byte in set mode, and subscribes for the write callback. onCharacteristicWrite subscribes for
 * the read callback and reads the reply. onCharacteristicRead accepts the reply only if it carries
 * REPLY_PAIRING_RSSI and, in set mode, echoes the written byte. Both outcomes broadcast a
 * PAIRING_RSSI intent and clear the waiting flag.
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

public class PairingRssi extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

    /**
     * False means execute writes pairingRssi; true means it only asks for the current value. The
     * value persists across executions until changed.
     */
    private boolean getRequest = false;
    /**
     * Signed byte written in set mode and compared against the echoed reply byte; it defaults to 0
     * if setPairingRssi is never called.
     */
    private byte pairingRssi;

    public PairingRssi(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {

        // access to the shared variable in beaconConfigurationThread is needed
        beaconConfigurationThread.setWaitingForBleCallback(true);

        byte[] commandAndPayload;
        if (getRequest) {
            commandAndPayload = new byte[1];
            commandAndPayload[0] = CombinedServiceCommand.PAIRING_RSSI;
        } else {
            // The set command is two bytes, opcode then the RSSI byte, e.g. -70 is sent as 0xBA.
            commandAndPayload = new byte[2];
            commandAndPayload[0] = CombinedServiceCommand.PAIRING_RSSI;
            commandAndPayload[1] = pairingRssi;
        }

        // Subscribing before the write routes its callback to onCharacteristicWrite, which issues
        // the read.
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);

        // write to the io characteristic
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    public void setPairingRssi(byte pairingRssi) {
        this.pairingRssi = pairingRssi;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // read the return value
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        // The reply is read only after the write callback and is evaluated in
        // onCharacteristicRead.
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);
        // a get request returns the beacon's value, a set request has to echo the written value;
        // value[1] is read in both modes, so a shorter reply is broadcast as incorrect
        if (value != null && value.length > 1 && value[0] == CombinedServiceCommand.REPLY_PAIRING_RSSI && (getRequest || value[1] == pairingRssi)) {
            // broadcast that values was set successfully
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.PAIRING_RSSI);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
                    true);
            // In set mode value[1] has been checked equal to pairingRssi, so this extra carries
            // the beacon's value in both modes.
            returningValueIntent.putExtra(BroadcastIntentKey.PAIRING_RSSI, value[1]);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(returningValueIntent);

            // beaconConfigurationThread is not blocked anymore
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            // broadcast that values was not set successfully
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE,
                    BroadcastIntentType.PAIRING_RSSI);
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
        // Decides both what execute sends and whether onCharacteristicRead requires value[1] to
        // echo pairingRssi.
        this.getRequest = getRequest;
    }
}
