/*
 * Holds beacon scan filters in one map per rule category and judges each scanned beacon against
 * them. The add methods write an entry into a category's map and return a ScanRule naming that
 * category and key, which removeRule later uses to find and delete the same entry. iBeacon uuid
 * rules are stored differently, as nested uuid, major and minor maps where "all" stands for an
 * omitted level. isAllowedBeacon reads the categories through the getters: RSSI and range limits
 * come first, then type-specific matches, then temperature and beacon-type inclusion, and
 * everything is rejected while every category doRulesExist reads is empty. isStillAllowedBeacon
 * applies that verdict to a beacon and its associated beacons, and all of it shares mScanRules,
 * which the setters and purgeRules can replace in part or whole at any time.
 */
package com.bratavio.beeks.sdk.domainobjects;

import android.util.Log;

import com.bratavio.beeks.sdk.constants.BeaconRestriction;
import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.domainobjects.ScanRule.Category;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Batch beacon scan rules up and make them available at your convenience.
 */
public class ScanRuleManager {
    /**
     * Tag for the debug messages written by log(); nothing else reads it.
     */
    private static String TAG = ScanRuleManager.class.getSimpleName();

    /**
     * Maps each category to that category's rules. BEACON_TYPE maps a BeaconType to INCLUSIVE or
     * EXCLUSIVE. RSSI and TEMPERATURE map a BeaconRestriction to an Integer or Float bound.
     * EDDYSTONE_URL, SID and EDDYSTONE_UID map a lowercased string to INCLUSIVE. IBEACON_UUID
     * holds nested uuid trees, and RANGE mixes BeaconRestriction bounds, ScanRule keys and uuid
     * trees. A category is present only after a rule, a setter or purgeRules puts it there.
     */
    private ConcurrentHashMap<Category, ConcurrentHashMap<Object, Object>> mScanRules = new ConcurrentHashMap<Category, ConcurrentHashMap<Object, Object>>();

    /**
     * Starts with no category entries, so every getter returns null until a rule is added, a
     * setter runs or purgeRules fills in empty maps.
     */
    public ScanRuleManager(){
        mScanRules = new ConcurrentHashMap<Category, ConcurrentHashMap<Object, Object>>();
    }

    /**
     * Returns the live map, not a copy. Edits through it change this manager's rules only until
     * purgeRules swaps in a new map; after that, the held reference no longer sees changes.
     */
    public ConcurrentHashMap<Category, ConcurrentHashMap<Object, Object>> getAllCurrentRules(){
        return mScanRules;
    }

    /**
     * Replaces the whole map instead of clearing it, so maps returned earlier by
     * getAllCurrentRules or the getters keep their old contents. Each category is left empty
     * rather than absent, so it can still be handed to the scan service.
     */
    public void purgeRules(){
        mScanRules = new ConcurrentHashMap<Category, ConcurrentHashMap<Object, Object>>();
        for (Category category : Category.values()) {
            mScanRules.put(category, new ConcurrentHashMap<Object, Object>());
        }
    }

    //remove the given rule
    public boolean removeRule(Object rule){
        // Only a ScanRule can be passed; any other object fails the cast with a
        // ClassCastException.
        return removeRule((ScanRule) rule);
    }

    /**
     * Returns true only when an entry was removed, and false when the rule's category has no map
     * or its key is not stored. The rule's key must equal the key the add method stored, which is
     * why every add method returns its ScanRule.
     */
    public boolean removeRule(ScanRule rule){
        if (mScanRules.containsKey(rule.getCategory())) {
            ConcurrentHashMap<Object, Object> category = mScanRules.get(rule.getCategory());

            // RANGE holds three kinds of key: BeaconRestriction keys from the range-restriction
            // methods, ScanRule keys from the overloads that take one, and uuid/major/minor
            // descriptor maps from the iBeacon range methods. Only the maps go through the nested
            // uuid removal.
            if (rule.getCategory() == Category.IBEACON_UUID || (rule.getCategory() == Category.RANGE && rule.getKey() instanceof Map)){
                // For these rules the key is the descriptor map built in createScanRuleUuid,
                // holding uuid plus major and minor when given. The nested entry is located from
                // it rather than by the descriptor itself.
                return removeUuidRule(category, (ConcurrentHashMap<Object, Object>) rule.getKey());
            } else if (category.containsKey(rule.getKey())) {
                return removeRule(category, rule);
            }
        }

        return false;
    }

    //all other types of rules
    private boolean removeRule(ConcurrentHashMap<Object, Object> category, ScanRule rule){
        // The caller has already confirmed that the key is present, so returning true
        // unconditionally holds.
        category.remove(rule.getKey());
        return true;
    }

