package com.bratavio.beeks.sdk.helper;

import java.util.Arrays;

/**
 * Stand-in for the beacon's side of the command encryption, which lives in the beacon's firmware:
 * CSvcCrypto with the direction bit turned round, so decryptRxData reads what the app's
 * encryptTxData wrote and encryptTxData writes what the app's decryptRxData reads. It sits in
 * CSvcCrypto's package because initIv is package-private.
 */
public class PeerCrypto extends CSvcCrypto {

    public PeerCrypto(byte[] nonce, byte[] linkKey) {
        super(nonce, linkKey);
    }

    @Override
    void initIv(byte[] iv, byte[] ks, long seq, byte cmd_byte, int len, boolean rx) {
        super.initIv(iv, ks, seq, cmd_byte, len, !rx);
    }

    /**
     * The beacon also takes an empty command (type byte and checksum only, as encryptTxData
     * writes it for an empty array), which CSvcCrypto's own receive refuses.
     */
    @Override
    public byte[] decryptRxData(byte[] encrypted_data) {
        if (encrypted_data.length != 5 || encrypted_data[0] != 123) {
            return super.decryptRxData(encrypted_data);
        }
        byte[] iv = new byte[16];
        byte[] ks = new byte[16];
        byte[] csb = new byte[4];
        initIv(iv, ks, mRxSeq, (byte) 0x01, 0, false);
        xcpy(csb, ks, encrypted_data, 1, 4);
        iv[0] = 0x09;
        EncryptUtilis.aesEcbEncryptBlock(iv, 0, ks, 0, mKey);
        mRxSeq++;
        return Arrays.equals(Arrays.copyOf(ks, 4), csb) ? new byte[0] : null;
    }
}
