package com.bratavio.beeks.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.bratavio.beeks.sdk.constants.UUIDs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

/**
 * Stand-in for the Bluetooth stack's GATT link to a StubBeacon: it connects, offers the combined
 * service (status, IO and authentication characteristics) and the link info service (channel
 * quality characteristic with its client configuration descriptor), carries IO writes to the
 * beacon and its replies back (decrypting and encrypting while the beacon's session is on), and
 * disconnects when asked. Every callback comes from StubBeacon's link thread, in order.
 */
@Implements(BluetoothGatt.class)
public class StubBeaconGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt realGatt;

    private StubBeacon beacon;
    private volatile boolean connected = false;
    /** What the next read of IO gives. */
    private byte[] ioValue = new byte[0];

    void open(StubBeacon beacon) {
        this.beacon = beacon;
        BluetoothGattService combined = new BluetoothGattService(UUIDs.COMBINED_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        int readWritePermissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        combined.addCharacteristic(new BluetoothGattCharacteristic(UUIDs.STATUS_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        combined.addCharacteristic(new BluetoothGattCharacteristic(UUIDs.IO_CHARACTERISTIC_UUID, readWrite, readWritePermissions));
        combined.addCharacteristic(new BluetoothGattCharacteristic(UUIDs.AUTHENTICATION_CHARACTERISTIC_UUID, readWrite, readWritePermissions));
        BluetoothGattService linkInfo = new BluetoothGattService(UUIDs.LINK_INFO_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic channelQuality = new BluetoothGattCharacteristic(UUIDs.CHANNEL_QUALITY_DATA_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        channelQuality.addDescriptor(new BluetoothGattDescriptor(UUIDs.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        linkInfo.addCharacteristic(channelQuality);
        addDiscoverableService(combined);
        addDiscoverableService(linkInfo);
        allowCharacteristicNotification(channelQuality);

        // The link takes a moment to come up, as a real one does.
        StubBeacon.link(() -> {
            connected = true;
            beacon.gatt = this;
            getGattCallback().onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }, 20);
    }

    @Implementation
    protected void disconnect() {
        if (beacon != null) {
            StubBeacon.link(() -> {
                if (connected) {
                    linkDown();
                    getGattCallback().onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
            }, 0);
        }
    }

    @Implementation
    protected void close() {
        super.close();
        if (beacon != null) {
            StubBeacon.link(() -> {
                if (connected) {
                    linkDown();
                }
            }, 0);
        }
    }

    private void linkDown() {
        connected = false;
        beacon.gatt = null;
        beacon.session = null;
        beacon.nonce = null;
    }

    @Implementation
    protected boolean discoverServices() {
        StubBeacon.link(() -> super.discoverServices(), 0);
        return true;
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue().clone();
        StubBeacon.link(() -> {
            if (UUIDs.IO_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                byte[] command = value;
                if (beacon.session != null && value.length > 0 && value[0] == 123) {
                    command = beacon.session.decryptRxData(value);
                }
                byte[] reply = command == null ? null : beacon.answer(command);
                if (reply == null) {
                    ioValue = new byte[0];
                } else {
                    ioValue = beacon.session != null ? beacon.session.encryptTxData(reply) : reply;
                }
            }
            getGattCallback().onCharacteristicWrite(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        }, 0);
        return true;
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        StubBeacon.link(() -> {
            if (UUIDs.STATUS_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                characteristic.setValue(beacon.status());
            } else {
                characteristic.setValue(ioValue);
            }
            getGattCallback().onCharacteristicRead(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        }, 0);
        return true;
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        byte[] value = descriptor.getValue().clone();
        StubBeacon.link(() -> {
            beacon.channelQualityConfig = value;
            getGattCallback().onDescriptorWrite(realGatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        }, 0);
        return true;
    }

    @Implementation
    protected boolean readDescriptor(BluetoothGattDescriptor descriptor) {
        StubBeacon.link(() -> {
            descriptor.setValue(beacon.channelQualityConfig);
            getGattCallback().onDescriptorRead(realGatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        }, 0);
        return true;
    }

    /**
     * The beacon sends a channel quality frame; it reaches the app only while notifications are
     * on in the beacon's client configuration.
     */
    public void notifyChannelQuality(byte[] frame) {
        StubBeacon.link(() -> {
            if (connected && Arrays.equals(beacon.channelQualityConfig, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                BluetoothGattCharacteristic channelQuality = realGatt.getService(UUIDs.LINK_INFO_SERVICE_UUID)
                        .getCharacteristic(UUIDs.CHANNEL_QUALITY_DATA_CHARACTERISTIC_UUID);
                channelQuality.setValue(frame);
                getGattCallback().onCharacteristicChanged(realGatt, channelQuality);
            }
        }, 0);
    }
}
