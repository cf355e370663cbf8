/*
 * Sends an arbitrary command and optional payload to the I/O characteristic and hands the result
 * to a CommandCallback, with the write or the read able to be skipped. execute joins command and
 * payload and writes them, or, with writing off, calls the write callback at once. That callback
 * then requests a read or, with reading off, reports directly. The thread's waiting flag is set at
 * the start and cleared after the callback runs; setCommandAndPayLoad must be called before
 * execute whenever write is true.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

public class GenericCommand extends Command implements OnCharacteristicWrite, OnCharacteristicRead {
	


	/**
	 * Fixed at construction: write controls whether execute sends bytes, read whether a read
	 * follows.
	 */
	private boolean write, read;
	private CommandCallback commandCallback;
	private byte[] command, payLoad, commandAndPayload;
	public GenericCommand(BeaconConfigurationThread programmerThread, Context context, String broadcastActionString, boolean write, boolean read, CommandCallback callback) {
		super(programmerThread, context, broadcastActionString);
		this.write = write;
		this.read = read;
		this.commandCallback = callback;
	}
	
	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		beaconConfigurationThread.setWaitingForBleCallback(true);
		if(write)
		{
			if(payLoad != null)
			{
				// Command bytes first, then payload; an empty command leaves just the payload.
				commandAndPayload = new byte[payLoad.length + command.length];
				System.arraycopy(command, 0, commandAndPayload, 0, command.length);
				System.arraycopy(payLoad, 0, commandAndPayload, command.length, payLoad.length);
			}
			else
				commandAndPayload = command;
			
			beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
			super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
		}
		else	// nothing to write: read, or report, as after a write
			onCharacteristicWrite(bluetoothGatt, null, 0);
	
	
	}


	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		byte[] value = readCharacteristicValue(characteristic);

		if(commandCallback != null)
		{
			// The callback type is always 0 in this class.
			commandCallback.onCommandDone(value, 0);
		}
		beaconConfigurationThread.setWaitingForBleCallback(false);
	}
	
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		
		if(read)
		{
			beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
			super.readIOCharacteristic(gatt);
		}
		else
		{
			if(commandCallback != null)
			{
				// With writing off, commandAndPayload was never built, so the callback receives
				// null here; otherwise it gets the bytes that were written.
				commandCallback.onCommandDone(commandAndPayload,0);
			}
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}
			
	}


	public CommandCallback getCommandCallback() {
		return commandCallback;
	}

	public void setCommandCallback(CommandCallback commandCallback) {
		this.commandCallback = commandCallback;
	}
	
	public void setCommandAndPayLoad(byte [] command, byte [] payLoad)
	{
		this.command = command;
		this.payLoad = payLoad;
	}

	
}
