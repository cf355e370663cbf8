/*
 * Gives a scanned beacon commands that read and change its settings over a connection. Each is a
 * one-line call on the instance that BeaconConfigurationHelper.getInstance() returns, with this
 * beacon's device as the target. The methods return nothing and keep no state beyond what Beacon
 * holds. The listener is handed to the helper rather than stored here, and connect uses this
 * class's fixed action and timeout.
 */
package com.bratavio.beeks.sdk.domainobjects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;

import java.util.UUID;

/**
 * A beacon that can be connected to and configured. Each method hands on to
 * BeaconConfigurationHelper for this beacon's device; results reach the
 * BeaconConfigurationListener.
 * <p/>
 */
public class ConfigurableBeacon extends Beacon implements Parcelable {

    // time in ms the connection may take before it is given up
    private static final int CONNECTION_TIMEOUT = 10000;

    // the intent action BeaconConfigurationHelper listens on for the service's broadcasts
    private static final String BROADCAST_ACTION = "key";

    /**
     * Leaves every field at Beacon's defaults; subclasses such as Eddystone set their type in
     * their own constructor.
     */
    public ConfigurableBeacon() {
    }

    /**
     * Reads the fields through Beacon's parcel constructor, in the order Beacon wrote them;
     * CREATOR calls this.
     */
    public ConfigurableBeacon(Parcel in) {
        super(in);
    }

    public void setBeaconConfigurationListener(BeaconConfigurationListener configListener) {
        // Kept by the helper rather than on this beacon.
        BeaconConfigurationHelper.getInstance().setBeaconConfigurationListener(configListener);
    }

    public void connect(Context context, String password) {
        // The password is passed on as given, with BROADCAST_ACTION and the 10000 ms limit from
        // CONNECTION_TIMEOUT.
        BeaconConfigurationHelper.getInstance().connectWithPassword(getDevice(), BROADCAST_ACTION, password, CONNECTION_TIMEOUT);
    }

    public void disconnect() {
        BeaconConfigurationHelper.getInstance().disconnect(getDevice());
    }

    public void alert(boolean isLedOn, boolean isBuzzerOn) {
        BeaconConfigurationHelper.getInstance().alert(getDevice(), isLedOn, isBuzzerOn);
    }

    public void readTemperature() {
        BeaconConfigurationHelper.getInstance().readTemperature(getDevice());
    }

    public void readDeviceStatus() {
        BeaconConfigurationHelper.getInstance().readDeviceStatus(getDevice());
    }

    public void setIBeaconUUID(UUID uuid) {
        BeaconConfigurationHelper.getInstance().setIBeaconUUID(getDevice(), uuid);
    }

    public void readIBeaconUUID() {
        BeaconConfigurationHelper.getInstance().readIBeaconUUID(getDevice());
    }

    public void readIBeaconMajorMinor() {
        BeaconConfigurationHelper.getInstance().readIBeaconMajorMinor(getDevice());
    }

    public void setIBeaconMajorMinor(int major, int minor) {
        BeaconConfigurationHelper.getInstance().setIBeaconMajorMinor(getDevice(), major, minor);
    }

    /**
     * @param frameType the advertisement packet type the interval and TX power apply to
     */
    public void setFrameTypeIntervalTxPower(byte frameType, byte txPowerInLowPowerMode, byte txPowerInStandbyMode, float intervalInLowPowerModeInS, float intervalInStandbyModeInS) {
        // The helper takes frameType last, after the two TX powers and the two intervals, so the
        // order differs from this method's own parameters.
        BeaconConfigurationHelper.getInstance().setIntervalTxPower(getDevice(), txPowerInLowPowerMode, txPowerInStandbyMode, intervalInLowPowerModeInS, intervalInStandbyModeInS, frameType);
    }

    public void enableDataLog(int tempLogIntervalInMinute, int luxLogIntervalInMinute, int accelerationLogIntervalInSecond) {
        // Per the parameter names, the temperature and light intervals are in minutes and the
        // acceleration interval in seconds.
        BeaconConfigurationHelper.getInstance().enableDataLog(getDevice(), tempLogIntervalInMinute, luxLogIntervalInMinute, accelerationLogIntervalInSecond);
    }

    public void readDataLog() {
        BeaconConfigurationHelper.getInstance().readDataLog(getDevice());
    }

    public void readEddystoneUID() {
        BeaconConfigurationHelper.getInstance().readEddystoneUID(getDevice());
    }

    public void readEddystoneURL() {
        BeaconConfigurationHelper.getInstance().readEddystoneURL(getDevice());
    }

    /**
     * Android looks this field up by name to rebuild parcels of this class; Eddystone declares its
     * own CREATOR so its parcels come back as Eddystone.
     */
    public static final Parcelable.Creator<ConfigurableBeacon> CREATOR = new Parcelable.Creator<ConfigurableBeacon>() {

        public ConfigurableBeacon createFromParcel(Parcel in) {
            return new ConfigurableBeacon(in);
        }

        public ConfigurableBeacon[] newArray(int size) {
            return new ConfigurableBeacon[size];
        }

    };
}
