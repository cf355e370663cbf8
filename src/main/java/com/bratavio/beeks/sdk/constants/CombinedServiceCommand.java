/*
 * Collects the one-byte codes of the combined service: request codes grouped by feature,
 * sub-command and data-type bytes used with the data log and beacon settings, and the reply codes
 * the device sends back. Every member is a static final byte, so the class carries no state.
 * Literals above 0x7f are cast to byte and become negative in Java (0x81 is -127), so compare them
 * with raw bytes, or mask both sides with 0xff once a received byte has been widened to int.
 */
package com.bratavio.beeks.sdk.constants;

public class CombinedServiceCommand {
    // ALERT
    public static final byte ALERT = (byte) 0x01;
    public static final byte ALERT_LL = (byte) 0x02;
    public static final byte ALERT_TIMEOUT = (byte) 0x03;

    // CONNECTION
    public static final byte CON_SETTINGS = (byte) 0x04;
    public static final byte LATENCY_OVERRIDE = (byte) 0x05;
    public static final byte LATENCY_RSSI_CTRL = (byte) 0x06;
    public static final byte LATENCY_OFF = (byte) 0x07;
    public static final byte CON_WATCHER = (byte) 0x08;
    public static final byte POWER_OFF_TIMER = (byte) 0x09;
    public static final byte CHQ_SETTINGS = (byte) 0x0a;         // Channel Quality Settings

    // ENCRYPTION
    public static final byte AUTH_KEY = (byte) 0x0b;

    // FIRMWARE LOAD
    public static final byte FWLOAD_LIST = (byte) 0x0c;
    /**
     * The firmware-load codes run 0x0c to 0x0f in order, and their replies at 0x8c to 0x8f keep
     * the same low four bits.
     */
    public static final byte FWLOAD_DATA = (byte) 0x0d;
    public static final byte FWLOAD_COMMAND = (byte) 0x0e;
    public static final byte FWLOAD_STATUS = (byte) 0x0f;

    // DEVICE INFO
    public static final byte SYSTEM_TIME = (byte) 0x10;
    public static final byte TEMPERATURE = (byte) 0x11;
    public static final byte BATTERY = (byte) 0x12;

    // BEEKS
    public static final byte NAME = (byte) 0x13;
    public static final byte MELODY = (byte) 0x14;
    public static final byte CON_POWER = (byte) 0x15;
    public static final byte CONNECT_CON_UPDATE = (byte) 0x16;
    public static final byte RSSI_CAL = (byte) 0x17;

    public static final byte RSSI_CAL_IC = (byte) 0x18;
    public static final byte ADV_SETTINGS = (byte) 0x19;    // Advanced Settings

    // USER-ADV-DATA
    public static final byte USER_ADV_DATA = (byte) 0x1a;
    public static final byte USER_ADV_KEY = (byte) 0x1b;
    public static final byte DEVICE_ID = (byte) 0x1c;

    public static final byte ADV_RSSI_SETTINGS = (byte) 0x1d;        // Advanced RSSI Settings

    // OTHERS
    public static final byte CLOSE_CONNECTION = (byte) 0x1e;
    public static final byte DATA_TEMPERATURE_COMMAND = (byte) 0x1f;
    public static final byte TEMPERATURE_LOG = (byte) 0x1f;
    public static final byte PAIRING_RSSI = (byte) 0x20;
    public static final byte TEMPERATURE_CAL = (byte) 0x21;
    public static final byte DEV_AUTH_KEY = (byte) 0x22;     // DEV Auth Key

    // USER ADV
    public static final byte USER_ADV_COUNTERS = (byte) 0x23;
    public static final byte USER_ADV_ADDR_LIST = (byte) 0x24;
    public static final byte USER_ADV_SCAN_TIME = (byte) 0x25;
    public static final byte BATTERY_TYPE = (byte) 0x26;

    // VALUE SECTION - FOR PRIVACY
    public static final byte PRIVACY_FLAG = (byte) 0x27;

    // Ctrl3PartTestTool
    public static final byte CRA_DATA = (byte) 0x28;
    public static final byte BEACON_ADV = (byte) 0x29;

