package com.bratavio.beeks.stubs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the beacon's stored values, which cannot be had here, and its answers to the
 * commands that read or set them: alert (0x01) and link loss alert (0x02), connection settings
 * (0x04), temperature (0x11), battery level (0x12), accelerometer configuration set (0x32) and the
 * advertised frames (0x29: interval and TX power, cycle TX power, response types, iBeacon UUID and
 * major/minor, Eddystone UID and URL up to revision 381, and the slots of later revisions). Each
 * answer starts with the command with its high bit set, cycle TX power's with 0xA7 (the reply code
 * the SDK's constants give), and carries what the beacon holds, or what the command just wrote.
 */
public class ValueReplies implements StubBeacon.Replies {

    private byte[] iBeaconUuid = new byte[16];
    private byte[] majorMinor = new byte[8];
    private byte[] eddystoneUid = new byte[16];
    private byte[] eddystoneUrl = {0};                  // scheme byte, then the encoded rest
    /** Per frame type (per slot for 0x22): what follows that byte in the last write. */
    private final Map<Byte, byte[]> intervalTxPower = new HashMap<>();
    private final Map<Byte, byte[]> cycleTxPower = new HashMap<>();
    private final Map<Byte, byte[]> rspTypes = new HashMap<>();
    private final Map<Byte, byte[]> slots = new HashMap<>();

    @Override
    public byte[] answer(StubBeacon beacon, byte[] command) {
        if (command.length == 0) {
            // the Eddystone URL read of revisions above 381 writes nothing: it reads slot 0
            return beaconAdv(new byte[]{0x29, 0x22, 0x00});
        }
        int n = command.length;
        switch (command[0]) {
            case 0x01:
            case 0x02:
                return n == 2 ? new byte[]{(byte) (command[0] | 0x80), command[1]} : null;
            case 0x04:
                if (n != 1 && n != 9) {
                    return null;
                }
                beacon.connectionSettings = written(command, 1, beacon.connectionSettings);
                return join(new byte[]{(byte) 0x84}, beacon.connectionSettings);
            case 0x11:
                // little-endian, as in the status block
                return n == 1 ? new byte[]{(byte) 0x91, 0, (byte) beacon.temperature,
                        (byte) (beacon.temperature >> 8)} : null;
            case 0x12:
                return n == 1 ? new byte[]{(byte) 0x92, beacon.batteryLevel} : null;
            case 0x29:
                return n > 1 ? beaconAdv(command) : null;
            case 0x32:
                if (n != 10) {
                    return null;
                }
                beacon.accelConfig = written(command, 1, beacon.accelConfig);
                return join(new byte[]{(byte) 0xB2}, beacon.accelConfig);
            default:
                return null;
        }
    }

    private byte[] beaconAdv(byte[] command) {
        // the reply header: 0xA9, the sub-command and, where the command has one, the frame type or
        // slot
        byte[] head = Arrays.copyOf(command, command[1] == 0x10 || command[1] == 0x11 ? 2 : 3);
        head[0] = (byte) 0xA9;
        switch (command[1]) {
            case 0x01:
                if (command.length == 7) {
                    // cycle TX power: 0xA7, the interval command's header, four bytes
                    head[0] = (byte) 0xA7;
                    return join(head, store(cycleTxPower, command, 4));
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
                return join(new byte[]{(byte) 0xA9, 0x20, (byte) 0xAA, (byte) 0xFE, 0x01, 0x28, 0x28, 0x28, 0x00},
                        eddystoneUrl);
            case 0x21:
                eddystoneUid = written(command, 8, eddystoneUid);
                return join(new byte[]{(byte) 0xA9, 0x21, (byte) 0xAA, (byte) 0xFE, 0x01, 0x28, 0x28, 0x28},
                        eddystoneUid, new byte[2]);
            case 0x22:
                return join(head, store(slots, command, 0));
            default:
                return null;
        }
    }

    /** Keeps what follows the type or slot byte when the command carries it, and gives it back. */
    private static byte[] store(Map<Byte, byte[]> held, byte[] command, int size) {
        if (command.length > 3) {
            held.put(command[2], Arrays.copyOfRange(command, 3, command.length));
        }
        byte[] value = held.get(command[2]);
        return value != null ? value : new byte[size];
    }

    /** What a set command carries from the offset on, or what is held when it carries nothing. */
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
