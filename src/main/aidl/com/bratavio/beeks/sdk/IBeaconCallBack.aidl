package com.bratavio.beeks.sdk;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beeks.sdk.domainobjects.Eddystone;
import com.bratavio.beeks.sdk.domainobjects.EddystoneTLMBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneUIDBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;
import com.bratavio.beeks.sdk.domainobjects.IBeacon;
import com.bratavio.beeks.sdk.domainobjects.MotionBeacon;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;

/**
 * Calls from BeaconScanService to the bound BeaconManager: found beacons by kind, RSSI updates and
 * Bluetooth state.
 */
interface IBeaconCallBack {
    void foundDevice(in Beacon beacon, boolean isNew);
    void foundIDevice(in IBeacon Ibeacon, boolean isNew);
    void foundSBeaconDevice(in SBeacon sBeaconDevice, boolean isNew);
    void foundEddystoneBeaconDevice(in Eddystone eddystone, boolean isNew);
    void foundMotionBeaconDevice(in MotionBeacon motionBeacon, boolean isNew);
    void foundEddystoneUIDBeaconDevice(in EddystoneUIDBeacon beacon, boolean isNew);
    void foundEddystoneTLMBeaconBeaconDevice(in EddystoneTLMBeacon beacon, boolean isNew);
    void foundEddystoneURLBeaconDevice(in EddystoneURLBeacon beacon, boolean isNew);
    void foundConfigurableBeaconDevice(in ConfigurableBeacon beacon, boolean isNew);
    void updateRssi(String bluetoothAddress, in BeaconType beaconType, int rssi);
    void bluetoothIsNotEnabled();
}
