package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.SystemFlags;
import com.bratavio.beeks.sdk.constants.UUIDs;
import com.bratavio.beeks.sdk.helper.SendBroadcast;
import com.bratavio.beeks.sdk.interfaces.OnConnectionStateChange;
import com.bratavio.beeks.sdk.interfaces.OnServicesDiscovered;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Command class which establishes a connection with the beacon.
 */
public class Connect extends Command implements OnConnectionStateChange, OnServicesDiscovered {

  private BluetoothGatt bluetoothGatt;
  private BluetoothAdapter bluetoothAdapter;
  private BluetoothDevice bluetoothDevice;
  private Timer connectionTimer;
  private Timer bondTimer;
  private int timeout;

  /**
   * Timeout for Gatt, If the Gatt connection takes more than <timeout> ms,
   * it will be closed.
   */
  private TimerTask connectionTimeout = new TimerTask() {
    // Runs on the Timer thread, not the Bluetooth callback thread. It uses bluetoothGatt, which is
    // set by connectGatt in execute.
    @Override
    public void run() {

      //Disconnect GATT
      bluetoothGatt.disconnect();
      bluetoothGatt.close();

      //Broadcast intent
      Intent connectionTimeoutIntent =
          new Intent(Connect.this.broadcastActionString);
      connectionTimeoutIntent.putExtra(
          BroadcastIntentKey.INTENT_TYPE,
          BroadcastIntentType.CONNECTION_TIMEOUT);
      Connect.this.context.sendBroadcast(connectionTimeoutIntent);

      //Unregister callbacks
      Connect.this.context.unregisterReceiver(bondMessageReceiver);

      beaconConfigurationThread.interrupt();
    }
  };

  /**
   * Timeout for Bonding, If the Bonding takes more than 20000 ms,
   * the bluetooth Gatt connection will be closed.
   */
  private TimerTask bondTimeout = new TimerTask() {
    // Runs on the Timer thread. Unlike connectionTimeout, it sends no broadcast to the client.
    @Override
    public void run() {

      //Unregister callbacks
      Connect.this.context.unregisterReceiver(bondMessageReceiver);

      //Disconnect GATT
      bluetoothGatt.disconnect();
      bluetoothGatt.close();

      // Interrupt the configuration thread
      beaconConfigurationThread.interrupt();
    }
  };


