/*
 * Reads or sets the beacon's power-off timer through the IO characteristic in one write-then-read
 * round trip. execute writes the opcode alone for a get, or the opcode plus four timer bytes for a
 * set. The write callback then triggers a read, and the read callback checks the reply and
 * broadcasts POWER_OFF_TIMER with the outcome. Call setGetRequestMode, and for a set also
 * setgPoerOffTimer, before execute.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.helper.Converter;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.util.Arrays;

public class PowerOffTimer extends Command implements GetSupported, OnCharacteristicRead, OnCharacteristicWrite
{
    /**
     * Holds the bytes from Converter.getByteArray. execute and checkReturningValue index 0..3, so
     * a set request needs at least four bytes here.
     */
    private byte[] powerOffTimer;
    private boolean getRequest = false;

    public PowerOffTimer(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString)
    {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt)
    {
        // Stays true until onCharacteristicRead clears it in both of its branches.
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] data;
        if (getRequest) {
            data = new byte[]{CombinedServiceCommand.POWER_OFF_TIMER};
        } else {
            // A set request is five bytes: the opcode followed by timer bytes 0 to 3.
            data = new byte[]{CombinedServiceCommand.POWER_OFF_TIMER, powerOffTimer[0], powerOffTimer[1], powerOffTimer[2], powerOffTimer[3]};
        }
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(data, gatt);
    }

    public void setgPoerOffTimer(Long timeInSeconds)
    {
       this.powerOffTimer = Converter.getByteArray(timeInSeconds);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        // The write status is not checked, so a read always follows the write.
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        // A reply without the opcode and the four timer bytes is incorrect.
        byte[] result = readCharacteristicValue(characteristic);
        // The length check also protects checkReturningValue, which reads up to result[4], and the
        // decode below, which reads bytes 1 to 4.
        if(result != null && result.length > 4 && checkReturningValue(result, getRequest)){
            Intent intent = new Intent(broadcastActionString);
            intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.POWER_OFF_TIMER);
            intent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
            // copyOfRange's end index is exclusive, so bytes 1 to 4 are decoded as a long starting
            // at offset 0.
            intent.putExtra(BroadcastIntentKey.POWER_OFF_TIMER, Converter.toLong(Arrays.copyOfRange(result, 1, 5), 0));
            intent.putExtra(BroadcastIntentKey.RETURNING_VALUE, result);
            context.sendBroadcast(intent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }else{
            Intent intent = new Intent(broadcastActionString);
            intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.POWER_OFF_TIMER);
            intent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
            intent.putExtra(BroadcastIntentKey.RETURNING_VALUE, result);
            context.sendBroadcast(intent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }

    @Override
    public void setGetRequestMode(boolean getRequestMode)
    {
        this.getRequest = getRequestMode;
    }

    /**
     * For a get, only the reply opcode is checked. For a set, the reply must also echo the four
     * bytes that were sent, which confirms the beacon stored that value.
     */
    public boolean checkReturningValue(byte[] result, boolean getRequest)
    {
        // the reply carries the command byte with its high bit set
        if(getRequest){
            return result[0] == CombinedServiceCommand.REPLY_POWER_OFF_TIMER;
        }else{
            return result[0] == CombinedServiceCommand.REPLY_POWER_OFF_TIMER && result[1] == powerOffTimer[0] && result[2] == powerOffTimer[1]
                    && result[3] == powerOffTimer[2] && result[4] == powerOffTimer[3];
        }
    }
}
