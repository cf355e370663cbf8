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
 * Turns encryption off by writing 0x7a 0x02 and reading back the acknowledgement.
 */
public class StopEncryption extends Command implements OnCharacteristicRead, OnCharacteristicWrite {


    public StopEncryption(BeaconConfigurationThread beaconConfigurationThread, Context context,
                          String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }


    @Override
    public void execute(BluetoothGatt bluetoothGatt) {

        if(beaconConfigurationThread.getPasswordSettings() != null) {
            //Get the I/O characteristic and write the command
            beaconConfigurationThread.setWaitingForBleCallback(true);

            //the command/opcode to stop/turn OFF encryption "0x7a"
            //command payload
            //0x02
            byte[] commandAndPayload = new byte[]{CombinedServiceCommand.ENCRYPTION_SETUP, CombinedServiceValue.CSVC_ENC_CMD_STOP_ENC};

            beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
            super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);

            //once we write the command to turn OFF encryption, we now has to READ THE FEEDBACK
            //after the the feedback is received, we are STOPPED, nothing is left to do
            // this is handled in the methode onCharacteristicRead(...)
        }

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {

        //we have finished this command... nothing to do..
        byte[] data = characteristic.getValue();

        // The reply comes plain, as encryption has stopped; success is a read that completed with
        // a reply starting with 0x7a.
        beaconConfigurationThread.setWaitingForBleCallback(false);

        if(beaconConfigurationThread.getPasswordSettings() != null)
            beaconConfigurationThread.getPasswordSettings().onStopEncryption(status == BluetoothGatt.GATT_SUCCESS && data != null && data.length > 0 && data[0] == CombinedServiceCommand.REPLY_ENCRYPTION_SETUP);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
        }

}