    //accounts for uuid, uuid:major and uuid:major:minor rules
    private boolean removeUuidRule(ConcurrentHashMap<Object, Object> category, ConcurrentHashMap<Object, Object> hm){
        Object minor, major;
        // A descriptor without minor or major comes from a rule added with that level omitted,
        // which the add path stored under the key "all". Using the same sentinel here finds that
        // entry.
        if (hm.containsKey("minor")){
            minor = hm.get("minor");
        } else {
            minor = "all";
        }

        if (hm.containsKey("major")){
            major = hm.get("major");
        } else {
            major = "all";
        }

        Object uuid = hm.get("uuid");
        // The descriptor's uuid was lowercased and stripped of dashes when the rule was created,
        // so it matches the stored key. uuidMap is null when nothing is stored for this uuid, for
        // example after an earlier removal or a setter replacing the category.
        ConcurrentHashMap<Object, Object> uuidMap = (ConcurrentHashMap<Object, Object>) category.get(uuid);

        // A uuid-only rule is stored under major key "all", beside the uuid's specific majors,
        // which stay.
        if (major.equals("all")){
            boolean removed = uuidMap != null && uuidMap.remove("all") != null;
            if (removed && uuidMap.isEmpty()){
                category.remove(uuid);
            }
            return removed;
        } else if (uuidMap != null && uuidMap.containsKey(major)) {
            // Example: a rule for uuid u, major 5, minor 7 deletes key 7 from u's major-5 map. If
            // that empties the map, major 5 is dropped, and if u then has nothing left, u itself
            // goes. A uuid-plus-major rule removes the major map's "all" key in the same way.
            ConcurrentHashMap<Object, Object> majorMap = (ConcurrentHashMap<Object, Object>) uuidMap.get(major);
            if (majorMap.containsKey(minor)){
                majorMap.remove(minor);
                if (majorMap.isEmpty()){
                    uuidMap.remove(major);
                    if (uuidMap.isEmpty()){
                        category.remove(uuid);
                    }
                }
                return true;
            }
        }

        // Reached when the uuid, major or minor level has no matching entry, so nothing changed.
        return false;
    }

    //create rule given the category, key and value
    private ScanRule createScanRule(ScanRule.Category category, Object key, Object value){
        // Putting an existing key replaces its value. Adding an exclusion for a BeaconType that
        // was included leaves only EXCLUSIVE, and a second LESS_THAN RSSI rule overwrites the
        // first bound. The returned ScanRule then removes whatever value the key holds at that
        // time.
        if (mScanRules.containsKey(category)){
            mScanRules.get(category).put(key, value);
        } else {
            ConcurrentHashMap<Object, Object> n = new ConcurrentHashMap<Object, Object>();
            n.put(key, value);
            mScanRules.put(category, n);
        }
        return new ScanRule(category, key);
    }

    private ScanRule createScanRuleUuidSimple(String uuid, Integer major, Integer minor){
        // The leaf value "all" marks a uuid match that ignores the beacon's range;
        // isAllowedIBeaconUuid accepts it outright.
        return createScanRuleUuid(Category.IBEACON_UUID, uuid, major, minor, "all");
    }

    private ScanRule createScanRuleUuidRange(String uuid, Integer major, Integer minor, Range range){
        // Stores the Range as the leaf in the RANGE category, so a match there also needs the
        // beacon's range to equal it.
        return createScanRuleUuid(Category.RANGE, uuid, major, minor, range);
    }

    private ScanRule createScanRuleUuid(Category category, String uuid, Integer major, Integer minor, Object value){
        // Normalizes the uuid, so "AB-CD" becomes "abcd". getAllowedIBeaconUuid looks up the
        // beacon's getUuid() directly, so a rule matches only if that value has the same form.
        uuid = uuid.replace("-","").toLowerCase();
        ConcurrentHashMap category_map;

        if (mScanRules.containsKey(category)){
            category_map = mScanRules.get(category);
        } else {
            category_map = new ConcurrentHashMap<Object, Object>();
        }

        // Merges into any existing uuid tree, so several majors and minors under one uuid coexist.
        // The put back is needed when the category map was newly created.
        category_map = addUuidToMap(category_map, uuid, major, minor, value);
        mScanRules.put(category, category_map);

        // the rule key describes the uuid and the optional major/minor
        ConcurrentHashMap<Object, Object> n = new ConcurrentHashMap<Object, Object>();
        n.put("uuid", uuid);
        // Null major or minor is left out of the descriptor, and removeUuidRule reads an absent
        // level as "all".
        if (major != null) {n.put("major", major);}
        if (minor != null) {n.put("minor", minor);}
        return new ScanRule(category, n);
    }

