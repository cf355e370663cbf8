/*
 * Decodes an Eddystone UID frame into a 10-byte namespace, a 6-byte instance ID, a hyphenated hex
 * UID string and the transmit power. The Beacon constructor copies base data, parses, and only
 * then calls calculateRange, so mTxPower is set before the range step runs. Parcelling writes the
 * UID string and both byte arrays after the superclass data, and the Parcel constructor reads them
 * back in that order.
 */
package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.constants.BeaconType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A beacon in Eddystone UID frame.
 * <p/>
 */
public class EddystoneUIDBeacon extends Eddystone implements Parcelable {
    /**
     * mUID holds the 16 ID bytes as 32 uppercase hex digits grouped 8-4-4-4-12.
     */
    private String mUID;
    /**
     * Pre-sized so the Parcel constructor can fill them with readByteArray, which requires the
     * stored length to equal the array length; parseData keeps the same 10 and 6 sizes.
     */
    private byte[] mNameSpace = new byte[10];
    private byte[] mInstanceId = new byte[6];

    public EddystoneUIDBeacon() {
        setBeaconType(BeaconType.EDDYSTONE_UID_BEACON);
    }

    public EddystoneUIDBeacon(Parcel in) {
        super(in);
        mUID = in.readString();
        in.readByteArray(mNameSpace);
        in.readByteArray(mInstanceId);
    }

    public EddystoneUIDBeacon(Beacon beacon) {
        // setBaseData must come first because parseData reads mScanRecord from it.
        setBaseData(beacon);
        parseData();
        calculateRange();
    }

    @Override
    public void parseData() {
        ByteBuffer buffer = ByteBuffer.wrap(mScanRecord);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytesOrdered = buffer.array();

        byte[] uidArray = new byte[16];

        System.arraycopy(bytesOrdered, 13, uidArray, 0, 16);

        mNameSpace = new byte[10];
        System.arraycopy(uidArray, 0, mNameSpace, 0, 10);

        mInstanceId = new byte[6];
        System.arraycopy(uidArray, 10, mInstanceId, 0, 6);

        String u = "";
        for (byte b : uidArray) {
            u += String.format("%02X", b);
        }

        mTxPower = buffer.get(12);
        mUID = u.replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(mUID);
        parcel.writeByteArray(mNameSpace);
        parcel.writeByteArray(mInstanceId);
    }

    public String getUID() {
        return mUID;
    }

    /**
     * Delegates to the superclass UID read.
     */
    public void readUID() {
        super.readEddystoneUID();
    }

    public byte[] getNameSpace() {
        return mNameSpace;
    }

    public byte[] getInstanceId() {
        return mInstanceId;
    }

    public static final Parcelable.Creator<EddystoneUIDBeacon> CREATOR = new Parcelable.Creator<EddystoneUIDBeacon>() {

        public EddystoneUIDBeacon createFromParcel(Parcel in) {
            return new EddystoneUIDBeacon(in);
        }

        public EddystoneUIDBeacon[] newArray(int size) {
            return new EddystoneUIDBeacon[size];
        }

    };
}
