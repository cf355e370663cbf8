package com.bratavio.beeks.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for the beacon's connection, alert-timeout, name, melody, key, clock, RSSI and
 * channel-quality settings: it answers the configuration service's commands of those kinds from
 * the values earlier writes left, and builds the channel-quality frames it notifies while
 * notifications are on. Replies carry the opcode with its high bit set, as each command class
 * checks.
 */
public class ServiceReplies implements StubBeacon.Replies {

    byte alertTimeout;
    byte[] name = {'B', 'K', '1'};
    byte[] melody = {};
    byte chqSetting;
    byte[] powerOffTimer = new byte[4];
    byte pairingRssi = -70;
    byte conPower = 4;
    byte latencyOverride;
    byte[] latencyRssiCtrl = new byte[2];
    byte latencyOff;
    byte[] conWatcher = new byte[2];
    long systemTime;
    int startupIndex = 1;
    byte advRssiSetting;
    /** Advertisement settings, laid out as the AdvSettings set command sends them. */
    byte[] advSettings = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putShort((short) 800).putShort((short) 800).putShort((short) 1600).putShort((short) 10)
            .putInt(0).putShort((short) 80).put((byte) 0).put((byte) 0).array();
    /** Accelerometer configuration, in the order the Accelerometer set command sends it. */
    byte[] accelConfig = {(byte) 0xC0, 0x1F, 0x0F, 0x0F, 0x01, 0x01, 0x04, 0x01, (byte) 0x81};
    /** The RSSI the beacon measures on the link, reported in channel-quality frames. */
    byte linkRssi = -60;
    int frameCount;

    @Override
    public byte[] answer(StubBeacon beacon, byte[] command) {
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
                    // the AuthKey command's frame: opcode and a 16-byte key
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
            case 0x10:
                if (n > 1) {
                    // SystemTime sends the seconds most significant byte first
                    systemTime = ByteBuffer.wrap(command, 1, 4).getInt() & 0xffffffffL;
                    return reply(op, Arrays.copyOfRange(command, 1, 5));
                }
                // read: seconds as a little-endian long, the start-up index, then 4 reserved bytes
                return reply(op, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(systemTime).putInt(startupIndex).putInt(0).array());
            case 0x13:
                if (n > 1) name = Arrays.copyOfRange(command, 1, 4);
                return reply(op, name);
            case 0x14:
                if (n > 1) melody = Arrays.copyOfRange(command, 1, n);
                return reply(op, melody);
            case 0x15:
                if (n > 1) conPower = command[1];
                return reply(op, conPower);
            case 0x19:
                return n == 1 ? reply(op, advSettings) : null;
            case 0x1b:
                return reply(op);
            case 0x1c:
                return reply(op, deviceId(beacon.address));
            case 0x1d:
                if (n > 1) advRssiSetting = command[1];
                return reply(op, advRssiSetting);
            case 0x1e:
            case 0x1f:
                return reply(op, command[1]);
            case 0x20:
                if (n > 1) pairingRssi = command[1];
                // the beacon answers the pairing RSSI with 0x9e, as PairingRssi checks
                return frame((byte) 0x9e, pairingRssi);
            case 0x32:
                return n == 1 ? reply(op, accelConfig) : null;
            default:
                return null;
        }
    }

    /**
     * The next channel-quality frame: old format (counter, two unused bytes, channel, RSSI) when
     * the chq setting is 0, otherwise the new format (counter, number of values, then 6-bit values
     * packed from byte 3: the channel, then the RSSI magnitude).
     */
    public byte[] nextFrame() {
        int count = frameCount++;
        byte channel = (byte) (count % 37);
        if (chqSetting == 0) {
            return new byte[]{(byte) count, (byte) (count >> 8), 0, 0, channel, linkRssi};
        }
        long packed = (channel & 0x3f) | ((-linkRssi & 0x3f) << 6);
        byte[] frame = new byte[9];
        frame[0] = (byte) count;
        frame[1] = (byte) (count >> 8);
        frame[2] = 1;
        for (int i = 0; i < 6; i++) {
            frame[3 + i] = (byte) (packed >> (8 * i));
        }
        return frame;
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
