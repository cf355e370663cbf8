/*
 * Decodes an Eddystone URL frame: a scheme byte picks a prefix, and the following bytes are either
 * expansion codes for common domain suffixes or printable characters appended as they are. The
 * Beacon constructor parses before calculateRange, so transmit power is already set. Parcelling
 * stores the URL and the revision after the superclass data, and the Parcel constructor reads them
 * in the same order.
 */
package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.constants.BeaconType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A beacon in eddystone URL frame.
 * <p/>
 */
public class EddystoneURLBeacon extends Eddystone implements Parcelable {
    private static final String TAG = EddystoneURLBeacon.class.getSimpleName();

    /**
     * Indexed by the scheme byte at offset 13; any other value gives an empty prefix.
     */
    private String[] uriTypeStrings = {"http://www.", "https://www.", "http://", "https://", "urn:uuid:",};

    /**
     * Indexed by expansion codes 0 to 13, so code 0x07 appends ".com".
     */
    private String[] uriKeyStrings = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    private String mURL;

    public EddystoneURLBeacon() {
        setBeaconType(BeaconType.EDDYSTONE_URL_BEACON);
    }

    /**
     * Order must match writeToParcel: URL first, then the revision as an int.
     */
    public EddystoneURLBeacon(Parcel in) {
        super(in);
        mURL = in.readString();
        mRevision = (short) in.readInt();
    }

    public EddystoneURLBeacon(Beacon beacon) {
        setBaseData(beacon);
        parseData();
        calculateRange();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(mURL);
        parcel.writeInt(mRevision);
    }

    @Override
    public void parseData() {
        ByteBuffer buffer = ByteBuffer.wrap(mScanRecord);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // The length byte is signed, so a length above 127 arrives negative and shortens the loop
        // below.
        int pduLength = buffer.get(7);

        parseURLBeacon(buffer, pduLength);
    }

    public void parseURLBeacon(ByteBuffer buffer, int pduLength) {
        byte urlType = buffer.get(13);
        String url = (urlType >= 0 && urlType < uriTypeStrings.length) ? uriTypeStrings[urlType] : "";
        int lengthOfEddystoneHeader = 6;
        int urlStartPosition = 14;
        // The URL span is the PDU length minus the 6-byte header, capped at the buffer limit. For
        // example length 14 decodes bytes 14 to 21.
        int urlEndPosition = Math.min((urlStartPosition + pduLength) - lengthOfEddystoneHeader, buffer.limit());
        for (int i = urlStartPosition; i < urlEndPosition; i++) {
            byte urlInfo = buffer.get(i);
            // values below 0x20 are expansion codes for common URL suffixes
            if (urlInfo >= 0 && urlInfo < uriKeyStrings.length) {
                url += uriKeyStrings[urlInfo];
            } else if (urlInfo >= 0x20) {
                url += (char) urlInfo;
            }
        }
        mURL = url;
        // Signed transmit power at offset 12.
        mTxPower = buffer.get(12);
    }

    public String getURL() {
        return mURL;
    }

    public void readURL() {
        super.readEddystoneURL();
    }

    public static final Parcelable.Creator<EddystoneURLBeacon> CREATOR = new Parcelable.Creator<EddystoneURLBeacon>() {

        public EddystoneURLBeacon createFromParcel(Parcel in) {
            return new EddystoneURLBeacon(in);
        }

        public EddystoneURLBeacon[] newArray(int size) {
            return new EddystoneURLBeacon[size];
        }

    };
}
