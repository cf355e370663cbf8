/*
 * Writes a new user key into the beacon's encryption setup and reports the outcome to the thread's
 * password settings. execute writes a fixed 18-byte frame. The write callback records its status
 * and requests a read. The read callback reports success only when both the write and the read
 * returned GATT_SUCCESS. Without password settings nothing is sent and the waiting flag is not
 * touched.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

public class EncryptionKey extends Command implements OnCharacteristicWrite, OnCharacteristicRead {
	/**
	 * Copied from index 2 into an 18-byte frame, so it must be non-null and at most 16 bytes; a
	 * shorter key leaves trailing zero bytes.
	 */
	private byte[] key;
	/**
	 * Status of the write, kept for the combined success test in onCharacteristicRead.
	 */
	private int writeStatus;
	
	public EncryptionKey(BeaconConfigurationThread beaconConfigurationThread,
						 Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}

	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		if(beaconConfigurationThread.getPasswordSettings() != null)
		{
			beaconConfigurationThread.setWaitingForBleCallback(true);

			byte[] commandAndPayLoad = new byte[18];
			commandAndPayLoad[0] = CombinedServiceCommand.ENCRYPTION_SETUP;
			commandAndPayLoad[1] = CombinedServiceValue.CSVC_ENC_CMD_USER_KEY;

			for (int i = 0; i < key.length; i++)
			{
				commandAndPayLoad[i + 2] = key[i];
			}
			beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
			super.writeToIOCharacteristic(commandAndPayLoad, bluetoothGatt);
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		
		 characteristic.getValue();

		 beaconConfigurationThread.setWaitingForBleCallback(false);
		 if(beaconConfigurationThread.getPasswordSettings() != null)
		 {
			 beaconConfigurationThread.getPasswordSettings().onSetNewUserKey(writeStatus == BluetoothGatt.GATT_SUCCESS && status == BluetoothGatt.GATT_SUCCESS);
		 }

	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		writeStatus = status;
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}
	
	public void setKey(byte[] key) {
		this.key = key;
	}

}
