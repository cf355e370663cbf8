/*
 * Sends one CON_SETTINGS exchange over the IO characteristic and broadcasts its outcome. execute
 * writes either the bare command for a get or the command with four two-byte values for a set. The
 * write callback then reads the IO characteristic, and the read callback checks the reply and
 * broadcasts it with the decoded values. setGetRequestMode, and for a set all four setters, must
 * be called before execute, since the request and the reply check both read these fields.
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

/**
 * Gets or sets the connection settings (CON_SETTINGS, 0x04): smallest and highest acceptable
 * interval, connection latency and connection lost timeout, each sent as a two-byte big-endian
 * value after the command byte.
 */
public class ConnectionSettings extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {
    /**
     * Each holds the two bytes made by toTwoBytes, and stays null until its setter is called.
     */
    private byte[] smallestAcceptableInterval;
    private byte[] highestAcceptableInterval;
    private byte[] connectionLatency;
    private byte[] connectionLostTimeout;
    /**
     * Defaults to a set request, which needs all four values.
     */
    private boolean getRequest = false;

    public ConnectionSettings(BeaconConfigurationThread configurationThread, Context context, String broadcastActionString) {
        super(configurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        // The thread is marked as waiting until onCharacteristicRead clears it, whether or not the
        // reply passes the check.
        beaconConfigurationThread.setWaitingForBleCallback(true);
        final byte[] commandAndPayload;
        if (getRequest) {
            commandAndPayload = new byte[]{CombinedServiceCommand.CON_SETTINGS};
        } else {
            // Requires all four setters to have been called first.
            commandAndPayload = new byte[]{CombinedServiceCommand.CON_SETTINGS,
                    smallestAcceptableInterval[0], smallestAcceptableInterval[1],
                    highestAcceptableInterval[0], highestAcceptableInterval[1],
                    connectionLatency[0], connectionLatency[1],
                    connectionLostTimeout[0], connectionLostTimeout[1]};
        }
        // The subscription comes before the write so the write's callback reaches this command.
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    /**
     * For example, 300 is 0x012C and is stored as {0x01, 0x2C}.
     */
    public void setSmallestAcceptableInterval(int interval) {
        this.smallestAcceptableInterval = toTwoBytes(interval);
    }

    public void setHighestAcceptableInterval(int interval) {
        this.highestAcceptableInterval = toTwoBytes(interval);
    }

    public void setConnectionLatency(int latency) {
        this.connectionLatency = toTwoBytes(latency);
    }

    public void setConnectionLostTimeout(int timeout) {
        this.connectionLostTimeout = toTwoBytes(timeout);
    }

    /**
     * The low 16 bits, most significant first, as ConWatcher sends its timeout.
     */
    private byte[] toTwoBytes(int value) {
        // ByteBuffer writes big-endian, so bytes 2 and 3 are the low 16 bits. For instance, 70000
        // (0x00011170) becomes {0x11, 0x70}, and -1 becomes {0xFF, 0xFF}.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.putInt(value);
        return Arrays.copyOfRange(byteBuffer.array(), 2, 4);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The reply is read only once the write callback arrives, so the read always follows the
        // command.
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);
        Intent returningValueIntent = new Intent(broadcastActionString);
        returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.CON_SETTINGS);
        // SET_OPERATION is the inverse of the get flag.
        returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
        returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
        if (checkReturningValue(value, getRequest)) {
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
            // Bytes 1 to 8 of the reply hold the four values, two bytes each.
            returningValueIntent.putExtra(BroadcastIntentKey.SMALLEST_ACCEPTABLE_INTERVAL, Converter.toInt(Arrays.copyOfRange(value, 1, 3), 0));
            // The four values come from the reply's slices 1-3, 3-5, 5-7 and 7-9, each passed to
            // Converter.toInt from offset 0. They are added only when the check passes.
            returningValueIntent.putExtra(BroadcastIntentKey.HIGHEST_ACCEPTABLE_INTERVAL, Converter.toInt(Arrays.copyOfRange(value, 3, 5), 0));
            returningValueIntent.putExtra(BroadcastIntentKey.CONNECTION_LATENCY, Converter.toInt(Arrays.copyOfRange(value, 5, 7), 0));
            returningValueIntent.putExtra(BroadcastIntentKey.CONNECTION_LOST_TIMEOUT, Converter.toInt(Arrays.copyOfRange(value, 7, 9), 0));
        } else {
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
        }
        context.sendBroadcast(returningValueIntent);
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }

    @Override
    public void setGetRequestMode(boolean isGetRequest) {
        this.getRequest = isGetRequest;
    }

    /**
     * The reply is the command code with the high bit set (0x84) and the four values; a set reply
     * must echo the values sent.
     */
    public boolean checkReturningValue(byte[] bytes, boolean getRequest) {
        // A null reply, one shorter than nine bytes, or one with the wrong first byte fails. For
        // example, an 8-byte reply fails even if its first byte matches.
        if (bytes == null || bytes.length < 9 || bytes[0] != CombinedServiceCommand.REPLY_CON_SETTINGS) {
            return false;
        }
        // A get accepts whatever values the beacon reports.
        if (getRequest) {
            return true;
        }
        // Only bytes 1 to 8 are compared with the values sent; any bytes after the ninth are
        // ignored.
        return Arrays.equals(Arrays.copyOfRange(bytes, 1, 9), new byte[]{
                smallestAcceptableInterval[0], smallestAcceptableInterval[1],
                highestAcceptableInterval[0], highestAcceptableInterval[1],
                connectionLatency[0], connectionLatency[1],
                connectionLostTimeout[0], connectionLostTimeout[1]});
    }
}
