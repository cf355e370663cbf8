/*
 * Requests the device ID by writing the single byte DEVICE_ID, then reads the reply and broadcasts
 * it with intent type DEVICE_ID. It uses the same chain as the other commands. execute raises the
 * waiting flag and writes. The write callback issues the read. The read callback broadcasts
 * whether the reply was correct and lowers the flag.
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

public class DeviceId extends Command implements OnCharacteristicWrite, OnCharacteristicRead{
	
	public DeviceId(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}

	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		// Kept raised until onCharacteristicRead runs. That method lowers it on both branches, so
		// the thread waits exactly one write-read round trip.
		beaconConfigurationThread.setWaitingForBleCallback(true);
		//Always use the same request
		final byte[] command =  {CombinedServiceCommand.DEVICE_ID};
		// Registered before the write, so the completion callback reaches this object.
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(command,bluetoothGatt);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// Reading only after the write completes keeps the two GATT operations from overlapping.
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		final byte[] value = readCharacteristicValue(characteristic);
		Intent intent;
		// Only byte 0 decides correctness; no reply is incorrect. The full reply array is broadcast
		// either way.
		if (value != null && value.length > 0 && value[0]== CombinedServiceCommand.REPLY_DEVICE_ID){
			//Send the received intent
			intent = new Intent(broadcastActionString);
			intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.DEVICE_ID);
			intent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
			intent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			context.sendBroadcast(intent);
			beaconConfigurationThread.setWaitingForBleCallback(false);
		} else {
			// Reached on a null reply, an empty reply or a wrong first byte. Broadcasts
			// correct=false together with whatever was read.
			intent = new Intent(broadcastActionString);
			intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.DEVICE_ID);
			intent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
			intent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			context.sendBroadcast(intent);
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}
		
	}
}
