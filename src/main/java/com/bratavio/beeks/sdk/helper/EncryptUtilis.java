/*
 * Stateless static helpers: little-endian integer reads, 7-byte address and UUID byte layouts, hex
 * and text formatting, AES-128 block encryption and CBC-MAC, PBKDF2 key derivation, SHA-256,
 * whole-file reading, IPv4 formatting and a command verification check. The AES helpers build a
 * fresh Cipher on each call and use only the first 16 key bytes. They report failure by returning
 * false, null or a partial result rather than throwing.
 */
package com.bratavio.beeks.sdk.helper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtilis {
    /**
     * convert to int, little endian
     */
    public static int b2int32_le(final byte[] b, final int ofs) {
        // wrap sets the position to ofs, so getInt reads b[ofs..ofs+3]; fewer than 4 bytes there
        // throws IndexOutOfBoundsException.
        ByteBuffer bb = ByteBuffer.wrap(b, ofs, 4).order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }

    /**
     * convert to unsigned 16-bit int, little endian
     */
    public static int b2int16_le(final byte[] b, final int ofs) {
        ByteBuffer bb = ByteBuffer.wrap(b, ofs, 2).order(ByteOrder.LITTLE_ENDIAN);
        // Masking gives 0-65535: bytes FF FF yield 65535, where b2sint16_le yields -1.
        return bb.getShort() & 0xffff;
    }

    /**
     * convert to signed short, little endian
     */
    public static short b2sint16_le(final byte[] b, final int ofs) {
        ByteBuffer bb = ByteBuffer.wrap(b, ofs, 2).order(ByteOrder.LITTLE_ENDIAN);
        return bb.getShort();
    }

    /**
     * convert to unsigned 16-bit int, big endian
     */
    public static int b2int16_be(final byte[] b, final int ofs) {
        ByteBuffer bb = ByteBuffer.wrap(b, ofs, 2).order(ByteOrder.BIG_ENDIAN);
        return bb.getShort() & 0xffff;
    }

    /**
     * convert to long, little endian
     */
    public static long b2int64_le(final byte[] b, final int ofs) {
        ByteBuffer bb = ByteBuffer.wrap(b, ofs, 8).order(ByteOrder.LITTLE_ENDIAN);
        return bb.getLong();
    }

    public static byte[] leAddrBytes(long address) {
        byte[] addr = new byte[7];
        // Byte 0 is 1 when any bit from 48 up is set, and bytes 1-6 hold the low 48 bits least
        // significant first; for example 0x0001112233445566L gives 01 66 55 44 33 22 11.
        addr[0] = ((address >> 48) != 0L) ? (byte)1:0;
        for(int i = 0; i < 6; i ++) {
            addr[i+1] = (byte)(address & 0xff);
            address >>= 8;
        }
        return addr;
    }

    public static byte[] leAddrBytes(BigInteger address) {
        byte[] addr = new byte[7];
        addr[0] = ((address.shiftRight(48)).compareTo(BigInteger.ZERO) != 0) ? (byte)1:0;

        // toByteArray is big-endian, so its last six bytes are read backwards, and missing high
        // bytes become zero.
        byte[] v = address.toByteArray();
        int l= v.length;
        for(int i = 0; i < 6; i ++) {
            if(0 == l)
            {
                addr[i + 1] = (byte)0x00;
            }
            else {
                addr[i + 1] = v[--l];
            }
        }
        return addr;
    }

    // little endian address bytes to long
    public static long b2LeAddr(final byte[] b, final int ofs) {
        long val = 0L;
        // Inverse of leAddrBytes: only bit 0 of the flag byte matters, and it restores bit 48.
        if((b[ofs]&0x01) != 0) {
            val = (1L << 48);
        }
        for(int i = 0; i < 6; i ++) {
            val = val | ((long)(b[ofs+i+1] & 0xff))<<(i*8);
        }
        return val;
    }

    public static byte[] leUuidBytes(UUID uuid) {
        byte[] idbytes = new byte[16];
        ByteBuffer bb = ByteBuffer.wrap(idbytes).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).rewind();
        // Each half is written little-endian, least significant half first, so the result is the
        // UUID's 16 big-endian bytes in fully reversed order.
        bb.putLong(uuid.getLeastSignificantBits())
                .putLong(uuid.getMostSignificantBits());
        return idbytes;
    }

    public static String b2hexString(byte[]b, int ofs, int len, String separator) {
        String result = "";
        for(int n = 0, i = ofs; n < len; n++, i++) {
            // The separator goes only between bytes; for example {0x0A, 0xFF} with ":" gives
            // "0A:FF".
            result += String.format("%02X" + (n < len-1 ? separator : ""), b[i]);
        }
        return result;
    }

    public static byte hexChar2Byte(char ch) {
        // -1 marks a non-hex character, which hexString2b checks for.
        byte b = -1;
        if(ch >= '0' && ch <= '9') {
            b = (byte)(ch-'0');
        } else if(ch >= 'a' && ch <= 'f'){
            b = (byte)(ch-'a'+10);
        } else if(ch >= 'A' && ch <= 'F'){
            b = (byte)(ch-'A'+10);
        }
        return b;
    }

    public static byte[] hexString2b(String hexstr) {
        byte[] b = null;
        // Null, empty or odd-length input gives null, as does any non-hex character; for example
        // "0aF1" gives {0x0A, 0xF1}.
        if(null != hexstr && 0 != hexstr.length() && 0 == (hexstr.length() & 0x01)) {
            b = new byte[hexstr.length() / 2];
            for(int i = 0; i < hexstr.length() / 2; i++) {
                byte b1 = hexChar2Byte(hexstr.charAt(i * 2));
                if(b1 < 0) {
                    b = null;
                    break;
                }
                byte b2 = hexChar2Byte(hexstr.charAt(i * 2 + 1));
                if(b2 < 0) {
                    b = null;
                    break;
                }
                b[i] = (byte)((b1<<4)|b2);
            }
        }
        return b;
    }

    public static String b2String(byte[]b, int ofs, int len) {
        String result = "";
        for(int n = 0, i = ofs; n < len; n++, i++) {
            result += String.format("%c", b[i]);
        }
        return result;
    }

    /**
     * CBC-MAC with a zero IV: each 16-byte chunk is XORed into cpy and cpy is then encrypted. A
     * short last chunk is in effect zero-padded, and len 0 returns 16 zero bytes.
     */
    public static byte[] aesCbcChecksum(byte[] msg, int ofs, int len, byte[] key) {
        byte[] cpy= new byte[16];
        Arrays.fill(cpy, (byte)0);
        try {
            Cipher aesECB = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec aesKey = new SecretKeySpec(Arrays.copyOfRange(key,0,16), "AES");
            aesECB.init(Cipher.ENCRYPT_MODE, aesKey);

            for(int i = 0; i < len; i+=16) {
                final int blklen = len - i > 16 ? 16 : len - i;
                for(int j = 0; j < blklen; j++) {
                    cpy[j] ^= msg[ofs + i + j];
                }
                aesECB.init(Cipher.ENCRYPT_MODE, aesKey);
                cpy = aesECB.doFinal(cpy);
            }
        }
        catch(Exception ex) {
            // on failure the checksum computed so far is returned
        }
        return cpy;
    }

    public static boolean aesEcbEncryptBlock(byte[] msg, int ofs, byte[] result, int rofs, byte[] key) {
        boolean success = true;
        try {
            Cipher aesECB = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec aesKey = new SecretKeySpec(Arrays.copyOfRange(key,0,16), "AES");
            aesECB.init(Cipher.ENCRYPT_MODE, aesKey);

            // copyOfRange zero-pads past the end of msg, so a 5-byte msg is encrypted as those
            // bytes plus 11 zeros. The copy also makes in-place calls with result == msg work.
            final byte[] cpy = Arrays.copyOfRange(msg, ofs, ofs + 16);
            byte[] resultblk = aesECB.doFinal(cpy);
            System.arraycopy(resultblk, 0, result, rofs, 16);
        }
        catch(Exception ex) {
            // Any exception ends here, including a result without 16 bytes from rofs; arraycopy
            // checks bounds before writing, so result is left unchanged.
            success = false;
        }
        return success;
    }

    /**
     * The same encryption, returning a new 16-byte array, or null on any exception.
     */
    public static byte[] aesEcbEncryptBlock(byte[] msg, int ofs, byte[] key) {
        byte[] result = null;
        try {
            Cipher aesECB = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec aesKey = new SecretKeySpec(Arrays.copyOfRange(key,0,16), "AES");
            aesECB.init(Cipher.ENCRYPT_MODE, aesKey);

            final byte[] cpy = Arrays.copyOfRange(msg, ofs, ofs + 16);
            result = aesECB.doFinal(cpy);
        }
        catch(Exception ex) {
            result = null;
        }
        return result;
    }

    public static byte[] generateKey(char[] passphraseOrPin, byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory secretKeyFactory = SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA1");
        // PBKDF2 with HMAC-SHA1, 1000 iterations and 256 bits, of which only the first 16 bytes
        // are returned; errors are thrown, not caught.
        KeySpec keySpec = new PBEKeySpec(passphraseOrPin, salt, 1000, 256);
        SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);

        return Arrays.copyOfRange(secretKey.getEncoded(), 0, 16);
    }

    public static byte[] sha256(byte[] input) {
        // Stays null only if SHA-256 is unavailable.
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(input);
            digest = md.digest();
        } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
        }
        return digest;
    }

    public static byte[] readFile(String fileName) {
        byte[] buffer = null;
        try (InputStream is = new FileInputStream(fileName)) {
            // available() sizes the buffer, and the loop reads until the buffer is full or a read
            // returns 0 or less. Any exception prints a trace and yields null, and the stream
            // closes either way.
            int size = is.available();

            buffer = new byte[size];
            int i = 0;
            int len = 1;
            while (i < size && len > 0) {
                len = is.read(buffer, i, size-i);
                i += len;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            buffer = null;
        }
        return buffer;
    }

    public static String ipAddrString(int ipaddr)
    {
        return String.format("%d.%d.%d.%d",(ipaddr >> 24)&0xff,(ipaddr >> 16)&0xff,(ipaddr >> 8)&0xff,(ipaddr >> 0)&0xff);
    }

    public static boolean verifyCommand(byte CMD, byte[] value)
    {
        // The expected byte is CMD minus 0x80 with byte wraparound, so 0x05 gives 0x85. Only
        // value[0] is checked, and null or empty input fails.
        byte verificationByte = (byte)(CMD - 0x80);
        boolean verified = false;
        if (value != null && value.length > 0) {
            if (value[0] == verificationByte) {
                verified = true;
            }
        }
        return verified;
    }
}
