/*
 * Gets or sets two pairs of advertising interval and TX power, one standard and one energy saving,
 * for the advertisement type in advertisementType. execute encodes the request and writes it to
 * the IO characteristic, and the write callback triggers a read-back. The read callback either
 * hands the raw reply to a CommandCallback or, when none is set, broadcasts it with a
 * verifyCommand result. The configuration thread's waiting flag is set at the start of execute and
 * cleared only after the reply is delivered.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * This class is used to get or set the advertisement intervals and tx powers on the beacon.
 * The intervals are sent as 16 bit values in units of 1/1600 second.
 */

public class IntervalTxPower extends Command implements OnCharacteristicWrite, OnCharacteristicRead {

    private boolean getRequest = false;//indicates if the command is a writing command or a read command

    /**
     * Interval in seconds; intervalSecToAdv converts it, and only in set mode.
     */
    private float advRateEnergySaving;
    private float advRateStandard;
    private byte txEnergySaving;
    private byte txStandard;
    /**
     * Sent as the third byte in both modes, so it must be set even for a get request.
     */
    private byte advertisementType;

    /**
     * When non-null, this replaces the broadcast for the reply. It stays null unless
     * setCommandCallback is called.
     */
    private CommandCallback mCommandCallback;

    public IntervalTxPower(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }


    @Override
    public void execute(BluetoothGatt bluetoothGatt) {

        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] valueToWrite;
        if (getRequest) {
            //get request mode
            valueToWrite = new byte[]{CombinedServiceCommand.BEACON_ADV, CombinedServiceCommand.BCN_CMD_INTERVAL_TXPOWER, advertisementType};
        } else {
            // Set layout: command, sub command, type, standard interval low and high byte,
            // standard TX power, energy saving interval low and high byte, energy saving TX power.
            valueToWrite = new byte[9];
            valueToWrite[0] = CombinedServiceCommand.BEACON_ADV;
            valueToWrite[1] = CombinedServiceCommand.BCN_CMD_INTERVAL_TXPOWER;
            valueToWrite[2] = advertisementType;
            // The cast to short keeps the 16-bit pattern, so the clamped maximum 65535 becomes -1
            // but still writes 0xFF, 0xFF.
            short advStandard = (short) intervalSecToAdv(advRateStandard);
            short advEnregySaving = (short) intervalSecToAdv(advRateEnergySaving);
            // Little-endian order: for 1.0 s, 1600 is 0x0640, giving byte 3 = 0x40 and byte 4 =
            // 0x06.
            valueToWrite[3] = (byte) advStandard;
            valueToWrite[4] = (byte) (advStandard >> 8);
            valueToWrite[5] = txStandard;
            valueToWrite[6] = (byte) advEnregySaving;
            valueToWrite[7] = (byte) (advEnregySaving >> 8);
            valueToWrite[8] = txEnergySaving;
        }

        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(valueToWrite, bluetoothGatt);

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = readCharacteristicValue(characteristic);
        // With a callback set, the reply is passed on unchecked with a second argument of 0, and
        // no broadcast is sent.
        if (null != mCommandCallback){
            mCommandCallback.onCommandDone(value, 0);
        } else {
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.BEACON_ADV_TX_INTERVAL);
            boolean returnCommand = EncryptUtilis.verifyCommand(CombinedServiceCommand.BEACON_ADV, value);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, returnCommand);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            returningValueIntent.putExtra(BroadcastIntentKey.SET_OPERATION, !getRequest);

            context.sendBroadcast(returningValueIntent);
        }
        // Cleared on both paths, after the reply has been delivered.
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    public void setTxEnergySaving(byte txEnergySaving) {
        this.txEnergySaving = txEnergySaving;
    }

    public void setTxStandard(byte txStandard) {
        this.txStandard = txStandard;
    }

    public void setAdvRateEnergySaving(float advRateEnergySaving) {
        this.advRateEnergySaving = advRateEnergySaving;
    }

    public void setAdvRateStandard(float advRateStandard) {
        this.advRateStandard = advRateStandard;
    }

    public void setAdvertisementType(byte advertisementType) {
        this.advertisementType = advertisementType;
    }

    public void setGetRequestMode(boolean getRequest) {
        this.getRequest = getRequest;
    }

    private int intervalSecToAdv(float interval) {
        int advertisement;

        // Exactly zero is sent as 0 and skips the lower clamp, so zero is the only value below 16
        // that can be encoded.
        if (0 == interval) {
            advertisement = 0;
        } else {
            //seconds to 0.625 ms units, clamped to the range 16..65535
            float scaledInterval = (float) (interval * 1600.0);

            // Intervals above about 40.96 s clamp to 65535. Intervals below 0.01 s, including
            // negatives, clamp to 16; for example, 0.005 s gives 8, which is raised to 16.
            if (scaledInterval > 65535.0F) {
                scaledInterval = 65535.0F;
            } else if (scaledInterval < 16.0F) {
                scaledInterval = 16.0F;
            }
            // Rounds to the nearest unit: 0.1003 s gives 160.48, which is sent as 160.
            advertisement = Math.round(scaledInterval);
        }

        return advertisement;
    }

    public void setCommandCallback(CommandCallback commandCallback){
        mCommandCallback = commandCallback;
    }
}
