package com.bratavio.beeks.sdk.constants;

/**
 * A beacon's distance class, ordered from near to far; UNKNOWN when it cannot be worked out.
 */
public enum Range {
    /**
     * getInt follows the declaration order, so a smaller int means a nearer beacon.
     */
    IMMEDIATE(0),
    NEAR(1),
    FAR(2),
    UNKNOWN(3);

    private final int value;

    Range(int value) {
        this.value = value;
    }

    public int getInt() {
        return value;
    }
}
