/*
 * Converts between UUIDs, ints and big-endian byte arrays, and formats bytes as hex text; each
 * method is static and stands alone.
 */
package com.bratavio.beeks.sdk.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class NativeUtils {

    /**
     * Reads 16 bytes from ofs: the first 8 big-endian into the most significant half, the next 8
     * into the least. The & 0xff keeps sign extension out of the shifts.
     */
    public static UUID UUIDFromBytesBe(byte[] b, int ofs) {
        long M = 0, L = 0;
        for (int i = 0; i < 8; i++) {
            M = (M << 8) | (b[ofs + 0 + i] & 0xff);
            L = (L << 8) | (b[ofs + 8 + i] & 0xff);
        }
        UUID u = new UUID(M, L);
        return u;
    }

    /**
     * @param uuid the UUID to convert
     * @return Big Endian byte array
     */
    public static byte[] beUuidBytes(UUID uuid) {
        byte[] res = new byte[16];
        ByteBuffer buf = ByteBuffer.wrap(res).order(ByteOrder.BIG_ENDIAN);

        ((Buffer) buf).rewind();
        buf.putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits());
        return res;
    }

    /**
     * The separator goes only between bytes: {0x0A, 0xFF} with "," gives "0A,FF". A length of zero
     * or less gives "".
     */
    public static String b2hexString(byte[] b, int ofs, int length, String sep) {
        if (length <= 0)
            return "";

        StringBuffer s = new StringBuffer("");
        int i;
        for (i = ofs; i < ofs+length-1; ++i) {
            s.append(String.format("%02X" + sep, b[i]));
        }
        s.append(String.format("%02X", b[i]));

        return s.toString();
    }

    /**
     * Writes the int most significant byte first: 0x01020304 gives {1, 2, 3, 4}.
     */
    public static byte[] leIntToBeBytes(int value) {
        byte[] res = new byte[4];
        ByteBuffer buf = ByteBuffer.wrap(res).order(ByteOrder.BIG_ENDIAN);

        ((Buffer) buf).rewind();
        buf.putInt(value);
        return res;
    }
}
