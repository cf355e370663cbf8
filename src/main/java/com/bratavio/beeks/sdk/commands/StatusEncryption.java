/*
 * Asks the beacon whether it requires encryption and reports the answer as a boolean to the
 * thread's password settings listener. execute writes the bare encryption-setup opcode, and the
 * write callback then registers for reads and reads the IO characteristic. The read callback tests
 * a flag mask in the reply and clears the waiting flag. Nothing is sent when no password settings
 * listener is set.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.helper.CSvcCrypto;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StatusEncryption extends Command implements OnCharacteristicRead, OnCharacteristicWrite {

    public StatusEncryption(BeaconConfigurationThread beaconConfigurationThread,
                            Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }


    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        // Without a listener there is nobody to report to, so the command does nothing and never
        // sets the waiting flag.
        if(beaconConfigurationThread.getPasswordSettings() != null) {

            beaconConfigurationThread.setWaitingForBleCallback(true);


            byte[] commandAndPayload = new byte[]{CombinedServiceCommand.ENCRYPTION_SETUP};

            beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
            //This step -- write with data -> 0x7a -> read from device -> got encryption status
            super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        byte[] data = readCharacteristicValue(characteristic);

        boolean encrypted = false;

        // Bytes 1 to 4 form a little-endian int of status flags; for example 01 02 03 04 reads as
        // 0x04030201. A reply shorter than 5 bytes reports false.
        if(data.length >= 5) {
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            b.get();//skip the opcode byte

            //0000 0000 0000 0100 0000 0000 0000 0000
            int encMode = b.getInt();
            // All bits of the mask must be set, not just any one of them.
            if((encMode & CSvcCrypto.STATUS_F_REQUIRE_ENC) == CSvcCrypto.STATUS_F_REQUIRE_ENC)
                encrypted = true;
        }

        if(beaconConfigurationThread.getPasswordSettings() != null)
            beaconConfigurationThread.getPasswordSettings().onReadStatus(encrypted);

        beaconConfigurationThread.setWaitingForBleCallback(false);

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
    }

}
