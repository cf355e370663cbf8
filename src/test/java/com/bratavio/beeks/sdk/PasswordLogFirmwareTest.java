/*
 * Password, data-log and firmware tests run full operations against the stub beacon and then check
 * the state the stub was left in, such as its key, its logging intervals or its image. Some tests
 * go through the helper and some through an SBeacon, whose own proxy listener records calls in the
 * same format and also keeps each data log delivered. Other tests make the stub answer one command
 * with a given reply, to check how each operation carries on or fails. Firmware files are
 * assembled in memory from seeded random images, with checksums placed where the update reads
 * them.
 */
package com.bratavio.beeks.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bratavio.beeks.sdk.commands.model.DataLog;
import com.bratavio.beeks.sdk.commands.model.DataLogEntry;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Changing the password, enabling and reading the data log, and updating the firmware.
 */
public class PasswordLogFirmwareTest extends ConfigTestBase {

    /**
     * Filled by the SBeacon's listener on each onReadDataLog; readsTheWholeLog waits until this
     * holds a list.
     */
    private final List<ArrayList<DataLog>> dataLogs = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void setPasswordMakesItThePasswordToConnectWith() {
        connect();
        helper.setPassword(device, "secret");
        await("onSetPassword[true]");
        // Setting a password also leaves the beacon requiring encryption.
        assertTrue(beacon.requireEncryption);
        disconnect();

        helper.connectWithPassword(device, ACTION, "secret", TIMEOUT);
        await("onConnect[true, true]");
        disconnect();
    }

    @Test
    public void afterAChangeTheOldPasswordFails() {
        beacon.userKey = key("first");
        // The beacon starts out with the first password's key and with encryption required.
        beacon.requireEncryption = true;
        helper.connectWithPassword(device, ACTION, "first", TIMEOUT);
        await("onConnect[true, true]");
        // The beacon requires encryption, so the chain first lifts that, then sets the key.
        helper.setPassword(device, "second");
        await("onSetPassword[true]");
        // The stored key must match the one key() derives from the new password.
        assertArrayEquals(key("second"), beacon.userKey);
        disconnect();

        helper.connectWithPassword(device, ACTION, "first", TIMEOUT);
        // The old password no longer authenticates, so the second flag is false and the link is
        // dropped.
        await("onConnect[true, false]");
        await("onDisconnect");
        awaitEnded();
    }

    @Test
    public void aLockTheBeaconDoesNotAnswerFailsTheChange() {
        connect();
        // The stub answers every command that begins with 0x7a with an empty reply.
        beacon.answerInstead.put((byte) 0x7a, new byte[0]);
        // No password: only the encryption requirement is lifted.
        helper.setPassword(device, null);
        await("onSetPassword[false]");
        disconnect();
    }

    @Test
    public void enableDataLogSendsTheIntervals() {
        SBeacon sBeacon = sBeacon();
        // A null password connects with the default key, just as connect() in the base does.
        sBeacon.connect(app, null);
        await("onConnect[true, true]");
        sBeacon.enableDataLog(10, 20, 30);
        await("onEnabledDataLog");
        // The three arguments land in order as the temperature, light and acceleration intervals.
        assertEquals(List.of(10, 20, 30), List.of(beacon.temperatureInterval, beacon.lightInterval, beacon.accelInterval));
        disconnect();
    }

    @Test
    public void enableDataLogGoesOnWhenTheClockIsNotAnswered() {
        connect();
        // An empty reply to commands that begin with 0x10 does not stop the chain: the intervals
        // are still written.
        beacon.answerInstead.put((byte) 0x10, new byte[0]);
        helper.enableDataLog(device, 10, 20, 30);
        await("onEnabledDataLog");
        assertEquals(10, beacon.temperatureInterval);
        disconnect();
    }

    @Test
    public void readDataLogGivesEveryPageOfTheLog() {
        readsTheWholeLog();
    }

    @Test
    public void readDataLogReadsPagesThatEndEarly() {
        // 95 records fill 210 bytes: the read at offset 208 gives two data bytes, the one at 224
        // none, and the next page is read from its start.
        beacon.pageRecords = 95;
        // This is the same full read as above, with pages of 95 records.
        readsTheWholeLog();
    }

    @Test
    public void readDataLogStopsAtTheEndOfLogFlag() {
        beacon.temperatureInterval = 60;
        beacon.loggedTemperatures.addAll(Collections.nCopies(130, (short) 320));
        // The reply to the first 0x2b command is replaced by these three bytes, which end the read
        // at once.
        beacon.answerInstead.put((byte) 0x2b, new byte[]{(byte) 0xAB, 0x04, (byte) 0xF0});
        connect();
        helper.readDataLog(device);
        await("onReadDataLog[[]]");
        // Only one 0x2b command was sent, and the log came back empty.
        assertEquals(1, beacon.received.stream().filter(c -> c[0] == 0x2b).count());
        disconnect();
    }

    @Test
    public void readDataLogOfALogWithNoPagesGivesNone() {
        // Setting an interval with nothing logged yields an empty log and sends no 0x2b command;
        // with no interval at all, the read fails, as a later test shows.
        beacon.temperatureInterval = 30;
        connect();
        helper.readDataLog(device);
        await("onReadDataLog[[]]");
        assertEquals(0, beacon.received.stream().filter(c -> c[0] == 0x2b).count());
        disconnect();
    }

