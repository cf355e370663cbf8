package com.bratavio.beeks.stubs;

import com.bratavio.beeks.sdk.helper.EncryptUtilis;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the beacon's clock, data log and firmware loader, answering the frames
 * EnableDataLog, ReadDataLog and FirmwareUpdate write as those classes read the replies: from
 * the log and the image the beacon holds.
 */
public class LogAndFirmwareReplies implements StubBeacon.Replies {

    /** Seconds the beacon clock runs ahead of this machine's clock. */
    private long clockOffset;
    private final int startups = 1;

    // An image being loaded: its revision, load state (FirmwareUpdate.DeviceFirmwareState),
    // checksum and the bytes received so far.
    private int loadRevision;
    private byte loadState;
    private byte[] loadChecksum;
    private final ByteArrayOutputStream load = new ByteArrayOutputStream();

    @Override
    public byte[] answer(StubBeacon beacon, byte[] command) {
        int op = command.length == 0 ? -1 : command[0] & 0xFF;
        if (op == 0x10 && (command.length == 1 || command.length == 5)) {
            return clock(command);
        } else if (op == 0x01 && command.length == 1) {
            return logInfo(beacon);
        } else if (op == 0x00 && command.length == 12) {
            // Three (type, 3-byte little-endian interval) items: temperature, light, acceleration.
            ByteBuffer b = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN);
            beacon.temperatureInterval = b.getInt(0) >>> 8;
            beacon.lightInterval = b.getInt(4) >>> 8;
            beacon.accelInterval = b.getInt(8) >>> 8;
            byte[] reply = command.clone();
            reply[0] = (byte) 0x80;
            return reply;
        } else if (op == 0x2b && command.length == 5 && command[1] == 0x04) {
            return logRead(beacon, command[2] & 0xFF, command[3] & 0xFF, command[4]);
        } else if (op == 0x0c || op == 0x0d || op == 0x0e || (op == 0x1e && loadState == 6)) {
            return firmware(beacon, op, command);
        }
        return null;
    }

    /**
     * The set form carries 4-byte little-endian seconds; both forms answer with the time (8
     * bytes), the startup count (4) and 4 reserved bytes.
     */
    private byte[] clock(byte[] command) {
        long now = System.currentTimeMillis() / 1000;
        if (command.length == 5) {
            clockOffset = (ByteBuffer.wrap(command, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL) - now;
        }
        return ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0x90).putLong(now + clockOffset).putInt(startups).array();
    }

    /** Two header bytes, version, page count and last page; a beacon not logging has only the header. */
    private byte[] logInfo(StubBeacon beacon) {
        if (beacon.temperatureInterval == 0) {
            return new byte[]{(byte) 0x81, 0x01};
        }
        int pages = pages(beacon).size();
        return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x81).put((byte) 0x01)
                .putShort((short) 1).put((byte) pages).put((byte) (pages - 1)).array();
    }

    /**
     * Header, flag and up to length bytes of the page from offset; at the end of a page or past
     * the last page, header and flag only.
     */
    private byte[] logRead(StubBeacon beacon, int index, int offset, byte length) {
        List<byte[]> pages = pages(beacon);
        if (index >= pages.size() || offset >= pages.get(index).length) {
            return new byte[]{(byte) 0xAB, 0x04, 0x00};
        }
        byte[] page = pages.get(index);
        byte[] data = Arrays.copyOfRange(page, offset, Math.min(page.length, offset + length));
        return ByteBuffer.allocate(data.length + 3).put((byte) 0xAB).put((byte) 0x04).put((byte) 0x00)
                .put(data).array();
    }

    /**
     * The logged temperatures as DataLog reads a page: startups, uptime -1 (the clock dates it),
     * one item whose offset is 4 past its entry header (timestamp, 20-bit interval, type 0, size
     * 2), the 2-byte records, and the rest of the page erased (0xFF).
     */
    private List<byte[]> pages(StubBeacon beacon) {
        List<byte[]> pages = new ArrayList<>();
        int perPage = beacon.pageRecords;
        int interval = beacon.temperatureInterval;
        for (int first = 0; first < beacon.loggedTemperatures.size(); first += perPage) {
            ByteBuffer page = ByteBuffer.allocate(20 + 2 * perPage).order(ByteOrder.LITTLE_ENDIAN);
            page.putInt(startups).putInt(-1).put((byte) 1).putShort((short) 15).putInt(first * interval)
                    .put((byte) ((interval >> 16) & 0xF)).put((byte) (interval >> 8)).put((byte) interval)
                    .put((byte) 0).put((byte) 2);
            for (int i = first; i < Math.min(first + perPage, beacon.loggedTemperatures.size()); i++) {
                page.putShort(beacon.loggedTemperatures.get(i));
            }
            while (page.hasRemaining()) {
                page.put((byte) 0xFF);
            }
            pages.add(page.array());
        }
        return pages;
    }

    /**
     * 0x0C alone lists the image the beacon runs; with a record it selects an image to load.
     * 0x0D carries the checksum (address 0) or image bytes (address 16 on, big-endian). 0x0E
     * alone reads the load state and the count received; 0x0E 0x80 checks the image (and reads
     * the state), 0x0E 0x81 runs it, and 0x1E then closes the load. The writes nothing reads have
     * no reply. The stand-in checks an image against the first 16 bytes of its SHA-256.
     */
    private byte[] firmware(StubBeacon beacon, int op, byte[] command) {
        ByteBuffer b = ByteBuffer.wrap(command, 1, command.length - 1);
        if (op == 0x0c && command.length == 1) {
            return ByteBuffer.allocate(33).put((byte) 0x8c).put((byte) 32).put((byte) 1).putShort((short) 0)
                    .putLong(beacon.imageUuid.getMostSignificantBits()).putLong(beacon.imageUuid.getLeastSignificantBits())
                    .putInt(beacon.revision).putInt(0x20000).putShort((short) 8).put((byte) 48).put((byte) 10).array();
        } else if (op == 0x0c && command.length == 33) {
            loadRevision = b.getInt(21);
            load.reset();
            loadState = 1;
        } else if (op == 0x0d) {
            int address = b.getInt();
            if (address == 0) {
                loadChecksum = Arrays.copyOfRange(command, 5, 21);
                loadState = 2;
            } else if (loadState == 2 && address - 16 == load.size()) {
                load.write(command, 5, command.length - 5);
            } else {
                loadState = 3;
            }
        } else if (op == 0x0e && command.length == 2 && command[1] == (byte) 0x80 && loadState == 2) {
            boolean valid = Arrays.equals(loadChecksum, Arrays.copyOf(EncryptUtilis.sha256(load.toByteArray()), 16));
            loadState = (byte) (valid ? 4 : 5);
        } else if (op == 0x0e && command.length == 2 && command[1] == (byte) 0x81 && loadState == 4) {
            beacon.image = load.toByteArray();
            beacon.revision = (short) loadRevision;
            loadState = 6;
        } else if (op == 0x1e) {
            loadState = 0;
        }
        if (op != 0x0e || (command.length == 2 && command[1] == (byte) 0x81)) {
            return null;
        }
        return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0x8e).put(loadState).putInt(load.size()).array();
    }
}
