package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.constants.BeaconType;

/**
 * A beacon in Eddystone frame, the base of the UID, URL and TLM frames. Built as it is for a
 * frame of another type, which carries nothing read here.
 * <p/>
 */
public class Eddystone extends ConfigurableBeacon implements Parcelable {

    /**
     * Only this constructor sets EDDYSTONE; the others leave the type to the parcel or to
     * setBaseData.
     */
    public Eddystone() {
        setBeaconType(BeaconType.EDDYSTONE);
    }

    public Eddystone(Parcel in) {
        super(in);
    }

    /**
     * Copies the scanned beacon's data but does not parse; the frame-type subclass calls
     * parseData.
     */
    public Eddystone(Beacon beacon) {
        setBaseData(beacon);
    }

    /**
     * Reads the frame's values from the scan record; each frame type parses its own.
     */
    public void parseData() {
    }

    public static final Parcelable.Creator<Eddystone> CREATOR = new Parcelable.Creator<Eddystone>() {

        public Eddystone createFromParcel(Parcel in) {
            return new Eddystone(in);
        }

        public Eddystone[] newArray(int size) {
            return new Eddystone[size];
        }

    };
}
