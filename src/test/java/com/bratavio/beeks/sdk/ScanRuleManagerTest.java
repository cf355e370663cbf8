/*
 * Scan rule tests build each beacon the way the scan service would: a plain Beacon carrying an
 * RSSI, a raw frame from Frames and a type, then wrapped by the typed class that parses the frame.
 * One part covers how rules are removed: removeRule returns true only for a rule that is still
 * held, and empty uuid trees and range entries are pruned. The other part covers isAllowedBeacon
 * and isStillAllowedBeacon against inclusive bounds on RSSI, temperature and range, and against
 * type rules and associations.
 */
package com.bratavio.beeks.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneTLMBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneUIDBeacon;
import com.bratavio.beeks.sdk.domainobjects.IBeacon;
import com.bratavio.beeks.sdk.domainobjects.ScanRule;
import com.bratavio.beeks.sdk.domainobjects.ScanRuleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rule manager's branches and error paths, with beacons parsed from raw frames as the scan
 * service builds them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanRuleManagerTest {
    /**
     * JUnit makes a new test instance for each method, so every test begins with no rules.
     */
    private final ScanRuleManager rules = new ScanRuleManager();

    private static Beacon base(BeaconType type, byte[] frame, int rssi) {
        Beacon beacon = new Beacon();
        beacon.setRssi(rssi);
        beacon.setScanRecord(frame);
        beacon.setBeaconType(type);
        return beacon;
    }

    private static IBeacon iBeacon(int rssi) {
        // The frame carries major 1, minor 2 and a measured power of -59 dBm, which the range
        // rules below are judged against.
        return new IBeacon(base(BeaconType.I_BEACON, Frames.iBeacon(1, 2), rssi));
    }

    private static EddystoneUIDBeacon uid() {
        return new EddystoneUIDBeacon(base(BeaconType.EDDYSTONE_UID_BEACON, Frames.eddystoneUid(), -60));
    }

    private static EddystoneTLMBeacon tlm(String temperature, int rssi) {
        return new EddystoneTLMBeacon(base(BeaconType.EDDYSTONE_TLM_BEACON, Frames.eddystoneTlm(temperature), rssi));
    }

    @Test
    public void removeRuleReportsWhetherItHeldTheRule() {
        ScanRule type = rules.addRuleToIncludeScanByType(BeaconType.I_BEACON);
        // Neither rule was ever added, so both removals return false.
        assertFalse(rules.removeRule(new ScanRule(ScanRule.Category.SID, "x")));
        assertFalse(rules.removeRule(new ScanRule(ScanRule.Category.BEACON_TYPE, BeaconType.MOTION)));
        assertTrue(rules.removeRule(type));
        // A rule can be removed only once.
        assertFalse(rules.removeRule(type));

        // RANGE holds restriction keys and uuid trees side by side
        ScanRule less = rules.addRuleRestrictingRangeToLessThan(Range.FAR);
        ScanRule uuidRange = rules.addRuleRestrictionToIncludeIBeaconUuidWithMajorAndMinorAndRange(Frames.UUID, 1, 2, Range.NEAR);
        assertTrue(rules.removeRule(uuidRange));
        // Removing the only uuid range rule also removes the empty tree under that uuid.
        assertFalse("empty uuid tree pruned", rules.getScanRanges().containsKey(Frames.UUID));
        // A range rule keyed by another rule is removed from the same RANGE map.
        assertTrue("keyed by a rule", rules.removeRule(rules.addRuleRestrictingRangeToEqual(type, Range.NEAR)));
        assertTrue(rules.removeRule(less));
        assertTrue(rules.getScanRanges().isEmpty());
    }

    @Test
    public void uuidRulesAreRemovedLevelByLevel() {
        ScanRule major = rules.addRuleRestrictionToIncludeIBeaconUuidWithMajor(Frames.UUID, 1);
        ScanRule minor = rules.addRuleRestrictionToIncludeIBeaconUuidWithMajorAndMinor(Frames.UUID, 3, 4);
        ConcurrentHashMap<Object, Object> absent = new ConcurrentHashMap<>();
        absent.put("uuid", Frames.UUID);
        absent.put("major", 3);
        absent.put("minor", 5);
        // Major 3 holds only minor 4, so a rule for minor 5 is not found.
        assertFalse(rules.removeRule(new ScanRule(ScanRule.Category.IBEACON_UUID, absent)));
        assertTrue(rules.removeRule(major));
        assertFalse("major no longer held", rules.removeRule(major));
        Map uuidTree = (Map) rules.getScanIBeaconUuidRules().get(Frames.UUID);
        assertFalse(uuidTree.containsKey(1));
        assertTrue(uuidTree.containsKey(3));

        // This rule is added in upper case but stored under the lower-case key, as the assertSame
        // below shows.
        ScanRule uuid = rules.addRuleRestrictionToIncludeIBeaconUuid(Frames.UUID.toUpperCase());
        assertTrue(rules.removeRule(uuid));
        // Removing the bare uuid rule keeps the tree that still holds the major/minor rule.
        assertSame("specific rules stay", uuidTree, rules.getScanIBeaconUuidRules().get(Frames.UUID));
        assertEquals(Set.of(3), uuidTree.keySet());
        assertFalse("uuid no longer held", rules.removeRule(uuid));
        assertTrue(rules.removeRule(minor));
        assertTrue(rules.getScanIBeaconUuidRules().isEmpty());
        // Once the last rule has emptied the tree, even a stale major rule finds nothing to
        // remove.
        assertFalse("uuid tree gone", rules.removeRule(major));
    }

    @Test
    public void rssiTemperatureAndRangeBounds() {
        rules.addRuleToIncludeScanByType(BeaconType.EDDYSTONE_TLM_BEACON);
        rules.addRuleToIncludeScanByType(BeaconType.I_BEACON);
        rules.addRuleRestrictingRssiToLesserThan(-60);
        // "Lesser than" includes the bound: -60 passes and -59 does not.
        assertTrue("inclusive", rules.isAllowedBeacon(tlm("1780", -60)));
        assertFalse(rules.isAllowedBeacon(tlm("1780", -59)));
        // The equality rule is checked together with the one before it, so only -65 passes now.
        rules.addRuleRestrictingRssiToEqual(-65);
        assertFalse(rules.isAllowedBeacon(tlm("1780", -64)));
        assertTrue(rules.isAllowedBeacon(tlm("1780", -65)));

        // In 8.8 fixed point, 1780 is 23.5 and passes the inclusive bound, while 177f is just
        // below it.
        rules.addRuleRestrictingTemperatureToGreaterThan(23.5f);
        assertTrue("inclusive", rules.isAllowedBeacon(tlm("1780", -65)));
        assertFalse(rules.isAllowedBeacon(tlm("177f", -65)));
        // With this rule added, only 1800, which is 24.0, passes.
        rules.addRuleRestrictingTemperatureToEqual(24f);
        assertFalse(rules.isAllowedBeacon(tlm("1780", -65)));
        assertTrue(rules.isAllowedBeacon(tlm("1800", -65)));

        // measured power -59: -65 dBm is near, -80 dBm far
        rules.purgeRules();
        rules.addRuleToIncludeScanByType(BeaconType.I_BEACON);
        rules.addRuleRestrictingRangeToGreaterThan(Range.NEAR);
        assertFalse(rules.isAllowedBeacon(iBeacon(-65)));
        assertTrue(rules.isAllowedBeacon(iBeacon(-80)));
        rules.addRuleRestrictingRangeToEqual(Range.NEAR);
        // The equality rule for NEAR now rejects the far beacon that the greater-than rule
        // allowed.
        assertFalse(rules.isAllowedBeacon(iBeacon(-80)));
    }

    @Test
    public void onlyInclusiveTypesPass() {
        rules.addRuleToExcludeScanByType(BeaconType.I_BEACON);
        // An exclusion alone lets nothing through: neither the excluded type nor a type no rule
        // mentions.
        assertFalse(rules.isAllowedBeacon(iBeacon(-60)));
        assertFalse(rules.isAllowedBeacon(tlm("1780", -60)));
    }

    @Test
    public void stillAllowedBeaconFallsBackToAnAllowedAssociation() {
        IBeacon main = iBeacon(-60);
        EddystoneTLMBeacon allowed = tlm("1780", -60);
        EddystoneUIDBeacon dropped = uid();
        // Each beacon is associated with the other two.
        for (Beacon a : new Beacon[]{main, allowed, dropped}) {
            for (Beacon b : new Beacon[]{main, allowed, dropped}) {
                if (a != b) {
                    a.addAssociation(b);
                }
            }
        }
        rules.addRuleToIncludeScanByType(BeaconType.EDDYSTONE_TLM_BEACON);

        // The main beacon's type is not included, so the included TLM association takes its place,
        // and that association loses its own associations.
        assertSame(allowed, rules.isStillAllowedBeacon(main));
        assertEquals(0, allowed.getAssociations().size());
        // The dropped UID beacon keeps its associations.
        assertFalse(dropped.getAssociations().isEmpty());
        assertSame(allowed, rules.isStillAllowedBeacon(allowed));
        // A UID beacon with no associations falls back to nothing and gives null.
        assertNull(rules.isStillAllowedBeacon(uid()));
    }
}
