package com.bratavio.beeks.stubs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Bluetooth stack's side of a BluetoothDevice that is a beacon in range
 * (StubBeacon.inRange): connectGatt opens a StubBeaconGatt to that beacon, and createBond bonds
 * with the ACTION_BOND_STATE_CHANGED broadcast the system would send.
 */
@Implements(BluetoothDevice.class)
public class StubBeaconDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        StubBeacon beacon = StubBeacon.at(realDevice.getAddress());
        if (beacon != null && beacon.answering) {
            ((StubBeaconGatt) Shadow.extract(gatt)).open(beacon);
        }
        return gatt;
    }

    @Implementation
    protected boolean createBond() {
        // Bonding always succeeds in this stub, and only the final BOND_BONDED broadcast is sent.
        // Android also broadcasts BOND_BONDING first, can end in BOND_NONE when pairing fails, and
        // createBond gives false when it cannot start.
        StubBeacon.link(() -> {
            setBondState(BluetoothDevice.BOND_BONDED);
            Application app = RuntimeEnvironment.getApplication();
            BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
            Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
            bonded.add(realDevice);
            ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);

            Intent bondStateChanged = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            bondStateChanged.putExtra(BluetoothDevice.EXTRA_DEVICE, realDevice);
            bondStateChanged.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING);
            bondStateChanged.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
            app.sendBroadcast(bondStateChanged);
        }, 0);
        return true;
    }
}
