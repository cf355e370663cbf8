package com.bratavio.beeks.sdk.domainobjects;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The beacons found so far, one per device address; further frame types of the same device are
 * associations of the stored beacon.
 */
public class BeaconList {
    private static BeaconList mBeaconList;
    private ConcurrentHashMap<String, Beacon> mFoundBeacons = new ConcurrentHashMap<String, Beacon>();

    /**
     * Created on the first call; every later caller gets the same instance and so the same map.
     */
    public static BeaconList getInstance() {
        if (mBeaconList == null) {
            mBeaconList = new BeaconList();
        }
        return mBeaconList;
    }

    /**
     * Returns the live map, so changes made through it are seen by every holder of the list.
     */
    public ConcurrentHashMap<String, Beacon> getFoundBeacons() {
        return mFoundBeacons;
    }
}
