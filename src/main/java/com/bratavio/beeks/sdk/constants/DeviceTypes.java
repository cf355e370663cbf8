/*
 * Maps hardware model names to integer type codes, with 0xff for an unknown model.
 */
package com.bratavio.beeks.sdk.constants;

public class DeviceTypes {
    public static final int UNKNOWN = 0xff;

    public static final int TAG_24MM = 0x01;
    public static final int TAG_27MM = 0x02;
    public static final int TAG_AA = 0x03;
    public static final int TAG_HQ = 0x10;

    /**
     * Each code is 0x20 plus the matching tag code: TAG_24MM 0x01 gives 0x21, and TAG_AA 0x03
     * gives TAGG_CCAA 0x23.
     */
    public static final int TAG_CC24MM = 0x21;
    public static final int TAG_CC27MM = 0x22;
    public static final int TAGG_CCAA = 0x23;
    
    public static final int USB = 0x26;
    public static final int NANO_USB = 0x27;
    public static final int BLE_2_WIFI = 0x28;
}
