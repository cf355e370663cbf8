/*
 * Exercises the helper's read and set calls and the beacon domain classes against the stub beacon
 * over a connected session. Results are observed two ways: as callback names with their arguments,
 * through await(), and as broadcasts on ACTION collected in a synchronized list. broadcast() waits
 * for the first broadcast of a given type, removes only that one, and asserts whether it reports a
 * correct reply. Each test shapes the stub's fields or its answerInstead table, calls connect(),
 * issues commands and checks their results, then calls disconnect(). Broadcast extras are read by
 * full key strings built from KEY.
 */
package com.bratavio.beeks.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bratavio.beeks.sdk.commands.EddystoneTlm;
import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneUIDBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;
import com.bratavio.beeks.sdk.domainobjects.MotionBeacon;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;
import com.bratavio.beeks.sdk.parameters.AccelerometerParameters;
import com.bratavio.beeks.sdk.parameters.IntervalTxPowerParameters;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Reading and setting the beacon's values through the helper and the beacon classes, once
 * connected.
 */
public class ValuesTest extends ConfigTestBase {
    /**
     * Prefix of the broadcast extras' keys; the tests append the key name to it instead of going
     * through BroadcastIntentKey.
     */
    private static final String KEY = "com.bratavio.programmersdk.constants.broadcastintentkeys.";
    private static final UUID UUID_1 = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
    private static final byte[] NAMESPACE = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    private static final byte[] INSTANCE = {11, 12, 13, 14, 15, 16};
    /**
     * How callbacks print NAMESPACE followed by INSTANCE, compared as text in the Eddystone UID
     * tests.
     */
    private static final String UID = "[[1, 2, 3, 4, 5, 6, 7, 8, 9, 10], [11, 12, 13, 14, 15, 16]]";

    /**
     * Filled by the receiver and searched by broadcast() from the test thread, hence synchronized.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void listenToBroadcasts() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    private Intent broadcast(BroadcastIntentType type) {
        // The shorthand for a broadcast expected to report a correct reply.
        return broadcast(type, true);
    }

    /** Waits for the broadcast of the type, checks its outcome and takes it off the record. */
    private Intent broadcast(BroadcastIntentType type, boolean correct) {
        Intent[] found = new Intent[1];
        // Only the matching broadcast is removed, and earlier ones stay, so several replies can be
        // picked out in any order after their commands were queued together.
        waitFor(() -> {
            synchronized (broadcasts) {
                for (Intent intent : broadcasts) {
                    if (intent.getSerializableExtra(KEY + "INTENT_TYPE") == type) {
                        found[0] = intent;
                        // Returning from inside the for-each right after the remove keeps the
                        // iterator from being used on the changed list.
                        return broadcasts.remove(intent);
                    }
                }
            }
            return false;
        });
        // The default is the opposite of the expected outcome, so a missing extra fails the check
        // either way.
        assertEquals(correct, found[0].getBooleanExtra(KEY + "RETURNING_COMMAND_CORRECT", !correct));
        return found[0];
    }

    /** A beacon class over the stub beacon, as the scanner makes it from the advertisement. */
    private Beacon seen(byte[] advertisement) {
        // Built from a raw advertisement frame and bound to the stub beacon's device, so the
        // beacon subclasses can wrap it.
        Beacon beacon = new Beacon();
        beacon.setDevice(device);
        beacon.setScanRecord(advertisement);
        return beacon;
    }

    // Device values

    @Test
    public void readTemperatureGivesTheBeaconsTemperature() {
        // The callback reports 21.5 for a raw 86, and -2.5 for -10 in the next test; both are the
        // raw value divided by 4.
        beacon.temperature = 86;
        connect();
        helper.readTemperature(device);
        await("onReadTemperature[21.5]");
        disconnect();
    }

    @Test
    public void readDeviceStatusGivesBatteryTemperatureAndRevision() {
        beacon.battery = 60;
        beacon.temperature = -10;
        // 0x0203 is reported as the decimal revision 515.
        beacon.revision = 0x0203;
        connect();
        helper.readDeviceStatus(device);
        await("onReadDeviceStatus[3.2, -2.5, 515]");
        disconnect();
    }

