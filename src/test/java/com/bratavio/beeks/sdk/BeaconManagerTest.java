/*
 * Runs BeaconManager through its public methods under Robolectric. Both services are built for
 * real and registered as the binders the app's bind requests receive, the shadow adapter is turned
 * on, and BeaconsInRange feeds advertisements with chosen addresses and RSSI. One listener records
 * every onBeaconFound under address plus type, counts the calls and counts Bluetooth-off reports.
 * Time moves only when a test idles the main looper, which also delivers the service bindings, so
 * startScan has no effect until idle runs; whether a scan is running is read from the shadow
 * scanner's callbacks.
 */
package com.bratavio.beeks.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.BeaconList;
import com.bratavio.beeks.sdk.domainobjects.EddystoneTLMBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneUIDBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;
import com.bratavio.beeks.sdk.domainobjects.IBeacon;
import com.bratavio.beeks.sdk.domainobjects.MotionBeacon;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;
import com.bratavio.beeks.sdk.domainobjects.ScanRule;
import com.bratavio.beeks.sdk.interfaces.BeaconListener;
import com.bratavio.beeks.sdk.interfaces.OnBeaconChangeListener;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;
import com.bratavio.beeks.sdk.util.BeaconConfigurationService;
import com.bratavio.beeks.sdk.util.BeaconManager;
import com.bratavio.beeks.sdk.util.BeaconScanService;
import com.bratavio.beeks.stubs.BeaconsInRange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BeaconManager as an app uses it, with the real scan service bound; the test plays the host.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconManagerTest {
    private static final String A = "00:11:22:33:44:01";
    private static final String B = "00:11:22:33:44:02";

    private Application app;
    private BluetoothAdapter adapter;
    private BeaconManager manager;
    /**
     * Keyed by address plus type, so two frame types of one device get separate entries; a repeat
     * report replaces the entry while foundCount still grows.
     */
    private final Map<String, Beacon> found = new HashMap<>();
    private int foundCount;
    private int bluetoothOff;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // BeaconList is a static singleton, so beacons found in an earlier test would otherwise
        // carry over.
        BeaconList.getInstance().getFoundBeacons().clear();
        // Registered before the manager is built, so its bind requests resolve to these service
        // instances.
        host(BeaconScanService.class);
        host(BeaconConfigurationService.class);
        manager = new BeaconManager(app);
        manager.addBeaconListener(new BeaconListener() {
            public void onBeaconFound(Beacon beacon) {
                found.put(beacon.getDevice().getAddress() + beacon.getBeaconType(), beacon);
                foundCount++;
            }

            public void bluetoothIsNotEnabled() {
                bluetoothOff++;
            }
        });
    }

    @After
    public void tearDown() {
        // The Bluetooth-off test stops the manager itself and nulls it, which this check skips.
        if (manager != null) {
            manager.stop();
        }
    }

    private void host(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        // create() runs onCreate; the binder from onBind is what the manager's connection will
        // receive.
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    private static void idle(long millis) {
        // Runs every main-looper task due within the span and advances the clock by it; with 0
        // only tasks already due run, such as pending service connections.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean scanning() {
        // A scan counts as running while the shadow LE scanner holds at least one callback.
        return !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    private void scan() {
        manager.startScan();
        // Lets the bind complete so the scan actually starts before the test advertises.
        idle(0);
    }

    private Beacon found(String address, BeaconType type) {
        return found.get(address + type);
    }

    @Test
    public void startScanReportsEachFrameTypeWithTheValuesItParses() {
        scan();
        BeaconsInRange.advertise(A, Frames.iBeacon(0x8001, 2), -50);
        assertEquals("no rule, nothing reported", 0, foundCount);

        // One include rule per type, so each of the six frames below passes once; every device
        // gets its own address.
        for (BeaconType type : new BeaconType[]{BeaconType.I_BEACON, BeaconType.S_BEACON, BeaconType.EDDYSTONE_UID_BEACON,
                BeaconType.EDDYSTONE_URL_BEACON, BeaconType.EDDYSTONE_TLM_BEACON, BeaconType.MOTION}) {
            manager.addRuleToIncludeScanByType(type);
        }
        BeaconsInRange.advertise("00:00:00:00:00:01", Frames.iBeacon(0x8001, 2), -50);
        BeaconsInRange.advertise("00:00:00:00:00:02", Frames.sBeacon(), -60);
        BeaconsInRange.advertise("00:00:00:00:00:03", Frames.eddystoneUid(), -60);
        BeaconsInRange.advertise("00:00:00:00:00:04", Frames.eddystoneUrl("example"), -60);
        BeaconsInRange.advertise("00:00:00:00:00:05", Frames.eddystoneTlm("1780"), -60);
        BeaconsInRange.advertise("00:00:00:00:00:06", Frames.motion(), -60);
        assertEquals(6, foundCount);
        // By now the configuration helper holds a Bluetooth manager.
        assertNotNull(BeaconConfigurationHelper.getInstance().getBluetoothManager());

        IBeacon iBeacon = (IBeacon) found("00:00:00:00:00:01", BeaconType.I_BEACON);
        assertEquals(Frames.UUID, iBeacon.getUuid());
        assertEquals(0x8001, iBeacon.getMajor());
        assertEquals(2, iBeacon.getMinor());
        assertEquals(-50, iBeacon.getRssi());
        // The -50 dBm sighting, set against the frame's measured power, lands in IMMEDIATE.
        assertEquals(Range.IMMEDIATE, iBeacon.getRange());
        SBeacon sBeacon = (SBeacon) found("00:00:00:00:00:02", BeaconType.S_BEACON);
        assertEquals("0102030405060708", sBeacon.getsId());
        assertEquals(3.0f, sBeacon.getBattery(), 1e-6);
        assertEquals(23f, sBeacon.getTemperature(), 0f);
        EddystoneUIDBeacon uid = (EddystoneUIDBeacon) found("00:00:00:00:00:03", BeaconType.EDDYSTONE_UID_BEACON);
        assertEquals("00112233-4455-6677-8899-AABBCCDDEEFF", uid.getUID());
        EddystoneURLBeacon url = (EddystoneURLBeacon) found("00:00:00:00:00:04", BeaconType.EDDYSTONE_URL_BEACON);
        assertEquals("https://www.example.com", url.getURL());
        EddystoneTLMBeacon tlm = (EddystoneTLMBeacon) found("00:00:00:00:00:05", BeaconType.EDDYSTONE_TLM_BEACON);
        assertEquals(3.0f, tlm.getBattery(), 1e-6);
        assertEquals(23.5f, tlm.getTemperature(), 0f);
        assertEquals(100, tlm.getFrameCount());
        assertEquals(3600, tlm.getUpTime());
        Parcel parcel = Parcel.obtain();
        tlm.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before CREATOR reads the same
        // bytes back; frame count and uptime must survive the round trip.
        parcel.setDataPosition(0);
        EddystoneTLMBeacon copy = EddystoneTLMBeacon.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(100, copy.getFrameCount());
        assertEquals(3600, copy.getUpTime());
        MotionBeacon motion = (MotionBeacon) found("00:00:00:00:00:06", BeaconType.MOTION);
        assertEquals(1.0, motion.getxAxisAcceleration(), 0);
        assertEquals(-1.0, motion.getyAxisAcceleration(), 0);
        assertEquals(2.0, motion.getzAxisAcceleration(), 0);
    }

    @Test
    public void rulesAddedBeforeTheServiceBindsTakeEffectWhenItBinds() {
        manager.addRuleRestrictionToIncludeIBeaconUuidWithMajor("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1);
        manager.startScan();
        // The rule and the start were both issued before any idle, so the bind has not completed
        // and nothing scans yet.
        assertFalse(scanning());
        idle(0);
        // After the bind both the queued rule and the start apply: A with major 1 passes, B with
        // major 2 does not.
        BeaconsInRange.advertise(A, Frames.iBeacon(1, 7), -60);
        BeaconsInRange.advertise(B, Frames.iBeacon(2, 7), -60);
        assertEquals(1, foundCount);
        assertNotNull(found(A, BeaconType.I_BEACON));
    }

    @Test
    public void typeRulesIncludeAndExclude() {
        scan();
        manager.addRuleToIncludeScanByType(BeaconType.I_BEACON);
        manager.addRuleToIncludeScanByType(BeaconType.EDDYSTONE_UID_BEACON);
        // The exclude rule wins over the earlier include for the same type; the URL frame has no
        // rule at all, so only A is reported.
        manager.addRuleToExcludeScanByType(BeaconType.EDDYSTONE_UID_BEACON);
        BeaconsInRange.advertise(A, Frames.iBeacon(1, 1), -60);
        BeaconsInRange.advertise(B, Frames.eddystoneUid(), -60);
        BeaconsInRange.advertise("00:00:00:00:00:03", Frames.eddystoneUrl("example"), -60);
        assertEquals(1, foundCount);
        assertNotNull(found(A, BeaconType.I_BEACON));
    }

    @Test
    public void rssiTemperatureAndRangeRulesBoundTheScan() {
        scan();
        manager.addRuleToIncludeScanByType(BeaconType.EDDYSTONE_TLM_BEACON);
        manager.addRuleRestrictingRssiToGreaterThan(-70);
        manager.addRuleRestrictingTemperatureToLessThan(25f);
        // The RSSI bound lets -70 itself through but not -71; the third device passes the RSSI
        // rule at -60 and is dropped by the temperature rule alone.
        BeaconsInRange.advertise("00:00:00:00:00:01", Frames.eddystoneTlm("1780"), -70);
        BeaconsInRange.advertise("00:00:00:00:00:02", Frames.eddystoneTlm("1780"), -71);
        BeaconsInRange.advertise("00:00:00:00:00:03", Frames.eddystoneTlm("1980"), -60);
        assertEquals(1, foundCount);
        assertNotNull(found("00:00:00:00:00:01", BeaconType.EDDYSTONE_TLM_BEACON));

        // measured power -59: -50 dBm is immediate, -80 dBm far
        manager.addRuleToIncludeScanByType(BeaconType.I_BEACON);
        // Only ranges below NEAR pass, so the device at -50 dBm, which is immediate, is reported.
        manager.addRuleRestrictingRangeToLessThan(Range.NEAR);
        BeaconsInRange.advertise("00:00:00:00:00:04", Frames.iBeacon(1, 1), -50);
        manager.addRuleRestrictingRssiToGreaterThan(-90);
        // -80 dBm is far and also below the earlier -70 bound, so this device is not reported and
        // the count stays at two.
        BeaconsInRange.advertise("00:00:00:00:00:05", Frames.iBeacon(1, 1), -80);
        assertEquals(2, foundCount);
        assertNotNull(found("00:00:00:00:00:04", BeaconType.I_BEACON));
    }

    @Test
    public void urlSidAndUidRulesIncludeOnlyTheirBeacons() {
        scan();
        // The URL rule, written with an upper-case scheme, still matches the frame's https URL;
        // the UID rule, written as 32 hex digits without dashes, matches a beacon whose UID reads
        // in dashed form.
        manager.addRuleRestrictionToIncludeUrl("HTTPS://www.example.com");
        manager.addRuleRestrictionToIncludeSID("0102030405060708");
        manager.addRuleRestrictionToIncludeEddystoneUid("00112233445566778899AABBCCDDEEFF");
        BeaconsInRange.advertise("00:00:00:00:00:01", Frames.eddystoneUrl("example"), -60);
        BeaconsInRange.advertise("00:00:00:00:00:02", Frames.eddystoneUrl("other"), -60);
        BeaconsInRange.advertise("00:00:00:00:00:03", Frames.sBeacon(), -60);
        BeaconsInRange.advertise("00:00:00:00:00:04", Frames.eddystoneUid(), -60);
        // No rule admits iBeacons, so this device and the non-matching URL beacon leave the count
        // at three.
        BeaconsInRange.advertise("00:00:00:00:00:05", Frames.iBeacon(1, 1), -60);
        assertEquals(3, foundCount);
        assertNotNull(found("00:00:00:00:00:01", BeaconType.EDDYSTONE_URL_BEACON));
        assertNotNull(found("00:00:00:00:00:03", BeaconType.S_BEACON));
        assertNotNull(found("00:00:00:00:00:04", BeaconType.EDDYSTONE_UID_BEACON));
    }

    @Test
    public void iBeaconUuidRulesMatchMajorMinorAndRange() {
        scan();
        manager.addRuleRestrictionToIncludeIBeaconUuidWithMajorAndMinor(Frames.UUID, 1, 2);
        manager.addRuleRestrictionToIncludeIBeaconUuidWithMajorAndMinorAndRange(Frames.UUID, 3, 4, Range.NEAR);
        // The major/minor rule has no range bound, so even -90 dBm passes; device 2 fails on minor
        // 3.
        BeaconsInRange.advertise("00:00:00:00:00:01", Frames.iBeacon(1, 2), -90);
        BeaconsInRange.advertise("00:00:00:00:00:02", Frames.iBeacon(1, 3), -60);
        // The ranged rule admits (3, 4) at -65 dBm but not at -85 dBm, which falls outside NEAR.
        BeaconsInRange.advertise("00:00:00:00:00:03", Frames.iBeacon(3, 4), -65);
        BeaconsInRange.advertise("00:00:00:00:00:04", Frames.iBeacon(3, 4), -85);
        assertEquals(2, foundCount);
        assertNotNull(found("00:00:00:00:00:01", BeaconType.I_BEACON));
        assertNotNull(found("00:00:00:00:00:03", BeaconType.I_BEACON));

        manager.addRuleRestrictionToIncludeIBeaconUuidAndRange(Frames.UUID, Range.FAR);
        // The UUID-with-range rule ignores major and minor, so (9, 9) at -85 dBm is admitted under
        // the FAR rule.
        BeaconsInRange.advertise("00:00:00:00:00:05", Frames.iBeacon(9, 9), -85);
        assertEquals(3, foundCount);
    }

    @Test
    public void removeRuleRechecksFoundBeaconsAndPurgeRulesEmptiesTheRules() {
        manager.addRuleToIncludeScanByType(BeaconType.I_BEACON);
        // Rules added and purged before the bind leave nothing behind; a leftover iBeacon type
        // rule would let the sighting after removeRule through.
        manager.purgeRules();
        scan();
        ScanRule uuidRule = manager.addRuleRestrictionToIncludeIBeaconUuid(Frames.UUID);
        ScanRule typeRule = manager.addRuleToIncludeScanByType(BeaconType.EDDYSTONE_UID_BEACON);
        BeaconsInRange.advertise(A, Frames.iBeacon(1, 1), -60);
        BeaconsInRange.advertise(B, Frames.eddystoneUid(), -60);
        assertEquals(2, manager.getFoundBeacons().size());

        // Removal rechecks the stored beacons: A matched only the UUID rule and is dropped, while
        // B stays under the type rule.
        assertTrue(manager.removeRule(uuidRule));
        assertEquals(1, manager.getFoundBeacons().size());
        assertFalse(manager.getFoundBeacons().containsKey(A));
        // A new iBeacon device is no longer reported, and a second removal of the same rule
        // returns false.
        BeaconsInRange.advertise("00:00:00:00:00:03", Frames.iBeacon(1, 1), -60);
        assertEquals(2, foundCount);
        assertFalse(manager.removeRule(uuidRule));

        manager.purgeRules();
        BeaconsInRange.advertise("00:00:00:00:00:04", Frames.eddystoneUid(), -60);
        assertEquals("no rule left in the service", 2, foundCount);
        // purgeRules also emptied the rule the manager returned earlier, so removing it finds
        // nothing.
        assertFalse(manager.removeRule(typeRule));
    }

    @Test
    public void secondFrameTypeOfADeviceIsAnAssociationAndSightingsUpdateIt() {
        scan();
        manager.addRuleToIncludeScanByType(BeaconType.I_BEACON);
        manager.addRuleToIncludeScanByType(BeaconType.EDDYSTONE_UID_BEACON);
        BeaconsInRange.advertise(A, Frames.iBeacon(1, 1), -60);
        BeaconsInRange.advertise(A, Frames.eddystoneUid(), -60);
        assertEquals(2, foundCount);
        Beacon iBeacon = manager.getFoundBeacons().get(A);
        Beacon uid = found(A, BeaconType.EDDYSTONE_UID_BEACON);
        // The Eddystone frame from A is reported but stored as an association of A's iBeacon, so
        // the map keyed by address keeps one entry while the flat list holds both.
        assertEquals(1, manager.getFoundBeacons().size());
        assertSame(uid, iBeacon.getAssociations().get(BeaconType.EDDYSTONE_UID_BEACON));
        assertEquals(2, manager.getFoundBeaconsList().size());

        final List<Integer> changes = new ArrayList<>();
        iBeacon.addOnBeaconChangeListener(new OnBeaconChangeListener() {
            public void onRssiChanged(Beacon beacon, int rssi) {
                changes.add(rssi);
            }
            public void onRangeChanged(Beacon beacon, Range range) {
            }
            public void onBeaconExit(Beacon beacon) {
            }
            public void onBeaconEnter(Beacon beacon) {
            }
        });
        // The RSSI listener fires for the iBeacon's own sighting only; the association's new RSSI
        // is stored without calling it, and neither repeat sighting is reported again.
        BeaconsInRange.advertise(A, Frames.iBeacon(1, 1), -42);
        BeaconsInRange.advertise(A, Frames.eddystoneUid(), -43);
        assertEquals(List.of(-42), changes);
        assertEquals(-42, manager.getFoundBeacons().get(A).getRssi());
        assertEquals(-43, uid.getRssi());
        assertEquals(2, foundCount);

        // Removing the stored beacon promotes its association to the map entry for A, now with no
        // associations of its own.
        manager.removeBeacon(iBeacon);
        assertSame(uid, manager.getFoundBeacons().get(A));
        assertFalse(uid.hasAssociations());
        manager.removeBeacon(uid);
        assertTrue(manager.getFoundBeacons().isEmpty());
        // With A removed from the manager, the next sighting counts as new and is reported once
        // more.
        BeaconsInRange.advertise(A, Frames.iBeacon(1, 1), -60);
        assertEquals("the service forgot it too", 3, foundCount);
    }

    @Test
    public void expireBeaconsMakesTheServiceForgetUnseenBeacons() throws InterruptedException {
        scan();
        manager.addRuleToIncludeScanByType(BeaconType.I_BEACON);
        BeaconsInRange.advertise(A, Frames.iBeacon(1, 1), -60);
        // The sleeps let real time pass, so the sighting is older than the 1 ms expiry but well
        // within 60000 ms.
        Thread.sleep(5);
        manager.expireBeacons(60000);
        BeaconsInRange.advertise(A, Frames.iBeacon(1, 1), -50);
        assertEquals("still known: the found beacon is updated", -50, manager.getFoundBeacons().get(A).getRssi());

        Thread.sleep(5);
        manager.expireBeacons(1);
        // After the 1 ms expiry the -40 sighting neither updates the stored beacon nor raises
        // another report.
        BeaconsInRange.advertise(A, Frames.iBeacon(1, 1), -40);
        assertEquals("forgotten: the service sees a new beacon", -50, manager.getFoundBeacons().get(A).getRssi());
        assertEquals(1, foundCount);

        BeaconsInRange.advertise(B, Frames.iBeacon(1, 1), -60);
        Thread.sleep(5);
        // A second manager binds to the same hosted service; its expiry takes effect once idle(0)
        // completes the bind, so B's later sighting no longer reaches the first manager's stored
        // B.
        BeaconManager unbound = new BeaconManager(app);
        unbound.expireBeacons(1);
        idle(0);
        BeaconsInRange.advertise(B, Frames.iBeacon(1, 1), -40);
        assertEquals("queued until bound", -60, manager.getFoundBeacons().get(B).getRssi());
    }

    @Test
    public void customIntervalsCycleUntilStopScan() {
        // Scans for 10000 ms and pauses for 5000 ms, repeatedly; the checks one millisecond either
        // side show the edges are exact.
        manager.startScanningWithCustomIntervals(10000, 5000);
        idle(0);
        assertTrue(scanning());
        idle(9999);
        assertTrue(scanning());
        idle(1);
        assertFalse(scanning());
        idle(5000);
        assertTrue(scanning());
        idle(9999);
        assertTrue(scanning());
        idle(1);
        assertFalse("the same scan time", scanning());
        idle(4999);
        assertFalse(scanning());
        idle(1);
        assertTrue("the same pause", scanning());

        // stopScan ends the current scan at once and cancels the pending restart, so nothing runs
        // over the next ten minutes.
        manager.stopScan();
        assertFalse(scanning());
        idle(600000);
        assertFalse(scanning());
    }

    @Test
    public void stopRightAfterStartEndsTheScan() {
        idle(0);
        // Start and stop are both issued before the looper runs again, and the stop still holds
        // once the pending work runs.
        manager.startScan();
        manager.stopScan();
        idle(0);
        assertFalse(scanning());
    }

    @Test
    public void smartScanningShortensScansAndLengthensPauses() {
        final List<String> log = new ArrayList<>();
        manager.setLogListener(log::add);
        manager.startSmartScanning();
        // On the looper clock the scan is off at 120000 ms and on by 125000, on through 234499 and
        // off at 234500, then off through 250999 and on again at 251000.
        idle(120000);
        assertFalse(scanning());
        idle(5000);
        assertTrue(scanning());
        idle(109499);
        assertTrue(scanning());
        idle(1);
        assertFalse(scanning());
        idle(16499);
        assertFalse(scanning());
        idle(1);
        assertTrue(scanning());
        // The log listener receives the computed scan time as a plain string entry.
        assertTrue(log.contains(" timeToScanFor: 100050"));
    }

    @Test
    public void bluetoothOffIsReportedAndStopUnbindsAndStopsBothServices() {
        final List<String> log = new ArrayList<>();
        manager.setLogListener(log::add);
        // With the adapter off, scan() reports bluetoothIsNotEnabled once, and the start is still
        // logged.
        shadowOf(adapter).setEnabled(false);
        scan();
        assertEquals(1, bluetoothOff);
        assertTrue(log.contains("starting scan..."));

        manager.stop();
        // stop leaves no bound connection; the stopped-service queue is drained until null to
        // collect both service classes.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        List<String> stopped = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getClassName());
        }
        assertTrue(stopped.contains(BeaconScanService.class.getName()));
        assertTrue(stopped.contains(BeaconConfigurationService.class.getName()));
        manager = null;
    }
}
