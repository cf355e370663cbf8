package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * Has no behaviour; execute sends nothing and never sets the waiting flag.
 */
public class TemperatureCal extends Command {

    public TemperatureCal(BeaconConfigurationThread beaconConfigurationThread,
                          Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    /**
     * Currently there is no specific implementation.
     *
     * @param bluetoothGatt
     */
    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        //Currently there is no specific implementation.
        //Needs Implementation if we need to calibrate temperature using commands
    }
}
