package com.bratavio.beeks.sdk.helper;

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
}
