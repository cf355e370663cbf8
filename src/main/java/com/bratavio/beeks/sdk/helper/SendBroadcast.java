/*
 * Static helper that posts status broadcasts to the client app. Each public sender builds an
 * Intent from the stored action string, adds one type value under the INTENT_TYPE key, and passes
 * it to sendBroadcastToClient. The action and the context are static, so every caller in the
 * process shares them and the last setter call wins. setActionString and setContext should both
 * run before any sender; the action is read when each Intent is built, and a missing context drops
 * the broadcast.
 */
package com.bratavio.beeks.sdk.helper;

import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;

public class SendBroadcast
{
    /**
     * Every broadcast from this class carries its type under this one key, so a receiver tells the
     * cases apart by this extra rather than by the action.
     */
    private static final String BROADCAST_INTENT_TYPE_KEY = BroadcastIntentKey.INTENT_TYPE;

    /**
     * Read each time an Intent is constructed, so a change applies only to broadcasts built after
     * it.
     */
    private static String action;
    /**
     * Held statically, so the Context stays referenced for as long as this class is loaded, or
     * until it is replaced.
     */
    private static Context context;

    /**
     * All six senders share one pattern: the same action, and a different constant under the
     * shared key.
     */
    public static void sendInvalidInputValueBroadcastToClient()
    {
        Intent invalidInutIntent = new Intent(SendBroadcast.action);
        invalidInutIntent.putExtra(BROADCAST_INTENT_TYPE_KEY, BroadcastIntentType.INVALID_INPUT);
        sendBroadcastToClient(invalidInutIntent);
    }

    public static void sendConnectionNotReadyBroadcastToClient()
    {
        Intent connectionNotReadyIntent = new Intent(SendBroadcast.action);
        connectionNotReadyIntent.putExtra(BROADCAST_INTENT_TYPE_KEY, BroadcastIntentType.CONNECTION_NOT_READY);
        sendBroadcastToClient(connectionNotReadyIntent);
    }

    public static void sendInvalidBluetoothDeviceBroadcastToClient()
    {
        Intent invalidBluetoothDeviceIntent = new Intent(SendBroadcast.action);
        invalidBluetoothDeviceIntent.putExtra(BROADCAST_INTENT_TYPE_KEY, BroadcastIntentType.INVALID_BLUETOOTH_DEVICE);
        sendBroadcastToClient(invalidBluetoothDeviceIntent);
    }

    public static void sendNotValidSnfBeaconBroadcastToClient()
    {
        Intent notValidSnfBeaconIntent = new Intent(SendBroadcast.action);
        notValidSnfBeaconIntent.putExtra(BROADCAST_INTENT_TYPE_KEY, BroadcastIntentType.NOT_VALID_SNF_BEACON);
        sendBroadcastToClient(notValidSnfBeaconIntent);
    }

    public static void sendNotificationEnabledBroadcastToClient()
    {
        Intent notificationEnabledIntent = new Intent(SendBroadcast.action);
        notificationEnabledIntent.putExtra(BROADCAST_INTENT_TYPE_KEY, BroadcastIntentType.NOTIFICATION_ENABLED);
        sendBroadcastToClient(notificationEnabledIntent);
    }

    public static void sendNotificationDisabledBroadcastToClient()
    {
        Intent notificationDisabledIntent = new Intent(SendBroadcast.action);
        notificationDisabledIntent.putExtra(BROADCAST_INTENT_TYPE_KEY, BroadcastIntentType.NOTIFICATION_DISABLED);
        sendBroadcastToClient(notificationDisabledIntent);
    }

    /**
     * Every public sender funnels through here; before setContext has been called nothing is
     * sent.
     */
    private static void sendBroadcastToClient(Intent intent)
    {
        if (context != null)
            context.sendBroadcast(intent);
    }

    /**
     * Passing null turns every later sender into a no-op.
     */
    public static void setContext(Context context)
    {
        SendBroadcast.context = context;
    }

    /**
     * Set this before any sender runs, because the senders copy the value into each new Intent at
     * that moment.
     */
    public static void setActionString(String actionString)
    {
        action = actionString;
    }
}