    /**
     * Returns the same map it was given, after adding to or reusing the entry for this uuid.
     */
    private ConcurrentHashMap<Object, Object> addUuidToMap(ConcurrentHashMap<Object, Object> map, String uuid, Integer major, Integer minor, Object value){
        ConcurrentHashMap uuidMap;
        if (map.containsKey(uuid)){
            uuidMap = (ConcurrentHashMap) map.get(uuid);
        } else {
            uuidMap = new ConcurrentHashMap<Object, Object>();
        }

        uuidMap = addMajorToMap(uuidMap, major, minor, value);
        map.put(uuid, uuidMap);
        return map;
    }


    private ConcurrentHashMap<Object, Object> addMajorToMap(ConcurrentHashMap<Object, Object> map, Integer major, Integer minor, Object value){
        ConcurrentHashMap majorMap;

        if (major == null){
            // With no major, the leaf value sits directly under "all" beside any Integer major
            // keys, which hold maps. A uuid map can therefore mix leaf values and nested maps.
            map.put("all", value);
        } else {
            if (map.containsKey(major)) {
                majorMap = (ConcurrentHashMap) map.get(major);
            } else {
                majorMap = new ConcurrentHashMap<Object, Object>();
            }

            // An existing major map is reused, so adding minor 8 after minor 7 under the same
            // major keeps both.
            majorMap = addMinorToMap(majorMap, minor, value);
            map.put(major, majorMap);
        }
        return map;
    }

    private ConcurrentHashMap<Object, Object> addMinorToMap(ConcurrentHashMap<Object, Object> map, Integer minor, Object value){
        if (minor == null){
            // No minor stores the leaf under "all", meaning every minor of this major matches.
            map.put("all", value);
        } else {
            map.put(minor, value);
        }
        return map;
    }

    /**
     * Adds rule to include beacon type to scans
     *
     * @param beaconType
     */
    public ScanRule addRuleToIncludeScanByType(BeaconType beaconType) {
        // Only INCLUSIVE entries let a beacon through isAllowedBeaconType. This shares its key
        // with the exclude rule for the same type, so whichever call comes later wins.
        ScanRule rule = createScanRule(Category.BEACON_TYPE, beaconType, BeaconRestriction.INCLUSIVE);
        return rule;
    }


    // Exclude scans by type
    public ScanRule addRuleToExcludeScanByType(BeaconType beaconType) {
        // isAllowedBeaconType judges an EXCLUSIVE entry the same as no entry, yet the entry still
        // makes doRulesExist true.
        ScanRule rule = createScanRule(Category.BEACON_TYPE, beaconType, BeaconRestriction.EXCLUSIVE);
        return rule;
    }


    // Rssi restriction rules
    public ScanRule addRuleRestrictingRssiToLesserThan(Integer rssi) {
        // isAllowedRssi rejects an rssi above this bound and keeps one equal to it. With a bound
        // of -70, an rssi of -65 is rejected and -70 passes.
        ScanRule rule = createScanRule(Category.RSSI, BeaconRestriction.LESS_THAN, rssi);
        return rule;
    }


    public ScanRule addRuleRestrictingRssiToGreaterThan(Integer rssi) {
        // Rejects an rssi below the bound. With a bound of -80, an rssi of -85 is rejected and -80
        // passes.
        ScanRule rule = createScanRule(Category.RSSI, BeaconRestriction.GREATER_THAN, rssi);
        return rule;
    }


    public ScanRule addRuleRestrictingRssiToEqual(Integer rssi) {
        // Only one EQUAL_TO bound exists at a time; a new one replaces the old.
        ScanRule rule = createScanRule(Category.RSSI, BeaconRestriction.EQUAL_TO, rssi);
        return rule;
    }


    /**
     * Adds rule to include url in scans
     *
     * @param url
     */
    public ScanRule addRuleRestrictionToIncludeUrl(String url) {
        // The URL is lowercased here, and the beacon's URL is lowercased before lookup. Matching
        // therefore ignores case but otherwise needs the whole URL to be identical.
        ScanRule rule = createScanRule(Category.EDDYSTONE_URL, url.toLowerCase(), BeaconRestriction.INCLUSIVE);
        return rule;
    }

    /**
     * Adds rule to include sBeaconId in scans
     *
     * @param sid
     */
    public ScanRule addRuleRestrictionToIncludeSID(String sid) {
        // Lowercased to match the lowercased sid that isAllowedSBeacon looks up, so matching
        // ignores case.
        ScanRule rule = createScanRule(Category.SID, sid.toLowerCase(), BeaconRestriction.INCLUSIVE);
        return rule;
    }

    /**
     * Adds rule to include iBeacon uuid in scans
     *
     * @param uuid
     */
    public ScanRule addRuleRestrictionToIncludeIBeaconUuid(String uuid) {
        // Stores {"all": "all"} under the uuid in IBEACON_UUID, which admits that uuid with any
        // major, any minor and any range.
        return createScanRuleUuidSimple(uuid, null, null);
    }

