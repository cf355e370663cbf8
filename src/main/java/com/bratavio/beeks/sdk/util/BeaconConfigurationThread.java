/*
 * Worker thread that runs BLE commands for one device, one at a time. Callers add Commands from
 * any thread. The run loop takes the next command only while waitingForBleCallback is false.
 * Connect commands get the device and the shared callback, and all other commands get the gatt
 * supplied through setGatt. The callback forwards each GATT event to the listener subscribed for
 * it. The thread also holds per-connection state, such as the crypto helper, the encryption flag,
 * password settings and the gatt handles, which commands and listeners read and write through its
 * accessors.
 */
package com.bratavio.beeks.sdk.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;

import com.bratavio.beeks.sdk.commands.Command;
import com.bratavio.beeks.sdk.commands.Connect;
import com.bratavio.beeks.sdk.commands.ConnectWithEncryption;
import com.bratavio.beeks.sdk.commands.PasswordSettings;
import com.bratavio.beeks.sdk.helper.CSvcCrypto;
import com.bratavio.beeks.sdk.helper.DefaultSettings;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicChange;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.interfaces.OnConnectionStateChange;
import com.bratavio.beeks.sdk.interfaces.OnDescriptorRead;
import com.bratavio.beeks.sdk.interfaces.OnDescriptorWrite;
import com.bratavio.beeks.sdk.interfaces.OnServicesDiscovered;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BeaconConfigurationThread extends Thread
{
    /**
     * Handed to every non-connect command. It stays null until setGatt is called, so such commands
     * must not be queued to run before then.
     */
    private BluetoothGatt gatt;
    /**
     * Only stored and returned here, and kept separate from the gatt that commands receive.
     */
    private BluetoothGatt mConnectedGatt;
    private Handler handler;
	/**
	 * A ConcurrentLinkedQueue lets addToQueue be called from other threads while run() polls,
	 * without extra locking.
	 */
	Queue <Command> queue = new ConcurrentLinkedQueue<Command>();
    /**
     * Volatile so that a change made through setWaitingForBleCallback on another thread is seen on
     * the loop's next pass.
     */
    private volatile boolean waitingForBleCallback = false;
    private DefaultSettings defaultSettings = new DefaultSettings();
    private PasswordSettings mPasswordSettings;

    private BluetoothDevice bluetoothDevice;
    private String broadcastTarget;
    private Context context;

    private OnConnectionStateChange onConnectionStateChange;
    private OnServicesDiscovered onServicesDiscovered;
    private OnCharacteristicRead onCharacteristicRead;
    private OnCharacteristicWrite onCharacteristicWrite;
    private OnCharacteristicChange onCharacteristicChanged;
    private OnDescriptorRead onDescriptorRead;
    private OnDescriptorWrite onDescriptorWrite;
    private CSvcCrypto mCsvcCrypto;
    private boolean usingEncryption = false;

    /**
     * The device is fixed for the life of this thread and is the target of every connect command.
     */
    public BeaconConfigurationThread(BluetoothDevice bluetoothDevice, String broadcastTarget, Context context)
    {
        this.bluetoothDevice = bluetoothDevice;
        this.broadcastTarget = broadcastTarget;
        this.context = context;
    }

    public void addToQueue(Command command)
	{
        queue.add(command);
	}

    /**
     * For ConcurrentLinkedQueue, size() walks the queue and can be stale while other threads are
     * adding to it.
     */
    public int getNumberOfTasksInQueue()
    {
        return queue.size();
    }

    @Override
	public void run() 
    {
		// Thread.run does nothing here because the thread was built without a Runnable.
		super.run();
		
		// Loops until interrupted, checking the flag and the queue on every pass without blocking.
		while(!Thread.currentThread().isInterrupted())
		{
            Command command;
            // The flag is tested first so that nothing is dequeued while a callback is pending,
            // and the next command stays at the head of the queue. The loop never sets the flag
            // itself, so commands run back to back unless setWaitingForBleCallback(true) is
            // called.
            if(!waitingForBleCallback && (command = queue.poll()) != null)
            {
                // Connect commands are handled separately because they open the connection
                // themselves, from the device and the callback, rather than using an existing
                // gatt.
                if (command instanceof Connect) {
                    ((Connect) command).execute(bluetoothDevice, bluetoothGattCallback);
                } else if (command instanceof ConnectWithEncryption) {
                    ((ConnectWithEncryption) command).execute(bluetoothDevice, bluetoothGattCallback);
                } else {
                    command.execute(gatt);
                }
            }
		}
	}

    /**
     * Every forwarder calls its listener without a null check, so each subscribe method must be
     * called before the matching GATT event can arrive.
     */
    BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            super.onConnectionStateChange(gatt, status, newState);
            onConnectionStateChange.onConnectionStateChange(gatt, status, newState);
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            super.onServicesDiscovered(gatt, status);
            onServicesDiscovered.onServicesDiscovered(gatt, status);
        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicRead(gatt, characteristic, status);
            onCharacteristicRead.onCharacteristicRead(gatt, characteristic, status);
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicWrite(gatt, characteristic, status);
            onCharacteristicWrite.onCharacteristicWrite(gatt, characteristic, status);
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic)
        {
            super.onCharacteristicChanged(gatt, characteristic);
            onCharacteristicChanged.onCharacteristicChanged(gatt, characteristic);
        }

        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            super.onDescriptorRead(gatt, descriptor, status);
            onDescriptorRead.onDescriptorRead(gatt, descriptor, status);
        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            super.onDescriptorWrite(gatt, descriptor, status);
            onDescriptorWrite.onDescriptorWrite(gatt, descriptor, status);
        }
    };

    /**
     * Each subscribe method keeps only one listener per event, and a later call replaces the
     * earlier one.
     */
    public void subscribeToOnConnectionStateChangeEvent(OnConnectionStateChange onConnectionStateChange)
    {
        this.onConnectionStateChange = onConnectionStateChange;
    }

    public void subscribeToOnServicesDiscoveredEvent(OnServicesDiscovered onServicesDiscovered)
    {
        this.onServicesDiscovered = onServicesDiscovered;
    }

    public void subscribeToOnCharacteristicReadEvent(OnCharacteristicRead onCharacteristicRead)
    {
        this.onCharacteristicRead = onCharacteristicRead;
    }

    public void subscribeToOnCharacteristicWriteEvent(OnCharacteristicWrite onCharacteristicWrite)
    {
        this.onCharacteristicWrite = onCharacteristicWrite;
    }

    public void subscribeToOnCharacteristicChangedEvent(OnCharacteristicChange onCharacteristicChange)
    {
        this.onCharacteristicChanged = onCharacteristicChange;
    }

    public void subscribeToOnDescriptorReadEvent(OnDescriptorRead onDescriptorRead)
    {
        this.onDescriptorRead = onDescriptorRead;
    }

    public void subscribeToOnDescriptorWriteEvent(OnDescriptorWrite onDescriptorWrite)
    {
        this.onDescriptorWrite = onDescriptorWrite;
    }

    public void setGatt(BluetoothGatt gatt)
    {
        this.gatt = gatt;
    }

    /**
     * This is the only control over pacing. true holds the queue and false lets the next command
     * run.
     */
    public void setWaitingForBleCallback(boolean waitingForBleCallback)
    {
        this.waitingForBleCallback = waitingForBleCallback;
    }

    /**
     * Clears the queue in place, so run() takes no command that was queued before this call.
     */
    public void emptyTheQueue()
    {
        queue.clear();
    }

    public CSvcCrypto getCommandCrypto()
    {
        return mCsvcCrypto;
    }

    /**
     * Only stored here, so commands that need encryption read it back through getCommandCrypto.
     */
    public void setCommandCrypto(CSvcCrypto mCsvcCrypto)
    {
        this.mCsvcCrypto = mCsvcCrypto;
    }

    public boolean isUsingEncryption()
    {
        return usingEncryption;
    }

    public void setUsingEncryption(boolean usingEncryption)
    {
        this.usingEncryption = usingEncryption;
    }

    public PasswordSettings getPasswordSettings()
    {
        return mPasswordSettings;
    }

    public void setPasswordSettings(PasswordSettings mPasswordSettings)
    {
        this.mPasswordSettings = mPasswordSettings;
    }

    /**
     * Each thread creates its own DefaultSettings instance, and the getter returns that shared,
     * mutable instance.
     */
    public DefaultSettings getDefaultSettings()
    {
        return defaultSettings;
    }

    public BluetoothGatt getConnectedGatt()
    {
        return mConnectedGatt;
    }

    public void setConnectedGatt(BluetoothGatt mConnectedGatt)
    {
        this.mConnectedGatt = mConnectedGatt;
    }

    public BluetoothDevice getBluetoothDevice()
    {
        return bluetoothDevice;
    }
}
