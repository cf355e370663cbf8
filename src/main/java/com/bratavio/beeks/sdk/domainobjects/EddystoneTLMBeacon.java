/*
 * Wraps an Eddystone telemetry frame: built from a scanned Beacon, it copies the base data and
 * then decodes revision, battery, temperature, frame count and uptime from fixed offsets in the
 * scan record. A parcel round trip restores the superclass fields first and then revision, frame
 * count and uptime as ints, in the same order writeToParcel writes them. RSSI updates refresh the
 * last-seen state on every call but notify listeners only on a change.
 */
package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.constants.BeaconType;

import java.nio.ByteBuffer;

/**
 * A beacon in eddystone tlm frame including temperature and battery voltage
 * etc.
 * <p/>
 */
public class EddystoneTLMBeacon extends Eddystone implements Parcelable {

    /**
     * Advertising frame count and uptime are read as signed 32-bit big-endian ints, so values
     * above 2^31-1 come back negative.
     */
    private int frameCount;
    private int upTime;

    public EddystoneTLMBeacon() {
        setBeaconType(BeaconType.EDDYSTONE_TLM_BEACON);
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, after the superclass has
     * consumed its own part.
     */
    public EddystoneTLMBeacon(Parcel in) {
        super(in);
        mRevision = (short) in.readInt();
        frameCount = in.readInt();
        upTime = in.readInt();
    }

    public EddystoneTLMBeacon(Beacon beacon) {
        setBaseData(beacon);
        parseData();
    }

    @Override
    public void setRssi(int rssi) {
        updateSeen();
        if (mRssi != rssi) {
            mRssi = rssi;
            notifyRssiChanged();
        }
    }

    @Override
    public void parseData() {
        ByteBuffer buffer = ByteBuffer.wrap(mScanRecord);
        mRevision = (short) buffer.get(12);
        mBattery = buffer.getShort(13) * 0.001f;
        mTemperature = buffer.getShort(15) * 0.00390625f;
        frameCount = buffer.getInt(17);
        upTime = buffer.getInt(21);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(mRevision);
        parcel.writeInt(frameCount);
        parcel.writeInt(upTime);
    }

    public float getBattery() {
        return mBattery;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getUpTime() {
        return upTime;
    }

    public static final Parcelable.Creator<EddystoneTLMBeacon> CREATOR = new Parcelable.Creator<EddystoneTLMBeacon>() {

        public EddystoneTLMBeacon createFromParcel(Parcel in) {
            return new EddystoneTLMBeacon(in);
        }

        public EddystoneTLMBeacon[] newArray(int size) {
            return new EddystoneTLMBeacon[size];
        }

    };
}