    /**
     * Adds rule to include iBeacon uuid and range in scans
     * @param uuid
     * @param range
     */
    public ScanRule addRuleRestrictionToIncludeIBeaconUuidAndRange(String uuid, Range range) {
        // Shares the RANGE category with the range bounds. isAllowedIBeacon reads the uuid tree,
        // while isAllowedRange reads only the BeaconRestriction keys of the same map.
        ScanRule rule = createScanRuleUuidRange(uuid, null, null, range);
        return rule;
    }

    /**
     * Adds rule to include iBeacon uuid,major in scans
     *
     * @param uuid
     * @param major
     */
    public ScanRule addRuleRestrictionToIncludeIBeaconUuidWithMajor(String uuid, int major) {
        // Stores uuid to major to {"all": "all"}, admitting every minor of that major. The int
        // major is boxed to an Integer map key.
        return createScanRuleUuidSimple(uuid, major, null);
    }

    /**
     * Adds rule to include iBeacon uuid, major and range in scans
     * @param uuid
     * @param major
     * @param range
     */
    public ScanRule addRuleRestrictionToIncludeIBeaconUuidWithMajorAndRange(String uuid, int major, Range range) {
        // The leaf is the range, stored under uuid, major and "all"; the beacon needs this major
        // and exactly this range.
        ScanRule rule = createScanRuleUuidRange(uuid, major, null, range);
        return rule;
    }

    /**
     * Adds rule to include iBeacon uuid, major, minor in scans
     *
     * @param uuid
     * @param major
     * @param minor
     */
    public ScanRule addRuleRestrictionToIncludeIBeaconUuidWithMajorAndMinor(String uuid, int major, int minor) {
        // Stores uuid to major to minor to "all", the narrowest uuid rule without a range.
        return createScanRuleUuidSimple(uuid, major, minor);
    }

    /**
     * Adds rule to include iBeacon uuid, major, minor and range in scans
     * @param uuid
     * @param major
     * @param minor
     * @param range
     */
    public ScanRule addRuleRestrictionToIncludeIBeaconUuidWithMajorAndMinorAndRange(String uuid, int major, int minor, Range range) {
        // Stores uuid to major to minor to range; the beacon must match all four.
        ScanRule rule = createScanRuleUuidRange(uuid, major, minor, range);
        return rule;
    }

    //Eddystone UID
    public ScanRule addRuleRestrictionToIncludeEddystoneUid(String uid) {
        // Lowercased, but any dashes are kept. isAllowedEddystoneUidBeacon strips dashes from the
        // beacon's UID before lookup, so the uid must be given without dashes to match.
        ScanRule rule = createScanRule(Category.EDDYSTONE_UID, uid.toLowerCase(), BeaconRestriction.INCLUSIVE);
        return rule;
    }


    // Beacon temperature restriction rules
    public ScanRule addRuleRestrictingTemperatureToLessThan(Float temperature) {
        // isAllowedTemperature rejects temperatures above this bound; a temperature equal to the
        // bound passes.
        ScanRule rule = createScanRule(Category.TEMPERATURE, BeaconRestriction.LESS_THAN, temperature);
        return rule;
    }


    public ScanRule addRuleRestrictingTemperatureToGreaterThan(Float temperature) {
        // Rejects temperatures below the bound. A bound of 10.0 rejects 9.5 and keeps 10.0.
        ScanRule rule = createScanRule(Category.TEMPERATURE, BeaconRestriction.GREATER_THAN, temperature);
        return rule;
    }


    public ScanRule addRuleRestrictingTemperatureToEqual(Float temperature) {
        // Matches when the temperature is within 0.00001 of the bound, not by exact float
        // equality.
        ScanRule rule = createScanRule(Category.TEMPERATURE, BeaconRestriction.EQUAL_TO, temperature);
        return rule;
    }


    // Range restriction rules
    public ScanRule addRuleRestrictingRangeToGreaterThan(Range range) {
        // isAllowedRange compares Range.getInt() strictly, so a beacon whose range has the same
        // getInt() as this bound is rejected. The RSSI and temperature bounds, by contrast, admit
        // the bound itself.
        ScanRule rule = createScanRule(Category.RANGE, BeaconRestriction.GREATER_THAN, range);
        return rule;
    }

    public ScanRule addRuleRestrictingRangeToLessThan(Range range) {
        // Also strict: a range whose getInt() is equal to or above the bound's is rejected.
        ScanRule rule = createScanRule(Category.RANGE, BeaconRestriction.LESS_THAN, range);
        return rule;
    }

