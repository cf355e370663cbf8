package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.UUIDs;
import com.bratavio.beeks.sdk.helper.SendBroadcast;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicChange;
import com.bratavio.beeks.sdk.interfaces.OnDescriptorRead;
import com.bratavio.beeks.sdk.interfaces.OnDescriptorWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.util.Arrays;

/**
 * Enables or disables notifications of the channel quality data characteristic and broadcasts
 * the received frames via .onCharacteristicChanged().
 */
public class NotificationController extends Command implements GetSupported, OnDescriptorWrite, OnDescriptorRead, OnCharacteristicChange {

    private boolean getRequest = false;
    private boolean state;

    public NotificationController(BeaconConfigurationThread beaconConfigurationThread,
                                  Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {

        // access to the shared variable in beaconConfigurationThread is needed
        beaconConfigurationThread.setWaitingForBleCallback(true);

        // get the link info service
        BluetoothGattService linkInfoService = bluetoothGatt.getService(UUIDs.LINK_INFO_SERVICE_UUID);

        // get the channel quality data characteristic in this service
        BluetoothGattCharacteristic channelQualityDataCharacteristic = linkInfoService.getCharacteristic(
                UUIDs.CHANNEL_QUALITY_DATA_CHARACTERISTIC_UUID);

        // set the notification state locally on the android device
        bluetoothGatt.setCharacteristicNotification(channelQualityDataCharacteristic, state);

        // The client characteristic configuration descriptor is what turns notifications on or off
        // on the beacon; the local setCharacteristicNotification call alone only routes callbacks
        // on the Android side.
        BluetoothGattDescriptor descriptor = channelQualityDataCharacteristic.getDescriptor(
                UUIDs.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);

        // current notification state read requested
        if (getRequest) {
            // the onDescriptorRead callback reports the state read
            beaconConfigurationThread.subscribeToOnDescriptorReadEvent(this);
            bluetoothGatt.readDescriptor(descriptor);
        }

        // set the notification state on the beacon's ble controller
        else {
            // when the descriptor has been successfully written,
            // the onDescriptorWrite callback will be executed
            beaconConfigurationThread.subscribeToOnDescriptorWriteEvent(this);

            // get the link info service
            BluetoothGattService linkInfoService2 = bluetoothGatt.getService(UUIDs.LINK_INFO_SERVICE_UUID);

            // get the channel quality data characteristic in this service
            BluetoothGattCharacteristic channelQualityDataCharacteristic2 = linkInfoService2.getCharacteristic(
                    UUIDs.CHANNEL_QUALITY_DATA_CHARACTERISTIC_UUID);

            // enable notification locally and on the beacon
            if (state) {
                // set notification true locally on the android device, notifications of this characteristic get routed to
                // the onCharacteristicChanged() callback
                bluetoothGatt.setCharacteristicNotification(channelQualityDataCharacteristic2, true);
                // set notification to true on the beacon
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Frames are delivered to onCharacteristicChanged only while this object is
                // subscribed, and it is subscribed only when enabling.
                beaconConfigurationThread.subscribeToOnCharacteristicChangedEvent(this);
            }
            // disable notification locally and on the beacon
            else {
                // set notification false locally on the android device
                bluetoothGatt.setCharacteristicNotification(channelQualityDataCharacteristic2, false);
                // set notification to false on the beacon
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }

            // The write completes through onDescriptorWrite, which reads the descriptor back
            // before the waiting flag is cleared.
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void setNotificationState(boolean state) {
        this.state = state;
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        // read to verify
        beaconConfigurationThread.subscribeToOnDescriptorReadEvent(this);

        // get the link info service
        BluetoothGattService linkInfoService = gatt.getService(UUIDs.LINK_INFO_SERVICE_UUID);

        // get the channel quality data characteristic in this service
        BluetoothGattCharacteristic channelQualityDataCharacteristic = linkInfoService.getCharacteristic(
                UUIDs.CHANNEL_QUALITY_DATA_CHARACTERISTIC_UUID);

        // get the client characteristic config descriptor
        BluetoothGattDescriptor clientCharacteristicConfigDescriptor = channelQualityDataCharacteristic.getDescriptor(
                UUIDs.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);

        // Reading the descriptor back verifies the state; the waiting flag is cleared only in
        // onDescriptorRead.
        gatt.readDescriptor(clientCharacteristicConfigDescriptor);

    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // notifications are enabled
        if (getRequest) {
            // In get mode a value matching neither constant sends no broadcast, but the thread is
            // still released.
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                SendBroadcast.sendNotificationEnabledBroadcastToClient();
            }
            // notifications are disabled
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                SendBroadcast.sendNotificationDisabledBroadcastToClient();
            }
        }
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }

    @Override
    public void setGetRequestMode(boolean getRequest) {
        this.getRequest = getRequest;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // This intent is never sent; the broadcasts come from the frame-format handlers.
        Intent resultIntent = new Intent(broadcastActionString);
        resultIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                "chr_changed");

        byte[] value = characteristic.getValue();
        // Byte 2 selects the frame format, so frames shorter than three bytes are dropped.
        if (value == null || value.length < 3) {
            return;
        }

        // NEW FRAME FORMAT, byte[2] is non 0x00
        if (isNewFrameFormat(value)) {
            if (value.length < 4) {
                return;
            }
            processNewFrameFormat(value);
        }
        // OLD FRAME FORMAT
        else {
            if (value.length < 6) {
                return;
            }
            processOldFrameFormat(value);
        }
    }