  /**
   * The BroadcastReceiver that listens for bond state changes
   */
  BroadcastReceiver bondMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing extra reads as 0. That is not BOND_BONDED, so intermediate states such as
      // bonding are ignored here.
      int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
      if (bondState == BluetoothDevice.BOND_BONDED) {
        //Unregister callbacks
        context.unregisterReceiver(bondMessageReceiver);
        // Cancelling the bond timer stops bondTimeout from closing the GATT after bonding has
        // already succeeded.
        bondTimer.purge();
        bondTimer.cancel();

        //Broadcast intent
        Intent bondedIntent =
            new Intent(Connect.this.broadcastActionString);
        bondedIntent.putExtra(
            BroadcastIntentKey.INTENT_TYPE,
            BroadcastIntentType.BONDED);
        context.sendBroadcast(bondedIntent);

        //broadcast done
        Intent connectionIsReadyIntent =
            new Intent(Connect.this.broadcastActionString);
        connectionIsReadyIntent.putExtra(
            BroadcastIntentKey.INTENT_TYPE,
            BroadcastIntentType.CONNECTION_IS_READY);
        context.sendBroadcast(connectionIsReadyIntent);

        // Clearing this flag releases the configuration thread, and is always the last step of a
        // successful connect, after CONNECTION_IS_READY is sent.
        beaconConfigurationThread.setWaitingForBleCallback(false);
      }
    }
  };

  public Connect(BeaconConfigurationThread beaconConfigurationThread,
                 BluetoothAdapter bluetoothAdapter, int timeout, Context context,
                 String broadcastActionString) {
    super(beaconConfigurationThread, context, broadcastActionString);

    this.bluetoothAdapter = bluetoothAdapter;
    this.timeout = timeout;
  }

  /**
   * This constructor leaves bluetoothAdapter null and timeout 0, so execute and isBonded cannot be
   * used with it.
   */
  public Connect(BeaconConfigurationThread beaconConfigurationThread,
                 Context context,
                 String broadcastActionString) {
    super(beaconConfigurationThread, context, broadcastActionString);
  }

  @Override
  public void execute(BluetoothGatt gatt) {
    // Connecting needs a BluetoothDevice rather than an existing GATT, so this overload is not
    // supported.
    throw new UnsupportedOperationException();
  }

  public void execute(BluetoothDevice bluetoothDevice,
                      BluetoothGattCallback bluetoothGattCallback) {
    // The security mode is set globally through SystemFlags before each connection attempt.
    SystemFlags.securityMode = SystemFlags.MODE_NO_SECURITY;

    //Listen for bond state changes
    IntentFilter bondSateIntentFilter =
        new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    // The receiver is registered here and unregistered on exactly one path: bonded, already
    // bonded, bond timeout or connection timeout; a lost connection unregisters it if none of
    // these has. A second unregister on the same instance would throw.
    this.context.registerReceiver(bondMessageReceiver, bondSateIntentFilter);

    SendBroadcast.setActionString(this.broadcastActionString);
    SendBroadcast.setContext(this.context);

    this.bluetoothDevice = bluetoothDevice;
    // Encryption is turned off at the start of a connection.
    this.beaconConfigurationThread.setUsingEncryption(false);

    this.beaconConfigurationThread.subscribeToOnConnectionStateChangeEvent(this);

    connectionTimer = new Timer();
    // A TimerTask can be scheduled only once, so this Connect instance supports one execute call.
    connectionTimer.schedule(connectionTimeout, this.timeout);
    // The timer is armed before connectGatt so the connection attempt is always bounded; if the
    // callback never arrives, connectionTimeout closes the GATT after timeout ms.
    this.bluetoothGatt = bluetoothDevice.connectGatt(this.context,
        false,
        bluetoothGattCallback);
    this.beaconConfigurationThread.setWaitingForBleCallback(true);
  }

  @Override
  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    if (newState == BluetoothProfile.STATE_CONNECTED) {
      // Cancelling stops connectionTimeout from closing a GATT that has just connected. The field
      // is nulled, so a second STATE_CONNECTED callback would fail on this line.
      connectionTimer.purge();
      connectionTimer.cancel();
      connectionTimer = null;
      //Send Broadcast message
      Intent connectionCreatedIntent =
          new Intent(Connect.this.broadcastActionString);
      connectionCreatedIntent.putExtra(
          BroadcastIntentKey.INTENT_TYPE,
          BroadcastIntentType.GATT_CONNECTION_CREATED);
      Connect.this.context.sendBroadcast(connectionCreatedIntent);

      Intent discoveringServicesIntent =
          new Intent(Connect.this.broadcastActionString);
      discoveringServicesIntent.putExtra(
          BroadcastIntentKey.INTENT_TYPE,
          BroadcastIntentType.STARTED_DISCOVERING_SERVICES);
      Connect.this.context.sendBroadcast(discoveringServicesIntent);

      beaconConfigurationThread.setGatt(gatt);
      // Disconnect's retry task reads the connected gatt.
      beaconConfigurationThread.setConnectedGatt(gatt);
      this.beaconConfigurationThread.subscribeToOnServicesDiscoveredEvent(this);
      // Service discovery starts only after the GATT is handed to the configuration thread and
      // this object subscribes, so onServicesDiscovered can reach it.
      gatt.discoverServices();
    }
    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
      Intent pIntent = new Intent(Connect.this.broadcastActionString);
      pIntent.putExtra(
          BroadcastIntentKey.INTENT_TYPE,
          BroadcastIntentType.GATT_CONNECTION_LOST);
      Connect.this.context.sendBroadcast(pIntent);
      // A lost connection cancels the timers, unregisters the bond receiver unless bonding has,
      // closes the GATT and interrupts the configuration thread, which ends the command sequence.
      if (connectionTimer != null) {
        connectionTimer.cancel();
      }
      if (bondTimer != null) {
        bondTimer.cancel();
      }
      try {
        Connect.this.context.unregisterReceiver(bondMessageReceiver);
      } catch (IllegalArgumentException alreadyUnregistered) {
        // bonding had ended, and unregistered it, before the connection was lost
      }
      gatt.close();
      beaconConfigurationThread.interrupt();
    }
  }

  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status) {

    //Send Broadcast message
    Intent servicesDiscoveredIntent =
        new Intent(Connect.this.broadcastActionString);
    servicesDiscoveredIntent.putExtra(
        BroadcastIntentKey.INTENT_TYPE,
        BroadcastIntentType.SERVICES_DISCOVERED);
    Connect.this.context.sendBroadcast(servicesDiscoveredIntent);
    //Check the services that have been found; a device without them is let go, and the
    //disconnect callback ends the connection
    if (!hasAllNeededServicesAndCharacteristics()) {
      gatt.disconnect();
      return;
    }
    //Check if already bonded
    if(!isBonded()){
      //Send Broadcast message
      Intent bondingIntent =
          new Intent(Connect.this.broadcastActionString);
      bondingIntent.putExtra(
          BroadcastIntentKey.INTENT_TYPE,
          BroadcastIntentType.BONDING);
      Connect.this.context.sendBroadcast(bondingIntent);
      //If no start bonding
      bondTimer = new Timer();
      // Bonding has a fixed 20000 ms limit, separate from the connection timeout passed to the
      // constructor.
      bondTimer.schedule(bondTimeout, 20000L);
      // The outcome arrives in bondMessageReceiver through ACTION_BOND_STATE_CHANGED, or the bond
      // timer fires first.
      bluetoothDevice.createBond();
    } else {
      //Unregister callbacks
      Connect.this.context.unregisterReceiver(bondMessageReceiver);
      //broadcast done
      Intent connectionIsReadyIntent =
          new Intent(Connect.this.broadcastActionString);
      connectionIsReadyIntent.putExtra(
          BroadcastIntentKey.INTENT_TYPE,
          BroadcastIntentType.CONNECTION_IS_READY);
      Connect.this.context.sendBroadcast(connectionIsReadyIntent);

      // This is the same release as after bonding, for a device that was already paired.
      beaconConfigurationThread.setWaitingForBleCallback(false);

    }
  }

  /**
   * Checks if the device contains all the services and characteristics that
   * are needed.
   *
   * @return True if valid Beacon, false if not.
   */
  private boolean hasAllNeededServicesAndCharacteristics() {
    boolean validBeacon = true;

    if (!characteristicIsPresent(UUIDs.COMBINED_SERVICE_UUID,
        UUIDs.STATUS_CHARACTERISTIC_UUID)) {
      validBeacon = false;
    }

    if (!characteristicIsPresent(UUIDs.COMBINED_SERVICE_UUID,
        UUIDs.IO_CHARACTERISTIC_UUID)) {
      validBeacon = false;
    }

    if (!characteristicIsPresent(UUIDs.COMBINED_SERVICE_UUID,
        UUIDs.AUTHENTICATION_CHARACTERISTIC_UUID)) {
      validBeacon = false;
    }

    if (!characteristicIsPresent(UUIDs.LINK_INFO_SERVICE_UUID,
        UUIDs.CHANNEL_QUALITY_DATA_CHARACTERISTIC_UUID)) {
      validBeacon = false;
    }

    return validBeacon;
  }

  private boolean characteristicIsPresent(UUID serviceUuid,
                                          UUID characteristicUuid) {
    // This needs bluetoothGatt set and services already discovered. Otherwise getService finds
    // nothing and the check fails.
    BluetoothGattService service = bluetoothGatt.getService(serviceUuid);

    if (service != null) {
      BluetoothGattCharacteristic characteristic =
          service.getCharacteristic(characteristicUuid);

      if (characteristic != null) {
        return true;
      }
    }

    SendBroadcast.sendNotValidSnfBeaconBroadcastToClient();

    return false;
  }

  /**
   * Checks if the device is bonded.
   *
   * @return True if bonded, false if not.
   */
  private boolean isBonded() {
    boolean bonded = false;

    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

    for (BluetoothDevice bt : pairedDevices) {
      // The device counts as paired when its hardware address matches any address in the adapter's
      // bonded set. An empty set means not bonded.
      if (bt.getAddress().equals(bluetoothDevice.getAddress()))
        bonded = true;
    }
    return bonded;
  }
}
