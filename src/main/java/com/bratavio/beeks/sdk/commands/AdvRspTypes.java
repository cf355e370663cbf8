/*
 * Gets or sets the beacon's advertisement response types for one advertisement type, using a
 * write-then-read exchange on the IO characteristic. execute builds a two-opcode header plus
 * advertisementType for a get, or plus three more flag bytes for a set, then subscribes for the
 * write completion. That completion triggers a read. onCharacteristicRead validates the reply and
 * broadcasts it unless default-request mode is on, and clears the waiting flag on every path.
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

import java.nio.ByteBuffer;

public class AdvRspTypes extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {
	private byte advertisementType;
	private byte nonConnectable;
	private byte scanResponse;
	private byte connectable;
	private boolean getRequest = false;
	private boolean defaultRequest = false;
	public AdvRspTypes(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}
	@Override
	public void execute(BluetoothGatt bluetoothGatt)
	{
		beaconConfigurationThread.setWaitingForBleCallback(true);
		byte[] commandAndPayload;
		if(getRequest) {
			// Get mode still sends advertisementType after the two opcode bytes, so it must be set
			// for both modes.
			commandAndPayload = new byte[] {CombinedServiceCommand.BEACON_ADV, CombinedServiceCommand.BCN_CMD_RSP_TYPES, advertisementType};
		}
		else {
			// Set payload order is opcode, sub-opcode, advertisementType, nonConnectable,
			// scanResponse, connectable, which differs from the order the setters are declared in.
			commandAndPayload = new byte[] {CombinedServiceCommand.BEACON_ADV, CombinedServiceCommand.BCN_CMD_RSP_TYPES, advertisementType,
					nonConnectable, scanResponse, connectable};
		}
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		byte value[] = super.readCharacteristicValue(characteristic);
		// A reply counts as correct only if it is non-empty and its first byte equals 0xA9; a null
		// or empty reply is flagged false but is still broadcast.
		boolean returningCommandCorrect = true;
		if(value == null || value.length == 0) {
			returningCommandCorrect = false;
		} else if(value[0] != (byte) 0xA9) {
			returningCommandCorrect = false;
		}
		// With defaultRequest set, no intent is sent for this reply, whether it is valid or not.
		if(!isDefaultRequest()) {
			Intent returningValueIntent = new Intent(super.broadcastActionString);
			returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BEACON_ADV_RSP);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, returningCommandCorrect);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
			super.context.sendBroadcast(returningValueIntent);
		}
		else if(value != null && value.length > 5) {
			// default request: the response is consumed without being reported
		    ByteBuffer bb = ByteBuffer.wrap(value);
		    bb.getShort();
		    bb.get();
		    bb.get();
		    bb.get();
		    bb.get();
		}
		// Cleared on every path, including null replies, so the waiting state ends even when
		// nothing is broadcast.
		beaconConfigurationThread.setWaitingForBleCallback(false);
	}
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}
	public void setAdvertisementType(byte advertisementType) {
		this.advertisementType = advertisementType;
	}
	public void setNonConnectable(byte nonConnectable) {
		this.nonConnectable = nonConnectable;
	}
	public void setConnectable(byte connectable) {
		this.connectable = connectable;
	}
	public void setScanResponse(byte scanResponse) {
		this.scanResponse = scanResponse;
	}
	@Override
	public void setGetRequestMode(boolean getRequest) {
		this.getRequest = getRequest;
	}
	public boolean isDefaultRequest() {
		return defaultRequest;
	}
	public void setDefaultRequest(boolean defaultRequest) {
		this.defaultRequest = defaultRequest;
	}

}
