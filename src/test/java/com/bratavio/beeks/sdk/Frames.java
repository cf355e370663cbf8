package com.bratavio.beeks.sdk;

/**
 * Raw advertisements of the frame types the scanner tells apart, as the tests hand them to
 * BeaconsInRange.
 */
final class Frames {

    /**
     * 32 hex digits without dashes, so 16 bytes in the frame. The rule tests also use it as a key
     * in lower case.
     */
    static final String UUID = "e2c56db5dffb48d2b060d0f5a71096e0";

    static byte[] iBeacon(int major, int minor) {
        // measured power 0xc5 = -59 dBm at 1 m
        return hex("0201061aff4c000215" + UUID + String.format("%04x%04x", major, minor) + "c5");
    }

    /** sid 0102030405060708 (sent reversed), battery 3.0 V, 23 degrees. */
    static byte[] sBeacon() {
        return hex("020106" + "1107a6da37dec19afc80944ad8a80262c2be"
                + "14fff90001" + "0807060504030201" + "0000000000" + "b41700");
    }

    /** UID 00112233-4455-6677-8899-AABBCCDDEEFF, TX power -18. */
    static byte[] eddystoneUid() {
        return hex("0201060303aafe" + "1716aafe00ee" + "00112233445566778899aabbccddeeff" + "0000");
    }

    /** "https://www." + name + ".com" */
    static byte[] eddystoneUrl(String name) {
        StringBuilder url = new StringBuilder();
        for (char c : name.toCharArray()) {
            url.append(String.format("%02x", (int) c));
        }
        // The length byte counts the bytes after it: 16 aafe 10 ee 01, the name, 07, so 7 plus the
        // name's length. For "ab" that is 0x09.
        return hex("0201060303aafe" + String.format("%02x", 7 + name.length()) + "16aafe10ee01" + url + "07");
    }

    /** 3.0 V, 23.5 degrees (8.8 fixed point given), 100 frames, 3600 s up. */
    static byte[] eddystoneTlm(String temperature) {
        // temperature must be four hex digits. "1780" is 23.5, "177f" 23 + 127/256, just under it,
        // and "1800" is 24.0.
        return hex("0201060303aafe" + "1116aafe2000" + "0bb8" + temperature + "00000064" + "00000e10");
    }

    /** acceleration x 1.0, y -1.0, z 2.0 */
    static byte[] motion() {
        return hex("0201060302041817fff9" + "0000000000" + "000000" + "10f020" + "0000" + "0000000000000000");
    }

    static byte[] hex(String s) {
        // Two characters per byte. An odd last character is dropped, and a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // The cast wraps values above 0x7f to negatives, as the bytes of a real frame would
            // be.
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
