/*
 * Sends one accelerometer configuration command to a beacon over GATT and returns the reply.
 * execute marks the configuration thread as waiting, writes either the bare opcode (get) or the
 * opcode plus nine setting bytes (set), and subscribes for the write completion.
 * onCharacteristicWrite then subscribes for the read completion and reads the same characteristic.
 * onCharacteristicRead hands the reply to an installed CommandCallback or, if there is none,
 * broadcasts it, and then clears the waiting flag. The setters must run before execute, since the
 * payload is built from the fields at that moment.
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

public class Accelerometer extends Command implements OnCharacteristicWrite, OnCharacteristicRead {
	private byte enableFlags;
	private byte motionCfg;
	private byte motionThr;
	private byte motionDbn;
	private byte transCfg;
	private byte transThr;
	private byte transDbn;
	private byte rateCfg;
	private byte advCycle;
	/**
	 * Chooses the payload shape in execute and is reported in the broadcast as SET_OPERATION =
	 * !getRequest.
	 */
	private boolean getRequest = false;
	/**
	 * When set, this replaces the broadcast: the raw reply goes to this callback with operation
	 * code 0 and no opcode check.
	 */
	private CommandCallback mCommandCallback;
	public Accelerometer(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}
	@Override
	public void execute(BluetoothGatt bluetoothGatt)
	{
		// Stays true across the write and the follow-up read; only onCharacteristicRead clears it.
		beaconConfigurationThread.setWaitingForBleCallback(true);
		byte[] commandAndPayload;
		if(getRequest) {
			commandAndPayload = new byte[] {CombinedServiceCommand.ACCEL_CONFIG};
		}
		else {
			// Wire order differs from the field declaration order: motion and transient bytes
			// interleave, and enableFlags comes last.
			commandAndPayload = new byte[] {CombinedServiceCommand.ACCEL_CONFIG, motionCfg, transCfg, motionThr, transThr,
					motionDbn, transDbn, rateCfg, advCycle, enableFlags};
		}
		// Subscribing before writing lets onCharacteristicWrite receive the completion that starts
		// the read.
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}
	
	/**
	 * Returns a fixed set payload of ten bytes in the same positional order that execute uses,
	 * built as a new array on each call.
	 */
	public static byte[] getDefaultCommand()
	{
		byte[] commandAndPayload = new byte[] {CombinedServiceCommand.ACCEL_CONFIG, (byte) 0xC0, 0x1F, 0x0F, 0x0F,
				0x01, 0x01, 0x04, 0x01, (byte) 0x81};
		return commandAndPayload;
	}
	
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		byte[] value = super.readCharacteristicValue(characteristic);
	
		if(mCommandCallback != null) {
			mCommandCallback.onCommandDone(value, 0);
		}
		else {
			Intent returningValueIntent = new Intent(super.broadcastActionString);
			returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.ACCEL_CONFIG);
			// Correctness on this path comes from checking the reply against the ACCEL_CONFIG
			// opcode; the callback path does no such check.
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, EncryptUtilis.verifyCommand(CombinedServiceCommand.ACCEL_CONFIG, value));
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
			super.context.sendBroadcast(returningValueIntent);
		}
		
		// Cleared after delivery on both the callback path and the broadcast path.
		beaconConfigurationThread.setWaitingForBleCallback(false);
	}
	
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
		super.readIOCharacteristic(gatt);
	}
	
	public void setCommandCallback(CommandCallback callback) {
		mCommandCallback = callback;
	}
	
	public byte getEnableFlags() {
		return enableFlags;
	}

	public void setEnableFlags(byte enableFlags) {
		this.enableFlags = enableFlags;
	}

	public byte getMotionCfg() {
		return motionCfg;
	}

	public void setMotionCfg(byte motionCfg) {
		this.motionCfg = motionCfg;
	}

	public byte getMotionThr() {
		return motionThr;
	}

	public void setMotionThr(byte motionThr) {
		this.motionThr = motionThr;
	}

	public byte getMotionDbn() {
		return motionDbn;
	}

	public void setMotionDbn(byte motionDbn) {
		this.motionDbn = motionDbn;
	}

	public byte getTransCfg() {
		return transCfg;
	}

	public void setTransCfg(byte transCfg) {
		this.transCfg = transCfg;
	}

	public byte getTransThr() {
		return transThr;
	}

	public void setTransThr(byte transThr) {
		this.transThr = transThr;
	}

	public byte getTransDbn() {
		return transDbn;
	}

	public void setTransDbn(byte transDbn) {
		this.transDbn = transDbn;
	}

	public byte getRateCfg() {
		return rateCfg;
	}

	public void setRateCfg(byte rateCfg) {
		this.rateCfg = rateCfg;
	}

	public byte getAdvCycle() {
		return advCycle;
	}

	public void setAdvCycle(byte advCycle) {
		this.advCycle = advCycle;
	}

	public boolean isGetRequest() {
		return getRequest;
	}

	public void setGetRequest(boolean getRequest) {
		this.getRequest = getRequest;
	}

}
