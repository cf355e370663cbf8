package com.bratavio.beeks.stubs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the beacon's stored values, which cannot be had here: temperature, battery,
 * alerts, connection and advertisement settings, the accelerometer configuration and the
 * advertised frames (command 0x29: intervals and TX powers, response types, iBeacon UUID and
 * major/minor, Eddystone UID/URL and the slots of revisions above 381). Each command is answered
 * with its opcode with the high bit set, from the values held here or last written.
 */
public class ValueReplies implements StubBeacon.Replies {

    public short temperature = 100;                 // quarter degrees
    public byte battery = 50;
    public byte alert;
    public byte linkLossAlert;
    public byte[] connectionSettings = new byte[8];
    public byte[] advSettings = new byte[16];
    public byte[] accelerometer = new byte[9];
    public byte[] iBeaconUuid = new byte[16];
    public byte[] majorMinor = new byte[8];
    public byte[] eddystoneUid = new byte[16];
    public byte[] eddystoneUrl = {0};               // scheme byte, then the encoded rest
    /** Per frame type: what follows the type in the interval, cycle and response type writes. */
    public final Map<Byte, byte[]> intervalTxPower = new HashMap<>();
    public final Map<Byte, byte[]> cycleTxPower = new HashMap<>();
    public final Map<Byte, byte[]> rspTypes = new HashMap<>();
    /** Revisions above 381: per slot, what follows the slot byte. */
    public final Map<Byte, byte[]> slots = new HashMap<>();

    @Override
    public byte[] answer(StubBeacon beacon, byte[] command) {
        if (command.length == 0) {
            // the Eddystone URL read of revisions above 381 writes nothing: it reads slot 0
            return beaconAdv(new byte[]{0x29, 0x22, 0x00});
        }
        switch (command[0]) {
            case 0x01:
                alert = command[1];
                return new byte[]{(byte) 0x81, alert};
            case 0x02:
                linkLossAlert = command[1];
                return new byte[]{(byte) 0x82, linkLossAlert};
            case 0x11:
                return new byte[]{(byte) 0x91, 0, (byte) (temperature >> 8), (byte) temperature};
            case 0x12:
                return new byte[]{(byte) 0x92, battery};
            case 0x19:
                advSettings = written(command, 1, advSettings);
                return join(new byte[]{(byte) 0x99}, advSettings);
            case 0x29:
                return beaconAdv(command);
            case 0x32:
                accelerometer = written(command, 1, accelerometer);
                return join(new byte[]{(byte) 0xB2}, accelerometer);
            default:
                return null;
        }
    }

    private byte[] beaconAdv(byte[] command) {
        byte[] head = Arrays.copyOf(command, Math.min(command.length, 3));
        head[0] = (byte) 0xA9;
        switch (command[1]) {
            case 0x01:
                if (command.length == 7) {
                    // cycle TX power: the same header as the interval command, shorter, own reply
                    cycleTxPower.put(command[2], Arrays.copyOfRange(command, 3, 7));
                    head[0] = (byte) 0xA7;
                    return join(head, cycleTxPower.get(command[2]));
                }
                return join(head, store(intervalTxPower, command, 6));
            case 0x02:
                return join(head, store(rspTypes, command, 3));
            case 0x10:
                iBeaconUuid = written(command, 2, iBeaconUuid);
                return join(head, iBeaconUuid);
            case 0x11:
                majorMinor = written(command, 2, majorMinor);
                return join(head, majorMinor);
            case 0x20:
                if (command.length > 2) {
                    eddystoneUrl = Arrays.copyOfRange(command, 9, command.length);
                }
                return join(new byte[]{(byte) 0xA9, 0x20, (byte) 0xAA, (byte) 0xFE, 0x01, 0x28, 0x28, 0x28, 0x00}, eddystoneUrl);
            case 0x21:
                if (command.length > 2) {
                    eddystoneUid = Arrays.copyOfRange(command, 8, 24);
                }
                return join(new byte[]{(byte) 0xA9, 0x21, (byte) 0xAA, (byte) 0xFE, 0x01, 0x28, 0x28, 0x28}, eddystoneUid, new byte[2]);
            case 0x22:
                return join(head, store(slots, command, 0));
            default:
                return null;
        }
    }

    /** Keeps what follows the type or slot byte when the command carries it, then gives it back. */
    private static byte[] store(Map<Byte, byte[]> held, byte[] command, int size) {
        if (command.length > 3) {
            held.put(command[2], Arrays.copyOfRange(command, 3, command.length));
        }
        byte[] value = held.get(command[2]);
        return value != null ? value : new byte[size];
    }

    private static byte[] written(byte[] command, int from, byte[] held) {
        return command.length > from ? Arrays.copyOfRange(command, from, from + held.length) : held;
    }

    private static byte[] join(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }
}
