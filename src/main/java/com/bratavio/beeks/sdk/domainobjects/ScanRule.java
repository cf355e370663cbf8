/*
 * A filter rule pairing a category with an untyped key, which callers read back to match scanned
 * beacons.
 */
package com.bratavio.beeks.sdk.domainobjects;

/**
 * A class representing a filter rule
 * <p/>
 */
public class ScanRule {
    /**
     * The numeric codes are not contiguous: 5 and 6 are unused and TEMPERATURE is 8.
     */
    public enum Category {
        BEACON_TYPE(0), RSSI(1), EDDYSTONE_URL(2), SID(3),
        IBEACON_UUID(4), EDDYSTONE_UID(7), TEMPERATURE(8), RANGE(9), NOTIFY(10);

        private int mType;

        private Category(int type) {
            mType = type;
        }

        public int getIntType() {
            return mType;
        }
    }

    private Category mCategory;
    /**
     * Any object is accepted, and nothing here checks that its type suits the category.
     */
    private Object key;

    public ScanRule(Category category, Object key) {
        setCategory(category);
        setKey(key);
    }

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category category) {
        mCategory = category;
    }

    public Object getKey() {
        return key;
    }

    public void setKey(Object key) {
        this.key = key;
    }
}
