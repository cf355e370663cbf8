package com.bratavio.beeks.stubs;

import android.bluetooth.BluetoothGattDescriptor;

import com.bratavio.beeks.sdk.helper.PeerCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a beacon device, which cannot be had here: the state it holds and its answers to
 * the plain (already decrypted) commands written to its IO characteristic. The Robolectric
 * shadows in this folder carry those commands and answers over GATT.
 * <p>
 * Contract:
 * <ul>
 * <li>Put a beacon in range with {@code StubBeacon.inRange(address)} and name
 * {@link StubBeaconDevice} and {@link StubBeaconGatt} in {@code @Config(shadows = ...)}; a
 * BluetoothDevice of that address then connects to it. Set {@link #answering} to false and
 * connecting never comes up (nor does a device with no beacon in range).</li>
 * <li>A write to IO is decrypted while {@link #session} is set, handed to {@link #answer}, and the
 * reply (encrypted while {@link #session} is set) is what the next IO reads give; no answer gives
 * an empty value. A read of the status characteristic gives {@link #status()}, plain.</li>
 * <li>A family answers the commands it knows: one class implementing {@link Replies} plus one
 * {@code families.add(...)} line in the constructor. Families read and change the public fields
 * below, which are the beacon's state; add a field there for new state.</li>
 * <li>GATT callbacks come in order from one thread, {@link #link}; broadcasts reach receivers when
 * the test idles the main looper. {@link #gatt} is the open connection, if any, e.g. to send a
 * channel quality notification with {@code gatt.notifyChannelQuality(frame)}.</li>
 * </ul>
 */
public class StubBeacon {

    /**
     * One family of commands. answer gives the plain reply that the next read returns, or null
     * when the command is not of this family.
     */
    public interface Replies {
        byte[] answer(StubBeacon beacon, byte[] command);
    }

    private static final Map<String, StubBeacon> IN_RANGE = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService LINK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stub-beacon-link");
        thread.setDaemon(true);
        return thread;
    });

    public final String address;
    private final List<Replies> families = new ArrayList<>();

    /** False: the beacon does not answer a connection. */
    public volatile boolean answering = true;
    /** The open connection, null when there is none. */
    public volatile StubBeaconGatt gatt;

    // Encryption (family Encryption): the key for index 0xff, the user key for index 4 (none at
    // first), whether encryption is required, the nonce last handed out and the session while
    // encryption is on.
    public byte[] defaultKey = new byte[16];
    public byte[] userKey;
    public boolean requireEncryption;
    public byte[] nonce;
    public PeerCrypto session;

    // Status block (status characteristic)
    public byte battery;
    public short temperature;
    public short revision;

    // Device settings (family DeviceSettings): battery and device type, and the 16 bytes of the
    // advertisement settings as command 0x19 carries them.
    public byte batteryType;
    public byte deviceType;
    public byte[] advSettings = new byte[16];

    // Data log (family LogAndFirmwareReplies): the intervals it logs at (none given: no log), the
    // temperatures logged, in 1/16 degree, oldest first, and how many a page holds (110 fill its
    // 240 bytes).
    public int temperatureInterval, lightInterval, accelInterval;
    public final List<Short> loggedTemperatures = new ArrayList<>();
    public int pageRecords = 110;

    // Firmware (family LogAndFirmwareReplies): the kind of image it runs (its revision is the
    // status block's) and the image last loaded into it.
    public UUID imageUuid = UUID.fromString("e0535e42-262e-4a2e-aded-c9d9e98cbf90");
    public byte[] image;

    // Stored values (family ValueReplies): the battery level command 0x12 reads and the 8 bytes of
    // the connection settings as command 0x04 carries them.
    public byte batteryLevel;
    public byte[] connectionSettings = new byte[8];

    // Client configuration of the channel quality characteristic
    public byte[] channelQualityConfig = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

    // Accelerometer configuration, in the order command 0x32 carries it
    public byte[] accelConfig = {(byte) 0xC0, 0x1F, 0x0F, 0x0F, 0x01, 0x01, 0x04, 0x01, (byte) 0x81};
    // The user advertisement key (0x1b) and the close type (0x1e) last written.
    public byte[] userAdvKey;
    public byte closeType;

    /**
     * Answers a test puts in place of the families', by opcode (the plain command's first byte);
     * an empty answer is none, so the next IO read gives an empty value.
     */
    public final Map<Byte, byte[]> answerInstead = new ConcurrentHashMap<>();
    /** The plain commands it was sent, oldest first. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

    /** Also sends the channel quality frames while notifications are on. */
    final ServiceReplies serviceReplies = new ServiceReplies();

    public StubBeacon(String address) {
        this.address = address;
        families.add(new Encryption());
        families.add(new DeviceSettings());
        families.add(new ValueReplies());
        families.add(new LogAndFirmwareReplies());
        families.add(serviceReplies);
    }

    /**
     * Puts a new beacon in range at the address, in place of any earlier one.
     */
    public static StubBeacon inRange(String address) {
        StubBeacon beacon = new StubBeacon(address);
        IN_RANGE.put(address, beacon);
        return beacon;
    }

    static StubBeacon at(String address) {
        return IN_RANGE.get(address);
    }

    public byte[] answer(byte[] command) {
        received.add(command);
        byte[] instead = command.length > 0 ? answerInstead.get(command[0]) : null;
        if (instead != null) {
            return instead.length > 0 ? instead : null;
        }
        for (Replies family : families) {
            byte[] reply = family.answer(this, command);
            if (reply != null) {
                return reply;
            }
        }
        return null;
    }

    /**
     * The status block commands.Status reads: version (0), battery (10 mV steps above 2.6 V),
     * temperature (quarter degrees) and, at 17, the firmware revision; little-endian.
     */
    public byte[] status() {
        ByteBuffer block = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        block.put(1, battery);
        block.putShort(2, temperature);
        block.putShort(17, revision);
        return block.array();
    }

    /**
     * Runs the step on the link thread after delayMs; steps given with the same delay run in the
     * order given.
     */
    static void link(Runnable step, long delayMs) {
        LINK.schedule(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }
}
