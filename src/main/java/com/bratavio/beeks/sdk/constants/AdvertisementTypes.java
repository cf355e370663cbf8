/*
 * Byte codes for advertisement frame types, grouped under SBEACON_V2 with a motion code, then
 * iBeacon, then three Eddystone frame kinds.
 */
package com.bratavio.beeks.sdk.constants;

public class AdvertisementTypes {

	/* SBEACON_V2 */
	public static final byte BCN_ADV_TYPE_SBEACON_V2					= 0x01;
	public static final byte BCN_ADV_TYPE_SBEACON_V2_LIGHT				= 0x07;
	public static final byte BCN_ADV_TYPE_MOTION 						= 0x03;

	public static final byte BCN_ADV_TYPE_IBEACON 						= 0x02;

	public static final byte BCN_ADV_TYPE_EDDYSTONE_URL 				= 0x0A;
    public static final byte BCN_ADV_TYPE_EDDYSTONE_UID 				= 0x0C;
	public static final byte BCN_ADV_TYPE_EDDYSTONE_TLM 				= 0x0D;

}
