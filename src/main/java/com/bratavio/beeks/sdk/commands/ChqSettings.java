/*
 * Gets or sets the RSSI format byte on the device through one command opcode on the IO
 * characteristic, with the getRequest flag choosing which. A get sends the opcode alone; a set
 * sends the opcode, rssiFromat and three zero bytes. After the write the characteristic is read
 * back, and checkReturningValue decides success. The opcode must match, and for a set the device
 * must also echo the format byte. Success broadcasts the second reply byte as RSSI_MODE together
 * with the raw reply; failure broadcasts only the raw reply. Both paths clear the thread's waiting
 * flag.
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

public class ChqSettings extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {
    /**
     * Starts as false, so execute performs a set unless setGetRequestMode(true) was called first.
     */
    private boolean getRequest = false;
    /**
     * Used to build the set payload and, in set mode, to check the device's echo in
     * checkReturningValue, so it must not change between execute and the reply.
     */
    private byte rssiFromat;

	public ChqSettings(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] commandAndPayload;

        if (getRequest) {
            commandAndPayload = new byte[]{CombinedServiceCommand.CHQ_SETTINGS};
        } else {
            // Five bytes: the opcode, the format byte, then three zero bytes that the reply check
            // does not examine.
            commandAndPayload = new byte[]{CombinedServiceCommand.CHQ_SETTINGS, rssiFromat, 0x00, 0x00, 0x00};
        }

        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    public void setRssiFromat(byte rssiFromat) {
        this.rssiFromat = rssiFromat;
    }

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        // Registering for the read event before reading puts the listener in place before
        // onCharacteristicRead can be delivered.
        super.readIOCharacteristic(gatt);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);

        // A set reply must also echo the requested rssiFromat; no reply, or one shorter than two
        // bytes, is broadcast as incorrect.
        if (value != null && value.length > 1 && checkReturningValue(value, getRequest)) {
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.CHQ_SETTINGS);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
            // In set mode this equals rssiFromat because the check required the echo; in get mode
            // it is whatever byte 1 the device returned.
            returningValueIntent.putExtra(BroadcastIntentKey.RSSI_MODE, value[1]);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(returningValueIntent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.CHQ_SETTINGS);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(invalidValueOnTheIoCharacteristic);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }

    @Override
    public void setGetRequestMode(boolean getRequest) {
        this.getRequest = getRequest;
    }

    /**
     * For a set request the echoed byte 1 must equal the requested rssiFromat. Needs at least 2
     * bytes in set mode.
     */
    public boolean checkReturningValue(byte[] bytes, boolean getRequest) {
        // Indexes bytes without checking the length; onCharacteristicRead only calls this after
        // confirming at least two bytes.
        boolean result = true;
        if (getRequest) {
            if (bytes[0] != CombinedServiceCommand.REPLY_CHQ_SETTINGS) {
                result = false;
            }
        } else {
            // Example: a set with rssiFromat 0x01 and the reply {REPLY_CHQ_SETTINGS, 0x00} returns
            // false even though the opcode matches.
            if (bytes[0] != CombinedServiceCommand.REPLY_CHQ_SETTINGS || bytes[1] != rssiFromat) {
                result = false;
            }
        }
        return result;
    }
}
