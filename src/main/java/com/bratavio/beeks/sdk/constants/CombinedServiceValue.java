/*
 * Holds the parameter bytes placed inside combined-service commands: alert output modes,
 * disconnect modes, RSSI reporting options, connection transmit-power steps, beacon advertising
 * types, and the encryption sub-commands with their four-byte tokens. Values from different groups
 * overlap, so each is meaningful only beside the command it belongs to.
 */
package com.bratavio.beeks.sdk.constants;

public class CombinedServiceValue {
    // ALERT COMMAND MODES
    public static final byte ALERT_LEVEL_LED_ONLY = (byte) 0x01;
    public static final byte ALERT_LEVEL_BUZZER_ONLY = (byte) 0x02;
    /**
     * Equals LED_ONLY | BUZZER_ONLY, that is 0x01 | 0x02.
     */
    public static final byte ALERT_LEVEL_BOTH_LED_AND_BUZZER = (byte) 0x03;

    // CONNECTION SETTINGS MODES
    public static final byte FORCE_DISCONNECT = (byte) 0xAA;
    public static final byte NORMAL_DISCONNECT = (byte) 0x55;

    // RSSI FORMAT for CON_SETTINGS
    public static final byte OLD_RSSI_FORMAT = (byte) 0x00;
    public static final byte NEW_RSSI_FORMAT = (byte) 0x01;

    // CON_SETTINGS (for Advertisements)
    public static final byte ENABLE_SEND_RSSI_VALUE_IN_NAME = (byte) 0x03;
    public static final byte DISABLE_SEND_RSSI_VALUE_IN_NAME = (byte) 0x04;

    // Power(dBm) value
    public static final byte CON_POWER_MINUS_30DB = (byte) 0x00;  // -30dB
    public static final byte CON_POWER_MINUS_20DB = (byte) 0x01;  // -20dB
    public static final byte CON_POWER_MINUS_16DB = (byte) 0x02;  // -16dB
    public static final byte CON_POWER_MINUS_12DB = (byte) 0x03;  // -12dB
    public static final byte CON_POWER_MINUS_8DB = (byte) 0x04;  // -8dB
    public static final byte CON_POWER_MINUS_4DB = (byte) 0x05;  // -4dB
    public static final byte CON_POWER_MINUS_0DB = (byte) 0x06;  // 0dB
    public static final byte CON_POWER_PLUS_4DB = (byte) 0x07;  // +4dB
    /**
     * One past the last fixed step, 0x07.
     */
    public static final byte CON_POWER_AUTO_ADJUST = (byte) 0x08;


    // DELETE TEMPERATURE LOG
    public static final byte DELETE_TEMPERATURE_LOG = (byte) 0xFF;

    // Advertising types
    public static final byte BCN_ADV_TYPE_LEGACY = (byte) 0x00;
    public static final byte BCN_ADV_TYPE_SBCNV2 = (byte) 0x01;
    public static final byte BCN_ADV_TYPE_IBEACON = (byte) 0x02;
    public static final byte BCN_ADV_TYPE_ACCEL_MOTION = (byte) 0x03;
    public static final byte BCN_ADV_TYPE_ACCEL_SPEC = (byte) 0x04;
    public static final byte BCN_ADV_TYPE_DV_DATA = (byte) 0x05;
    public static final byte BCN_ADV_TYPE_IBEACON_LINK = (byte) 0x06;
    public static final byte BCN_ADV_TYPE_SBCNV2_LIGHT = (byte) 0x07;


    // encryption
    public static final byte CSVC_ENC_CMD_START_ENC = 0x00;
    public static final byte CSVC_ENC_CMD_REQUIRE_ENC = 0x01;
    public static final byte CSVC_ENC_CMD_STOP_ENC = 0x02;
    public static final byte CSVC_ENC_CMD_USER_KEY = 0x03;

    /**
     * Final fixes only the array reference. The elements can still be written, and every user
     * shares this one array.
     */
    public static final byte CSVC_ENC_CMD_REQUIRE_ENC_ENABLE_TOKEN[] = { 0x67, 0x45, 0x23, 0x01 };
    public static final byte CSVC_ENC_CMD_REQUIRE_ENC_DISABLE_TOKEN[] = { 0x10, 0x32, 0x54, 0x76 };
}
