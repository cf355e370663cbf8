/*
 * Base for BLE configuration commands: it holds the shared configuration thread, the Android
 * context and the broadcast action used for result intents. It also supplies the write to the IO
 * characteristic, the reply read and the reply decoding that subclasses share. A subclass's
 * execute builds the command bytes and calls writeToIOCharacteristic, its write callback calls
 * readIOCharacteristic, and its read callback passes the characteristic to readCharacteristicValue
 * before checking the bytes. Encryption of outgoing data and decryption of incoming data both
 * depend on the thread's encryption setting and on its crypto object.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.UUIDs;
import com.bratavio.beeks.sdk.helper.CSvcCrypto;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

public abstract class Command {
    final protected BeaconConfigurationThread beaconConfigurationThread;
    final protected String broadcastActionString;
    final protected Context context;
    /**
     * When true, writes go out unencrypted even if the thread uses encryption, while
     * readCharacteristicValue still decrypts replies.
     */
    final protected Boolean commandWithNoEncryption;
    /**
     * When true, readIOCharacteristic reads the status characteristic instead of the IO
     * characteristic.
     */
    final protected Boolean statusCommand;
    protected CSvcCrypto mCSvcCrypto;

    public Command(BeaconConfigurationThread configurationThread, Context context, String broadcastActionString) {
        this.beaconConfigurationThread = configurationThread;
        this.broadcastActionString = broadcastActionString;
        this.context = context;
        this.commandWithNoEncryption = false;
        this.statusCommand = false;
    }

    public Command(BeaconConfigurationThread configurationThread, Context context, String broadcastActionString, boolean commandWithNoEncryption) {
        this.beaconConfigurationThread = configurationThread;
        this.broadcastActionString = broadcastActionString;
        this.context = context;
        this.commandWithNoEncryption = commandWithNoEncryption;
        this.statusCommand = false;
    }

    public Command(BeaconConfigurationThread configurationThread, Context context, String broadcastActionString, boolean commandWithNoEncryption, boolean statusCommand) {
        this.beaconConfigurationThread = configurationThread;
        this.broadcastActionString = broadcastActionString;
        this.context = context;
        this.commandWithNoEncryption = false;
        this.statusCommand = statusCommand;
    }

    public void writeToIOCharacteristic(byte[] commandAndPayload, BluetoothGatt bluetoothGatt) {
        // The plain bytes are sent when encryption is off, when the command opted out, or when the
        // thread has no crypto object.
        byte[] encTxData = commandAndPayload;
        // encryption (Payload)
        if (beaconConfigurationThread.isUsingEncryption()) {
            if (!commandWithNoEncryption){
                if(beaconConfigurationThread.getCommandCrypto()!=null){
                    encTxData = beaconConfigurationThread.getCommandCrypto().encryptTxData(commandAndPayload);
                }
            }
        }

        // Needs services already discovered, with the combined service and its IO characteristic
        // present.
        BluetoothGattService gattService = bluetoothGatt.getService(UUIDs.COMBINED_SERVICE_UUID);
        BluetoothGattCharacteristic bluetoothGattCharacteristic = gattService.getCharacteristic(UUIDs.IO_CHARACTERISTIC_UUID);
        bluetoothGattCharacteristic.setValue(encTxData);
        bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    public void readIOCharacteristic(BluetoothGatt bluetoothGatt) {
        BluetoothGattService gattService = bluetoothGatt.getService(UUIDs.COMBINED_SERVICE_UUID);
        BluetoothGattCharacteristic bluetoothGattCharacteristic = null;
        // Status commands take their reply from the status characteristic, all others from the IO
        // characteristic.
        if(!statusCommand){
            bluetoothGattCharacteristic = gattService.getCharacteristic(UUIDs.IO_CHARACTERISTIC_UUID);
        }else{
            bluetoothGattCharacteristic = gattService.getCharacteristic(UUIDs.STATUS_CHARACTERISTIC_UUID);
        }

        // The result comes back through the read callback of whichever listener is subscribed on
        // the thread.
        bluetoothGatt.readCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * Returns null when encryption is on but no crypto object is set or no value was read. Callers
     * must handle that case.
     */
    public byte[] readCharacteristicValue(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        byte[] rxData = bluetoothGattCharacteristic.getValue();
        byte[] decRxData = null;
        if (beaconConfigurationThread.isUsingEncryption()) {
            if (beaconConfigurationThread.getCommandCrypto() != null && rxData != null) {
                decRxData = beaconConfigurationThread.getCommandCrypto().decryptRxData(rxData);
            }
        } else {
            // With encryption off, the characteristic's bytes are returned as read.
            decRxData = bluetoothGattCharacteristic.getValue();
        }
        return decRxData;
    }

    /**
     * Implementations start the command; the result arrives later through BLE callbacks, not as a
     * return value.
     */
    public abstract void execute(BluetoothGatt bluetoothGatt);
}
