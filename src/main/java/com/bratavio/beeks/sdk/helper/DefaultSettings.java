/*
 * Stores eleven setting values behind plain getters and setters and carries them across Android
 * Parcels. writeToParcel and readFromParcel must list the fields in the same order; short fields
 * travel as ints and are narrowed back, while byte fields travel as bytes. CREATOR rebuilds an
 * instance through the private constructor, which takes its whole state from readFromParcel.
 */
package com.bratavio.beeks.sdk.helper;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.constants.DeviceTypes;

public class DefaultSettings implements Parcelable {
    short advertisementInterval;
    short disconnectInterval;
    short energySavingAdvertisementInterval;
    short disconnectIntervalTimeout;
    /**
     * The only interval kept as int, so it crosses the parcel without narrowing.
     */
    int advertisementIntervalTimeout;
    short connectedInterval;
    byte transmissionConfiguration;
    byte connectedTransmissionConfiguration;
    /**
     * Starts as DeviceTypes.UNKNOWN; every other field starts at zero until it is set or read from
     * a parcel.
     */
    int deviceType=DeviceTypes.UNKNOWN;
    byte batteryType;
    short revision;

    public DefaultSettings() {

    }

    /**
     * Only CREATOR calls this; every field comes from readFromParcel.
     */
    private DefaultSettings(Parcel in){
        readFromParcel(in);
    }

    public short getAdvertisementInterval() {
        return advertisementInterval;
    }

    public void setAdvertisementInterval(short advertisementInterval) {
        this.advertisementInterval = advertisementInterval;
    }

    public short getDisconnectInterval() {
        return disconnectInterval;
    }

    public void setDisconnectInterval(short disconnectInterval) {
        this.disconnectInterval = disconnectInterval;
    }

    public short getEnergySavingAdvertisementInterval() {
        return energySavingAdvertisementInterval;
    }

    public void setEnergySavingAdvertisementInterval(short energySavingAdvertisementInterval) {
        this.energySavingAdvertisementInterval = energySavingAdvertisementInterval;
    }

    public short getDisconnectIntervalTimeout() {
        return disconnectIntervalTimeout;
    }

    public void setDisconnectIntervalTimeout(short disconnectIntervalTimeout) {
        this.disconnectIntervalTimeout = disconnectIntervalTimeout;
    }

    public int getAdvertisementIntervalTimeout() {
        return advertisementIntervalTimeout;
    }

    public void setAdvertisementIntervalTimeout(int advertisementIntervalTimeout) {
        this.advertisementIntervalTimeout = advertisementIntervalTimeout;
    }

    public short getConnectedInterval() {
        return connectedInterval;
    }

    public void setConnectedInterval(short connectedInterval) {
        this.connectedInterval = connectedInterval;
    }

    public byte getTransmissionConfiguration() {
        return transmissionConfiguration;
    }

    public void setTransmissionConfiguration(byte transmissionConfiguration) {
        this.transmissionConfiguration = transmissionConfiguration;
    }

    public byte getConnectedTransmissionConfiguration() {
        return connectedTransmissionConfiguration;
    }

    public void setConnectedTransmissionConfiguration(byte connectedTransmissionConfiguration) {
        this.connectedTransmissionConfiguration = connectedTransmissionConfiguration;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public byte getBatteryType() {
        return batteryType;
    }

    public void setBatteryType(byte batteryType) {
        this.batteryType = batteryType;
    }

    public short getRevision() {
        return revision;
    }

    public void setRevision(short revision) {
        this.revision = revision;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor or other special object.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Shorts are sign-extended into writeInt and cast back in readFromParcel, so values
        // round-trip exactly; for example (short)-1 is written as int -1 and read back as -1.
        out.writeInt(advertisementInterval);
        out.writeInt(disconnectInterval);
        out.writeInt(energySavingAdvertisementInterval);
        out.writeInt(disconnectIntervalTimeout);
        out.writeInt(advertisementIntervalTimeout);
        out.writeInt(connectedInterval);
        // Byte fields use writeByte, so readFromParcel must call readByte at the same positions or
        // every later field shifts.
        out.writeByte(transmissionConfiguration);
        out.writeByte(connectedTransmissionConfiguration);
        out.writeInt(deviceType);
        out.writeByte(batteryType);
        out.writeInt(revision);
    }

    /**
     * Reads in exactly the write order, so a field added to one method must go into the other at
     * the same position. Because it is public, it can also refill an existing instance.
     */
    public void readFromParcel(Parcel in){
        advertisementInterval = (short)in.readInt();
        disconnectInterval = (short)in.readInt();
        energySavingAdvertisementInterval = (short)in.readInt();
        disconnectIntervalTimeout = (short)in.readInt();
        advertisementIntervalTimeout = in.readInt();
        connectedInterval = (short)in.readInt();
        transmissionConfiguration = in.readByte();
        connectedTransmissionConfiguration = in.readByte();
        deviceType = in.readInt();
        batteryType = in.readByte();
        revision = (short)in.readInt();
    }

    /**
     * Android uses this to rebuild instances from a parcel and to allocate typed arrays of them.
     */
    public static final Creator<DefaultSettings> CREATOR = new Creator<DefaultSettings>() {
        @Override
        public DefaultSettings createFromParcel(Parcel in) {
            return new DefaultSettings(in);
        }

        @Override
        public DefaultSettings[] newArray(int size) {
            return new DefaultSettings[size];
        }
    };
}
