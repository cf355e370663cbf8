/*
 * Drives the configuration service's commands against the stub beacon from ConfigTestBase,
 * connecting on the private action SVC and reading each outcome from the broadcasts sent on that
 * action. A receiver registered before each test appends every broadcast to a synchronized list.
 * next() waits for the first match and removes it along with everything received before it, so a
 * test checks replies in the order the command queue produced them. Most tests are bracketed by
 * open(), which connects and waits for CONNECTION_IS_READY, and close(), which disconnects, waits
 * for DISCONNECTED_FROM_GATT_SERVER and then calls awaitEnded(). correct() also asserts that the
 * reply was reported as correct.
 */
package com.bratavio.beeks.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.bratavio.beeks.sdk.commands.GenericCommand;
import com.bratavio.beeks.sdk.commands.NotificationController;
import com.bratavio.beeks.sdk.commands.SetupEncryption;
import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.helper.SendBroadcast;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * The configuration service's commands, bound as a client would bind it: plain connect on an
 * action of its own, each result taken from the broadcasts on that action.
 */
public class ServiceCommandsTest extends ConfigTestBase {
    /**
     * The action the tests connect with; the service's broadcasts for these connections arrive on
     * it, which is why the receiver filters on it.
     */
    private static final String SVC = "svc";
    /**
     * Every broadcast received on SVC, in arrival order; synchronized because the receiver adds to
     * it while next() iterates and removes under the list's own lock.
     */
    private final List<Intent> got = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void listen() {
        // Registered as not exported, so only this app's broadcasts land in the list; since it
        // runs before each test, every test starts with its own receiver.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(SVC), Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void nameMelodyAlertTimeoutAndDeviceId() throws Exception {
        open();
        assertTrue(service.setAlertTimeout(device, (byte) 30));
        // The alert timeout write is answered with a leading 0x83 byte followed by the 30 that was
        // written.
        assertArrayEquals(new byte[]{(byte) 0x83, 30}, value(correct(BroadcastIntentType.ALERT_TIMEOUT)));

        service.setName(device, "AB".getBytes());
        correct(BroadcastIntentType.NAME);
        service.getName(device);
        // The name read returns the stored name with a trailing zero byte, so the two bytes
        // written come back as three.
        assertArrayEquals("AB\0".getBytes(), correct(BroadcastIntentType.NAME).getByteArrayExtra(BroadcastIntentKey.NAME));

        service.setMelody(device, new byte[]{1, 2, 3});
        correct(BroadcastIntentType.MELODY);
        service.getMelody(device);
        // The melody comes back exactly as written, with no terminator, unlike the name.
        assertArrayEquals(new byte[]{1, 2, 3}, correct(BroadcastIntentType.MELODY).getByteArrayExtra(BroadcastIntentKey.MELODY));

        service.getDeviceId(device);
        assertArrayEquals(new byte[]{(byte) 0x9c, (byte) 0xC0, (byte) 0xFF, (byte) 0xEE, 0, 0, 1},
                value(correct(BroadcastIntentType.DEVICE_ID)));
        close();
    }