    /**
     * The ScanRule itself is used as the key, so removing this rule afterwards looks that same
     * object up.
     */
    public ScanRule addRuleRestrictingRangeToLessThan(ScanRule scanrule, Range range) {
        ScanRule rule = createScanRule(Category.RANGE, scanrule, range);
        return rule;
    }

    public ScanRule addRuleRestrictingRangeToEqual(Range range) {
        // The getInt() of the beacon's range must equal the bound's.
        ScanRule rule = createScanRule(Category.RANGE, BeaconRestriction.EQUAL_TO, range);
        return rule;
    }

    public ScanRule addRuleRestrictingRangeToEqual(ScanRule scanrule, Range range) {
        ScanRule rule = createScanRule(Category.RANGE, scanrule, range);
        return rule;
    }

    /**
     * Each getter returns the live inner map for its category, or null when that category was
     * never created. Callers and the isAllowed checks must handle null.
     */
    public Map getScanTypes() {
        return mScanRules.get(Category.BEACON_TYPE);
    }

    public Map getScanRanges() {
        // May mix BeaconRestriction bounds, ScanRule keys and uuid trees.
        return mScanRules.get(Category.RANGE);
    }

    public Map getUrlRules() {
        return mScanRules.get(Category.EDDYSTONE_URL);
    }

    public Map getScanSidRules() {
        return mScanRules.get(Category.SID);
    }

    public Map getScanTemperatureRules() {
        return mScanRules.get(Category.TEMPERATURE);
    }

    public Map getScanEddystoneUidRules() {
        return mScanRules.get(Category.EDDYSTONE_UID);
    }

    public Map getScanIBeaconUuidRules() {
        return mScanRules.get(Category.IBEACON_UUID);
    }

    //WARNING this is actually a duplicate of getScanIBeaconUuidRules
    public Map getScanIBeaconUuidAndRangeRules() {
        return mScanRules.get(Category.IBEACON_UUID);
    }

    public Map getScanRssi() {
        return mScanRules.get(Category.RSSI);
    }

    /**
     * @hide
     */
    public void setScanTypeRules(ConcurrentHashMap<Object, Object> rules) {
        // Stores the given map itself as the category, so later changes to that map alter the
        // rules. ConcurrentHashMap rejects a null argument with a NullPointerException; the same
        // holds for every setter below.
        mScanRules.put(Category.BEACON_TYPE, rules);
    }

    /**
     * @hide
     */
    public void setScanRssiRules(ConcurrentHashMap<Object, Object> rules) {
        mScanRules.put(Category.RSSI, rules);
    }

    /**
     * @hide
     */
    public void setUrlRules(ConcurrentHashMap<Object, Object> rules) {
        mScanRules.put(Category.EDDYSTONE_URL, rules);
    }

    /**
     * @hide
     */
    public void setIBeaconUuidRules(ConcurrentHashMap<Object, Object> rules) {
        // Entries must follow the layout getAllowedIBeaconUuid walks: each uuid maps to a map
        // keyed by "all" or majors, and each major maps to a map keyed by "all" or minors. Inner
        // maps may be HashMap or ConcurrentHashMap.
        mScanRules.put(Category.IBEACON_UUID, rules);
    }

    /**
     * @hide
     */
    public void setEddystoneUidRules(ConcurrentHashMap<Object, Object> rules) {
        mScanRules.put(Category.EDDYSTONE_UID, rules);
    }

    /**
     * @hide
     */
    public void setTemperatureRules(ConcurrentHashMap<Object, Object> rules) {
        mScanRules.put(Category.TEMPERATURE, rules);
    }

    /**
     * @hide
     */
    public void setSidRules(ConcurrentHashMap<Object, Object> rules) {
        mScanRules.put(Category.SID, rules);
    }

    /**
     * @hide
     */
    public void setRangeRules(ConcurrentHashMap<Object, Object> rules) {
        // Entries follow the layout the add methods build: bounds under BeaconRestriction keys and
        // uuid trees under normalized uuid strings.
        mScanRules.put(Category.RANGE, rules);
    }


    private void log(boolean logEnabled, String message) {
        // Logs at error level, and only when the flag is true; isAllowedBeacon passes a hardcoded
        // false.
        if (logEnabled) Log.e(TAG, "-------" + message);
    }

