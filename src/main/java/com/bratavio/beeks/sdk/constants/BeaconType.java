/*
 * Enumerates beacon kinds, each with a fixed identifying string returned by getStringType, and
 * passes them through Parcels by ordinal.
 */
package com.bratavio.beeks.sdk.constants;

import android.os.Parcel;
import android.os.Parcelable;

public enum BeaconType implements Parcelable {

	I_BEACON ("02 01 06 1a ff 4c 00 02 15"),
	S_BEACON ("bec26202-a8d8-4a94-80fc-9ac1de37daa6"),
	CONFIGURABLE_BEACON (""),
	EDDYSTONE ("AAFE"),
	EDDYSTONE_UID_BEACON ("0x00"),
	EDDYSTONE_TLM_BEACON ("0x20"),
	EDDYSTONE_URL_BEACON ("0x10"),
	MOTION ("02 01 06 03 02 04 18 17 FF F9"),
	;

	private String mType;

	BeaconType (String type) {
		mType = type;
	}

	public String getStringType() {
		return mType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the ordinal is written. Reordering the constants changes what an existing parcel
		// decodes to, and createFromParcel throws when the number is outside values().
		dest.writeInt(this.ordinal());
	}

	public static final Creator<BeaconType> CREATOR = new Creator<BeaconType>() {
		@Override
		public BeaconType createFromParcel(Parcel in) {
			return BeaconType.values()[in.readInt()];
		}

		@Override
		public BeaconType[] newArray(int size) {
			return new BeaconType[size];
		}
	};
}
