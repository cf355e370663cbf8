/*
 * Starts sensor data logging on a beacon as a chain of GenericCommand steps queued on the
 * configuration thread. The steps set the beacon's clock from the phone, read the clock back for
 * logging, write the three sensor intervals, then start logging. Each helper builds a
 * write-then-read GenericCommand whose callback forwards the reply to a CallBack. execute queues
 * each next step only from the previous step's onSuccess, so the steps run in that order. The
 * final success broadcasts ENABLE_DATA_LOG with a true result and clears the waiting flag; the
 * intervals must be set through the setters before execute reads them.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

public class EnableDataLog extends Command {
	private String mBroadcastActionString;
	private Context mContext;
	/**
	 * Sampling intervals packed by enableDataLog; only their low 24 bits reach the beacon.
	 */
	private int temperatureInterval, lightInterval, accelInterval;
	private boolean getRequest = false;
	
	public EnableDataLog(BeaconConfigurationThread programmerThread, Context context, String broadcastActionString) {
		super(programmerThread, context, broadcastActionString);
		mContext = context;
		mBroadcastActionString = broadcastActionString;
	}

	/**
	 * Continuation for one step; the GenericCommand callbacks in this class only ever call
	 * onSuccess, passing the raw reply, which may be null.
	 */
	private interface CallBack<T>{
		void onSuccess(T t);
		void onFailure();
	} 
	
	@Override
	public void execute(BluetoothGatt bluetoothGatt) {
		// readSystemTime is queued just before enableDataLog, so its read-back runs between
		// setting the time and enabling the log; its result does not gate the chain.
		setDeviceTime(new CallBack<byte[]>() {
			@Override
			public void onSuccess(byte[] bytes) {
				readSystemTime();
				enableDataLog(temperatureInterval, lightInterval, accelInterval, new CallBack<byte[]>() {
					@Override
					public void onSuccess(byte[] bytes) {
						startDataLog(new CallBack<byte[]>() {
							@Override
							public void onSuccess(byte[] bytes) {
								broadcastResponse(true);
							}

							@Override
							public void onFailure() {

							}
						});
					}

					@Override
					public void onFailure() {

					}
				});
			}

			@Override
			public void onFailure() {

			}
		});
	}


	/**
	 * Queues a one-byte DATA_LOG command with an empty payload and reports the reply; execute does
	 * not call it.
	 */
	public void clearDataLog(final CallBack<byte[]> callBack)
	{		
		GenericCommand gen = new GenericCommand(beaconConfigurationThread, context,	broadcastActionString, true, true, new CommandCallback() {
			
			@Override
			public void onCommandDone(byte[] result, int callbackType) {
				if(result != null)
					Log.e("clearDataLog?", EncryptUtilis.b2hexString(result, 0, result.length, ""));
				if(callBack != null)
					callBack.onSuccess(result);
			}
		});
		gen.setCommandAndPayLoad(new byte[] {CombinedServiceCommand.DATA_LOG}, new byte[] {});
		beaconConfigurationThread.addToQueue(gen);
	}
	
	
	public void setDeviceTime(final CallBack<byte[]> callBack)
	{				
		// Seconds since the Unix epoch, taken from the phone clock.
		long unixTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
		ByteBuffer byteBuffer = ByteBuffer.allocate(8);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putLong(0,unixTime);
		Log.e("UnixTime", "Time:" +unixTime);
		// The long was written little-endian at offset 0 and the position is still 0, so these 4
		// bytes are the low 32 bits of the seconds, least significant first.
		byte[] timeInBytes = new byte[4];
		byteBuffer.get(timeInBytes);
		GenericCommand gen = new GenericCommand(beaconConfigurationThread, context,	broadcastActionString, true, true, new CommandCallback() {
			@Override
			public void onCommandDone(byte[] result, int callbackType) {
				if(result != null)
					Log.e("setTime?", EncryptUtilis.b2hexString(result, 0, result.length, ""));
				if(callBack != null)
					callBack.onSuccess(result);
			}
		});
		gen.setCommandAndPayLoad(new byte[] {CombinedServiceCommand.SYSTEM_TIME}, timeInBytes);	
		beaconConfigurationThread.addToQueue(gen);
					
	}
	
	
	public void readSystemTime()
	{				
		GenericCommand gen = new GenericCommand(beaconConfigurationThread, context,	broadcastActionString, true, true, new CommandCallback() {
			
			@Override
			public void onCommandDone(byte[] result, int callbackType) {
				// Reply layout read here, little-endian: command byte, 4-byte beacon time, 4
				// skipped bytes, then a 4-byte startup index.
				if(result != null && result.length >= 17)
				{
					Log.e("DeviceTime", EncryptUtilis.b2hexString(result, 0, result.length, ""));
					
					
					ByteBuffer dataWrapper = ByteBuffer.wrap(result);
					dataWrapper.order(ByteOrder.LITTLE_ENDIAN);
					
					dataWrapper.get(); //command
					long beacontime = dataWrapper.getInt();
					dataWrapper.getInt();
					int currentStartupIndex = 0;
					if(result.length > 9)
					 currentStartupIndex = dataWrapper.getInt();
					
					long timestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
					// Phone seconds minus beacon seconds; it is only logged, not stored or
					// broadcast.
					long dt = timestamp - beacontime;
					Log.e("SystemTime", "" + dt+" currentStartupIndex:"+ currentStartupIndex+ " beacontime:" + beacontime + " timestamp:" + timestamp );
				}
				else
				{
					Log.e("SystemTime", "Error reading teh time");
				}
			}
		});
		// A null payload makes GenericCommand write the command byte alone before reading the
		// reply.
		gen.setCommandAndPayLoad(new byte[] {CombinedServiceCommand.SYSTEM_TIME}, null);	
		beaconConfigurationThread.addToQueue(gen);
					
	}
	
	/**
	 * Packs the intervals as three 4-byte groups, each a type code followed by the low 3 bytes of
	 * the interval, least significant first. Example: a temperature interval of 300 (0x12C) gives
	 * DATA_LOG_TEMPERATURE, 0x2C, 0x01, 0x00, and any bits above 24 are dropped.
	 */
	public void enableDataLog(int temperatureInterval, int lightInterval, int acceleramoterInterval, final CallBack<byte[]> callBack)
	{		
		ByteBuffer byteBuffer = ByteBuffer.allocate(12);
	    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	    byteBuffer.putInt(0,temperatureInterval);
	    byteBuffer.putInt(4,lightInterval);
	    byteBuffer.putInt(8,acceleramoterInterval);
	    
		byte[] payLoad = new byte[12];
		payLoad[0] = CombinedServiceCommand.DATA_LOG_TEMPERATURE;
		// The absolute puts left the position at 0, so these relative gets read bytes 0 to 2, and
		// the following get() skips byte 3, the high byte of each int.
		byteBuffer.get(payLoad, 1, 3); //set temperature interval
		byteBuffer.get(); //skip last byte
		payLoad[4] = CombinedServiceCommand.DATA_LOG_LIGHT_RAW_24;
		byteBuffer.get(payLoad, 5, 3); //set light interval
		byteBuffer.get(); //skip last byte
		payLoad[8] = CombinedServiceCommand.DATA_LOG_ACCEL_XYZ_16;
		byteBuffer.get(payLoad, 9, 3); // set acceleromter interval
		byteBuffer.get(); //skip last byte
		GenericCommand gen = new GenericCommand(beaconConfigurationThread, context,
				broadcastActionString, true, true, new CommandCallback() {

			@Override
			public void onCommandDone(byte[] result, int callbackType) {
				if(result != null)
					Log.e("Enabled?", EncryptUtilis.b2hexString(result, 0, result.length, ""));
				if(callBack != null)
					callBack.onSuccess(result);
			}
		});
		// With an empty command array, only the packed payload is written.
		gen.setCommandAndPayLoad(new byte[] {},payLoad);
		beaconConfigurationThread.addToQueue(gen);
		
	}
	
	
	
	public void startDataLog(final CallBack<byte[]> callBack)
	{		
		GenericCommand gen = new GenericCommand(beaconConfigurationThread, context,	broadcastActionString, true, true, new CommandCallback() {
			
			@Override
			public void onCommandDone(byte[] result, int callbackType) {
				if(result != null)
					Log.e("started?", EncryptUtilis.b2hexString(result, 0, result.length, ""));
				if(callBack != null)
					callBack.onSuccess(result);
			}
		});
		// With an empty command array, the written bytes are just this one-byte payload.
		gen.setCommandAndPayLoad(new byte[] {}, new byte[] {0x01});
		beaconConfigurationThread.addToQueue(gen);
	}
	
	/**
	 * RETURNING_VALUE carries the same boolean as the correctness flag, and SET_OPERATION is
	 * always false here.
	 */
	public void broadcastResponse(boolean result)
	{
		Intent returningValueIntent = new Intent(broadcastActionString);
		returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.ENABLE_DATA_LOG);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, result);
		returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, result);
		returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, false);
		context.sendBroadcast(returningValueIntent);
		beaconConfigurationThread.setWaitingForBleCallback(false);
	}

	public void setGetRequestMode(boolean set) {
		getRequest = set;
	}

	public void setTemperatureInterval(int temperatureInterval) {
		this.temperatureInterval = temperatureInterval;
	}

	public void setLightInterval(int lightInterval) {
		this.lightInterval = lightInterval;
	}

	public void setAccelInterval(int accelInterval) {
		this.accelInterval = accelInterval;
	}
}