    /**
     * Can the given beacon be scanned upon based on the established rules?
     *
     * @param aBeacon
     * @return can be scanned when TRUE
     */
    public boolean isAllowedBeacon(Beacon aBeacon) {
        // Fixed at false, so none of the messages below are written.
        boolean logEnabled = false;

        boolean result = true;

        // With no rules at all, every beacon is rejected. This includes the state after
        // purgeRules, which leaves every category empty.
        if (!doRulesExist()) {
            result = false;
        } else {
            // The RSSI and range bounds apply to every beacon type and are checked first; failing
            // either ends the check.
            if (!isAllowedRssi(aBeacon.getRssi())) {
                result = false;
            } else {
                if (!isAllowedRange(aBeacon.getRange())) {
                    log(logEnabled, "check range");
                    result = false;
                } else {

                    // Each type-specific match returns true at once and skips the temperature
                    // check below. For example, an iBeacon matching a uuid rule is allowed even
                    // when a temperature rule would reject it. A type-specific miss falls through
                    // to the generic checks.
                    if (aBeacon.getBeaconType() == BeaconType.I_BEACON) {
                        // The message string is built before log() tests the flag, so
                        // isAllowedIBeacon runs here even with logging off, and then again on the
                        // next line.
                        log(logEnabled, "check iBeacon " + isAllowedIBeacon(aBeacon));
                        if(isAllowedIBeacon(aBeacon)){
                            log(logEnabled, "allowed");
                            return true;
                        }
                    }

                    if (aBeacon.getBeaconType() == BeaconType.EDDYSTONE_URL_BEACON) {
                        // The cast relies on a beacon reporting EDDYSTONE_URL_BEACON being an
                        // EddystoneURLBeacon; the UID and sBeacon casts below rely on the same
                        // pairing.
                        if(isAllowedEddystoneUrlBeacon((EddystoneURLBeacon) aBeacon)) {
                            return true;
                        }
                    }
                    if (aBeacon.getBeaconType() == BeaconType.EDDYSTONE_UID_BEACON) {
                        if (isAllowedEddystoneUidBeacon((EddystoneUIDBeacon) aBeacon)) {
                            return true;
                        }
                    }
                    if (aBeacon.getBeaconType() == BeaconType.S_BEACON) {
                        if (isAllowedSBeacon((SBeacon) aBeacon)) {
                            return true;
                        }
                    }

                    // Reached by beacons without a type-specific match. They must pass the
                    // temperature bounds and have their type included.
                    if (!isAllowedTemperature(aBeacon.getTemperature())) {
                        result = false;
                    } else {
                        result = isAllowedBeaconType(aBeacon.getBeaconType());
                    }
                }
            }
        }
        return result;
    }


    /**
     * True only when the type is present with INCLUSIVE. For example, rules of {I_BEACON:
     * EXCLUSIVE} give false for I_BEACON and for every unlisted type alike. A null type or an
     * empty set of type rules also gives false.
     */
    private boolean isAllowedBeaconType(BeaconType type) {

        boolean result = true;
        if (type == null || getScanTypes() == null || getScanTypes().isEmpty()) {
            result = false;
        } else {
            if (getScanTypes().containsKey(type)) {
                // do nothing
            } else {
                result = false;
            }

            // A missing key returns null here, which also fails the INCLUSIVE test.
            if (getScanTypes().get(type) == BeaconRestriction.INCLUSIVE) {
                // still true
            } else {
                result = false;
            }
        }
        return result;
    }

    private boolean isAllowedSBeacon(SBeacon sbeacon) {
        // An included sBeacon type admits every sBeacon; otherwise the beacon's lowercased sid
        // must be a SID rule key.
        boolean result = isAllowedBeaconType(sbeacon.getBeaconType());
        if(!result && getScanSidRules() != null && getScanSidRules().containsKey(sbeacon.getsId().toLowerCase())){
            result = true;
        }
        return result;
    }

    private boolean isAllowedEddystoneUidBeacon(EddystoneUIDBeacon eddystoneBeacon) {
        // The UID is lowercased and stripped of dashes before lookup.
        boolean result = isAllowedBeaconType(eddystoneBeacon.getBeaconType());
        if (!result && getScanEddystoneUidRules() != null && getScanEddystoneUidRules().containsKey(eddystoneBeacon.getUID().toLowerCase().replaceAll("-",""))){
            result = true;
        }
        return result;
    }


    private boolean isAllowedEddystoneUrlBeacon(EddystoneURLBeacon eddystoneBeacon) {
        // Uses the constant type, which equals the beacon's own type because the caller already
        // checked it.
        boolean result = isAllowedBeaconType(BeaconType.EDDYSTONE_URL_BEACON);
        if (!result && getUrlRules() != null && getUrlRules().containsKey(eddystoneBeacon.getURL().toLowerCase())){
            result = true;
        }
        return result;
    }


