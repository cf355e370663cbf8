/*
 * Decodes motion advertisements from the scan record into six 12-bit event counters and three
 * signed 12-bit acceleration values scaled by 1/256. The Parcel constructor reads nothing of its
 * own: it relies on super(in) for the base data and parses again, which matches writeToParcel
 * writing only the superclass part. Accelerometer setup is forwarded to the shared
 * BeaconConfigurationHelper for this beacon's device.
 */
package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.parameters.AccelerometerParameters;
import com.bratavio.beeks.sdk.parameters.IntervalTxPowerParameters;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;

public class MotionBeacon extends ConfigurableBeacon {

    /**
     * Each acceleration is a raw signed value from -2048 to 2047 divided by 256, so it lies
     * between -8.0 and about 7.996.
     */
    private double xAxisAcceleration;
    private double yAxisAcceleration;
    private double zAxisAcceleration;
    /**
     * Six values from 0 to 4095; the getter returns this array itself, so callers that change it
     * change this beacon's state.
     */
    private int[] eventCounter;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
    }

    public MotionBeacon(Parcel in) {
        super(in);
        parseData();
    }

    public MotionBeacon(Beacon beacon) {
        setBaseData(beacon);
        parseData();
    }

    private void parseData() {
        // Reads indexes up to 22, so the record must hold at least 23 bytes. For the counters,
        // with value[9]=0x34 and value[15]=0x12, ev[0]=0x34+0x100=308 and ev[1] uses the low
        // nibble 0x2 as bits 8 to 11.
        byte[] value = getScanRecord();
        int i;
        int[] ev = new int[9];
        // six 12-bit event counters: low byte plus a shared nibble byte
        for (i = 0; i < 6; i += 2) {
            ev[i] = (value[i + 9] & 0xff) + ((value[i / 2 + 15] & 0xf0) << 4);
            ev[i + 1] = (value[i + 10] & 0xff) + ((value[i / 2 + 15] & (0xf)) << 8);
        }
        // signed 12-bit acceleration values, sign-extended by the arithmetic shift
        ev[6] = ((value[18] & 0xff) << 24) | ((value[21] & 0xf0) << 16);
        ev[7] = ((value[19] & 0xff) << 24) | ((value[21] & (0xf)) << 20);
        ev[8] = ((value[20] & 0xff) << 24) | ((value[22] & 0xf0) << 16);
        // Example: value[18]=0xFF and a high nibble 0xF give 0xFFF00000, which shifts to -1, or
        // -0.0039 after scaling; value[18]=0x01 and nibble 0 give 16, or 0.0625.
        ev[6] = ev[6] >> 20;
        ev[7] = ev[7] >> 20;
        ev[8] = ev[8] >> 20;
        eventCounter = new int[6];
        for (i = 0; i < 6; i++) {
            eventCounter[i] = ev[i];
        }

        xAxisAcceleration = (ev[6] / 256.0);
        yAxisAcceleration = (ev[7] / 256.0);
        zAxisAcceleration = (ev[8] / 256.0);
    }

    /**
     * Passes the raw configuration bytes straight to the helper in this order, together with this
     * beacon's device.
     */
    public void setAccelerometerConfiguration(byte flags, byte motionDetectMode, byte motionDetectThreshold, byte motionDetectEventDebouce, byte transientDetectMode, byte transientDetectThreshold, byte transientDetectEventDebounce, byte dataRate, byte axis_selection) {
        BeaconConfigurationHelper.getInstance().setAccelConfig(getDevice(), flags, motionDetectMode, motionDetectThreshold, motionDetectEventDebouce, transientDetectMode, transientDetectThreshold, transientDetectEventDebounce, dataRate, axis_selection);
    }

    /**
     * Same target as the raw-byte overload, but it takes the interval, transmit power and
     * accelerometer settings as parameter objects.
     */
    public void setAccelerometerConfiguration(IntervalTxPowerParameters intervalTxPowerParameters, AccelerometerParameters accelerometerParameters) {
        BeaconConfigurationHelper.getInstance().configureAccelerometer(getDevice(), intervalTxPowerParameters, accelerometerParameters);
    }

    public int[] getEventCounter() {
        return eventCounter;
    }

    public double getxAxisAcceleration() {
        return xAxisAcceleration;
    }

    public double getyAxisAcceleration() {
        return yAxisAcceleration;
    }

    public double getzAxisAcceleration() {
        return zAxisAcceleration;
    }

    public static final Parcelable.Creator<MotionBeacon> CREATOR = new Parcelable.Creator<MotionBeacon>() {

        public MotionBeacon createFromParcel(Parcel in) {
            return new MotionBeacon(in);
        }

        public MotionBeacon[] newArray(int size) {
            return new MotionBeacon[size];
        }

    };
}