    @Test
    public void readBatteryPercentageBroadcastsTheBatteryLevel() {
        beacon.batteryLevel = 87;
        connect();
        helper.readBatteryPercentage(device);
        assertEquals(87, broadcast(BroadcastIntentType.BATTERY).getByteExtra(KEY + "BATTERY", (byte) 0));
        disconnect();
    }

    @Test
    public void readConnectionSettingsGivesWhatTheBeaconHolds() {
        // Four big-endian 16-bit values: 24, 40, 4, and 0x0190, which is 400, matching the
        // callback's arguments in order.
        beacon.connectionSettings = new byte[]{0, 24, 0, 40, 0, 4, 1, (byte) 0x90};
        connect();
        helper.readConnectionSettings(device);
        await("onReadConnectionSettings[24, 40, 4, 400]");
        disconnect();
    }

    // iBeacon

    @Test
    public void sBeaconSetsAndReadsTheIBeaconUuid() {
        SBeacon sBeacon = new SBeacon(seen(Frames.sBeacon()));
        connect();
        // Set and read are queued back to back before either callback is awaited, so the read sees
        // the value just written.
        sBeacon.setIBeaconUUID(UUID_1);
        sBeacon.readIBeaconUUID();
        await("onSetIBeaconUUID[" + UUID_1 + "]");
        await("onReadIBeaconUUID[" + UUID_1 + "]");
        disconnect();
    }

    @Test
    public void sBeaconSetsAndReadsMajorAndMinor() {
        SBeacon sBeacon = new SBeacon(seen(Frames.sBeacon()));
        connect();
        // 40000 and 65535 lie above 32767, so both must survive as unsigned 16-bit values.
        sBeacon.setIBeaconMajorMinor(40000, 65535);
        sBeacon.readIBeaconMajorMinor();
        await("onSetIBeaconMajorAndMinor[40000, 65535]");
        await("onReadIBeaconMajorAndMinor[40000, 65535]");
        disconnect();
    }

    // Eddystone

    @Test
    public void eddystoneUidIsSetAndReadBack() {
        EddystoneUIDBeacon uidBeacon = new EddystoneUIDBeacon(seen(Frames.eddystoneUid()));
        connect();
        helper.setEddystoneUID(device, NAMESPACE, INSTANCE);
        // The UID is set through the helper but read through the UID beacon class; both reach the
        // same device.
        uidBeacon.readUID();
        await("onSetEddystoneUID" + UID);
        await("onReadEddystoneUID" + UID);
        disconnect();
    }

    @Test
    public void eddystoneUrlIsSetAndReadBack() {
        EddystoneURLBeacon urlBeacon = new EddystoneURLBeacon(seen(Frames.eddystoneUrl("beeks")));
        connect();
        helper.setEddystoneURL(device, "https://beeks");
        urlBeacon.readURL();
        await("onSetEddystoneURL[https://beeks]");
        await("onReadEddystoneURL[https://beeks]");
        // the key tables are blank: a URL is written up to its first dot
        helper.setEddystoneURL(device, "http://kio.fi/x");
        urlBeacon.readURL();
        await("onSetEddystoneURL[http://kio]");
        await("onReadEddystoneURL[http://kio]");
        disconnect();
    }

    @Test
    public void eddystoneFramesOfRevisionsAbove381UseTheSlots() {
        // Revision 382 is the lowest above 381, the case this test is about.
        beacon.revision = 382;
        connect();
        helper.setEddystoneUID(device, NAMESPACE, INSTANCE);
        helper.readEddystoneUID(device);
        helper.setEddystoneURL(device, "https://beeks");
        helper.readEddystoneURL(device);
        await("onSetEddystoneUID" + UID);
        await("onReadEddystoneUID" + UID);
        await("onSetEddystoneURL[https://beeks]");
        await("onReadEddystoneURL[https://beeks]");
        disconnect();
    }

    // Intervals, TX powers and connection rates

