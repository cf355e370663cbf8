package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;

/**
 * A beacon in iBeacon frame: proximity uuid, major, minor and the measured power at 1 m.
 * <p/>
 */
public class IBeacon extends Beacon implements Parcelable {
    private String mUuid;
    private int mMajor;
    private int mMinor;

    /**
     * Re-parses uuid, major and minor from the restored scan record instead of parcelling them;
     * the range is not recalculated here.
     */
    public IBeacon(Parcel in) {
        super(in);
        parseData();
    }

    /**
     * Parse first, so mTxPower holds this frame's measured power before the range is worked out.
     */
    public IBeacon(Beacon beacon) {
        setBaseData(beacon);
        parseData();
        calculateRange();
    }

    private void parseData() {
        // the frame follows the 9-byte iBeacon prefix: uuid, major, minor, measured power
        ByteBuffer buffer = ByteBuffer.wrap(mScanRecord);
        byte[] uuid = new byte[16];
        System.arraycopy(mScanRecord, 9, uuid, 0, 16);
        mUuid = bytesToHex(uuid);
        // The mask keeps major unsigned: bytes 80 01 give 0x8001 = 32769, not -32767.
        mMajor = buffer.getShort(25) & 0xFFFF;
        mMinor = buffer.getShort(27) & 0xFFFF;
        // Signed byte: 0xC5 reads as -59 dBm.
        mTxPower = buffer.get(29);
    }

    /**
     * @return the proximity uuid as 32 lower-case hex digits without dashes
     */
    public String getUuid() {
        return mUuid;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public static final Parcelable.Creator<IBeacon> CREATOR = new Parcelable.Creator<IBeacon>() {

        public IBeacon createFromParcel(Parcel in) {
            return new IBeacon(in);
        }

        public IBeacon[] newArray(int size) {
            return new IBeacon[size];
        }

    };
}
