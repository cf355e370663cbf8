package com.bratavio.beeks.sdk.helper;

/**
 * This class filters if inputs are correct for the Beeks Library
 */
public class InputFilter {

    public static boolean inputFilterForAlert(byte actualInput)
    {
        boolean validSetting = false;
        byte[] inputs = {0x01,0x02,0x03};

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

    public static boolean inputFilterForAlertTimeout(byte actualInput)
    {
        boolean validSetting = false;

        validSetting = true;

        return validSetting;
    }

    public static boolean inputFilterForChqSettings(byte actualInput)
    {
        boolean validSetting = false;
        byte[] inputs = {0x00,0x01};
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
        byte[] inputs = {0x55, (byte)0xAA};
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

    public static boolean inputFilterForConnect(byte actualInput)
    {
        boolean validSetting = false;
        validSetting = true;
        return validSetting;
    }

    public static boolean inputFilterForConPower(byte actualInput)
    {
        boolean validSetting = false;
        byte[] inputs = {0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08};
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
        return actualInput.length <= length;
    }

}
