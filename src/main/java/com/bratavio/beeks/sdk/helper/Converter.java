package com.bratavio.beeks.sdk.helper;

/**
 * Big-endian conversions between numbers and the bytes the commands send and read.
 */
public class Converter {

    /**
     * Reads up to four bytes from offset, most significant first.
     */
    public static int toInt(byte[] bytes, int offset) {
        // A fourth byte of 0x80 or more sets the sign: {0x80,0,0,0} gives -2147483648.
        return (int) read(bytes, offset, 4);
    }

    /**
     * Reads up to eight bytes from offset, most significant first.
     */
    public static long toLong(byte[] bytes, int offset) {
        return read(bytes, offset, 8);
    }

    /**
     * Stops at the array end, so a short tail gives fewer bytes: {0x01,0x02} gives 0x0102.
     */
    private static long read(byte[] bytes, int offset, int count) {
        long value = 0;
        for (int i = offset; i < bytes.length && i < offset + count; i++) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    /**
     * The value's low four bytes, most significant first.
     */
    public static byte[] getByteArray(Long value) {
        // Unboxing throws on null; bits above 32 are dropped, so 0x100000001 gives 00 00 00 01.
        long v = value;
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
}
