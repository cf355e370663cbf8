/*
 * Holds process-wide mutable state, namely the current security mode and a shared crypto helper,
 * next to the three mode codes.
 */
package com.bratavio.beeks.sdk.constants;

import com.bratavio.beeks.sdk.helper.CSvcCrypto;

public class SystemFlags {
    /**
     * Starts at 0, which matches none of the MODE_ codes.
     */
    static public int securityMode = 0;

    /**
     * Null until something assigns it.
     */
    static public CSvcCrypto crypto;

    // Device Security Modes
    public static final int MODE_NO_SECURITY = 1;
    public static final int MODE_ENCRYPTION = 2;
    public static final int MODE_AUTHENTICATION = 3;
}
