package com.bratavio.beeks.stubs;

import com.bratavio.beeks.sdk.helper.CSvcCrypto;
import com.bratavio.beeks.sdk.helper.PeerCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;

/**
 * Stand-in for the beacon's encryption setup (command 0x7a), as commands.SetupEncryption and
 * ConnectWithEncryption drive it: 0x7a alone gives the status flags and a new beacon nonce;
 * 0x7a 0x00 index nonce-copy starts the session under the key held for that index (the reply,
 * the check value, then goes out encrypted); 0x7a 0x02 stops it. Other sub-commands are left to
 * other families.
 */
public class Encryption implements StubBeacon.Replies {

    @Override
    public byte[] answer(StubBeacon beacon, byte[] command) {
        if (command.length == 0 || command[0] != 0x7a) {
            return null;
        }
        if (command.length == 1) {
            beacon.nonce = new byte[8];
            new SecureRandom().nextBytes(beacon.nonce);
            return ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 0x7a).putInt(flags(beacon)).put(beacon.nonce).array();
        }
        if (command[1] == CSvcCrypto.CMD_START_ENC && command.length == 11) {
            byte[] key = keyAt(beacon, command[2] & 0xff);
            if (key != null && beacon.nonce != null) {
                byte[] sessionNonce = new byte[16];
                System.arraycopy(beacon.nonce, 0, sessionNonce, 0, 8);
                System.arraycopy(command, 3, sessionNonce, 8, 8);
                beacon.session = new PeerCrypto(sessionNonce, key);
            }
            return reply(beacon);
        }
        if (command[1] == CSvcCrypto.CMD_STOP_ENC) {
            beacon.session = null;
            return reply(beacon);
        }
        return null;
    }

    private static byte[] keyAt(StubBeacon beacon, int index) {
        if (index == 0xff) {
            return beacon.defaultKey;
        }
        return index == 4 ? beacon.userKey : null;
    }

    private static int flags(StubBeacon beacon) {
        int flags = 0;
        if (beacon.nonce != null) {
            flags |= CSvcCrypto.STATUS_F_NONCE_READ;
        }
        if (beacon.session != null) {
            flags |= CSvcCrypto.STATUS_F_ENABLED;
        }
        if (beacon.userKey != null) {
            flags |= CSvcCrypto.STATUS_F_USER_KEY_AVAIL;
        }
        return flags;
    }

    private static byte[] reply(StubBeacon beacon) {
        return ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x7a).putInt(flags(beacon)).array();
    }
}
