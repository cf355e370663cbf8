package com.bratavio.beeks.stubs;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a beacon device, which cannot be had here: the state it holds and its answers to
 * the plain (already decrypted) commands written to its IO characteristic. The Robolectric
 * shadows in this folder carry those commands and answers over GATT.
 */
public class StubBeacon {

    /**
     * One family of commands. answer gives the plain reply that the next read returns, or null
     * when the command is not of this family.
     */
    public interface Replies {
        byte[] answer(StubBeacon beacon, byte[] command);
    }

    public final String address;
    private final List<Replies> families = new ArrayList<>();

    public StubBeacon(String address) {
        this.address = address;
    }

    public byte[] answer(byte[] command) {
        for (Replies family : families) {
            byte[] reply = family.answer(this, command);
            if (reply != null) {
                return reply;
            }
        }
        return null;
    }
}
