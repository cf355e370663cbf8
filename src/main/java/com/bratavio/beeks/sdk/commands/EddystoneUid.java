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

/**
 * Reads or sets the Eddystone UID frame. The frame layout depends on firmware revision, split at
 * 381.
 */
public class EddystoneUid extends Command implements OnCharacteristicWrite, OnCharacteristicRead{
	
	//These are valid only if getRequest is false
	private byte[] uuid;
	
	//If this is true it gets the settings , if false it sets them
	private boolean getRequest = false;

	
	public EddystoneUid(BeaconConfigurationThread programmerThread,
			Context context, String broadcastActionString) {
		super(programmerThread, context, broadcastActionString);
	}
	
	//In order to set you must also provide UID
	public void setUuid(byte[] uuid){
		this.uuid = uuid;
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,	BluetoothGattCharacteristic characteristic, int status) {
		final byte[] value = readCharacteristicValue(characteristic);
		
		final Intent intent = new Intent(broadcastActionString);
		intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BEACON_ADV_EDDYSTONE_UID);
		intent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, EncryptUtilis.verifyCommand(CombinedServiceCommand.BEACON_ADV, value));
		intent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
		intent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
		context.sendBroadcast(intent);
		beaconConfigurationThread.setWaitingForBleCallback(false);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}
	
	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		beaconConfigurationThread.setWaitingForBleCallback(true);
		
		byte[] request;
		final int revision = beaconConfigurationThread.getDefaultSettings().getRevision();
		if(getRequest){
			// The revision test is "> 381", which matches the 382-or-later split used by
			// EddystoneTlm.
			if(revision > 381){
				//Request value in bytes [0x29, 0x21 Revision 381 or earlier, 0x22 Revision 382 or later]
				request = new byte[]{CombinedServiceCommand.BEACON_ADV, CombinedServiceCommand.BCN_CMD_EDDYSTONE_DATA, 0x01};
			}
			else{
				request = new byte[]{CombinedServiceCommand.BEACON_ADV, CombinedServiceCommand.BCN_CMD_EDDYSTONE_UID};
			}
		} else {
			if(revision > 381){
				//Request value in bytes [0x29, 0x22 Revision 382 or later, header, uuid]
				request = new byte[24];
				request[0] = CombinedServiceCommand.BEACON_ADV;
				request[1] = CombinedServiceCommand.BCN_CMD_EDDYSTONE_DATA;
				request[2] = 0x01;
				request[3] = 0x01;
				request[4] = 0x00;
				request[5] = 0x00;
				request[6] = 0x00;
				request[7] = 0x00;
			}
			else{	
				// 26 bytes means 8 header bytes, 16 UID bytes at 8 to 23, then two zero bytes at
				// 24 and 25.
				request = new byte[26];
				request[0] = CombinedServiceCommand.BEACON_ADV;
				request[1] = CombinedServiceCommand.BCN_CMD_EDDYSTONE_UID; //Revision 381 or earlier
				request[2] = (byte)0xAA; //Eddystone UUID without the flags
				request[3] = (byte)0xFE;
				request[4] = 0x01; //Eddystone type
				request[5] = 0x28;
				request[6] = 0x28;
				request[7] = 0x28;
				//Trailing bytes after the UID stay zero
				request[24] = 0;
				request[25] = 0;
			}
			// The uuid starts at offset 8 in both layouts. A shorter uuid leaves the remaining
			// bytes at 0.
			System.arraycopy(uuid, 0,request, 8, uuid.length);
		}
		
		//Subscribe for onCharacteristicWrite()
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);

		super.writeToIOCharacteristic(request,bluetoothGatt);
	}
	public void setGetRequestMode(boolean b){
		getRequest = b;
	}	
}
