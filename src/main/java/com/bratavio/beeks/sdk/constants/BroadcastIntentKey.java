/*
 * Holds string keys for extras on intents sent with context.sendBroadcast. Commands put results
 * under these keys, and receivers read them back using the same constants. Receivers match extras
 * by the string value, not by the constant name, so changing a value breaks any reader that still
 * uses the old text. Each key is a fully qualified string, so it cannot collide with a short extra
 * name used by other code on the same intent.
 */
package com.bratavio.beeks.sdk.constants;

public class BroadcastIntentKey {

	/**
	 * UserAdvKey stores a BroadcastIntentType value here to say which command a broadcast answers,
	 * so one action string can carry replies for several commands.
	 */
	public static final String INTENT_TYPE = "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE";

	public static final String SET_OPERATION = "com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION";

	/**
	 * Carries the raw reply bytes read from the IO characteristic; UserAdvKey attaches them on
	 * both success and failure, even when they are null.
	 */
	public static final String RETURNING_VALUE = "com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE";

	/**
	 * Boolean: UserAdvKey sets it true only when the reply's first byte matched the expected reply
	 * code.
	 */
	public static final String RETURNING_COMMAND_CORRECT = "com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT";

	public static final String AMOUNT = "com.bratavio.programmersdk.constants.broadcastintentkeys.AMOUNT";

	public static final String MELODY = "com.bratavio.programmersdk.constants.broadcastintentkeys.MELODY";

	public static final String ALERT_LEVEL = "com.bratavio.programmersdk.constants.broadcastintentkeys.ALERT_LEVEL";

	public static final String OPERATION = "com.bratavio.programmersdk.constants.broadcastintentkeys.OPERATION";

	public static final String POWER_OFF_TIMER = "com.bratavio.programmersdk.constants.broadcastintentkeys.POWER_OFF_TIMER";

	public static final String CONNECTION_LOST_TIMEOUT = "com.bratavio.programmersdk.constants.broadcastintentkeys.CONNECTION_LOST_TIMEOUT";

	public static final String CONNECTION_WATCHER_TIMEOUT = "com.bratavio.programmersdk.constants.broadcastintentkeys.CONNECTION_WATCHER_TIMEOUT";

	public static final String SMALLEST_ACCEPTABLE_INTERVAL = "com.bratavio.programmersdk.constants.broadcastintentkeys.SMALLEST_ACCEPTABLE_INTERVAL";

	public static final String HIGHEST_ACCEPTABLE_INTERVAL = "com.bratavio.programmersdk.constants.broadcastintentkeys.HIGHEST_ACCEPTABLE_INTERVAL";

	public static final String CON_POWER = "com.bratavio.programmersdk.constants.broadcastintentkeys.CON_POWER";

	public static final String NUMBER_OF_SLOTS = "com.bratavio.programmersdk.constants.broadcastintentkeys.NUMBER_OF_SLOTS";

	public static final String BATTERY = "com.bratavio.programmersdk.constants.broadcastintentkeys.BATTERY";

	public static final String TEMPERATURE = "com.bratavio.programmersdk.constants.broadcastintentkeys.TEMPERATURE";

	public static final String PAIRING_RSSI = "com.bratavio.programmersdk.constants.broadcastintentkeys.PAIRING_RSSI";

	public static final String RSSI_MODE = "com.bratavio.programmersdk.constants.broadcastintentkeys.RSSI_MODE";

	public static final String SINGLE_RSSI_VALUE = "com.bratavio.programmersdk.constants.broadcastintentkeys.SINGLE_RSSI_VALUE";

	public static final String AVG_OF_RSSI_VALUES = "com.bratavio.programmersdk.constants.broadcastintentkeys.AVG_OF_RSSI_VALUES";

	public static final String NUMBER_OF_RSSI_VALUES = "com.bratavio.programmersdk.constants.broadcastintentkeys.NUMBER_OF_RSSI_VALUES";

	public static final String ARRAY_OF_RSSI_VALUES = "com.bratavio.programmersdk.constants.broadcastintentkeys.ARRAY_OF_RSSI_VALUES";

	public static final String AUTH_KEY = "com.bratavio.programmersdk.constants.broadcastintentkeys.AUTH_KEY";

	public static final String SYSTEM_TIME = "com.bratavio.programmersdk.constants.broadcastintentkeys.SYSTEM_TIME";

	public static final String CHANNEL = "com.bratavio.programmersdk.constants.broadcastintentkeys.CHANNEL";

	public static final String NOTIFICATION_FRAME_FORMAT = "com.bratavio.programmersdk.constants.broadcastintentkeys.NOTIFICATION_FRAME_FORMAT";

	public static final String NAME = "com.bratavio.programmersdk.constants.broadcastintentkeys.NAME";

	public static final String FRAME_COUNT = "com.bratavio.programmersdk.constants.broadcastintentkeys.FRAME_COUNT";

	public static final String LEVEL_DIFFERENCE = "com.bratavio.programmersdk.constants.broadcastintentkeys.LEVEL_DIFFERENCE";

    public static final String CONNECTION_LATENCY = "com.bratavio.programmersdk.constants.broadcastintentkeys.CONNECTION_LATENCY";

}
