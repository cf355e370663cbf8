/*
 * Checks setting values: each public filter returns true for an accepted value, and otherwise
 * calls SendBroadcast.sendInvalidInputValueBroadcastToClient and returns false. Byte settings must
 * equal one of a fixed set of CombinedServiceValue constants, checked by isAtLeastOneMatch. Byte
 * arrays may be at most 3 long, and the int overload of inputFilterForConnect rejects negatives.
 * Two filters accept everything and never broadcast.
 */
package com.bratavio.beeks.sdk.helper;

import com.bratavio.beeks.sdk.constants.CombinedServiceValue;

/**
 * This class filters if inputs are correct for the Beeks Library
 */
public class InputFilter {

    /**
     * Accepts only the LED-only, buzzer-only or combined alert level constants.
     */
    public static boolean inputFilterForAlert(byte actualInput)
    {
        boolean validSetting = false;
        byte[] inputs = {CombinedServiceValue.ALERT_LEVEL_LED_ONLY,CombinedServiceValue.ALERT_LEVEL_BUZZER_ONLY,CombinedServiceValue.ALERT_LEVEL_BOTH_LED_AND_BUZZER};

        if(isAtLeastOneMatch(inputs,actualInput))
        {
            validSetting = true;
        }
        else
        {
            SendBroadcast.sendInvalidInputValueBroadcastToClient();
        }
        return validSetting;
    }

    /**
     * Always returns true, whatever the input, and never broadcasts.
     */
    public static boolean inputFilterForAlertTimeout(byte actualInput)
    {
        boolean validSetting = false;

        validSetting = true;

        return validSetting;
    }

    /**
     * Accepts only the old or the new RSSI format constant.
     */
    public static boolean inputFilterForChqSettings(byte actualInput)
    {
        boolean validSetting = false;
        byte[] inputs = {CombinedServiceValue.OLD_RSSI_FORMAT,CombinedServiceValue.NEW_RSSI_FORMAT};
        if(isAtLeastOneMatch(inputs,actualInput))
        {
            validSetting = true;
        }
        else
        {
            SendBroadcast.sendInvalidInputValueBroadcastToClient();
        }
        return validSetting;
    }

    public static boolean inputFilterForCloseConnection(byte actualInput)
    {
        boolean validSetting = false;
        // Accepts only the normal or the forced disconnect constant.
        byte[] inputs = {CombinedServiceValue.NORMAL_DISCONNECT, CombinedServiceValue.FORCE_DISCONNECT};
        if(isAtLeastOneMatch(inputs,actualInput))
        {
            validSetting = true;
        }
        else
        {
            SendBroadcast.sendInvalidInputValueBroadcastToClient();
        }
        return validSetting;
    }

    /**
     * This byte overload accepts any value; the int overload below rejects negatives.
     */
    public static boolean inputFilterForConnect(byte actualInput)
    {
        boolean validSetting = false;
        validSetting = true;
        return validSetting;
    }

    public static boolean inputFilterForConPower(byte actualInput)
    {
        boolean validSetting = false;
        // Nine accepted connection power constants; any other byte is rejected.
        byte[] inputs = {CombinedServiceValue.CON_POWER_MINUS_30DB,CombinedServiceValue.CON_POWER_MINUS_20DB,
                CombinedServiceValue.CON_POWER_MINUS_16DB,CombinedServiceValue.CON_POWER_MINUS_12DB,
                CombinedServiceValue.CON_POWER_MINUS_8DB,CombinedServiceValue.CON_POWER_MINUS_4DB,
                CombinedServiceValue.CON_POWER_MINUS_0DB,CombinedServiceValue.CON_POWER_PLUS_4DB,
                CombinedServiceValue.CON_POWER_AUTO_ADJUST};
        if(isAtLeastOneMatch(inputs,actualInput))
        {
            validSetting = true;
        }
        else
        {
            SendBroadcast.sendInvalidInputValueBroadcastToClient();
        }
        return validSetting;
    }

    public static boolean inputFilterForConnect(int actualInput)
    {
        boolean validSetting = false;
        // Zero is accepted, while for example -1 is rejected and broadcast.
        if(actualInput>=0)
        {
            validSetting = true;
        }
        else
        {
            SendBroadcast.sendInvalidInputValueBroadcastToClient();
        }
        return validSetting;
    }

    public static boolean inputFilterForName(byte[] actualInput)
    {
        boolean validSetting = false;
        // Lengths 0 to 3 pass and 4 or more are rejected; actualInput must be non-null.
        if(isArrayLengthLessOrEqual(3,actualInput))
        {
            validSetting = true;
        }
        else
        {
            SendBroadcast.sendInvalidInputValueBroadcastToClient();
        }
        return validSetting;
    }

    public static boolean inputFilterForPowerOffTimer(byte[] actualInput)
    {
        boolean validSetting = false;
        // The same 3-byte limit as inputFilterForName; the array must be non-null.
        if(isArrayLengthLessOrEqual(3,actualInput))
        {
            validSetting = true;
        }
        else
        {
            SendBroadcast.sendInvalidInputValueBroadcastToClient();
        }
        return validSetting;
    }

    private static boolean isBetweenOrIncludes(byte minValue, byte maxValue, byte actualInput)
    {
        boolean inBetween = false;
        if(actualInput <= maxValue || actualInput >= minValue)
        {
            inBetween = true;
        }
        return inBetween;
    }

    private static boolean isAtLeastOneMatch(byte[] possibilities, byte actualInput)
    {
        boolean oneMatch = false;
        // Scans every entry without stopping early, and an empty array never matches.
        for( byte possibility : possibilities )
        {
            if(possibility == actualInput)
            {
                oneMatch = true;
            }
        }
        return oneMatch;
    }
    private static boolean isArrayLengthLessOrEqual(int length, byte[] actualInput)
    {
        // The limit is inclusive, so a length equal to it passes.
        return actualInput.length <= length;
    }

}
