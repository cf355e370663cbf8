/*
 * Builds a seven-byte cycle-TX-power command from five configured bytes, writes it to the device,
 * then reads and broadcasts the reply. The setters must be called before execute; any value left
 * unset goes out as zero, the Java default for a byte field. Control passes in a fixed chain.
 * execute raises the waiting flag, subscribes for the write callback and writes.
 * onCharacteristicWrite subscribes for the read callback and reads. onCharacteristicRead
 * broadcasts the result and clears the flag, which releases the configuration thread.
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

public class CycleTxPower extends Command implements OnCharacteristicWrite, OnCharacteristicRead{
	
	/**
	 * The five command parameters, copied into bytes 2 to 6 of the request. The field order here
	 * is not the order the setters appear in, so check execute for the byte layout.
	 */
	private byte type;
	private byte normalInterleave;
	private byte normalTransmitPowerLevel;
	private byte energySavingInterleave;
	private byte energySavingTransmitPowerLevel;

	public CycleTxPower(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}

	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		// Raised before anything is sent. Each path through onCharacteristicRead lowers it, so one
		// command is in flight at a time.
		beaconConfigurationThread.setWaitingForBleCallback(true);
		
		// Layout: [0] BEACON_ADV, [1] BCN_CMD_CYCLE_TXPOWER, [2] type, [3] normal interleave, [4]
		// normal power level, [5] energy-saving interleave, [6] energy-saving power level.
		final byte[] command = new byte[]{CombinedServiceCommand.BEACON_ADV, CombinedServiceCommand.BCN_CMD_CYCLE_TXPOWER, type, normalInterleave, normalTransmitPowerLevel, energySavingInterleave, energySavingTransmitPowerLevel};
		// Subscribing before the write means the write callback cannot arrive unheard.
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);	
		super.writeToIOCharacteristic(command, bluetoothGatt);
	}
	
	public void setType(byte value){
		type = value;
	}
	public void setNormalInterleave(byte value){
		normalInterleave = value;
	}
	public void setEnergySavingInterleave(byte value){
		energySavingInterleave = value;
	}
	public void setNormalTransmitPowerLevel(byte value){
		normalTransmitPowerLevel = value;
	}
	public void setEnergySavingTransmitPowerLevel(byte value){
		energySavingTransmitPowerLevel = value;
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		final byte[] value = readCharacteristicValue(characteristic);
		Intent intent;
		// Only the first reply byte is checked: REPLY_BEACON_ADV, which does not follow the high-bit pattern.
		if (value != null && value.length > 0 && value[0]== CombinedServiceCommand.REPLY_BEACON_ADV) {
			//Send the received intent
			intent = new Intent(broadcastActionString);
			intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BEACON_ADV);
			intent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
			intent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			context.sendBroadcast(intent);
			beaconConfigurationThread.setWaitingForBleCallback(false);
		} else {
			intent = new Intent(broadcastActionString);
			intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BEACON_ADV);
			intent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
			intent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			context.sendBroadcast(intent);
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}
		
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// The reply is fetched only once the write has completed, so the read sees the device's
		// answer to this command.
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}

}
