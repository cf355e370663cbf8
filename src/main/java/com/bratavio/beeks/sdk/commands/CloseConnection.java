/*
 * Sends a close-connection request with a chosen close type to the IO characteristic and treats
 * the write completion as the end of the command, with no reply read back.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

public class CloseConnection extends Command implements OnCharacteristicWrite {
    /**
     * Stays 0 unless setCloseType is called before execute, in which case the request sent is
     * {CLOSE_CONNECTION, 0}.
     */
    private byte closeType;

    public CloseConnection(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] commandAndPayload = new byte[]{CombinedServiceCommand.CLOSE_CONNECTION, closeType};

        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    public void setCloseType(byte closeType) {
        this.closeType = closeType;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Frees the thread on any write result, because the status argument is not looked at.
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }
}
