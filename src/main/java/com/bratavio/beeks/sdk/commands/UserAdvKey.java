/*
 * Sends a 17-byte user advertising key command to the beacon over the IO characteristic and
 * reports the result as a broadcast. execute raises the configuration thread's waiting flag,
 * builds the payload from the command byte plus the first 16 key bytes given through setKey,
 * subscribes for the write callback and writes. The write callback subscribes for the read
 * callback and reads the IO characteristic back. The read callback checks the reply's first byte,
 * broadcasts an intent with a success flag and the raw reply, and clears the waiting flag on
 * either branch.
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

public class UserAdvKey extends Command implements OnCharacteristicWrite, OnCharacteristicRead {

	public UserAdvKey(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}

	// User specified value
	private byte key[];

	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		// The flag is cleared only in onCharacteristicRead, so it stays raised across the whole
		// write-then-read exchange.
		beaconConfigurationThread.setWaitingForBleCallback(true);

		// PAYLOAD
		byte[] value = new byte[17];

		// user command
		value[0] = CombinedServiceCommand.USER_ADV_KEY;
		// copy key bytes 0..15 to payload positions 1..16
		for (int i = 0; i < 16; i++) {
			// setKey must come first with a key of at least 16 bytes.
			value[i + 1] = key[i];
		}

		// Subscribing before the write registers this command's onCharacteristicWrite before the
		// write callback can arrive.
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(value, bluetoothGatt);
	}

	/**
	 * Must be called before execute with an array of at least 16 bytes; extra bytes are ignored. A
	 * null key makes execute throw NullPointerException, and a shorter one makes it throw
	 * ArrayIndexOutOfBoundsException. The array is kept by reference, so later changes by the
	 * caller change the payload.
	 */
	public void setKey(byte[] key)
	{
		this.key = key;
	}

	/**
	 * The write status is not looked at; the reply is read back in every case, and success is
	 * decided from that reply in onCharacteristicRead.
	 */
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// read from IO Characteristic
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// get value from IO characteristic
		byte[] receivedValue = readCharacteristicValue(characteristic);

		// A null or empty reply, or one whose first byte is not the reply code, takes the failure
		// branch. Its raw bytes, possibly null, are still attached to the broadcast.
		if (receivedValue != null && receivedValue.length > 0 && receivedValue[0] == CombinedServiceCommand.REPLY_USER_ADV_KEY) {
			// value correct
			Intent returningValueIntent = new Intent(broadcastActionString);
			returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.USER_ADV_KEY);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, receivedValue);
			context.sendBroadcast(returningValueIntent);

			beaconConfigurationThread.setWaitingForBleCallback(false);
		} else {
			// value invalid
			Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.USER_ADV_KEY);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
			invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, receivedValue);
			context.sendBroadcast(invalidValueOnTheIoCharacteristic);

			beaconConfigurationThread.setWaitingForBleCallback(false);
		}
	}
}
