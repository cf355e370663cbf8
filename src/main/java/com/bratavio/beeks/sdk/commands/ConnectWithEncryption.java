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
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.constants.SystemFlags;
import com.bratavio.beeks.sdk.constants.UUIDs;
import com.bratavio.beeks.sdk.helper.CSvcCrypto;
import com.bratavio.beeks.sdk.helper.SendBroadcast;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.interfaces.OnConnectionStateChange;
import com.bratavio.beeks.sdk.interfaces.OnServicesDiscovered;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Command class which establishes a connection with the beacon as Connect does (connection
 * timeout, service check, bonding) and then runs the encryption handshake of SetupEncryption with
 * the key and key index it was given. CONNECTION_IS_READY is sent only once the beacon's check
 * value decrypts; otherwise AUTHENTICATION_FAILED is sent.
 */
public class ConnectWithEncryption extends Command implements OnConnectionStateChange, OnServicesDiscovered,
        OnCharacteristicRead, OnCharacteristicWrite {

  /**
   * Both the write and the read callback switch on currentState, so each step sets it before its
   * next GATT operation.
   */
  private final int STATE_READ_NONCE = 0;
  private final int STATE_START_ENC = 1;
  private final int STATE_CHECK_ENC = 2;
  private final int STATE_STOP_ENC = 3;

  private BluetoothGatt bluetoothGatt;
  private BluetoothAdapter bluetoothAdapter;
  private BluetoothDevice bluetoothDevice;
  private Timer connectionTimer;
  private Timer bondTimer;
  private int timeout;

  /**
   * Never reset in this class, so one instance runs the handshake once.
   */
  private int currentState = STATE_READ_NONCE;
  //client random
  private byte[] mNonce = null;
  private byte[] mKey = null;
  /**
   * Sent as one byte; 255 goes out as 0xFF.
   */
  private int mKeyIndex = 255;
  /**
   * True once the check value has decrypted; sent as the AUTHENTICATED extra when the link drops.
   */
  private boolean authenticated = false;

  /**
   * Timeout for Gatt, If the Gatt connection takes more than <timeout> ms,
   * it will be closed.
   */
  private TimerTask connectionTimeout = new TimerTask() {
    @Override
    public void run() {

      //Disconnect GATT
      bluetoothGatt.disconnect();
      bluetoothGatt.close();

      //Broadcast intent
      Intent connectionTimeoutIntent =
          new Intent(ConnectWithEncryption.this.broadcastActionString);
      connectionTimeoutIntent.putExtra(
          BroadcastIntentKey.INTENT_TYPE,
          BroadcastIntentType.CONNECTION_TIMEOUT);
      ConnectWithEncryption.this.context.sendBroadcast(connectionTimeoutIntent);

      //Unregister callbacks
      ConnectWithEncryption.this.context.unregisterReceiver(bondMessageReceiver);

      beaconConfigurationThread.interrupt();
    }
  };

  /**
   * Timeout for Bonding, If the Bonding takes more than 20000 ms,
   * the bluetooth Gatt connection will be closed.
   */
  private TimerTask bondTimeout = new TimerTask() {
    @Override
    public void run() {

      //Unregister callbacks
      ConnectWithEncryption.this.context.unregisterReceiver(bondMessageReceiver);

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
      // The default 0 is not BOND_BONDED (12), so an intent without the extra is ignored.
      int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
      // Only BOND_BONDED continues; a bond that never completes is left to bondTimeout.
      if (bondState == BluetoothDevice.BOND_BONDED) {
        //Unregister callbacks
        context.unregisterReceiver(bondMessageReceiver);
        bondTimer.purge();
        bondTimer.cancel();

        //Broadcast intent
        Intent bondedIntent =
            new Intent(ConnectWithEncryption.this.broadcastActionString);
        bondedIntent.putExtra(
            BroadcastIntentKey.INTENT_TYPE,
            BroadcastIntentType.BONDED);
        context.sendBroadcast(bondedIntent);

        //Bonded, now set up the encryption
        startEncryption(bluetoothGatt);
      }
    }
  };

  public ConnectWithEncryption(BeaconConfigurationThread beaconConfigurationThread,
                               BluetoothAdapter bluetoothAdapter, int timeout, Context context,
                               String broadcastActionString) {
    super(beaconConfigurationThread, context, broadcastActionString);

    this.bluetoothAdapter = bluetoothAdapter;
    this.timeout = timeout;
  }

  @Override
  public void execute(BluetoothGatt gatt) {
    // Connecting needs a BluetoothDevice rather than an existing GATT, so this overload is not
    // supported.
    throw new UnsupportedOperationException();
  }

  public void execute(BluetoothDevice bluetoothDevice,
                      BluetoothGattCallback bluetoothGattCallback) {
    // Set before connecting, whether or not the handshake later succeeds.
    SystemFlags.securityMode = SystemFlags.MODE_ENCRYPTION;

    //Listen for bond state changes
    IntentFilter bondSateIntentFilter =
        new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    // Every exit unregisters this receiver: bonded, already bonded, bond timeout, connection
    // timeout, or lost connection.
    this.context.registerReceiver(bondMessageReceiver, bondSateIntentFilter);

    // characteristicIsPresent broadcasts through SendBroadcast, which needs this action string and
    // context.
    SendBroadcast.setActionString(this.broadcastActionString);
    SendBroadcast.setContext(this.context);

    this.bluetoothDevice = bluetoothDevice;
    // Encryption is turned off at the start of a connection.
    this.beaconConfigurationThread.setUsingEncryption(false);

    this.beaconConfigurationThread.subscribeToOnConnectionStateChangeEvent(this);

    connectionTimer = new Timer();
    // The timer starts before connectGatt, so the timeout also covers a connect that never calls
    // back.
    connectionTimer.schedule(connectionTimeout, this.timeout);
    // Set before connectGatt, so a quick callback cannot be followed by it.
    this.beaconConfigurationThread.setWaitingForBleCallback(true);
    // autoConnect false asks for a direct connection, which the timer above bounds.
    this.bluetoothGatt = bluetoothDevice.connectGatt(this.context,
        false,
        bluetoothGattCallback);
  }

  @Override
  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    if (newState == BluetoothProfile.STATE_CONNECTED) {
      // Null marks the timer as finished, so the disconnect branch skips it.
      connectionTimer.purge();
      connectionTimer.cancel();
      connectionTimer = null;
      //Send Broadcast message
      Intent connectionCreatedIntent =
          new Intent(ConnectWithEncryption.this.broadcastActionString);
      connectionCreatedIntent.putExtra(
          BroadcastIntentKey.INTENT_TYPE,
          BroadcastIntentType.GATT_CONNECTION_CREATED);
      ConnectWithEncryption.this.context.sendBroadcast(connectionCreatedIntent);

      Intent discoveringServicesIntent =
          new Intent(ConnectWithEncryption.this.broadcastActionString);
      discoveringServicesIntent.putExtra(
          BroadcastIntentKey.INTENT_TYPE,
          BroadcastIntentType.STARTED_DISCOVERING_SERVICES);
      ConnectWithEncryption.this.context.sendBroadcast(discoveringServicesIntent);

      beaconConfigurationThread.setGatt(gatt);
      // Disconnect's retry task reads the connected gatt.
      beaconConfigurationThread.setConnectedGatt(gatt);
      this.beaconConfigurationThread.subscribeToOnServicesDiscoveredEvent(this);
      gatt.discoverServices();
    }
    // The broadcast carries AUTHENTICATED, so a receiver can tell a drop after a successful
    // handshake from one before it.
    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
      Intent pIntent = new Intent(ConnectWithEncryption.this.broadcastActionString);
      pIntent.putExtra(
          BroadcastIntentKey.INTENT_TYPE,
          BroadcastIntentType.GATT_CONNECTION_LOST_ERROR);
      pIntent.putExtra("AUTHENTICATED", authenticated);
      ConnectWithEncryption.this.context.sendBroadcast(pIntent);
      if (connectionTimer != null) {
        connectionTimer.cancel();
      }
      if (bondTimer != null) {
        bondTimer.cancel();
      }
      // Bonding or the already-bonded path may have unregistered the receiver first; that case is
      // caught.
      try {
        ConnectWithEncryption.this.context.unregisterReceiver(bondMessageReceiver);
      } catch (IllegalArgumentException alreadyUnregistered) {
        // bonding had ended, and unregistered it, before the connection was lost
      }
      // The gatt is closed before the thread is interrupted.
      gatt.close();
      beaconConfigurationThread.interrupt();
    }
  }

  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status) {

    //Send Broadcast message
    Intent servicesDiscoveredIntent =
        new Intent(ConnectWithEncryption.this.broadcastActionString);
    servicesDiscoveredIntent.putExtra(
        BroadcastIntentKey.INTENT_TYPE,
        BroadcastIntentType.SERVICES_DISCOVERED);
    ConnectWithEncryption.this.context.sendBroadcast(servicesDiscoveredIntent);
    //Check the services that have been found; a device without them is let go, and the
    //disconnect callback ends the connection
    if (!hasAllNeededServicesAndCharacteristics()) {
      gatt.disconnect();
      return;
    }
    //Check if already bonded
    if (!isBonded()) {
      //Send Broadcast message
      Intent bondingIntent =
          new Intent(ConnectWithEncryption.this.broadcastActionString);
      bondingIntent.putExtra(
          BroadcastIntentKey.INTENT_TYPE,
          BroadcastIntentType.BONDING);
      ConnectWithEncryption.this.context.sendBroadcast(bondingIntent);
      //If no start bonding
      bondTimer = new Timer();
      bondTimer.schedule(bondTimeout, 20000L);
      // The result of createBond is not checked; the bond receiver or the 20 s timer decides what
      // follows.
      bluetoothDevice.createBond();
    } else {
      //Unregister callbacks
      ConnectWithEncryption.this.context.unregisterReceiver(bondMessageReceiver);
      startEncryption(gatt);
    }
  }

  /**
   * Step 1 of the handshake, as SetupEncryption.execute: write 0x7a to read the beacon nonce.
   */
  private void startEncryption(BluetoothGatt gatt) {
    // Handshake commands go out unencrypted; encryption is turned on only after the check value
    // decrypts.
    beaconConfigurationThread.setUsingEncryption(false);

    // A fresh client random for every handshake.
    SecureRandom sr = new SecureRandom();
    mNonce = new byte[16];
    sr.nextBytes(mNonce);

    // Both handlers are subscribed before the first write, so neither callback finds no handler.
    beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
    beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
    super.writeToIOCharacteristic(new byte[]{CombinedServiceCommand.ENCRYPTION_SETUP}, gatt);
  }

  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    switch (currentState) {
      case STATE_READ_NONCE:
        //step1. Enc. control cmd sent, read the beacon nonce
        super.readIOCharacteristic(gatt);
        break;

      case STATE_START_ENC:
        //step3. copy of client random number sent, start encryption mode with the key
        currentState = STATE_CHECK_ENC;
        beaconConfigurationThread.setCommandCrypto(new CSvcCrypto(mNonce, mKey));
        // The key is only needed to build the crypto object and is dropped right after.
        mKey = null;

        //step4. read "Encryption check result"
        super.readIOCharacteristic(gatt);
        break;

      case STATE_STOP_ENC:
        //the beacon was told to leave encryption mode
        authenticationFailed();
        break;
    }
  }

  @Override
  public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    byte[] result = characteristic.getValue();

    switch (currentState) {
      case STATE_READ_NONCE:
        //step2. read beacon random and send encheck
        currentState = STATE_START_ENC;
        // Any other reply length fails authentication; the state has already moved to START_ENC,
        // and nothing more is written.
        if (13 == result.length) {//opcode (1 byte) + beacon ID (4 bytes) + beacon nonce (8 bytes)
          ByteBuffer b = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN);
          b.get();//skip opcode
          b.getInt();//skip beacon ID
          // Reply bytes 5 to 12 go into mNonce[0..7]; mNonce[8..15] keep the client random, which
          // is copied into the start command below.
          b.get(mNonce, 0, 8);//beacon nonce --> mNonce 0~7

          // 11 bytes: [0] command, [1] start parameter, [2] key index, [3..10] mNonce[8..15].
          byte[] encStartCmd = new byte[1 + 1 + 1 + 8];//0x7a,param:0x00,aesKeyIndex,cNonceCopy
          encStartCmd[0] = CombinedServiceCommand.ENCRYPTION_SETUP;
          encStartCmd[1] = CombinedServiceValue.CSVC_ENC_CMD_START_ENC;    //param: 0x00
          encStartCmd[2] = (byte) mKeyIndex;
          System.arraycopy(mNonce, 8, encStartCmd, 3, 8);//cNonceCopy

          super.writeToIOCharacteristic(encStartCmd, gatt);
        } else {
          authenticationFailed();
        }
        break;

      case STATE_CHECK_ENC:
        mKey = null;

        // A null result counts as a failed check.
        byte[] dec = beaconConfigurationThread.getCommandCrypto().decryptRxData(result);
        if (dec != null) {//Decrypt OK!!
          // Stored globally, so later commands use the same session crypto.
          SystemFlags.crypto = beaconConfigurationThread.getCommandCrypto();
          beaconConfigurationThread.setUsingEncryption(true);
          authenticated = true;

          //broadcast done
          Intent connectionIsReadyIntent =
              new Intent(ConnectWithEncryption.this.broadcastActionString);
          connectionIsReadyIntent.putExtra(
              BroadcastIntentKey.INTENT_TYPE,
              BroadcastIntentType.CONNECTION_IS_READY);
          ConnectWithEncryption.this.context.sendBroadcast(connectionIsReadyIntent);

          // Ends the wait with the link left open and encryption on.
          beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {//decrypt Fail!!
          //STOP, close encryption mode; the failure is told once this write is done
          currentState = STATE_STOP_ENC;
          super.writeToIOCharacteristic(new byte[]{CombinedServiceCommand.ENCRYPTION_SETUP, CombinedServiceValue.CSVC_ENC_CMD_STOP_ENC}, gatt);
          beaconConfigurationThread.setCommandCrypto(null);
        }
        break;
    }
  }

  /**
   * Ends the wait but leaves the link open; nothing here disconnects.
   */
  private void authenticationFailed() {
    Intent authenticationFailedIntent =
        new Intent(ConnectWithEncryption.this.broadcastActionString);
    authenticationFailedIntent.putExtra(
        BroadcastIntentKey.INTENT_TYPE,
        BroadcastIntentType.AUTHENTICATION_FAILED);
    ConnectWithEncryption.this.context.sendBroadcast(authenticationFailedIntent);

    beaconConfigurationThread.setWaitingForBleCallback(false);
  }

  /**
   * Checks if the device contains all the services and characteristics that
   * are needed.
   *
   * @return True if valid Beacon, false if not.
   */
  private boolean hasAllNeededServicesAndCharacteristics() {
    // All four are checked with no early return, and each missing one sends the not-valid
    // broadcast, so a beacon missing two sends it twice.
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
    // Looks in the bluetoothGatt returned by connectGatt, which holds the services found by
    // discovery.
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
      // Devices are matched by address string.
      if (bt.getAddress().equals(bluetoothDevice.getAddress()))
        bonded = true;
    }
    return bonded;
  }

  /**
   * A byte is sign-extended into the int: 0xC8 becomes -56, and the cast when the command is built
   * gives 0xC8 back.
   */
  public void setKeyIndex(byte index) {
    mKeyIndex = index;
  }

  public void setUserKey(byte[] password) {
    // Kept until the crypto object is built, then set to null.
    mKey = password;
  }
}
