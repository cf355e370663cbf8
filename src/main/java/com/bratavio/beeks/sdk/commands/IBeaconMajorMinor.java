/*
 * Reads or sets a beacon's iBeacon major and minor values through the I/O characteristic. execute
 * writes either a two-byte request or that request followed by the new values. The write callback
 * always requests a read, and the read callback broadcasts the raw reply with a correctness flag
 * from verifyCommand. setMajor and setMinor must run before a set-mode execute, since the frame
 * reads both arrays.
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

public class IBeaconMajorMinor extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

	/**
	 * Big-endian two-byte forms built by setMajor and setMinor.
	 */
	private byte[] major, minor;
	private boolean getRequest = false;

	public IBeaconMajorMinor(BeaconConfigurationThread BeaconConfigurationThread, Context context,
			String broadcastActionString) {
		super(BeaconConfigurationThread, context, broadcastActionString);
	}

	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		beaconConfigurationThread.setWaitingForBleCallback(true);
		byte[] commandAndPayload;

		if (getRequest) {
			commandAndPayload = new byte[] { CombinedServiceCommand.BEACON_ADV, CombinedServiceCommand.BCN_CMD_IBEACON_MAJOR_MINOR };
		} else {
			// Major and minor take bytes 2 to 5, high byte first; the four trailing bytes are
			// fixed.
			commandAndPayload = new byte[] { CombinedServiceCommand.BEACON_ADV, CombinedServiceCommand.BCN_CMD_IBEACON_MAJOR_MINOR, major[0], major[1],
					minor[0], minor[1], 0x1, (byte) 0xf6, (byte) 0xf6,
					(byte) 0xf6 };
		}
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {

		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);

	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {

		byte[] value = readCharacteristicValue(characteristic);

		Intent returningValueIntent = new Intent(broadcastActionString);
		returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
				BroadcastIntentType.BEACON_ADV_MAJOR_MINOR);
		returningValueIntent.putExtra(
				BroadcastIntentKey.RETURNING_COMMAND_CORRECT,
				EncryptUtilis.verifyCommand(CombinedServiceCommand.BEACON_ADV, value));
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE,
				value);
		// SET_OPERATION is the inverse of get mode, so listeners can tell a read reply from a set
		// confirmation.
		returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
		context.sendBroadcast(returningValueIntent);
		beaconConfigurationThread.setWaitingForBleCallback(false);
	}

	@Override
	public void setGetRequestMode(boolean getRequest) {
		this.getRequest = getRequest;
	}

	/**
	 * Keeps only the low 16 bits, high byte first. Example: 258 gives 0x01, 0x02, while 70000
	 * (0x11170) gives 0x11, 0x70.
	 */
	public void setMajor(int major) {
		this.major = new byte[2];
		this.major[0] = (byte) (major >> 8);
		this.major[1] = (byte) (major & 0xFF);
	}

	public void setMinor(int minor) {
		this.minor = new byte[2];
		this.minor[0] = (byte) (minor >> 8);
		this.minor[1] = (byte) (minor & 0xFF);
	}
}