    /**
     * When IBEACON_UUID or RANGE is non-empty, only uuid matching decides here, and the
     * beacon-type rule is not read. For example, with I_BEACON included, a range bound set and no
     * uuid rules, RANGE is non-empty and no uuid matches. This returns false, and isAllowedBeacon
     * then falls through to the temperature and type checks, which admit the beacon.
     */
    private boolean isAllowedIBeacon(Beacon ibeacon) {

        boolean result = true;

        // Operator precedence groups this as (uuid rules non-empty) or (RANGE non-empty).
        boolean checkUuidAndRange = (getScanIBeaconUuidRules() != null && !getScanIBeaconUuidRules().isEmpty() || (getScanRanges() != null) && !getScanRanges().isEmpty());

        if (checkUuidAndRange) {
            // A match in either tree suffices; the IBEACON_UUID tree is tried first.
            result = isAllowedIBeaconUuid(getScanIBeaconUuidRules(), (IBeacon) ibeacon) || isAllowedIBeaconUuid(getScanRanges(), (IBeacon) ibeacon);
        } else {
            result = isAllowedBeaconType(ibeacon.getBeaconType());
        }
        return result;
    }

    private boolean isAllowedIBeaconUuid(Map rules, IBeacon ibeacon) {
        Object value = getAllowedIBeaconUuid(rules, ibeacon);

        // A leaf of "all", compared ignoring case, admits any range. Any other leaf is converted
        // with Range.valueOf of its string form and must equal the beacon's range. No matching
        // leaf gives null and therefore false.
        return (value != null && (value.toString().equalsIgnoreCase("all") || ibeacon.getRange().equals(Range.valueOf(value.toString()))));
    }

    /**
     * Walks uuid, then major, then minor, and an "all" key at a level stops the walk there,
     * winning over more specific keys. For example, {u: {"all": "all", 5: {7: r}}} returns "all"
     * for any major under u. {u: {5: {"all": r}}} returns r for major 5 with any minor, and null
     * for major 6.
     */
    private Object getAllowedIBeaconUuid(Map rules, IBeacon ibeacon) {

        Object result = null;
        if (rules != null && !rules.isEmpty()) {
            if (rules.containsKey(ibeacon.getUuid())) {
                Object second_level;
                // Nested maps may be HashMap, for example when handed in through a setter, or
                // ConcurrentHashMap; either one is then read through the Map interface.
                if (rules.get(ibeacon.getUuid()).getClass() == HashMap.class){
                    second_level = (HashMap) rules.get(ibeacon.getUuid());
                } else {
                    second_level = (ConcurrentHashMap) rules.get(ibeacon.getUuid());
                }
                Object third_level = null;

                if (((Map) second_level).containsKey("all")) {
                    result = ((Map) second_level).get("all");
                } else if (((Map) second_level).containsKey(ibeacon.getMajor())) {
                    if (((Map) second_level).get(ibeacon.getMajor()).getClass() == HashMap.class){
                        third_level = (HashMap) ((Map) second_level).get(ibeacon.getMajor());
                    } else {
                        third_level = (ConcurrentHashMap) ((Map) second_level).get(ibeacon.getMajor());
                    }

                    if (((Map) third_level).containsKey("all")) {
                        result = ((Map) third_level).get("all");
                    } else if (((Map) third_level).containsKey(ibeacon.getMinor())) {
                        result = ((Map) third_level).get(ibeacon.getMinor());
                    }
                }
            }
        }
        return result;
    }

    /**
     * With no temperature rules, any temperature passes. Otherwise each stored bound is checked in
     * turn, and any failure rejects.
     */
    private boolean isAllowedTemperature(Float temperature) {
        if (getScanTemperatureRules() != null && !getScanTemperatureRules().isEmpty()) {
            Boolean lesser = getScanTemperatureRules().containsKey(BeaconRestriction.LESS_THAN);
            Boolean greater = getScanTemperatureRules().containsKey(BeaconRestriction.GREATER_THAN);
            Boolean equal = getScanTemperatureRules().containsKey(BeaconRestriction.EQUAL_TO);
            if (lesser && temperature > (Float) getScanTemperatureRules().get(BeaconRestriction.LESS_THAN)) {
                return false;
            }
            if (greater && temperature < (Float) getScanTemperatureRules().get(BeaconRestriction.GREATER_THAN)) {
                return false;
            }
            // equality is checked within a small tolerance
            if (equal && Math.abs(temperature - (Float) getScanTemperatureRules().get(BeaconRestriction.EQUAL_TO)) > 0.00001){
                return false;
            }
        }

        // all seems good
        return true;
    }

