/*
 * Sends the ALERT_LL command with a one-byte signal level over the IO characteristic, reads the
 * characteristic back once the write completes, and broadcasts the outcome. The callbacks chain in
 * order. execute registers for the write event and writes, and the write callback registers for
 * the read event and reads. The read callback broadcasts an ALERT_LL intent and clears the
 * thread's waiting flag on both of its branches.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

public class AlertLl extends Command implements OnCharacteristicWrite, OnCharacteristicRead {
    /**
     * Payload byte after the opcode; it defaults to 0 when setSignalLevel is not called before
     * execute.
     */
    private byte signalLevel;

	public AlertLl(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
	}

    @Override
	public void execute(BluetoothGatt bluetoothGatt){
        // Raised before subscribing and writing, so the flag is already up when the callback path
        // begins.
        beaconConfigurationThread.setWaitingForBleCallback(true);
        byte[] commandAndPayload = {CombinedServiceCommand.ALERT_LL, signalLevel};
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
	}

    public void setSignalLevel(byte signalLevel){
        this.signalLevel = signalLevel;
    }

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Registering before issuing the read puts the listener in place before
        // onCharacteristicRead can be delivered.
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.readIOCharacteristic(gatt);
	}

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The length check in the next condition guards value[0]; an empty array falls to the else
        // branch, the same as null.
        byte[] value = readCharacteristicValue(characteristic);

        // 0x82 is 0x02 with the high bit set. No reply, or any other first byte, is broadcast as an
        // incorrect result carrying the raw value.
        if (value != null && value.length > 0 && value[0] == CombinedServiceCommand.REPLY_ALERT_LL) {
            Intent returningValueIntent = new Intent(broadcastActionString);
            returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.ALERT_LL);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
            returningValueIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            // Both branches send to broadcastActionString with the same intent type and differ
            // only in the correct flag; context must be non-null here.
            context.sendBroadcast(returningValueIntent);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            Intent invalidValueOnTheIoCharacteristic = new Intent(broadcastActionString);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.ALERT_LL);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
            invalidValueOnTheIoCharacteristic.putExtra(BroadcastIntentKey.RETURNING_VALUE, value);
            context.sendBroadcast(invalidValueOnTheIoCharacteristic);
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }
}
