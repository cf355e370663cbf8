package com.bratavio.beeks.stubs;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;

/**
 * Stand-in for the beacon's answers to the configuration service's other commands: alert
 * timeout, name, melody, auth and user advertisement keys, channel quality setting, power off
 * timer, temperature log, pairing RSSI, connection power, latency and watcher,
 * device id, advertisement RSSI setting and accelerometer configuration read. Each reply is the
 * opcode with its high bit set (pairing RSSI's is 0x9E, as the SDK's constants give) and the value
 * held, which a set first replaces. While notifications are on it sends a channel quality frame
 * every 20 ms, in the format the channel quality setting chose.
 */
public class ServiceReplies implements StubBeacon.Replies {

    private byte alertTimeout;
    private byte[] name = {'B', 'K', '1'};
    private byte[] melody = {};
    private byte chqSetting;
    private byte[] powerOffTimer = new byte[4];
    private byte pairingRssi = -70;
    private byte conPower = 4;
    private byte latencyOverride;
    private byte[] latencyRssiCtrl = new byte[2];
    private byte latencyOff;
    private byte[] conWatcher = new byte[2];
    private byte advRssiSetting;
    /** The RSSI the beacon measures on the link, reported in channel quality frames. */
    private byte linkRssi = -60;
    private int frameCount;
    private boolean notifying;

    @Override
    public byte[] answer(StubBeacon beacon, byte[] command) {
        if (command.length == 0) {
            return null;
        }
        byte op = command[0];
        int n = command.length;
        switch (op) {
            case 0x03:
                alertTimeout = command[1];
                return reply(op, alertTimeout);
            case 0x05:
                if (n > 1) latencyOverride = command[1];
                return reply(op, latencyOverride);
            case 0x06:
                if (n == 17) {
                    // AuthKey uses this opcode too, with a 16-byte key
                    return reply(op);
                }
                if (n > 1) latencyRssiCtrl = Arrays.copyOfRange(command, 1, 3);
                return reply(op, latencyRssiCtrl);
            case 0x07:
                if (n > 1) latencyOff = command[1];
                return reply(op, latencyOff);
            case 0x08:
                if (n > 1) conWatcher = Arrays.copyOfRange(command, 1, 3);
                return reply(op, conWatcher);
            case 0x09:
                if (n > 1) powerOffTimer = Arrays.copyOfRange(command, 1, 5);
                return reply(op, powerOffTimer);
            case 0x0a:
                if (n > 1) chqSetting = command[1];
                return reply(op, chqSetting);
            case 0x13:
                if (n > 1) name = Arrays.copyOfRange(command, 1, 4);
                return reply(op, name);
            case 0x14:
                if (n > 1) melody = Arrays.copyOfRange(command, 1, n);
                return reply(op, melody);
            case 0x15:
                if (n > 1) conPower = command[1];
                return reply(op, conPower);
            case 0x1b:
                beacon.userAdvKey = Arrays.copyOfRange(command, 1, n);
                return reply(op);
            case 0x1e:
                beacon.closeType = command[1];
                return null;
            case 0x1c:
                return reply(op, deviceId(beacon.address));
            case 0x1d:
                if (n > 1) advRssiSetting = command[1];
                return reply(op, advRssiSetting);
            case 0x1f:
                return reply(op, command[1]);
            case 0x20:
                if (n > 1) pairingRssi = command[1];
                return frame((byte) 0x9E, pairingRssi);
            case 0x32:
                return n == 1 ? reply(op, beacon.accelConfig) : null;
            default:
                return null;
        }
    }

    /**
     * Called on the link thread when the channel quality configuration was written: sends frames
     * while notifications stay on and the link is up.
     */
    void startNotifying(StubBeacon beacon) {
        if (!notifying) {
            notifying = true;
            nextNotification(beacon);
        }
    }

    private void nextNotification(StubBeacon beacon) {
        StubBeacon.link(() -> {
            StubBeaconGatt gatt = beacon.gatt;
            notifying = gatt != null
                    && Arrays.equals(beacon.channelQualityConfig, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (notifying) {
                gatt.notifyChannelQuality(nextFrame());
                nextNotification(beacon);
            }
        }, 20);
    }

    /**
     * Old format (chq setting 0): counter, two unused bytes, channel, RSSI. New format: counter,
     * number of values (one), channel, then the 6-bit values packed from byte 4: the RSSI
     * magnitude.
     */
    private byte[] nextFrame() {
        int count = frameCount++;
        byte channel = (byte) (count % 37);
        if (chqSetting == 0) {
            return new byte[]{(byte) count, (byte) (count >> 8), 0, 0, channel, linkRssi};
        }
        return new byte[]{(byte) count, (byte) (count >> 8), 1, channel, (byte) (-linkRssi & 0x3f)};
    }

    private static byte[] deviceId(String address) {
        String[] parts = address.split(":");
        byte[] id = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            id[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return id;
    }

    private static byte[] reply(byte op, byte... payload) {
        return frame((byte) (op | 0x80), payload);
    }

    private static byte[] frame(byte first, byte... payload) {
        byte[] frame = new byte[payload.length + 1];
        frame[0] = first;
        System.arraycopy(payload, 0, frame, 1, payload.length);
        return frame;
    }
}