    // new or old frame format?
    private boolean isNewFrameFormat(byte[] value) {
        // Byte 2 is the RSSI count in the new format and is always 0x00 in the old one.
        return value[2] != 0;
    }

    // frame format with packed RSSI values
    private void processNewFrameFormat(byte[] value) {

        // byte[0-1], frame counter number frame of the transfer (16 bit)
        int notificationCounter = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);

        // byte[2], the number of reported RSSI values in the current frame
        byte numberOfRssiValues = value[2];
        // Six packed bytes hold at most eight 6-bit values, so counts outside 1 to 8 are dropped.
        if (numberOfRssiValues < 1 || numberOfRssiValues > 8) {
            return;
        }

        // byte[3], the channel number the RSSI values were collected
        byte channel = value[3];

        // 6 bytes from byte[4] on, packed RSSI data, padded with 0x00
        byte[] rssiValuesArray = new byte[6];
        // Bytes past the end of the frame are filled with 0x00, so a 7-byte frame gives
        // value[4..6] and three zero bytes.
        for (int i = 0; i < rssiValuesArray.length; i++) {
            if (i < (value.length - 4)) {
                rssiValuesArray[i] = value[4 + i];
            } else rssiValuesArray[i] = (byte) 0x00;
        }

        // rssiBuffer is never used.
        byte[] rssiBuffer = new byte[numberOfRssiValues];
        int avgOfRSSIValues = 0;

        byte[] rSSIValues = parseRSSIFromNewFrameFormat(rssiValuesArray, numberOfRssiValues);
        for (int i = 0; i < rSSIValues.length; i++)
            avgOfRSSIValues += rSSIValues[i];
        byte avgOfRSSIValuesByte = (byte) (avgOfRSSIValues / numberOfRssiValues);

        // broadcast
        Intent returningValueIntent = new Intent(broadcastActionString);
        returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                BroadcastIntentType.NOTIFICATION);
        returningValueIntent.putExtra(BroadcastIntentKey.NOTIFICATION_FRAME_FORMAT, (byte) 1);
        returningValueIntent.putExtra(BroadcastIntentKey.FRAME_COUNT, notificationCounter);
        returningValueIntent.putExtra(BroadcastIntentKey.CHANNEL, channel);
        returningValueIntent.putExtra(BroadcastIntentKey.ARRAY_OF_RSSI_VALUES, rSSIValues);
        returningValueIntent.putExtra(BroadcastIntentKey.AVG_OF_RSSI_VALUES, avgOfRSSIValuesByte);

        context.sendBroadcast(returningValueIntent);
    }

    // unpacks up to eight 6-bit RSSI values from six bytes
    private byte[] parseRSSIFromNewFrameFormat(byte[] valueRSSIArray, byte numberOfRSSIValues) {

        // Each group of three bytes holds four 6-bit values, least significant bits first; for
        // example, bytes 0xC1, 0x03 give value 0 = 0x01 and value 1 = 0x03 | (0x03 << 2) = 0x0F.
        byte[] tempRSSIValues = new byte[8];

        tempRSSIValues[0] = (byte) (valueRSSIArray[0] & 0x3F);
        tempRSSIValues[1] = (byte) (((valueRSSIArray[0] & 0xC0) >> 6) | ((valueRSSIArray[1] & 0x0F) << 2));
        tempRSSIValues[2] = (byte) (((valueRSSIArray[1] & 0xF0) >> 4) | ((valueRSSIArray[2] & 0x03) << 4));
        tempRSSIValues[3] = (byte) (((valueRSSIArray[2] & 0xFC) >> 2));

        tempRSSIValues[4] = (byte) (valueRSSIArray[3] & 0x3F);
        tempRSSIValues[5] = (byte) (((valueRSSIArray[3] & 0xC0) >> 6) | ((valueRSSIArray[4] & 0x0F) << 2));
        tempRSSIValues[6] = (byte) (((valueRSSIArray[4] & 0xF0) >> 4) | ((valueRSSIArray[5] & 0x03) << 4));
        tempRSSIValues[7] = (byte) (((valueRSSIArray[5] & 0xFC) >> 2));

        byte[] rSSIValues = Arrays.copyOfRange(tempRSSIValues, 0, numberOfRSSIValues);

        return rSSIValues;
    }

    /**
     * Old frames carry a single RSSI; bytes 2 and 3 are not read.
     */
    private void processOldFrameFormat(byte[] value) {

        // byte[0-1], frame counter number frame of the transfer (16 bit)
        int notificationCounter = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);

        // byte[4], the channel number the RSSI values were collected
        byte channel = value[4];

        // byte[5], the RSSI value measured
        byte rssi = value[5];

        Intent returningValueIntent = new Intent(broadcastActionString);
        returningValueIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                BroadcastIntentType.NOTIFICATION);
        returningValueIntent.putExtra(BroadcastIntentKey.NOTIFICATION_FRAME_FORMAT, (byte) 0);
        returningValueIntent.putExtra(BroadcastIntentKey.FRAME_COUNT, notificationCounter);
        returningValueIntent.putExtra(BroadcastIntentKey.CHANNEL, channel);
        returningValueIntent.putExtra(BroadcastIntentKey.SINGLE_RSSI_VALUE, rssi);

        context.sendBroadcast(returningValueIntent);
    }
}
