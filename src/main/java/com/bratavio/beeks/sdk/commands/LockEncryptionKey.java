/*
 * Turns the beacon's encryption requirement on or off by writing an ENCRYPTION_SETUP request with
 * a token chosen by setOperationMode. It then reads the reply and reports success to the password
 * settings held by the configuration thread. The command does nothing unless password settings
 * exist when execute runs, and the result is dropped if they are gone when the reply arrives.
 * setOperationMode must be called before execute, and the callBack flag is passed unchanged to
 * onLockEncryption.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * Used to enable or disable the encryption requirement
 */

public class LockEncryptionKey extends Command implements OnCharacteristicRead, OnCharacteristicWrite {

    /**
     * One of the two tokens from CombinedServiceValue. It is null until setOperationMode is
     * called, and at most four bytes fit after the header.
     */
    private byte[] operationMode;
    private boolean callBack = false;

    public LockEncryptionKey(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        // Without password settings, nothing is written and the waiting flag is left unchanged.
        if (null != beaconConfigurationThread.getPasswordSettings()) {//password must be already there
            beaconConfigurationThread.setWaitingForBleCallback(true);

            //command, sub command, then the operation mode token
            byte[] valueToWrite = new byte[6];
            valueToWrite[0] = CombinedServiceCommand.ENCRYPTION_SETUP;
            valueToWrite[1] = CombinedServiceValue.CSVC_ENC_CMD_REQUIRE_ENC;

            // Token bytes fill slots 2 onward; a token shorter than four bytes leaves trailing
            // zeros.
            for (int i = 0; i < operationMode.length; i++){
                valueToWrite[i + 2] = operationMode[i];
            }

            beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
            super.writeToIOCharacteristic(valueToWrite, bluetoothGatt);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Success is a reply starting with 0x7a; no reply or an error code is a failure.
        byte[] value = readCharacteristicValue(characteristic);
        // Cleared before the password settings callback runs, and even when that callback is
        // skipped.
        beaconConfigurationThread.setWaitingForBleCallback(false);

        //invoke callback on the password settings
        if (null != beaconConfigurationThread.getPasswordSettings()) {//password settings must still be there
            beaconConfigurationThread.getPasswordSettings().onLockEncryption(value != null && value.length > 0 && value[0] == CombinedServiceCommand.REPLY_ENCRYPTION_SETUP, callBack);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

    public void setOperationMode(boolean encryptionRequired) {
        if (encryptionRequired){
            operationMode = CombinedServiceValue.CSVC_ENC_CMD_REQUIRE_ENC_ENABLE_TOKEN;
        }
        else {
            operationMode = CombinedServiceValue.CSVC_ENC_CMD_REQUIRE_ENC_DISABLE_TOKEN;
        }
    }

    /**
     * Only forwarded to onLockEncryption; this class does not otherwise act on it.
     */
    public void setCallBack(boolean callBack) {
        this.callBack = callBack;
    }
}
