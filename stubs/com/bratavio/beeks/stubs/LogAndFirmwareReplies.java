package com.bratavio.beeks.stubs;

import com.bratavio.beeks.sdk.helper.EncryptUtilis;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the beacon's clock, data log and firmware loader: the frames EnableDataLog,
 * ReadDataLog and FirmwareUpdate write, answered from the log and the images the beacon holds.
 */
public class LogAndFirmwareReplies implements StubBeacon.Replies {

    static final int PAGE = 240;

    /** Seconds the beacon clock runs ahead of this machine's clock. */
    long clockOffset;
    public int startups = 1;
    /** Logging intervals the beacon was given; a beacon never given any holds no log. */
    public int temperatureInterval, lightInterval, accelInterval;
    /** Logged temperatures in 1/16 degree, oldest first. */
    public final List<Short> temperatures = new ArrayList<>();

    /** The firmware image the beacon runs: its kind, revision and (once loaded) its bytes. */
    public UUID imageUuid = UUID.fromString("e0535e42-262e-4a2e-aded-c9d9e98cbf90");
    public int revision = 100;
    public byte[] image;
    int loadRevision;
    byte loadState;
    byte[] loadChecksum;
    final ByteArrayOutputStream load = new ByteArrayOutputStream();

    @Override
    public byte[] answer(StubBeacon beacon, byte[] command) {
        int op = command[0] & 0xFF;
        if (op == 0x10 && (command.length == 1 || command.length == 5)) {
            return clock(command);
        } else if (op == 0x01 && command.length == 1) {
            return logInfo();
        } else if (op == 0x00 && command.length == 12) {
            ByteBuffer b = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN);
            temperatureInterval = b.getInt(0) >>> 8;
            lightInterval = b.getInt(4) >>> 8;
            accelInterval = b.getInt(8) >>> 8;
            return reply(command);
        } else if (op == 0x2b && command.length == 5 && command[1] == 0x04) {
            return logRead(command[2], command[3] & 0xFF, command[4]);
        } else if (op == 0x0c || op == 0x0d || op == 0x0e || (op == 0x1e && loadState == 6)) {
            return firmware(op, command);
        }
        return null;
    }

    /** The set form takes the 4-byte little-endian seconds; both forms answer with the clock. */
    private byte[] clock(byte[] command) {
        long now = System.currentTimeMillis() / 1000;
        if (command.length == 5) {
            clockOffset = (ByteBuffer.wrap(command, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL) - now;
        }
        return ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0x90).putLong(now + clockOffset).putInt(startups).array();
    }

    private byte[] logInfo() {
        if (temperatureInterval == 0) {
            return new byte[]{(byte) 0x81, 0x01};
        }
        int pages = pages().size();
        return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x81).put((byte) 0x01)
                .putShort((short) 1).put((byte) pages).put((byte) (pages - 1)).array();
    }

    /** Up to length bytes of a page, then the index, offset and length asked for; past the end, the header only. */
    private byte[] logRead(int index, int offset, byte length) {
        List<byte[]> pages = pages();
        if (index >= pages.size() || offset >= PAGE) {
            return new byte[]{(byte) 0xAB, 0x04, 0x00};
        }
        byte[] data = Arrays.copyOfRange(pages.get(index), offset, Math.min(PAGE, offset + length));
        return ByteBuffer.allocate(data.length + 6).put((byte) 0xAB).put((byte) 0x04).put((byte) 0x00)
                .put(data).put((byte) index).put((byte) offset).put(length).array();
    }

    /**
     * Pages as DataLog reads them: startups, uptime -1 (the clock gives the time), one item whose
     * offset points 4 past its 9-byte entry header, the 2-byte records, the rest erased (0xFF).
     */
    private List<byte[]> pages() {
        List<byte[]> pages = new ArrayList<>();
        int perPage = (PAGE - 20) / 2;
        for (int first = 0; first < temperatures.size(); first += perPage) {
            ByteBuffer page = ByteBuffer.allocate(PAGE).order(ByteOrder.LITTLE_ENDIAN);
            page.putInt(startups).putInt(-1).put((byte) 1).putShort((short) 15)
                    .putInt(first * temperatureInterval)
                    .put((byte) ((temperatureInterval >> 16) & 0xF)).put((byte) (temperatureInterval >> 8))
                    .put((byte) temperatureInterval).put((byte) 0).put((byte) 2);
            for (int i = first; i < Math.min(first + perPage, temperatures.size()); i++) {
                page.putShort(temperatures.get(i));
            }
            while (page.hasRemaining()) {
                page.put((byte) 0xFF);
            }
            pages.add(page.array());
        }
        return pages;
    }

    /**
     * 0x0C lists the image record or selects one to load; 0x0D carries the checksum (address 0)
     * or image bytes (address 16 on); 0x0E reads the load state, 0x80 checks the image, 0x81
     * runs it; 0x1E closes the load. The stand-in checks an image against the first 16 bytes of
     * its SHA-256.
     */
    private byte[] firmware(int op, byte[] command) {
        ByteBuffer b = ByteBuffer.wrap(command);
        b.get();
        if (op == 0x0c && command.length == 1) {
            return ByteBuffer.allocate(33).put((byte) 0x8c).put((byte) 32).put((byte) 1).putShort((short) 0)
                    .putLong(imageUuid.getMostSignificantBits()).putLong(imageUuid.getLeastSignificantBits())
                    .putInt(revision).putInt(0x20000).putShort((short) 8).put((byte) 48).put((byte) 10).array();
        } else if (op == 0x0c) {
            loadRevision = b.getInt(21);
            load.reset();
            loadState = 1;
        } else if (op == 0x0d) {
            int address = b.getInt();
            if (address == 0) {
                loadChecksum = Arrays.copyOfRange(command, 5, 21);
                loadState = 2;
            } else if (address - 16 == load.size()) {
                load.write(command, 5, command.length - 5);
            } else {
                loadState = 3;
            }
        } else if (op == 0x0e && command.length == 2 && command[1] == (byte) 0x80) {
            boolean valid = Arrays.equals(loadChecksum, Arrays.copyOf(EncryptUtilis.sha256(load.toByteArray()), 16));
            loadState = (byte) (valid ? 4 : 5);
        } else if (op == 0x0e && command.length == 2 && command[1] == (byte) 0x81 && loadState == 4) {
            image = load.toByteArray();
            revision = loadRevision;
            loadState = 6;
        } else if (op == 0x1e) {
            loadState = 0;
        }
        return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) (op | 0x80)).put(loadState).putInt(load.size()).array();
    }

    private static byte[] reply(byte[] command) {
        byte[] reply = command.clone();
        reply[0] |= (byte) 0x80;
        return reply;
    }
}