    @Test
    public void intervalTxPowerComesBackAsTxPowersThenFrameType() {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma; the callbacks must still show 2.5, so
        // the default locale is restored in finally even if an assertion fails.
        Locale.setDefault(Locale.GERMANY);
        try {
            connect();
            helper.setIntervalTxPower(device, (byte) -4, (byte) 0, 2.5f, 0.5f, (byte) 2);
            helper.readIntervalTxPower(device, (byte) 2);
            // The callback lists the two TX powers, then frame type 2, then the two intervals, so
            // argument order differs from the call.
            await("onSetFrameTypeIntervalTxPower[-4, 0, 2, 2.5, 0.5]");
            await("onReadFrameTypeIntervalTxPower[-4, 0, 2, 2.5, 0.5]");
            disconnect();
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void sBeaconSetsTheIntervalTxPowerOfFrameType1() {
        SBeacon sBeacon = new SBeacon(seen(Frames.sBeacon()));
        connect();
        sBeacon.setIntervalTxPower((byte) -8, (byte) 4, 5f, 1f);
        // Called on an SBeacon without a frame type, the set is reported for frame type 1.
        await("onSetFrameTypeIntervalTxPower[-8, 4, 1, 5.0, 1.0]");
        disconnect();
    }

    @Test
    public void connectionRatesAreSetAndReadBack() {
        connect();
        helper.setConnectionRates((byte) 5, device, (byte) 3, (byte) 7);
        helper.readConnectionRates(device, (byte) 5);
        // Set as frame 5 with rates 3 and 7, and reported as [5, 7, 3]: the rates appear in
        // reverse order of the arguments.
        await("onSetFrameTypeConnectionRates[5, 7, 3]");
        await("onReadFrameTypeConnectionRates[5, 7, 3]");
        disconnect();
    }

    @Test
    public void eachFrameConnectionRatesSetTheirFrameType() {
        connect();
        helper.setEddystoneURLBeaconConnectionRates(device, (byte) 1, (byte) 2);
        helper.setEddystoneUIDBeaconConnectionRates(device, (byte) 3, (byte) 4);
        helper.setIBeaconConnectionRates(device, (byte) 5, (byte) 6);
        helper.setSBeaconConnectionRates(device, (byte) 7, (byte) 8);
        // The frame types reported are 10 for URL, 12 for UID, 2 for iBeacon and 1 for sBeacon,
        // each with the second rate before the first.
        await("onSetFrameTypeConnectionRates[10, 2, 1]");
        await("onSetFrameTypeConnectionRates[12, 4, 3]");
        await("onSetFrameTypeConnectionRates[2, 6, 5]");
        await("onSetFrameTypeConnectionRates[1, 8, 7]");
        disconnect();
    }

    @Test
    public void cycleTxPowerIsConfirmedAndLaterCommandsStillDecrypt() {
        connect();
        helper.setCycleTxPower(device, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5);
        // The reply is 0xA7, then a byte 1, then the five values written.
        assertArrayEquals(new byte[]{(byte) 0xA7, 1, 1, 2, 3, 4, 5},
                broadcast(BroadcastIntentType.BEACON_ADV).getByteArrayExtra(KEY + "RETURNING_VALUE"));
        helper.readTemperature(device);
        // A read after the cycle TX power command still completes, with 0.0 as the stub's
        // temperature.
        await("onReadTemperature[0.0]");
        disconnect();
    }

    // Advertisement settings

    @Test
    public void advertisementSettingsAreSetAndReadBack() {
        connect();
        helper.setAdvertisementSettings(device, 1f, 10f, 2.5f);
        helper.readAdvertisementSettings(device);
        await("onSetAdvertisementSettings[1.0, 10.0, 2.5]");
        await("onReadAdvertisementSettings[1.0, 10.0, 2.5]");
        // 50 s is 40000 steps: a 100 s timeout is 2 of them.
        broadcasts.clear();
        helper.setAdvertisementSettings(device, 50f, 100f, 2.5f);
        // Byte 7 of the reply carries the timeout in those steps: 100 s over 50 s gives 2.
        assertEquals(2, broadcast(BroadcastIntentType.ADV_SETTINGS).getByteArrayExtra(KEY + "RETURNING_VALUE")[7]);
        await("onSetAdvertisementSettings[50.0, 100.0, 2.5]");
        disconnect();
    }

    // Accelerometer

    @Test
    public void motionBeaconSetsTheAccelerometerConfiguration() {
        MotionBeacon motionBeacon = new MotionBeacon(seen(Frames.motion()));
        connect();
        // Nine raw accelerometer bytes; only the success callback is checked, not the values.
        motionBeacon.setAccelerometerConfiguration((byte) 0x81, (byte) 0xC0, (byte) 0x0F, (byte) 1, (byte) 0x1F,
                (byte) 0x0F, (byte) 1, (byte) 4, (byte) 1);
        await("onSetAccelerometerConfiguration");
        disconnect();
    }

    @Test
    public void motionBeaconConfiguresAccelerometerAndItsIntervalTxPower() {
        MotionBeacon motionBeacon = new MotionBeacon(seen(Frames.motion()));
        connect();
        // The interval TX power goes with frame type 9, yet the read of frame type 3 afterwards
        // returns the same powers and intervals.
        motionBeacon.setAccelerometerConfiguration(new IntervalTxPowerParameters((byte) -4, (byte) 0, 2f, 1f, (byte) 9),
                new AccelerometerParameters((byte) 0x81, (byte) 0xC0, (byte) 0x0F, (byte) 1, (byte) 0x1F,
                        (byte) 0x0F, (byte) 1, (byte) 4, (byte) 1));
        await("onSetAccelerometerConfiguration");
        helper.readIntervalTxPower(device, (byte) 3);
        await("onReadFrameTypeIntervalTxPower[-4, 0, 3, 2.0, 1.0]");
        disconnect();
    }

    // Alerts

    @Test
    public void alertWithLedAndBuzzerIsConfirmed() {
        connect();
        helper.alert(device, true, true);
        // LED and buzzer both on give 3 after the leading 0x81 byte.
        assertArrayEquals(new byte[]{(byte) 0x81, 3},
                broadcast(BroadcastIntentType.ALERT).getByteArrayExtra(KEY + "RETURNING_VALUE"));
        disconnect();
    }

    @Test
    public void connectionLossAlertWithBuzzerIsConfirmed() {
        connect();
        helper.enableConnectionLossAlertSpeaker(device, true, false);
        // Buzzer on and the other flag off give 2 after the leading 0x82 byte.
        assertArrayEquals(new byte[]{(byte) 0x82, 2},
                broadcast(BroadcastIntentType.ALERT_LL).getByteArrayExtra(KEY + "RETURNING_VALUE"));
        disconnect();
    }

    // Service commands over the encrypted connection

    @Test
    public void serviceCommandsReadTheDecryptedReply() throws Exception {
        // All thirteen commands are queued before any broadcast is awaited; broadcast() then picks
        // each reply out by type from the collected list.
        connect();
        service.setChqSettings(device, (byte) 1);
        service.getPairingRssi(device);
        service.setLatencyRssiControl(device, (byte) 6, (byte) 2);
        service.getName(device);
        service.getSystemTime(device);
        service.setUserAdvKey(device, new byte[16]);
        service.getLatencyOverride(device);
        service.getLatencyOff(device);
        service.getConnectionWatcher(device);
        service.getPowerOffTimer(device);
        service.getMelody(device);
        service.getConnectionPower(device);
        service.getDeviceId(device);
        assertEquals(1, broadcast(BroadcastIntentType.CHQ_SETTINGS).getByteExtra(KEY + "RSSI_MODE", (byte) 0));
        // -70 is the stub's pairing RSSI, read through the encrypted connection.
        assertEquals(-70, broadcast(BroadcastIntentType.PAIRING_RSSI).getByteExtra(KEY + "PAIRING_RSSI", (byte) 0));
        broadcast(BroadcastIntentType.LATENCY_RSSI_CTRL);
        assertArrayEquals("BK1".getBytes(), broadcast(BroadcastIntentType.NAME).getByteArrayExtra(KEY + "NAME"));
        broadcast(BroadcastIntentType.SYSTEM_TIME);
        broadcast(BroadcastIntentType.USER_ADV_KEY);
        for (BroadcastIntentType type : new BroadcastIntentType[]{BroadcastIntentType.LATENCY_OVERRIDE,
                BroadcastIntentType.LATENCY_OFF, BroadcastIntentType.CON_WATCHER, BroadcastIntentType.POWER_OFF_TIMER,
                BroadcastIntentType.MELODY, BroadcastIntentType.CON_POWER, BroadcastIntentType.DEVICE_ID}) {
            broadcast(type);
        }
        disconnect();
    }

    // Failures: a beacon that lost the session answers nothing the app can read.

    @Test
    public void readsOfABeaconThatLostTheSessionFail() {
        connect();
        // With the stub's session cleared, every reply is unreadable, so each read ends in its
        // failure callback.
        beacon.session = null;
        helper.readTemperature(device);
        helper.readConnectionSettings(device);
        helper.readIntervalTxPower(device, (byte) 1);
        helper.readConnectionRates(device, (byte) 1);
        helper.readIBeaconUUID(device);
        helper.readIBeaconMajorMinor(device);
        helper.readEddystoneUID(device);
        helper.readEddystoneURL(device);
        // Each failure callback is awaited by name; a read that hung instead of failing would
        // stall the await.
        for (String call : new String[]{"onFailedToReadTemperature", "onFailedToReadConnectionSettings",
                "onFailedToReadFrameTypeIntervalTxPower", "onFailedToReadFrameTypeConnectionRates",
                "onFailedToReadIBeaconUUID", "onFailedToReadIBeaconMajorAndMinor", "onFailedToReadEddystoneUID",
                "onFailedToReadEddystoneURL"}) {
            await(call);
        }
        disconnect();
    }

    @Test
    public void setsOnABeaconThatLostTheSessionFail() {
        connect();
        // As for the reads, each set below must end in its own failure callback.
        beacon.session = null;
        helper.setAccelConfig(device, (byte) 0x81, (byte) 0xC0, (byte) 0x0F, (byte) 1, (byte) 0x1F, (byte) 0x0F,
                (byte) 1, (byte) 4, (byte) 1);
        helper.setIntervalTxPower(device, (byte) -4, (byte) 0, 2.5f, 0.5f, (byte) 2);
        helper.setConnectionRates((byte) 5, device, (byte) 3, (byte) 7);
        helper.setIBeaconUUID(device, UUID_1);
        helper.setIBeaconMajorMinor(device, 1, 2);
        helper.setEddystoneUID(device, NAMESPACE, INSTANCE);
        helper.setEddystoneURL(device, "https://beeks");
        for (String call : new String[]{"onFailedToSetAccelerometerConfiguration",
                "onFailedToSetFrameTypeIntervalTxPower", "onFailedToSetFrameTypeConnectionRates",
                "onFailedToSetIBeaconUUID", "onFailedToSetIBeaconMajorAndMinor", "onFailedToSetEddystoneUID",
                "onFailedToSetEddystoneURL"}) {
            await(call);
        }
        disconnect();
    }

    @Test
    public void noOrShortAnswersFailAndTheQueueGoesOn() throws Exception {
        // the start-up reads of battery type and advertisement settings
        beacon.answerInstead.put((byte) 0x26, new byte[]{(byte) 0xA6, 1});
        // One-byte answer for the advertisement settings read made during start-up; the connect
        // must still complete.
        beacon.answerInstead.put((byte) 0x19, new byte[]{(byte) 0x99});
        connect();
        // Empty or one-byte answers for the commands queued below; each of the four broadcasts
        // checked afterwards must report failure.
        beacon.answerInstead.put((byte) 0x12, new byte[0]);
        beacon.answerInstead.put((byte) 0x02, new byte[0]);
        beacon.answerInstead.put((byte) 0x06, new byte[]{(byte) 0x86});
        beacon.answerInstead.put((byte) 0x29, new byte[0]);
        helper.readBatteryPercentage(device);
        helper.enableConnectionLossAlertSpeaker(device, true, false);
        helper.setCycleTxPower(device, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5);
        service.setLatencyRssiControl(device, (byte) 6, (byte) 2);
        // revision 0: the TLM command sends nothing
        BeaconConfigurationThread thread = ReflectionHelpers.getField(created, "programmerThread");
        thread.addToQueue(new EddystoneTlm(thread, app, ACTION));
        // A final temperature read that completes shows the queue kept going past every failed
        // command.
        helper.readTemperature(device);
        broadcast(BroadcastIntentType.BATTERY, false);
        broadcast(BroadcastIntentType.ALERT_LL, false);
        broadcast(BroadcastIntentType.BEACON_ADV, false);
        broadcast(BroadcastIntentType.LATENCY_RSSI_CTRL, false);
        await("onReadTemperature[0.0]");
        disconnect();
    }
}
