package com.bratavio.beeks.sdk;

import com.bratavio.beeks.sdk.IBeaconCallBack;
import com.bratavio.beeks.sdk.domainobjects.Beacon;

/**
 * BeaconScanService's binder: starts and stops the scan, takes the scan rules by category and
 * keeps the found beacons.
 */
interface IBeaconScanService {
    void startScan();
    void stopScan();
    void setScanTypeRules(in Map rules);
    void setScanRssiRules(in Map rules);
    void setScanUrlRules(in Map rules);
    void setScanIBeaconUuidRules(in Map rules);
    void setScanEddystoneUidBeaconRules(in Map rules);
    void setScanTemperatureRules(in Map rules);
    void setScanSidRules(in Map rules);
    void setScanRangeRules(in Map rules);
    void revalidateBeacons();
    void removeDeadBeacon(in Beacon beacon);
    void expireBeacons(long lastseen);
    void setCallback(IBeaconCallBack callback);
}
