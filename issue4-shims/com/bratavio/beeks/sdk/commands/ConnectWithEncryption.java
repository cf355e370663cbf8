package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * TEMPORARY compile shim, not part of the SDK: only the members BeaconConfigurationService and
 * BeaconConfigurationThread call, doing nothing, so the scanning side builds before the
 * configuration side (issue 4) is merged. Delete the folder issue4-shims and its pom entry then.
 */
public class ConnectWithEncryption extends Command {

    public ConnectWithEncryption(BeaconConfigurationThread beaconConfigurationThread, BluetoothAdapter bluetoothAdapter,
                                 int timeout, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    public void setUserKey(byte[] userKey) {
    }

    public void setKeyIndex(byte keyIndex) {
    }

    @Override
    public void execute(BluetoothGatt gatt) {
    }

    public void execute(BluetoothDevice bluetoothDevice, BluetoothGattCallback bluetoothGattCallback) {
    }
}
