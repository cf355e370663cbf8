/*
 * Reads or sets whether the device sends Eddystone TLM frames, but only on devices reporting
 * revision 382 or later. Call setGetRequestMode and setEnable before execute. execute picks one of
 * three request layouts and writes it. The write callback issues a read. The read callback
 * broadcasts the reply and lowers the waiting flag. The broadcast carries a correctness flag from
 * EncryptUtilis.verifyCommand and a SET_OPERATION flag that marks set requests.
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

public class EddystoneTlm extends Command implements OnCharacteristicWrite, OnCharacteristicRead{

	//If this is true GET the TLM values
	private boolean getRequest = false;
	//If this is true SET the TLM ENABLED
	private boolean bEnable = false;

	
	public EddystoneTlm(BeaconConfigurationThread programmerThread,
			Context context, String broadcastActionString) {
		super(programmerThread, context, broadcastActionString);
	}
	/**
	 * Only used when getRequest is false.
	 */
	public void setEnable(boolean enable){
		//True to enable TLM, false to disable it.
		bEnable = enable;
	}	

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,	BluetoothGattCharacteristic characteristic, int status) {
		final byte[] value = readCharacteristicValue(characteristic);
		
		final Intent intent = new Intent(broadcastActionString);
		intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BEACON_ADV_EDDYSTONE_TLM);
		// Correctness comes from verifyCommand against BEACON_ADV rather than from a direct
		// first-byte compare as in the other commands.
		intent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, EncryptUtilis.verifyCommand(CombinedServiceCommand.BEACON_ADV, value));
		intent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
		// The inverse of getRequest. For example, a set request with getRequest false broadcasts
		// SET_OPERATION=true.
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
		// Revision comes from the thread's default settings. For example, 381 sends nothing and
		// lowers the flag, while 382 sends a request.
		final int revision = beaconConfigurationThread.getDefaultSettings().getRevision();
		//Only revision 382 or later supports this command.
		if(revision >= 382){
			if(getRequest){
				// The get form is only the three-byte header. Both set forms extend this same
				// header to nine bytes.
				request = new byte[]{CombinedServiceCommand.BEACON_ADV, CombinedServiceCommand.BCN_CMD_EDDYSTONE_DATA, 0x02};
			} else{
				if (bEnable) {
					//Enable TLM
					request = new byte[]{CombinedServiceCommand.BEACON_ADV, CombinedServiceCommand.BCN_CMD_EDDYSTONE_DATA, 0x02, 0x01, 0x00, 0x00, 0x00, 0x20, 0x20};
				} else {
					// Bytes 0 to 6 match the enable request. Byte 7 is 0xff instead of 0x20, and
					// byte 8 stays 0 by array default instead of 0x20.
					request = new byte[9];
					request[0] = CombinedServiceCommand.BEACON_ADV;
					request[1] = CombinedServiceCommand.BCN_CMD_EDDYSTONE_DATA;
					request[2] = 0x02;
					request[3] = 0x01;
					request[4] = 0x00;
					request[5] = 0x00;
					request[6] = 0x00;
					//Disable TLM
					request[7] = (byte)0xff;
				}
				
			}
			beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
			super.writeToIOCharacteristic(request,bluetoothGatt);
		} else {
			// Nothing is sent to older revisions, so no callback will clear the flag.
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}
	}
	/**
	 * true makes execute send the three-byte get request; false sends a set chosen by setEnable.
	 */
	public void setGetRequestMode(boolean b){
		getRequest = b;
	}

}
