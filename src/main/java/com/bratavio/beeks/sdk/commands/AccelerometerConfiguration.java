/*
 * Chains two queued commands: it reads interval and transmit power first, and queues the
 * accelerometer command only after that read returns a non-null result. The accelerometer reply is
 * then broadcast as a motion configuration result. Both sub-commands must be supplied through
 * their setters before execute, because execute dereferences them.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * Reads the Accelerometer Interval & Tx-Power service,
 * then reads the Accelerometer Config service.
 */
public class AccelerometerConfiguration extends Command {
	private Accelerometer mAccelerometer;
	private IntervalTxPower mIntervalTxPower;
	private BeaconConfigurationThread beaconConfigurationThread;

	public AccelerometerConfiguration(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
		this.beaconConfigurationThread = beaconConfigurationThread;
	}
	@Override
	public void execute(BluetoothGatt bluetoothGatt)
	{
		// The callback is installed before the command is queued, so it is in place when the
		// interval command completes.
		mIntervalTxPower.setCommandCallback(new CommandCallback() {

			@Override
			public void onCommandDone(byte[] result, int operationCode) {
				// A null interval result stops the chain: the accelerometer command is never
				// queued and nothing is broadcast here.
				if(result != null) {
					mAccelerometer.setCommandCallback(new CommandCallback() {

						@Override
						public void onCommandDone(byte[] result,
								int operationCode) {
							Intent returningValueIntent = new Intent(broadcastActionString);
							returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.MOTION_CONFIGURATION);
							// Success is judged only by a non-null reply, not by the reply's
							// opcode.
							returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, result != null);
							returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, result);
							// Reported as a set: this command only ever writes the configuration.
							returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, true);
							context.sendBroadcast(returningValueIntent);
							// Clears the waiting flag after the broadcast, ending the combined
							// operation.
							beaconConfigurationThread.setWaitingForBleCallback(false);
						}
					});
					beaconConfigurationThread.addToQueue(mAccelerometer);
				}
			}
		});

		beaconConfigurationThread.addToQueue(mIntervalTxPower);
	}

	public Accelerometer getAccelerometer() {
		return mAccelerometer;
	}
	public void setAccelerometer(Accelerometer acceleromter) {
		this.mAccelerometer = acceleromter;
	}
	public IntervalTxPower getIntervalTxPower() {
		return mIntervalTxPower;
	}
	public void setIntervalTxPower(IntervalTxPower intervalTxPower) {
		this.mIntervalTxPower = intervalTxPower;
	}
}