    /** Logs 130 temperatures, two pages, and reads them back through the beacon class. */
    private void readsTheWholeLog() {
        beacon.temperatureInterval = 60;
        List<Float> logged = new ArrayList<>();
        for (int i = 0; i < 130; i++) {
            // Values are in sixteenths of a degree: for example, i = 24 gives 320 + 24 = 344,
            // which is 21.5, the same as 20 + 24/16.
            beacon.loggedTemperatures.add((short) (16 * 20 + i));
            logged.add(20 + i / 16f);
        }
        SBeacon sBeacon = sBeacon();
        sBeacon.connect(app, null);
        await("onConnect[true, true]");
        sBeacon.readDataLog();
        waitFor(() -> !dataLogs.isEmpty());

        List<DataLog> logs = dataLogs.get(0);
        // 130 records are split over two pages.
        assertEquals(2, logs.size());
        List<Float> read = new ArrayList<>();
        for (DataLog log : logs) {
            assertEquals(1, log.getStartupCount());
            for (DataLogEntry entry : log.getEntries()) {
                assertEquals(60, entry.getInterval());
                read.addAll(entry.getLogs());
            }
        }
        // The entries of both pages, joined in order, give back every logged value exactly.
        assertEquals(logged, read);
        disconnect();
    }

    @Test
    public void readingABeaconThatLogsNothingFails() {
        connect();
        helper.readDataLog(device);
        // With no logging interval set, the read ends in failure instead of returning an empty
        // list.
        await("onFailedToReadDataLog");
        disconnect();
    }

    @Test
    public void updateFirmwareLoadsANewerImage() {
        beacon.revision = 5;
        byte[] image = image(1);
        connect();
        helper.updateFirmware(device, firmwareFile(6, image, image(2)));
        await("onUpdateFirmware[100.0]");
        assertArrayEquals(image, beacon.image);
        // The revision the stub reports changes from 5 to that of the file.
        assertEquals(6, beacon.revision);
        // Two rounds of 8 blocks of 48 bytes: 384 and then 516 of 516, scaled to 99.
        List<String> progress = calls.stream().filter(c -> c.startsWith("onUpdateFirmware")).collect(Collectors.toList());
        // 384f / 516f * 99 is computed in float, about 73.67, and then widened to double, which is
        // how the progress value is recorded; the final 100.0 was already removed by the await.
        assertEquals(List.of("onUpdateFirmware[" + (double) (384f / 516f * 99) + "]", "onUpdateFirmware[99.0]"), progress);
        disconnect();
    }

    @Test
    public void aBeaconWithTheManufacturerKeyLoadsTheFilesOtherImage() {
        beacon.revision = 5;
        // With this image UUID on the beacon, the update loads the file's second image instead of
        // the first.
        beacon.imageUuid = UUID.fromString("c7cbfb58-5f90-4898-ab4e-6522bc082db2");
        byte[] image = image(2);
        connect();
        helper.updateFirmware(device, firmwareFile(6, image(1), image));
        await("onUpdateFirmware[100.0]");
        assertArrayEquals(image, beacon.image);
        disconnect();
    }

    @Test
    public void firmwareNotNewerThanTheBeaconsFails() {
        beacon.revision = 5;
        connect();
        helper.updateFirmware(device, firmwareFile(5, image(1), image(2)));
        await("onFailedToUpdateFirmware[12295]");
        assertFalse(helper.isFirmwareUpdating());
        // With equal revisions the update fails with code 12295, the updating flag is cleared, and
        // no image reaches the stub.
        assertNull(beacon.image);
        disconnect();
    }

    private static byte[] key(String password) {
        try {
            // This must derive keys the same way the beacon's stored key is compared, so the
            // assertions can match keys byte for byte.
            return EncryptUtilis.generateKey(password.toCharArray(), new byte[6]);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The beacon as an app has it, with its listener set through it: calls recorded as the base
     * records them, data logs kept.
     */
    @SuppressWarnings("unchecked")
    private SBeacon sBeacon() {
        SBeacon sBeacon = new SBeacon();
        sBeacon.setDevice(device);
        sBeacon.setBeaconConfigurationListener((BeaconConfigurationListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BeaconConfigurationListener.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    if (method.getName().equals("onReadDataLog")) {
                        dataLogs.add((ArrayList<DataLog>) args[0]);
                    }
                    // Each argument is printed with Arrays.toString, so an empty log list is
                    // recorded as onReadDataLog[[]].
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                }));
        return sBeacon;
    }

    private static byte[] image(int seed) {
        byte[] image = new byte[516];
        // A fixed seed gives the same 516 bytes on every run, so the stub's image can be compared
        // with what was sent.
        new Random(seed).nextBytes(image);
        return image;
    }

    /**
     * A firmware file as FirmwareUpdate reads it: the 112-byte little-endian header (image size,
     * revision, two reserved words, six checksum sets), size bytes the update skips, then the
     * image for beacons without and the one for beacons with the manufacturer key (each size +
     * 16 bytes), their checksums (the 4th and 6th sets) the ones the stand-in checks.
     */
    private static byte[] firmwareFile(int revision, byte[] image, byte[] mfgImage) {
        // For 516-byte images the header size is 500, and the file is 112 + 500 + 2 * 516 = 1644
        // bytes.
        int size = image.length - 16;
        ByteBuffer file = ByteBuffer.allocate(112 + size + 2 * image.length).order(ByteOrder.LITTLE_ENDIAN);
        file.putInt(size).putInt(revision);
        // Six 16-byte checksum sets start at byte 16, so the 4th set begins at byte 64 and the 6th
        // at byte 96.
        file.position(64);
        file.put(EncryptUtilis.sha256(image), 0, 16);
        file.position(96);
        file.put(EncryptUtilis.sha256(mfgImage), 0, 16);
        // The images start right after the 500 bytes that the update skips.
        file.position(112 + size);
        file.put(image).put(mfgImage);
        return file.array();
    }
}
