package com.bratavio.beeks.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

/**
 * Stand-in for beacons in range, which cannot be had here: advertise hands one beacon's raw
 * advertisement bytes, as a ScanResult, to every BLE scan callback that is active at that moment
 * (Robolectric's scanner holds them; it delivers nothing itself to a scan without filters).
 */
public class BeaconsInRange {

    public static void advertise(String address, byte[] advertisement, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(advertisement), rssi, 0L);
        // Unlike Android, this ignores each scan's filters and settings.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
