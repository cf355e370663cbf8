/*
 * Encrypts outgoing frames, and checks and decrypts incoming ones, under a 32-byte session key
 * that the constructor derives. A frame is the marker byte 123, then the payload XORed with AES
 * counter-mode keystream from ctrProcess, then 4 checksum bytes. Those bytes are calcChecksum's
 * CBC-MAC over the plaintext, masked with keystream. initIv builds every IV from a per-direction
 * sequence counter, so mTxSeq and mRxSeq must advance in step with the peer.
 */
package com.bratavio.beeks.sdk.helper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CSvcCrypto
{
    // Command bytes
    public final static byte CMD_START_ENC = (byte)0x00;
    public final static byte CMD_REQUIRE_ENC = (byte)0x01;
    public final static byte CMD_STOP_ENC = (byte)0x02;
    public final static byte CMD_USER_KEY = (byte)0x03;
    public final static byte CMD_MFG_KEY_DISABLE = (byte)0x04;
    public final static byte CMD_MFG_KEY_ENABLE = (byte)0x05;

    // Verification tokens
    public final static int REQUIRE_ENC_ENABLE_TOKEN = 0x01234567;
    public final static int REQUIRE_ENC_DISABLE_TOKEN = 0x76543210;
    public final static int MFG_KEY_DISABLE_TOKEN = 0x01234567;
    public final static int MFG_KEY_ENABLE_TOKEN = 0x76543210;

    // Status flags
    public final static int STATUS_F_NONCE_READ = 0x0001;
    public final static int STATUS_F_ENABLED = 0x0010;
    public final static int STATUS_F_MFG_KEY_DIS = 0x00010000;
    public final static int STATUS_F_USER_KEY_AVAIL = 0x00020000;
    public final static int STATUS_F_REQUIRE_ENC = 0x00040000;

    /**
     * Frame counters: encryptTxData uses and then increments mTxSeq, and decryptRxData does the
     * same with mRxSeq.
     */
    long mTxSeq = 0;
    long mRxSeq = 0;
    /**
     * Bytes 0-15 are the AES key, since aesEcbEncryptBlock keeps only 16 key bytes; bytes 16-23
     * are copied into every IV.
     */
    byte[] mKey = null;

    public CSvcCrypto(byte[] nonce, byte[] linkKey)
    {
        // 32-byte session key derived from the nonce and the link key
        mKey = new byte[32];
        // The first half is AES of the nonce's first 16 bytes under the link key; the second half
        // is the first half encrypted again.
        EncryptUtilis.aesEcbEncryptBlock(nonce, 0, mKey, 0, linkKey);
        EncryptUtilis.aesEcbEncryptBlock(mKey, 0, mKey, 16, linkKey);
    }

    void initIv(byte[] iv, byte[]ks, long seq, byte cmd_byte, int len, boolean rx)
    {
        long direction_bit = (rx)?0x0000008000000000L:0;

        ByteBuffer iv_rdr = ByteBuffer.wrap(iv).order(ByteOrder.LITTLE_ENDIAN);

        iv_rdr.put(cmd_byte);
        iv_rdr.putLong(seq | direction_bit);
        ((Buffer) iv_rdr).position(6);
        iv_rdr.put(mKey,16,8);

        iv_rdr.order(ByteOrder.BIG_ENDIAN);
        iv_rdr.putShort((short)len);

        byte[] kstream = EncryptUtilis.aesEcbEncryptBlock(iv,0,mKey);
        System.arraycopy(kstream,0, ks,0, 16);
    }

    // result = a ^ (b + bofs) over len bytes
    void xcpy( byte[] result,  byte[] a, byte[] b, int bofs, int len)
    {
        for(int i = 0; i < len; i ++)
        {
            result[i] = (byte)(a[i] ^ b[i+bofs]);
        }
    }

    void calcChecksum( byte[] csb, byte[] data, int len)
    {
        // CBC-MAC into csb, which needs 16 bytes: each chunk is XORed in and the block is
        // re-encrypted, and a short last chunk XORs only its own bytes. For example len 20 runs
        // chunks of 16 and 4, while len 0 leaves csb unchanged.
        for(int j = 1, n = 0; n < len; j++, n+=16 )
        {
            int blklen = (len - n) >= 16 ? 16 : len - n;
            xcpy(csb,csb,data,n,blklen);
            EncryptUtilis.aesEcbEncryptBlock(csb,0, csb, 0,mKey);
        }
    }

    public void ctrProcess( byte[] iv,  byte[] inData, int inOfs, ByteBuffer outData, int len)
    {
        for(int j = 1, n = 0; n < len; j++, n+=16 )
        {
            int blklen = (len - n) >= 16 ? 16 : len - n;
            iv[15] = (byte)j;

            byte[] cipher_block = EncryptUtilis.aesEcbEncryptBlock(iv,0,mKey);
            xcpy(cipher_block,cipher_block,inData,n+inOfs,blklen);
            outData.put(cipher_block,0,blklen);
        }
    }

    public byte[] decryptRxData(byte[] encrypted_data)
    {
        int len = encrypted_data.length;
        byte[] decrypted_data = null;

        if(len <= 5) // MSGTYPE(1) + CHECKSUM(4) + at least one byte of data
        {
            decrypted_data = null;
        }
        else
        {
            decrypted_data = new byte[len-5];
            ByteBuffer decrypted_buf = ByteBuffer.wrap(decrypted_data);

            int n = 0;
            if(123 != encrypted_data[0])
            {
                decrypted_data = null;
            }
            else
            {
                len --;
                n ++;
                byte[] iv = new byte[16];
                byte[] ks = new byte[16];
                byte[] csb = new byte[4];

                // The keystream IV has command 0x01, length 0 and no direction bit; XORing its
                // block with the trailing 4 frame bytes recovers the sender's unmasked MAC.
                initIv(iv, ks, mRxSeq, (byte) 0x01, 0, false);
                xcpy(csb,ks,encrypted_data,n+len-4,4);

                // Decrypt
                ctrProcess(iv, encrypted_data,n,decrypted_buf,len-4);

                // Rebuild the MAC start IV: bytes 1-13 stay as initIv set them, and byte 15 must
                // be reset because ctrProcess wrote its counter there.
                iv[ 0] = 0x09;
                iv[14] = (byte)((len-4)>>8);
                iv[15] = (byte)((len-4)&0xff);
                EncryptUtilis.aesEcbEncryptBlock(iv,0,ks,0,mKey);
                calcChecksum(ks, decrypted_buf.array(), len-4);
                // Advances for every frame that passes the marker check, even one whose checksum
                // then fails.
                mRxSeq++;

                if(ks[0] != csb[0] || ks[1] != csb[1] || ks[2] != csb[2] || ks[3] != csb[3] )
                {
                    decrypted_data = null;
                }
            }
        }
        return decrypted_data;
    }

    public byte[] encryptTxData(byte[] data)
    {
        int len = data.length;
        byte[] encrypted_data = new byte[len+5];
        ByteBuffer encrypted_buf = ByteBuffer.wrap(encrypted_data);

        encrypted_buf.put((byte)123);
        byte[] iv = new byte[16];
        byte[] ks = new byte[16];
        byte[] csb = new byte[4];

        // The MAC start IV for sending carries command 0x09, the payload length and the direction
        // bit.
        initIv(iv, ks, mTxSeq, (byte) 0x09, len, true);
        calcChecksum(ks, data, len);
        System.arraycopy(ks,0, csb,0,4);
        iv[0] = 0x01;
        iv[14] = 0x00;
        iv[15] = 0x00;
        EncryptUtilis.aesEcbEncryptBlock(iv,0,ks,0,mKey);
        // Mask with the counter-0 block; ctrProcess starts counting at 1, so this block never
        // encrypts payload.
        xcpy(csb,csb,ks,0,4);
        ctrProcess(iv,data,0,encrypted_buf,len);

        encrypted_buf.put(csb);
        mTxSeq ++;
        return encrypted_data;
    }
}