    // DATA LOGGING - 0x2b is DATA_LOG
    public static final byte DATA_LOG = (byte) 0x2b;
    /**
     * Sub-commands of DATA_LOG. Their values 0x01 to 0x05 are also ALERT through LATENCY_OVERRIDE,
     * so the table a byte belongs to comes from where it sits in the message, not from the byte
     * itself.
     */
    public static final byte DATA_LOG_INFO = (byte) 0x01;         // WRITE AND  NOTIFY, R
    public static final byte DATA_LOG_CONFIG = (byte) 0x02;       // WRITE, NOTIFY, R - 6 bytes:
    public static final byte DATA_LOG_START = (byte) 0x03;        // WRITE ONLY notifies DATA_LOG_INFO
    public static final byte DATA_LOG_READ = (byte) 0x04;         // WRITE ONLY notifies DATA_LOG_INFO
    public static final byte DATA_LOG_CLEAR = (byte) 0x05;        // WRITE ONLY notifies DATA_LOG_INFO

    // Data types for DATA_LOG
    public static final byte DATA_LOG_TEMPERATURE = (byte) 0x00;      // Not used from SW
    /**
     * Data-type codes are not consecutive (0x00, 0x13, 0x05), so match them by name rather than by
     * range.
     */
    public static final byte DATA_LOG_ACCEL_XYZ_16 = (byte) 0x13;     // Accel X Y Z
    public static final byte DATA_LOG_LIGHT_RAW_24 = (byte) 0x05;

    // GPS BEHAVIOR
    public static final byte GPS_BROADCAST_KEY = (byte) 0x41;
    /**
     * The four GPS codes span 0x40 to 0x43, and GPS_ENABLE has the lowest value even though it is
     * listed last.
     */
    public static final byte GPS_CFG = (byte) 0x42;
    public static final byte GPS_ENABLE = (byte) 0x40;
    public static final byte GPS_LOG = (byte) 0x43;


    // ACCEL CONFIG
    public static final byte ACCEL_CONFIG = (byte) 0x32;


    // ENCRYPTION SETUP
    public static final byte ENCRYPTION_SETUP = (byte) 0x7a;      // CSVC ENC CMD


    // CEMU
    public static final byte CEMU_KEY = (byte) 0x30;
    public static final byte CEMU_DATA = (byte) 0x31;


    // Command Values Add, ch_mask is optional
    public static final byte BCN_CMD_IBEACON_UUID = (byte) 0x10;
    /**
     * Beacon configuration sub-command values. 0x10 and 0x11 here are also SYSTEM_TIME and
     * TEMPERATURE, so a byte's meaning depends on which command carries it.
     */
    public static final byte BCN_CMD_IBEACON_MAJOR_MINOR = (byte) 0x11;

    public static final byte BCN_CMD_CYCLE_TXPOWER = (byte) 0x01;              // ADV_INTERVAL/ADV_TXPOWER 4 bytes:
    public static final byte BCN_CMD_RSP_TYPES = (byte) 0x02;                // ADV_RSP_TYPE 1 byte

    public static final byte BCN_CMD_SBEACON_CFG = (byte) 0x08;

    public static final byte BCN_CMD_INTERVAL_TXPOWER = (byte) 0x01;
    /**
     * URI and Eddystone codes run consecutively from 0x20 to 0x24.
     */
    public static final byte BCN_CMD_URI_DATA = (byte) 0x20;
    public static final byte BCN_CMD_EDDYSTONE_UID = (byte) 0x21;
    public static final byte BCN_CMD_EDDYSTONE_DATA = (byte) 0x22;
    public static final byte BCN_CMD_EDDYSTONE_EID_DATA = (byte) 0x23;
    public static final byte BCN_CMD_EDDYSTONE_RESET = (byte) 0x24;


    // OTHERS
    public static final byte BCN_CMD_VERSION = (byte) 0x00;
	public static final byte BCN_CMD_CHANNELS = (byte) 0x05;


    // REPLY COMMANDS
    public static final byte REPLY_ALERT = (byte) 0x81;
    /**
     * From ALERT 0x01 to CLOSE_CONNECTION 0x1e, each reply is the command with bit 0x80 set: ALERT
     * 0x01 | 0x80 = 0x81, and CHQ_SETTINGS 0x0a gives 0x8a.
     */
    public static final byte REPLY_ALERT_LL = (byte) 0x82;
    public static final byte REPLY_ALERT_TIMEOUT = (byte) 0x83;
    public static final byte REPLY_CON_SETTINGS = (byte) 0x84;
    public static final byte REPLY_LATENCY_OVERRIDE = (byte) 0x85;
    public static final byte REPLY_LATENCY_RSSI_CTRL = (byte) 0x86;
    public static final byte REPLY_LATENCY_OFF = (byte) 0x87;
    public static final byte REPLY_CON_WATCHER = (byte) 0x88;
    public static final byte REPLY_POWER_OFF_TIMER = (byte) 0x89;
    public static final byte REPLY_CHQ_SETTINGS = (byte) 0x8a;
    public static final byte REPLY_AUTH_KEY = (byte) 0x8b;
    // 0x8c-0x8f are fw load responses
    public static final byte REPLY_CSCMD_FWLOAD_LIST = (byte) 0x8c;
    public static final byte REPLY_CSCMD_FWLOAD_DATA = (byte) 0x8d;
    public static final byte REPLY_CSCMD_FWLOAD_COMMAND = (byte) 0x8e;
    public static final byte REPLY_CSCMD_FWLOAD_STATUS = (byte) 0x8f;

