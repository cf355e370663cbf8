/*
 * Disconnects from the GATT server and makes sure the disconnect completes. execute calls
 * disconnect, then starts a timer that polls the GATT connection state, first after 1000 ms and
 * then every 100 ms. While the device reports connected or connecting, the timer re-issues
 * disconnect. Once it reports disconnected, the timer calls onConnectionStateChange itself. That
 * method is reached either from the BLE callback or from the timer. On a disconnect or a failure
 * status it closes the gatt, cancels the timer, broadcasts DISCONNECTED_FROM_GATT_SERVER, empties
 * the command queue and interrupts the configuration thread.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.interfaces.OnConnectionStateChange;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.util.Timer;
import java.util.TimerTask;

public class Disconnect extends Command implements OnConnectionStateChange {
	
	/**
	 * One timer per command. After teardown cancels it, canceledTimer stops execute from
	 * scheduling on it again.
	 */
	private Timer disconnectionTimer = new Timer();
	
	private boolean canceledTimer = false;

	public Disconnect(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
		super(beaconConfigurationThread, context, broadcastActionString);
	}
    /**
     * Runs repeatedly until cancelled, re-issuing disconnect while the device still reports
     * connected or connecting, in case the first disconnect produced no callback. Once it reports
     * disconnected with no callback (it was disconnected already), the disconnect is completed here.
     */
    private TimerTask connectionStatusTask = new TimerTask() {
		@Override
		public void run() {
			
			BluetoothManager bluetoothManager = BeaconConfigurationHelper.getInstance().getBluetoothManager();
			// The helper holds a manager only once a scan has started; without one, this service's own.
			if(bluetoothManager == null && context != null)
				bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothDevice bluetoothDevice = beaconConfigurationThread.getBluetoothDevice();
			BluetoothGatt connectedGatt = beaconConfigurationThread.getConnectedGatt();
			
			// With no manager or no device there is nothing to poll. This tick does nothing, and
			// the next tick, 100 ms later, tries again.
			if(bluetoothManager == null || bluetoothDevice == null){
				
			} else {
				if (bluetoothManager.getAdapter() != null)
						bluetoothManager.getAdapter().cancelDiscovery();
				
				// Asks for the state under the GATT profile for this specific device, independent
				// of any callback having fired.
				int connectionState = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothGatt.GATT);
			
				if(connectionState == BluetoothGatt.STATE_CONNECTED || connectionState == BluetoothGatt.STATE_CONNECTING){
					if(connectedGatt != null)
						connectedGatt.disconnect();
				} else if(connectionState == BluetoothProfile.STATE_DISCONNECTED){
					// Passes GATT_SUCCESS with STATE_DISCONNECTED, so the success branch runs the
					// same teardown a real callback would.
					onConnectionStateChange(connectedGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
				}
			} 
		}
	};

	@Override
	public void execute(BluetoothGatt bluetoothGatt){
		beaconConfigurationThread.setWaitingForBleCallback(true);
		beaconConfigurationThread.subscribeToOnConnectionStateChangeEvent(this);
		Log.e("Disc", "Disconnecting");
		bluetoothGatt.disconnect();
		
		if(!canceledTimer){
			try {
		        // First check after 1000 ms, then every 100 ms until onConnectionStateChange
		        // cancels the timer.
		        disconnectionTimer.schedule(connectionStatusTask, 1000, 100);
		    } catch (Exception e) {

		    }
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		Log.e("Disconnect", "-> onConnectionStateChange status: " + status + " newState: " + newState);
		
		// Any failure status tears down the connection whatever newState says, including an extra
		// disconnect before close.
		if(status!=BluetoothGatt.GATT_SUCCESS){
			//If its not success, tear down the connection
			Log.e("Disconnect", "Got the status "+ status + ", closing gatt");
			gatt.disconnect();
			gatt.close();
			if(disconnectionTimer!=null){
				disconnectionTimer.purge();
				disconnectionTimer.cancel();
				canceledTimer = true;
			}
			final Intent disconnected = new Intent(broadcastActionString);
			disconnected.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.DISCONNECTED_FROM_GATT_SERVER);
			if(context != null)
				context.sendBroadcast(disconnected);
			beaconConfigurationThread.emptyTheQueue();
			beaconConfigurationThread.interrupt();
		} else {
			//Its success, check for state and act accordingly
			if (newState == BluetoothProfile.STATE_DISCONNECTED){
				Log.e("Disconnect", "GATT DISCONNECTED");
				gatt.close();
				final Intent disconnected = new Intent(broadcastActionString);
				disconnected.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.DISCONNECTED_FROM_GATT_SERVER);
				if(context != null)
					context.sendBroadcast(disconnected);
				if(disconnectionTimer!=null){
					disconnectionTimer.purge();
					disconnectionTimer.cancel();
					canceledTimer = true;
				}
				beaconConfigurationThread.emptyTheQueue();
				beaconConfigurationThread.interrupt();
			}
		}
	}

}
