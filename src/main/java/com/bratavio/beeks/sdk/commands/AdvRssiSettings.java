/*
 * Gets or sets one advertisement RSSI byte. execute writes the opcode alone for a get, or with
 * rssiSetting for a set. The write completion starts a read of the same characteristic, and the
 * read completion broadcasts the reply with a correctness flag and clears the waiting flag.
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

/**
 * Reads or writes the advertisement RSSI setting.
 */
public class AdvRssiSettings extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {
	private byte rssiSetting;
	private boolean getRequest = false;
	public AdvRssiSettings(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}
	@Override
	public void execute(BluetoothGatt bluetoothGatt)
	{
		// Set true here and cleared only at the end of onCharacteristicRead, so it spans the whole
		// write-then-read exchange.
		beaconConfigurationThread.setWaitingForBleCallback(true);
		byte[] commandAndPayload;
		if(getRequest) {
			commandAndPayload = new byte[] {CombinedServiceCommand.ADV_RSSI_SETTINGS};
		}
		else {
			// rssiSetting is 0 if setRssiSetting was never called.
			commandAndPayload = new byte[] {CombinedServiceCommand.ADV_RSSI_SETTINGS, rssiSetting};
		}
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}

	public void setRssiSetting(byte rssiSetting) {
		this.rssiSetting = rssiSetting;
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		// The read subscription is registered before the read is issued, so the reply reaches
		// onCharacteristicRead.
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		byte[] value = super.readCharacteristicValue(characteristic);
		boolean returningCommandCorrect = true;
		// The reply is correct only when its first byte equals REPLY_ADV_RSSI_SETTINGS; a null
		// reply is marked false but is still broadcast with a null value.
		if(value == null) {
			returningCommandCorrect = false;
		} else if(value[0] != CombinedServiceCommand.REPLY_ADV_RSSI_SETTINGS)  {
			returningCommandCorrect = false;
		}
		Intent returningValueIntent = new Intent(super.broadcastActionString);
		returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.ADV_RSSI_SETTINGS);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, returningCommandCorrect);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
		// SET_OPERATION mirrors the mode chosen in execute, so a receiver can tell a get reply
		// from a set acknowledgement.
		returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
		super.context.sendBroadcast(returningValueIntent);
		beaconConfigurationThread.setWaitingForBleCallback(false);
	}

	@Override
	public void setGetRequestMode(boolean getRequest) {
		this.getRequest = getRequest;
	}

}