    @Test
    public void keysAreAcknowledged() throws Exception {
        open();
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 7);
        // With no password settings on the connection the encryption key command sends nothing
        // and the queue goes on.
        assertTrue(service.setEncryptionKey(device, key));
        service.setAuthKey(device, key);
        Intent auth = correct(BroadcastIntentType.AUTH_KEY);
        assertArrayEquals(key, auth.getByteArrayExtra(BroadcastIntentKey.AUTH_KEY));
        service.setUserAdvKey(device, key);
        correct(BroadcastIntentType.USER_ADV_KEY);
        assertArrayEquals(key, beacon.userAdvKey);
        // No answer: the key change fails and the queue goes on.
        beacon.answerInstead.put((byte) 0x06, new byte[0]);
        service.setAuthKey(device, key);
        // The default passed to getBooleanExtra is true, so this assertion passes only if the
        // reply explicitly reports failure.
        assertFalse(next(BroadcastIntentType.AUTH_KEY).getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true));
        beacon.answerInstead.clear();
        close();

        // Over an encrypted connection the reply is decrypted before it is checked.
        assertTrue(service.connectWithEncryptionUsingDefaultKey(device, SVC, TIMEOUT));
        // This connect does not go through open(), so its ready broadcast is awaited here before
        // any command is queued.
        next(BroadcastIntentType.CONNECTION_IS_READY);
        service.setAuthKey(device, key);
        correct(BroadcastIntentType.AUTH_KEY);
        close();
    }

    @Test
    public void readOnlyCommandsRead() throws Exception {
        open();
        service.getName(device);
        correct(BroadcastIntentType.NAME);
        List<byte[]> read = Collections.synchronizedList(new ArrayList<>());
        // The GenericCommand is queued directly on the service's thread instead of through the
        // service; its callback receives the raw bytes read, which are checked below.
        thread().addToQueue(new GenericCommand(thread(), app, SVC, false, true, (data, status) -> read.add(data)));
        // The callback runs off the test thread, so the list is polled until it fills rather than
        // read straight away.
        waitFor(() -> !read.isEmpty());
        // The raw read holds a leading 0x93 byte followed by the stub's name "BK1", with no
        // terminator.
        assertArrayEquals(new byte[]{(byte) 0x93, 'B', 'K', '1'}, read.get(0));

        NotificationController state = new NotificationController(thread(), app, SVC);
        state.setGetRequestMode(true);
        thread().addToQueue(state);
        // In get-request mode the controller reports the current state, and notifications were
        // never turned on in this test.
        next(BroadcastIntentType.NOTIFICATION_DISABLED);
        close();
    }

    @Test
    public void encryptionSetupEndsOnANonceOfTheWrongLength() throws Exception {
        open();
        // The 0x7a command is answered with five bytes instead of the usual reply, making the
        // nonce the wrong length.
        beacon.answerInstead.put((byte) 0x7a, new byte[]{0x7a, 0, 0, 0, 0});
        thread().addToQueue(new SetupEncryption(thread(), app, SVC));
        // No password change runs it here; the queue goes on all the same.
        service.getName(device);
        // The name read is queued after the encryption setup, so receiving its correct reply shows
        // that the setup ended and the queue went on.
        correct(BroadcastIntentType.NAME);
        close();
    }

    @Test
    public void connectionSettingsLatencyAndWatcherSetThenGet() throws Exception {
        open();
        // Arguments 24, 40, 2 and 400; on the read-back, the second is checked as the highest
        // acceptable interval and the fourth as the connection lost timeout.
        service.setConnectionSettings(device, 24, 40, 2, 400);
        correct(BroadcastIntentType.CON_SETTINGS);
        service.getConnectionSettings(device);
        Intent settings = correct(BroadcastIntentType.CON_SETTINGS);
        assertEquals(40, settings.getIntExtra(BroadcastIntentKey.HIGHEST_ACCEPTABLE_INTERVAL, 0));
        assertEquals(400, settings.getIntExtra(BroadcastIntentKey.CONNECTION_LOST_TIMEOUT, 0));

        service.setLatencyOverride(device, (byte) 3);
        correct(BroadcastIntentType.LATENCY_OVERRIDE);
        service.getLatencyOverride(device);
        // The latency override reply is a leading 0x85 byte followed by the 3 written.
        assertArrayEquals(new byte[]{(byte) 0x85, 3}, value(correct(BroadcastIntentType.LATENCY_OVERRIDE)));

        service.setLatencyRssiControl(device, (byte) 6, (byte) 2);
        correct(BroadcastIntentType.LATENCY_RSSI_CTRL);
        service.getLatencyRssiControl(device);
        Intent rssiCtrl = correct(BroadcastIntentType.LATENCY_RSSI_CTRL);
        // The level difference is the first argument written and the number of slots the second.
        assertEquals(6, rssiCtrl.getByteExtra(BroadcastIntentKey.LEVEL_DIFFERENCE, (byte) 0));
        assertEquals(2, rssiCtrl.getByteExtra(BroadcastIntentKey.NUMBER_OF_SLOTS, (byte) 0));

        service.setLatencyOff(device, (byte) 5);
        correct(BroadcastIntentType.LATENCY_OFF);
        service.getLatencyOff(device);
        // The nonzero default on reads below would let a missing extra pass only if the written
        // value were zero, so nonzero values are written throughout.
        assertEquals(5, correct(BroadcastIntentType.LATENCY_OFF).getByteExtra(BroadcastIntentKey.AMOUNT, (byte) 0));

        service.setConnectionWatcher(device, 300);
        correct(BroadcastIntentType.CON_WATCHER);
        service.getConnectionWatcher(device);
        assertEquals(300, correct(BroadcastIntentType.CON_WATCHER).getIntExtra(BroadcastIntentKey.CONNECTION_WATCHER_TIMEOUT, 0));
        close();
    }

    @Test
    public void rssiPowerAndTimerSettingsSetThenGet() throws Exception {
        open();
        service.setChqSettings(device, (byte) 1);
        correct(BroadcastIntentType.CHQ_SETTINGS);
        service.getChqSettings(device);
        assertEquals(1, correct(BroadcastIntentType.CHQ_SETTINGS).getByteExtra(BroadcastIntentKey.RSSI_MODE, (byte) 0));

        service.setPairingRssi(device, (byte) -55);
        correct(BroadcastIntentType.PAIRING_RSSI);
        service.getPairingRssi(device);
        // A negative byte written as the pairing RSSI is read back unchanged, sign included.
        assertEquals(-55, correct(BroadcastIntentType.PAIRING_RSSI).getByteExtra(BroadcastIntentKey.PAIRING_RSSI, (byte) 0));

        service.setConnectionPower(device, (byte) 7);
        correct(BroadcastIntentType.CON_POWER);
        service.getConnectionPower(device);
        assertEquals(7, correct(BroadcastIntentType.CON_POWER).getByteExtra(BroadcastIntentKey.CON_POWER, (byte) 0));

        // 86400 is passed as a long and read back from a long extra, so the value is not narrowed
        // along the way.
        service.setPowerOffTimer(device, 86400L);
        correct(BroadcastIntentType.POWER_OFF_TIMER);
        service.getPowerOffTimer(device);
        assertEquals(86400L, correct(BroadcastIntentType.POWER_OFF_TIMER).getLongExtra(BroadcastIntentKey.POWER_OFF_TIMER, 0));
        close();
    }

    @Test
    public void advertisementAndAccelerometerReads() throws Exception {
        // Set before open() so the stub already holds it when the read happens; it reappears as
        // adv[1] because the reply's byte 0 is its leading byte.
        beacon.advSettings[0] = 64;
        open();
        service.getAdvSettings(device);
        byte[] adv = value(correct(BroadcastIntentType.ADV_SETTINGS));
        assertEquals(17, adv.length);
        assertEquals(64, adv[1]);

        service.setAdvRssiSettings(device, (byte) 2);
        correct(BroadcastIntentType.ADV_RSSI_SETTINGS);
        service.getAdvRssiSettings(device);
        Intent rssi = correct(BroadcastIntentType.ADV_RSSI_SETTINGS);
        assertArrayEquals(new byte[]{(byte) 0x9d, 2}, value(rssi));
        // SET_OPERATION defaults to true here, so false shows that the read reply is flagged as a
        // get, not as the preceding set.
        assertFalse(rssi.getBooleanExtra(BroadcastIntentKey.SET_OPERATION, true));

        service.readAccelConfig(device);
        byte[] accel = value(correct(BroadcastIntentType.ACCEL_CONFIG));
        // The accelerometer reply, minus its first byte, equals the stub's configuration byte for
        // byte.
        assertArrayEquals(beacon.accelConfig, Arrays.copyOfRange(accel, 1, accel.length));
        close();
    }

    @Test
    public void clockIsSetThenReadAndTemperatureLogDeleted() throws Exception {
        open();
        // The time is given in milliseconds but the reply carries seconds, so 1812345678000 ms is
        // expected as 1812345678 s, with a delta of 1 for truncation or a tick of the clock.
        service.setSystemTime(device, 1812345678000L);
        assertEquals(1812345678L, seconds(value(correct(BroadcastIntentType.SYSTEM_TIME))), 1);
        // The read leaves the clock as set.
        service.getSystemTime(device);
        assertEquals(1812345678L, seconds(value(correct(BroadcastIntentType.SYSTEM_TIME))), 1);

        // Nothing is read after the close command; the queue goes on to the next one.
        assertTrue(service.closeConnection(device, (byte) 0x55));
        service.deleteTemperatureLog(device);
        Intent log = correct(BroadcastIntentType.TEMPERATURE_LOG);
        // The delete reports OPERATION as -1; the default of 0 keeps a missing extra from passing.
        assertEquals(-1, log.getByteExtra(BroadcastIntentKey.OPERATION, (byte) 0));
        // The close type reached the stub even though the service read nothing back for that
        // command.
        assertEquals(0x55, beacon.closeType);
        close();
    }

    @Test
    public void notificationsCarryChannelQualityFramesUntilTurnedOff() throws Exception {
        open();
        // Mode 0 is set before notifications start, so the first frames use format 0 with a single
        // RSSI value.
        service.setChqSettings(device, (byte) 0);
        correct(BroadcastIntentType.CHQ_SETTINGS);
        assertTrue(service.turnOnNotifications(device));
        // Matched on type alone, so the CHQ_SETTINGS reply and other broadcasts before the frame
        // are dropped by next().
        Intent old = next(i -> i.getSerializableExtra(BroadcastIntentKey.INTENT_TYPE) == BroadcastIntentType.NOTIFICATION);
        assertEquals(0, old.getByteExtra(BroadcastIntentKey.NOTIFICATION_FRAME_FORMAT, (byte) 9));
        // Format 0 carries the stub's RSSI as a signed value, here -60.
        assertEquals(-60, old.getByteExtra(BroadcastIntentKey.SINGLE_RSSI_VALUE, (byte) 0));
        // The stub's channel is checked against the frame count modulo 37; for example, frame 40
        // is expected on channel 3.
        assertEquals(old.getIntExtra(BroadcastIntentKey.FRAME_COUNT, -1) % 37, old.getByteExtra(BroadcastIntentKey.CHANNEL, (byte) -1));

        service.setChqSettings(device, (byte) 1);
        // Switching to mode 1 while notifications run changes later frames to format 1; waiting on
        // the format skips format-0 frames still queued and the settings reply.
        Intent packed = next(i -> i.getByteExtra(BroadcastIntentKey.NOTIFICATION_FRAME_FORMAT, (byte) 0) == 1);
        assertEquals(packed.getIntExtra(BroadcastIntentKey.FRAME_COUNT, -1) % 37, packed.getByteExtra(BroadcastIntentKey.CHANNEL, (byte) -1));
        // Format 1 carries the RSSI values as an array, positive here as 60 against -60 in format
        // 0, and their average matches the single value.
        assertArrayEquals(new byte[]{60}, packed.getByteArrayExtra(BroadcastIntentKey.ARRAY_OF_RSSI_VALUES));
        assertEquals(60, packed.getByteExtra(BroadcastIntentKey.AVG_OF_RSSI_VALUES, (byte) 0));

        assertTrue(service.turnOffNotifications(device));
        // Turning off notifications writes DISABLE_NOTIFICATION_VALUE to the stub's descriptor;
        // until that write lands, frames may legitimately still arrive.
        waitFor(() -> Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, beacon.channelQualityConfig));
        // idle() runs before the clear and again after the pause, so frames posted around the
        // clear are either discarded or counted, and none may arrive after it.
        idle();
        got.clear();
        Thread.sleep(100);
        idle();
        assertEquals(List.of(), got);
        close();
    }

    @Test
    public void queueAndConnectionStateWhileTheLinkIsComingUp() throws Exception {
        // With nothing connected, the service reports the connection state as false.
        assertFalse(service.getConnectionState());
        // The stub stops answering, so the connection never becomes ready and the 300 ms timeout
        // passed to connect decides the outcome.
        beacon.answering = false;
        assertTrue(service.connect(device, SVC, 300));
        // connect returns, and the state turns true, while the link is still coming up.
        assertTrue(service.getConnectionState());
        // The name read waits behind the connect until the connection times out.
        assertTrue(service.getName(device));
        // The name read sits in the queue behind the connect, so the count is 1 until the timeout
        // clears it.
        waitFor(() -> queued() == 1);
        next(BroadcastIntentType.CONNECTION_TIMEOUT);
        // No close(): the timeout ends the connection on its own, so only the end of the service
        // is awaited.
        awaitEnded();
    }

    @Test
    public void bluetoothAdapterIsTurnedOffAndOn() throws Exception {
        assertTrue(service.getBluetoothDeviceState());
        // Each call returns true for the request, and the state read afterwards follows the value
        // passed.
        assertTrue(service.enableBluetoothDevice(false));
        assertFalse(service.getBluetoothDeviceState());
        assertTrue(service.enableBluetoothDevice(true));
        assertTrue(service.getBluetoothDeviceState());
    }

    @Test
    public void badInputsQueueNothing() throws Exception {
        open();
        // An alert value of 4 is refused, and the refusal is broadcast as INVALID_INPUT; the
        // refusals after it are checked only through their return values.
        assertFalse(service.setAlert(device, (byte) 4));
        next(BroadcastIntentType.INVALID_INPUT);
        // Chq mode 2, close type 0x56, power 9 and a four-byte name are refused, while other tests
        // accept 0 or 1, 0x55, 7 and a two-byte name.
        assertFalse(service.setChqSettings(device, (byte) 2));
        assertFalse(service.closeConnection(device, (byte) 0x56));
        assertFalse(service.setConnectionPower(device, (byte) 9));
        assertFalse(service.setName(device, "ABCD".getBytes()));
        service.getName(device);
        // The name read is the first reply: nothing was queued before it, and the name is unchanged.
        Intent name = next(i -> i.hasExtra(BroadcastIntentKey.RETURNING_VALUE));
        // The stub's name "BK1" is unchanged, since the four-byte name was never written.
        assertArrayEquals("BK1".getBytes(), name.getByteArrayExtra(BroadcastIntentKey.NAME));
        close();
    }

    @Test
    public void commandsNeedTheConnectedDeviceAndALiveConnection() throws Exception {
        // A fresh process: nothing has set the broadcasts' context yet.
        ReflectionHelpers.setStaticField(SendBroadcast.class, "context", null);
        // With the broadcasts' context cleared and no connection, turning on notifications is
        // refused.
        assertFalse(service.turnOnNotifications(device));
        open();
        // A second device with an address other than the connected one; commands for it are
        // refused with INVALID_BLUETOOTH_DEVICE.
        BluetoothDevice other = app.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("C0:FF:EE:00:00:02");
        assertFalse(service.getMelody(other));
        next(BroadcastIntentType.INVALID_BLUETOOTH_DEVICE);
        assertFalse(service.turnOffNotifications(other));
        next(BroadcastIntentType.INVALID_BLUETOOTH_DEVICE);
        close();
        // After close(), even the connected device is refused, this time with
        // CONNECTION_NOT_READY.
        assertFalse(service.getMelody(device));
        next(BroadcastIntentType.CONNECTION_NOT_READY);
    }

    private void open() throws RemoteException {
        assertTrue(service.connect(device, SVC, TIMEOUT));
        next(BroadcastIntentType.CONNECTION_IS_READY);
    }

    private void close() throws RemoteException {
        service.disconnect(device);
        next(BroadcastIntentType.DISCONNECTED_FROM_GATT_SERVER);
        awaitEnded();
    }

    private BeaconConfigurationThread thread() {
        // Reads the service's private command thread from created by reflection, so tests can
        // queue commands on it directly.
        return ReflectionHelpers.getField(created, "programmerThread");
    }

    private int queued() {
        // Wraps the remote call for use inside waitFor lambdas, which cannot throw checked
        // exceptions, turning a RemoteException into a test failure.
        try {
            return service.getNumberOfTasksInQueue(device);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /** The first broadcast of the type, asserted to report a correct reply. */
    private Intent correct(BroadcastIntentType type) {
        Intent intent = next(type);
        // On failure, the message shows the type and the bytes returned, for tracing which reply
        // was wrong.
        assertTrue(type + " " + Arrays.toString(value(intent)),
                intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false));
        return intent;
    }

    private Intent next(BroadcastIntentType type) {
        return next(i -> i.getSerializableExtra(BroadcastIntentKey.INTENT_TYPE) == type);
    }

    /** Waits for the first broadcast matching, and takes it and all before it off the record. */
    private Intent next(Predicate<Intent> matching) {
        // A one-element array, so the lambda can hand the match back out.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            synchronized (got) {
                // Each intent examined is removed whether or not it matches, and the loop stops at
                // the first match. With [A, B, C] and B matching, A and B are removed and C stays
                // for the next call.
                for (Iterator<Intent> it = got.iterator(); it.hasNext() && found[0] == null; ) {
                    Intent intent = it.next();
                    it.remove();
                    if (matching.test(intent)) {
                        found[0] = intent;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The clock in a reply to 0x10, as ReadDataLog reads it. */
    private static long seconds(byte[] clock) {
        // Reads bytes 1 to 8 as a little-endian long; byte 0 is the reply's leading byte.
        return ByteBuffer.wrap(clock, 1, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    private static byte[] value(Intent intent) {
        // Null when the broadcast carries no returned value.
        return intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
    }
}