    public static final byte REPLY_SYSTEM_TIME = (byte) 0x90;
    public static final byte REPLY_TEMPERATURE = (byte) 0x91;
    public static final byte REPLY_BATTERY = (byte) 0x92;
    public static final byte REPLY_NAME = (byte) 0x93;
    public static final byte REPLY_MELODY = (byte) 0x94;
    public static final byte REPLY_CON_POWER = (byte) 0x95;

    public static final byte REPLY_CONNECT_CON_UPDATE = (byte) 0x96;
    public static final byte REPLY_RSSI_CAL = (byte) 0x97;
    public static final byte REPLY_RSSI_CAL_IC = (byte) 0x98;
    public static final byte REPLY_ADV_SETTINGS = (byte) 0x99;

    public static final byte REPLY_USER_ADV_DATA = (byte) 0x9a;
    public static final byte REPLY_USER_ADV_KEY = (byte) 0x9b;
    public static final byte REPLY_DEVICE_ID = (byte) 0x9c;
    public static final byte REPLY_ADV_RSSI_SETTINGS = (byte) 0x9d;        // Advanced RSSI Settings

    public static final byte REPLY_CLOSE_CONNECTION = (byte) 0x9e;
    public static final byte REPLY_PAIRING_RSSI = (byte) 0x9e;
    public static final byte REPLY_TEMPERATURE_LOG = (byte) 0x9d;
    /**
     * Reply to TEMPERATURE_CAL: 0x21 + 0x7e = 0x9f.
     */
    public static final byte REPLY_REPLY_TEMPERATURE_CAL = (byte) 0x9f;
    /**
     * For commands from 0x1f upward, most replies equal the command plus 0x7e instead. For
     * example, DEV_AUTH_KEY 0x22 + 0x7e = 0xa0 and CEMU_KEY 0x30 + 0x7e = 0xae.
     */
    public static final byte REPLY_DEV_AUTH_KEY = (byte) 0xa0;      // Development Auth Key

    public static final byte REPLY_USER_ADV_ADDR_LIST = (byte) 0xa2;
    public static final byte REPLY_USER_ADV_COUNTERS = (byte) 0xa1;
    public static final byte REPLY_USER_ADV_SCAN_TIME = (byte) 0xa3;
    public static final byte REPLY_BATTERY_TYPE = (byte) 0xa4;

    /**
     * REPLY_PRIVACY_FLAG and REPLY_ENCRYPTION_SETUP follow neither pattern: 0x5b answers
     * PRIVACY_FLAG 0x27, and the encryption reply keeps the command's own value 0x7a.
     */
    public static final byte REPLY_PRIVACY_FLAG = (byte) 0x5b;    // bit flag

    // Ctrl3PartTestTool
    public static final byte REPLY_CRA_DATA = (byte) 0xa6;
    public static final byte REPLY_BEACON_ADV = (byte) 0xa7;

    // GPS BEHAVIOR
    public static final byte REPLY_GPS_BROADCAST_KEY = (byte) 0xbf;
    /**
     * GPS replies follow the plus-0x7e rule: GPS_ENABLE 0x40 gives 0xbe, and GPS_LOG 0x43 gives
     * 0xc1.
     */
    public static final byte REPLY_GPS_CFG = (byte) 0xc0;
    public static final byte REPLY_GPS_ENABLE = (byte) 0xbe;
    public static final byte REPLY_GPS_LOG = (byte) 0xc1;

    // ACCEL CONFIG
    public static final byte REPLY_ACCEL_CONFIG = (byte) 0xb0;

    // CEMU
    public static final byte REPLY_CEMU_KEY = (byte) 0xae;
    public static final byte REPLY_CEMU_DATA = (byte) 0xaf;

    // ENCRYPTION SETUP
    public static final byte REPLY_ENCRYPTION_SETUP = (byte) 0x7a;      // CSVC ENC CMD
}
