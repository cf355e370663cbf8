package com.bratavio.beeks.sdk.domainobjects;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.interfaces.OnBeaconChangeListener;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base of every beacon: the device and advertisement it was seen with, the values parsed from
 * it, and the other frame types the same device sends (associations, keyed by type).
 * <p/>
 * Associations and change listeners stay in this process; they are not parcelled.
 */
public class Beacon implements Parcelable {

    private BluetoothDevice mDevice;
    protected byte[] mScanRecord;
    protected int mRssi;
    private BeaconType mBeaconType;
    protected int mTxPower;
    protected float mBattery;
    protected float mTemperature;
    /**
     * mRevision is not parcelled, so a beacon read from a Parcel has revision 0.
     */
    protected short mRevision;
    private Range mRange = Range.UNKNOWN;
    // System.currentTimeMillis() of the last sighting
    private long mLastSeen;
    private ConcurrentHashMap<BeaconType, Beacon> mAssociations = new ConcurrentHashMap<BeaconType, Beacon>();
    private ArrayList<OnBeaconChangeListener> mListeners = new ArrayList<OnBeaconChangeListener>();

    public Beacon() {
    }

    /**
     * The read order must match writeToParcel field for field.
     */
    public Beacon(Parcel in) {
        mDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mScanRecord = in.createByteArray();
        mRssi = in.readInt();
        mBeaconType = in.readParcelable(BeaconType.class.getClassLoader());
        mTxPower = in.readInt();
        mBattery = in.readFloat();
        mTemperature = in.readFloat();
        mRange = (Range) in.readSerializable();
        mLastSeen = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(mDevice, flags);
        parcel.writeByteArray(mScanRecord);
        parcel.writeInt(mRssi);
        parcel.writeParcelable(mBeaconType, flags);
        parcel.writeInt(mTxPower);
        parcel.writeFloat(mBattery);
        parcel.writeFloat(mTemperature);
        parcel.writeSerializable(mRange);
        parcel.writeLong(mLastSeen);
    }

    /**
     * Takes over the sighting of a plain beacon, which the subclasses then parse.
     */
    protected void setBaseData(Beacon beacon) {
        mDevice = beacon.mDevice;
        // The scan record array is shared with the source beacon, not copied.
        mScanRecord = beacon.mScanRecord;
        mRssi = beacon.mRssi;
        mBeaconType = beacon.mBeaconType;
        mTxPower = beacon.mTxPower;
        mBattery = beacon.mBattery;
        mTemperature = beacon.mTemperature;
        mRevision = beacon.mRevision;
        mRange = beacon.mRange;
        mLastSeen = beacon.mLastSeen;
    }

    /**
     * Estimates the distance from the TX power (the RSSI expected at 1 m) and the RSSI, and sorts
     * it into a range: below 0.5 m IMMEDIATE, below 4 m NEAR, else FAR. Without either value the
     * range is UNKNOWN.
     */
    protected void calculateRange() {
        // A TX power or RSSI of 0 counts as missing.
        if (mTxPower == 0 || mRssi == 0) {
            mRange = Range.UNKNOWN;
        } else {
            // With TX power -59: RSSI -75 gives 10^0.8, about 6.3 m (FAR); RSSI -59 gives 1 m
            // (NEAR); RSSI -50 gives about 0.35 m (IMMEDIATE).
            double distance = Math.pow(10d, (mTxPower - mRssi) / 20d);
            if (distance < 0.5) {
                mRange = Range.IMMEDIATE;
            } else if (distance < 4.0) {
                mRange = Range.NEAR;
            } else {
                mRange = Range.FAR;
            }
        }
    }

    protected void updateSeen() {
        mLastSeen = System.currentTimeMillis();
    }

    protected void notifyRssiChanged() {
        for (OnBeaconChangeListener listener : mListeners) {
            listener.onRssiChanged(this, mRssi);
        }
    }

    /**
     * Every sighting counts as seen; listeners hear only of a changed value.
     */
    public void setRssi(int rssi) {
        // Every sighting updates the last-seen time, even when the RSSI has not changed.
        updateSeen();
        if (mRssi != rssi) {
            mRssi = rssi;
            notifyRssiChanged();
        }
    }

    public int getRssi() {
        return mRssi;
    }

    public long getLastSeen() {
        return mLastSeen;
    }

    /**
     * A beacon that was never seen has mLastSeen 0, so this returns the whole current epoch time
     * in ms.
     */
    public long getTimeSinceLastSeen() {
        return System.currentTimeMillis() - mLastSeen;
    }

    public void addAssociation(Beacon beacon) {
        // One association per type; a later beacon of the same type replaces the earlier one.
        mAssociations.put(beacon.getBeaconType(), beacon);
    }

    /**
     * Takes this beacon out of the maps of the beacons associated with it. Its own map is kept,
     * so the caller can still pick one of them to take its place.
     */
    public void removeSelfFromAssociations() {
        // Removes whatever entry is stored under this beacon's type, even if it belongs to another
        // beacon of that type.
        for (Beacon beacon : mAssociations.values()) {
            beacon.getAssociations().remove(getBeaconType());
        }
    }

    public boolean hasAssociations() {
        return !mAssociations.isEmpty();
    }

    public ConcurrentHashMap<BeaconType, Beacon> getAssociations() {
        return mAssociations;
    }

    public void addOnBeaconChangeListener(OnBeaconChangeListener listener) {
        mListeners.add(listener);
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void setDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }

    public void setScanRecord(byte[] scanRecord) {
        mScanRecord = scanRecord;
    }

    public BeaconType getBeaconType() {
        return mBeaconType;
    }

    public void setBeaconType(BeaconType beaconType) {
        mBeaconType = beaconType;
    }

    public float getTemperature() {
        return mTemperature;
    }

    public Range getRange() {
        return mRange;
    }

    /**
     * Two lower-case digits per byte: {0x0A, (byte) 0xFF} gives "0aff"; an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {

        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }

    };
}
