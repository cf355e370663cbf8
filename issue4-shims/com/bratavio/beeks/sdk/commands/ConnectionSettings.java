package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * TEMPORARY compile shim, not part of the SDK (see ConnectWithEncryption in this folder).
 */
public class ConnectionSettings extends Command {

    public ConnectionSettings(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    public void setSmallestAcceptableInterval(int interval) {
    }

    public void setHighestAcceptableInterval(int interval) {
    }

    public void setConnectionLatency(int latency) {
    }

    public void setConnectionLostTimeout(int timeout) {
    }

    public void setGetRequestMode(boolean getRequestMode) {
    }

    @Override
    public void execute(BluetoothGatt gatt) {
    }
}
