package com.bratavio.beeks.sdk.commands;

/**
 * Called when a command has its reply (or has written, for a command that reads nothing).
 */
public interface CommandCallback {
    /**
     * data is the reply for a command that reads one; status comes with it.
     */
    void onCommandDone(byte[] data, int status);
}
