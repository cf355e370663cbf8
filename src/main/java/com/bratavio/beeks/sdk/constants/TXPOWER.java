/*
 * Names the nine transmit-power step codes: 0x00 through 0x07 cover -30 dB to +4 dB, and 0x08
 * selects automatic adjustment.
 */
package com.bratavio.beeks.sdk.constants;

public class TXPOWER {
	 public static final byte NEG_30_DB = 0x00;  // -30dB
	 public static final byte NEG_20_DB = 0x01;  // -20dB
	 public static final byte NEG_16_DB = 0x02;  // -16dB
	 public static final byte NEG_12_DB = 0x03;  // -12dB
	 public static final byte NEG_8_DB = 0x04;  // -8dB
	 public static final byte NEG_4_DB = 0x05;  // -4dB
	 public static final byte ZERO_DB = 0x06;  // -0dB
	 public static final byte POS_4_DB = 0x07;  // +4dB
	 /**
	  * Same values as the CON_POWER_ constants in CombinedServiceValue.
	  */
	 public static final byte AUTO_SIGNAL_ADJUSTMENT = 0x08 ;
}
