/*
 * Reads or sets the connection watcher timeout as a two-byte value. In set mode execute writes the
 * opcode and the two timeout bytes, and in get mode it writes only the opcode. Once the write
 * completes the IO characteristic is read. The reply is then checked and broadcast as a
 * CON_WATCHER intent carrying the timeout decoded from bytes 1 and 2 plus the raw bytes. The busy
 * flag on the shared thread is cleared on both outcomes.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.helper.Converter;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ConWatcher extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {
    /**
     * Holds the two low-order bytes of the requested timeout, high byte first; it is null until
     * setTimeout is called.
     */
    private byte[] timeout;
    /**
     * False, the default, selects set mode, which sends and expects the timeout bytes.
     */
    private boolean getRequest = false;

    public ConWatcher(BeaconConfigurationThread configurationThread, Context context, String broadcastActionString) {
        super(configurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        final byte[] commandAndPayload;
        if(getRequest){
            commandAndPayload = new byte[]{CombinedServiceCommand.CON_WATCHER};
        }else{
            // In set mode setTimeout must have run before execute, since both timeout bytes are
            // read here.
            commandAndPayload = new byte[]{CombinedServiceCommand.CON_WATCHER, timeout[0], timeout[1]};
        }
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    public void setTimeout(int timeout) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4); // integer = 4 bytes
        byteBuffer.putInt(timeout);
        // ByteBuffer writes the int big-endian, so bytes 2 and 3 are the low 16 bits: 300
        // (0x0000012C) becomes {0x01, 0x2C}. Higher bits are dropped, so 70000 (0x00011170) is
        // stored as {0x11, 0x70}, which is 4464.
        this.timeout = Arrays.copyOfRange(byteBuffer.array(), 2, 4);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A reply without the opcode and both timeout bytes is incorrect.
        byte[] value = readCharacteristicValue(characteristic);
        // The length check keeps indices 1 and 2 in range for both checkReturningValue and the
        // decoding below.
        if (value != null && value.length > 2 && checkReturningValue(value, getRequest)) {
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.CON_WATCHER);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
            // Only reply bytes 1 and 2 are copied out and handed to Converter.toInt to produce the
            // reported timeout.
            returningValueIntent.putExtra(BroadcastIntentKey.CONNECTION_WATCHER_TIMEOUT, Converter.toInt(Arrays.copyOfRange(value, 1, 3), 0));
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(returningValueIntent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.CON_WATCHER);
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
     * Requires at least three bytes: byte 0 must be REPLY_CON_WATCHER, and in set mode bytes 1 and
     * 2 must also match the stored timeout bytes. After setTimeout(300), the reply
     * {REPLY_CON_WATCHER, 0x01, 0x2C} passes, while a reply echoing any other value fails. In get
     * mode only the opcode is compared.
     */
    public boolean checkReturningValue(byte[] bytes, boolean getRequest) {
        boolean returningValuesOK = true;
        if(getRequest){
            if (bytes[0] != CombinedServiceCommand.REPLY_CON_WATCHER) {
                returningValuesOK = false;
            }
        }else{
            if (bytes[0] != CombinedServiceCommand.REPLY_CON_WATCHER || bytes[1] != timeout[0] || bytes[2] != timeout[1]) {
                returningValuesOK = false;
            }
        }
        return returningValuesOK;
    }
}