    /**
     * Only the BeaconRestriction keys are read here, so uuid trees and ScanRule keys in RANGE do
     * not bound the range. Example: a LESS_THAN bound with getInt() 2 passes a range with getInt()
     * 1 and rejects one with getInt() 2.
     */
    private boolean isAllowedRange(Range range) {
        if (getScanRanges() != null && !getScanRanges().isEmpty()) {
            Boolean lesser = getScanRanges().containsKey(BeaconRestriction.LESS_THAN);
            Boolean greater = getScanRanges().containsKey(BeaconRestriction.GREATER_THAN);
            Boolean equal = getScanRanges().containsKey(BeaconRestriction.EQUAL_TO);
            if (lesser && range.getInt() >= ((Range) getScanRanges().get(BeaconRestriction.LESS_THAN)).getInt()) {
                return false;
            }
            if (greater && range.getInt() <= ((Range) getScanRanges().get(BeaconRestriction.GREATER_THAN)).getInt()) {
                return false;
            }
            if (equal && range.getInt() != ((Range) getScanRanges().get(BeaconRestriction.EQUAL_TO)).getInt()){
                return false;
            }
        }

        // all seems good
        return true;
    }


    private boolean isAllowedRssi(Integer rssi) {

        if (getScanRssi() != null && !getScanRssi().isEmpty()) {
            // A missing bound is replaced by the int of RANGE_IGNORE_RESTRICTION, which the tests
            // below treat as no bound. A stored bound equal to that int is therefore ignored too.
            Integer lesser = getScanRssi().containsKey(BeaconRestriction.LESS_THAN) ? (Integer)getScanRssi().get(BeaconRestriction.LESS_THAN) : BeaconRestriction.RANGE_IGNORE_RESTRICTION.getIntType();
            Integer greater = getScanRssi().containsKey(BeaconRestriction.GREATER_THAN) ? (Integer)getScanRssi().get(BeaconRestriction.GREATER_THAN) : BeaconRestriction.RANGE_IGNORE_RESTRICTION.getIntType();
            Integer equal = getScanRssi().containsKey(BeaconRestriction.EQUAL_TO) ? (Integer)getScanRssi().get(BeaconRestriction.EQUAL_TO) : BeaconRestriction.RANGE_IGNORE_RESTRICTION.getIntType();

            if (lesser != BeaconRestriction.RANGE_IGNORE_RESTRICTION.getIntType() && rssi > lesser) {
                return false;
            }
            if (greater != BeaconRestriction.RANGE_IGNORE_RESTRICTION.getIntType() && rssi < greater) {
                return false;
            }
            if (equal != BeaconRestriction.RANGE_IGNORE_RESTRICTION.getIntType() && rssi != equal) {
                return false;
            }
        }

        // all seems good
        return true;
    }

    /**
     * True if any of the eight categories read here has an entry; the empty maps left by
     * purgeRules count as no rules.
     */
    private boolean doRulesExist() {
        return ((getScanTypes() != null) && !getScanTypes().isEmpty()) ||
                ((getScanRssi() != null) && !getScanRssi().isEmpty()) ||
                ((getScanRanges() != null) && !getScanRanges().isEmpty()) ||
                ((getUrlRules() != null) && !getUrlRules().isEmpty()) ||
                ((getScanEddystoneUidRules() != null) && !getScanEddystoneUidRules().isEmpty()) ||
                ((getScanIBeaconUuidRules() != null) && !getScanIBeaconUuidRules().isEmpty()) ||
                ((getScanTemperatureRules() != null) && !getScanTemperatureRules().isEmpty()) ||
                ((getScanSidRules() != null) && !getScanSidRules().isEmpty());
    }




    // first we handle associated beacons
    // if the "main" beacon is removed, the first remaining associated beacon is kept
    public Beacon isStillAllowedBeacon(Beacon aBeacon) {
        // Associated beacons are judged first, so the main beacon is checked only after disallowed
        // companions have been detached.
        if (aBeacon.hasAssociations()) {
            // remove illegal associated beacons
            for (Map.Entry<BeaconType, Beacon> myEntry : aBeacon.getAssociations().entrySet()) {
                Beacon b = myEntry.getValue();
                if (!isAllowedBeacon(b)) {
                    b.removeSelfFromAssociations();
                }
            }
            // check main beacon that might have illegal associated beacons removed
            if (!isAllowedBeacon(aBeacon)) {
                aBeacon.removeSelfFromAssociations();
                // check if there is an associated beacon left
                if (aBeacon.hasAssociations()) {
                    // The survivor returned is the first in the association map's iteration order,
                    // and it already passed isAllowedBeacon in the loop above.
                    Map.Entry<BeaconType, Beacon> myEntry = aBeacon.getAssociations().entrySet().iterator().next();
                    return myEntry.getValue();
                }
            } else {
                // ok, we still have the main beacon that is still allowed
                return aBeacon;
            }
        } else {
            // main beacon can be removed, there are no associated beacons
            if (isAllowedBeacon(aBeacon)) {
                // cool the beacon is good to stay
                return aBeacon;
            }
        }

        // Null means neither the beacon nor any remaining associated beacon is allowed.
        return null;
    }

}
