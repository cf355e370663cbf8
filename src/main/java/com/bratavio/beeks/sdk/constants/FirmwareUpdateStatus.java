/*
 * Lists the integer status codes of a firmware update, where both 0x0000 and 0x1111 carry "none"
 * in their names.
 */
package com.bratavio.beeks.sdk.constants;

public class FirmwareUpdateStatus
{
	public static final int ERR_NONE = 0x0000;
	public static final int ERR_NONE_COMPLETE = 0x1111;

	/**
	 * Codes here share high byte 0x11, but ERR_NONE_COMPLETE 0x1111 does too, so test the full
	 * value rather than the high byte alone.
	 */
	public static final int ERR_NOT_CONNECTED = 0x1100;
	public static final int ERR_IN_PROGRESS = 0x1101;

	public static final int ERR_PENDING = 0x3000;
	public static final int ERR_PARAMETER = 0x3001;
	public static final int ERR_NOT_FOUND = 0x3002;

	public static final int ERR_NOT_SUPPORTED = 0x3005;
	public static final int ERR_CHECKSUM = 0x3006;
	public static final int ERR_FIRMWARE_VERSION = 0x3007;
}
