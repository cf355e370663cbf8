/*
 * Gets or sets the beacon's advertising and connection timing block; in default-request mode it
 * loads the reply into the thread's DefaultSettings instead of broadcasting it. The setters
 * convert seconds or raw shorts into little-endian byte arrays, which execute concatenates into a
 * 17-byte set payload. The write completion starts a read, and the read completion either
 * broadcasts the reply or parses it field by field. setDisconnectInterval must run before
 * setDisconnectIntervalTimeout, because the timeout is computed from the stored interval step
 * count.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.helper.DefaultSettings;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AdvSettings extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {
	private byte[] advertisementInterval;
	private byte[] disconnectInterval;
	private byte[] energySavingAdvertisementInterval;
	private byte[] disconnectIntervalTimeout;
	private byte[] advertisementIntervalTimeout;
	private byte[] connectedInterval;
	private byte channelAndPower;
	private byte connectedTransmissionConfiguration;
	private boolean getRequest = false;
	/**
	 * Holds the step count from the last setDisconnectInterval call; it starts at 1, so a timeout
	 * set before any interval is divided by 1.
	 */
	private short disconnectIntervalCalc = 1;
	private boolean defaultRequest = false;
	public AdvSettings(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}
	@Override
	public void execute(BluetoothGatt bluetoothGatt)
	{
		beaconConfigurationThread.setWaitingForBleCallback(true);
		byte[] commandAndPayload;
		if(getRequest) {
			commandAndPayload = new byte[] {CombinedServiceCommand.ADV_SETTINGS};
		} else {
			// Set mode overwrites five fields from DefaultSettings, replacing anything passed to
			// those setters earlier. The disconnect interval, disconnect timeout and advertisement
			// timeout come only from their own setters and must have been set, or the array reads
			// below throw.
			DefaultSettings defaultSettings = beaconConfigurationThread.getDefaultSettings();
			this.setAdvertisementInterval(defaultSettings.getAdvertisementInterval());
			this.setEnergySavingAdvertisementInterval(defaultSettings.getEnergySavingAdvertisementInterval());
			this.setConnectedInterval(defaultSettings.getConnectedInterval());
			this.setChannelAndPower(defaultSettings.getTransmissionConfiguration());
			this.setConnectedTransmissionConfiguration(defaultSettings.getConnectedTransmissionConfiguration());
			// Only the first two of disconnectIntervalTimeout's four bytes are sent, while all
			// four advertisementIntervalTimeout bytes are sent, giving 1+2+2+2+2+4+2+1+1 = 17
			// bytes.
			commandAndPayload = new byte[] {CombinedServiceCommand.ADV_SETTINGS, advertisementInterval[0], advertisementInterval[1],
					disconnectInterval[0], disconnectInterval[1], energySavingAdvertisementInterval[0], energySavingAdvertisementInterval[1],
					disconnectIntervalTimeout[0], disconnectIntervalTimeout[1], advertisementIntervalTimeout[0], advertisementIntervalTimeout[1],
					advertisementIntervalTimeout[2], advertisementIntervalTimeout[3], connectedInterval[0], connectedInterval[1],
					this.channelAndPower, this.connectedTransmissionConfiguration};
		}
		beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
		super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}
	/**
	 * Stores the short little-endian, e.g. 0x0190 becomes {0x90, 0x01}.
	 */
	public void setAdvertisementInterval(short interval) {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(interval);
		this.advertisementInterval = buffer.array();
	}
	public void setDisconnectInterval(float interval) {		
		// Converts seconds to steps of 800 per second, e.g. 1.5 s gives 1200, stored as {0xB0,
		// 0x04}; the step count is kept for the timeout setter.
		short intervalShort = secondsToIntervalSteps(interval);
		this.disconnectIntervalCalc = intervalShort;
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(intervalShort);
		this.disconnectInterval = buffer.array();
	}
	public void setEnergySavingAdvertisementInterval(short interval) {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(interval);
		this.energySavingAdvertisementInterval = buffer.array();
	}
	public void setDisconnectIntervalTimeout(float timeout) {
		short calcTimeout = 1;
		if(this.disconnectIntervalCalc != 0) {
			// The timeout is expressed in multiples of the disconnect interval: with 1200 steps,
			// 3.0 s gives round(2400 / 1200) = 2. The 0xffff mask reads the stored short as
			// unsigned, so a 65535-step interval stored as -1 divides by 65535, not by -1.
			calcTimeout = (short) (Math.round(800 * timeout / (this.disconnectIntervalCalc & 0xffff)));
		}
		// Results below 1 are raised to 1, e.g. 0.5 s over 1200 steps gives round(0.33) = 0 and
		// becomes 1; a zero interval skips the division and keeps 1.
		if(calcTimeout < 1) {
			calcTimeout = 1;
		}
		ByteBuffer buffer = ByteBuffer.allocate(4);//writing short in a 4-byte field
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(calcTimeout);
		this.disconnectIntervalTimeout = buffer.array();
	}
	public void setAdvertisementIntervalTimeout(float timeout) {
		// Uses 800 steps per second with no clamp, e.g. 2.5 s becomes 2000, stored as {0xD0, 0x07,
		// 0x00, 0x00}.
		int value = Math.round(800 * timeout);
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(value);
		this.advertisementIntervalTimeout = buffer.array();
	}
	public void setConnectedInterval(short interval) {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(interval);
		this.connectedInterval = buffer.array();
	}
	public void setChannelAndPower(byte channelAndPower) {
		this.channelAndPower = channelAndPower;
	}
	public void setConnectedTransmissionConfiguration(
			byte connectedTransmissionConfiguration) {
		this.connectedTransmissionConfiguration = connectedTransmissionConfiguration;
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
		byte[] value = super.readCharacteristicValue(characteristic);
		// Outside default mode the reply is validated against REPLY_ADV_SETTINGS and broadcast,
		// and the waiting flag is cleared afterwards.
		if(!defaultRequest) {
			boolean returningCommandCorrect = true;
			if(value == null || value.length == 0) {
				returningCommandCorrect = false;
			} else if(value[0] != CombinedServiceCommand.REPLY_ADV_SETTINGS)  {
				returningCommandCorrect = false;
			}
			Intent returningValueIntent = new Intent(super.broadcastActionString);
			returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.ADV_SETTINGS);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, returningCommandCorrect);
			returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
			returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);
			super.context.sendBroadcast(returningValueIntent);
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}
		else {
			// A reply of 16 bytes or fewer leaves DefaultSettings unchanged, but the waiting flag
			// is still cleared below.
			if(value != null && value.length > 16) {
				// Parse order mirrors the set payload: 17 bytes with the disconnect timeout as a
				// 2-byte short.
				ByteBuffer bb = ByteBuffer.wrap(value);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.get();//get rid of the opcode field
				beaconConfigurationThread.getDefaultSettings().setAdvertisementInterval(bb.getShort());
				beaconConfigurationThread.getDefaultSettings().setDisconnectInterval(bb.getShort());
				beaconConfigurationThread.getDefaultSettings().setEnergySavingAdvertisementInterval(bb.getShort());
				beaconConfigurationThread.getDefaultSettings().setDisconnectIntervalTimeout(bb.getShort());
				beaconConfigurationThread.getDefaultSettings().setAdvertisementIntervalTimeout(bb.getInt());
				beaconConfigurationThread.getDefaultSettings().setConnectedInterval(bb.getShort());
				beaconConfigurationThread.getDefaultSettings().setTransmissionConfiguration(bb.get());
				beaconConfigurationThread.getDefaultSettings().setConnectedTransmissionConfiguration(bb.get());
			}
			beaconConfigurationThread.setWaitingForBleCallback(false);
		}
	}
	@Override
	public void setGetRequestMode(boolean getRequest) {
		this.getRequest = getRequest;
	}
	public void setDefaultRequest(boolean defaultRequest) {
		this.defaultRequest = defaultRequest;
	}
	/**
	 * Maps seconds to steps of 1/800 s, clamped to 8..65535; zero seconds returns 0 without
	 * clamping. 0.005 s (4 steps) becomes 8, and 100 s (80000 steps) becomes 65535, which the
	 * short cast stores as -1, bytes {0xFF, 0xFF}.
	 */
	private short secondsToIntervalSteps(float seconds)
	{
		short intervalSteps = 0;
		if(seconds != 0) {
			float intervalFloat = (float) (800.0 * seconds);
			if(intervalFloat > 65535) {
				intervalFloat = 65535;
			}
			else if(intervalFloat < 8) {
				intervalFloat = 8;
			}
			intervalSteps = (short) Math.round(intervalFloat);
		}
		return intervalSteps;
	}


}
