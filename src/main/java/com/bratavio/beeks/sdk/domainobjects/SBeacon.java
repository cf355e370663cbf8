/*
 * Represents an encoded-message beacon: the decoder finds the payload marker in the scan record,
 * then reads an 8-byte ID, battery, temperature and transmit power at fixed offsets from it. Most
 * public methods only forward to the configurable-beacon superclass, and setIntervalTxPower fixes
 * the frame type to the sBeacon v2 advertisement type. As in the other beacons, the Parcel
 * constructor parses the scan record again instead of storing decoded fields.
 */
package com.bratavio.beeks.sdk.domainobjects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.constants.AdvertisementTypes;
import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;

import java.math.BigInteger;
import java.util.UUID;

/**
 * A beacon class for encoded messages
 * <p/>
 */
public class SBeacon extends ConfigurableBeacon implements Parcelable {

    private static final String TAG = SBeacon.class.getSimpleName();
    /**
     * The ID as hex text, or "N/A" when the payload type byte is neither 1 nor 3.
     */
    private String mSid;

    public SBeacon() {
        super();
        setBeaconType(BeaconType.S_BEACON);
    }

    public void setBeaconConfigurationListener(BeaconConfigurationListener configListener) {
        super.setBeaconConfigurationListener(configListener);
    }

    /**
     * Connection and the read and set calls below go through the superclass; results are
     * presumably delivered to the listener set above.
     */
    public void connect(Context context, String password) {
        super.connect(context, password);
    }

    public void alert(boolean isLedOn, boolean isBuzzerOn) {
        super.alert(isLedOn, isBuzzerOn);
    }

    public void readTemperature() {
        super.readTemperature();
    }

    public void readStatus() {
        super.readDeviceStatus();
    }

    public void setIBeaconUUID(UUID uuid) {
        super.setIBeaconUUID(uuid);
    }

    public void readIBeaconUUID() {
        super.readIBeaconUUID();
    }

    public void readIBeaconMajorMinor() {
        super.readIBeaconMajorMinor();
    }

    public void setIBeaconMajorMinor(int major, int minor) {
        super.setIBeaconMajorMinor(major, minor);
    }

    /**
     * Always configures the sBeacon v2 frame type; the other arguments pass through unchanged.
     */
    public void setIntervalTxPower(byte txPowerIntervalInLowPowerMode, byte txPowerInStandbyMode, float txPowerIntervalInLowPowerModeInS, float txPowerIntervalInStandbyModeInS) {
        super.setFrameTypeIntervalTxPower(AdvertisementTypes.BCN_ADV_TYPE_SBEACON_V2, txPowerIntervalInLowPowerMode, txPowerInStandbyMode, txPowerIntervalInLowPowerModeInS, txPowerIntervalInStandbyModeInS);
    }

    public void enableDataLog(int tempLogIntervalInMinute, int luxLogIntervalInMinute, int accelerationLogIntervalInSecond) {
        super.enableDataLog(tempLogIntervalInMinute, luxLogIntervalInMinute, accelerationLogIntervalInSecond);
    }

    public void readDataLog() {
        super.readDataLog();
    }

    public void disconnect() {
        super.disconnect();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
    }

    public SBeacon(Parcel in) {
        // Relies on super(in) to restore the scan record that parseData reads.
        super(in);
        parseData();
    }

    public SBeacon(Beacon beacon) {
        setBaseData(beacon);
        parseData();
    }

    private void parseData() {
        // The loop bound keeps sIndex+18 inside the array. If no marker is found, sIndex stays 0
        // and the fields are read from the start of the record, and a record under 19 bytes fails
        // on the first read.
        byte[] bytes = getScanRecord();
        int sIndex = 0;
        // locate the 0xF9 0x00 marker that starts the sBeacon payload
        for (int i = 0; i + 18 < bytes.length; i++) {
            if ((bytes[i] & 0xFF) == 249 && (bytes[i + 1] & 0xFF) == 0x0) {
                sIndex = i;
                break;
            }
        }

        if ((bytes[sIndex + 2] & 0xFF) == 0x1 || ((bytes[sIndex + 2] & 0xFF) == 0x03)) {

            byte[] sTemp = new byte[8];
            byte[] s = new byte[8];

            System.arraycopy(bytes, sIndex + 3, sTemp, 0, 8);

            // the sid is transmitted in reversed byte order
            for (int i = 0, j = 7; i < 8; i++, j--) {
                s[i] = sTemp[j];
            }

            mSid = bytesToHex(s);
        } else {
            mSid = "N/A";
        }

        // Converts the unsigned raw byte to volts: a raw 180 gives (1800 + 1200) / 1000 = 3.0, so
        // the range is 1.2 to 3.75.
        mBattery = (mScanRecord[sIndex + 16] & 0xFF);
        mBattery = (mBattery * 10.0f + 1200.0f) / 1000.0f;

        // Unsigned 0 to 255, with no scaling applied.
        mTemperature = mScanRecord[sIndex + 17] & 0xFF;

        mTxPower = mScanRecord[sIndex + 18] & 0xFF;
        // Simplifies to 20 - (raw % 85): raw 0 gives 20, raw 90 gives 15, and values span 20 down
        // to -64.
        mTxPower = -(20 + mTxPower % 0x55) + 40;
    }

    public String getsId() {
        return mSid;
    }

    /**
     * Reads the hex ID as a non-negative number and returns it in decimal, for example
     * "00000000000000FF" gives "255". Returns null when the ID is unset or "N/A".
     */
    public String getDecimalStringsId() {
        String iID = null;

        if (mSid != null && !"N/A".equals(mSid)) {
            BigInteger b = new BigInteger(mSid, 16);
            iID = b.toString();
        }

        return iID;
    }

    public float getBattery() {
        return mBattery;
    }

    public float getTemperatureFromScanRecord() {
        return mTemperature;
    }

    public static final Parcelable.Creator<SBeacon> CREATOR = new Parcelable.Creator<SBeacon>() {

        public SBeacon createFromParcel(Parcel in) {
            return new SBeacon(in);
        }

        public SBeacon[] newArray(int size) {
            return new SBeacon[size];
        }

    };
}
