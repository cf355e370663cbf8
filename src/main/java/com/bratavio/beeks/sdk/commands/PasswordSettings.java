/*
 * Runs a password change on the beacon as a chain of queued commands, where each on... method
 * takes one step's result and either queues the next command or ends the chain. When a password is
 * set, execute queues a status read; a locked result leads through LockEncryptionKey back to
 * onLockEncryption, and an unlocked one goes straight to startEncryption. The key that
 * startEncryption derives is kept in encryptedKey so that onStopEncryption can pass the same bytes
 * to SetupEncryption. A failed step and the end of the chain both finish in onPasswordChange,
 * which broadcasts PASSWORD_CHANGE with the outcome.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class PasswordSettings extends Command
{
    /**
     * Set by startEncryption and read later by onStopEncryption, so startEncryption must run
     * before that step or SetupEncryption receives null.
     */
    private byte[] encryptedKey;
    private String password;

    public PasswordSettings(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString)
    {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt)
    {
        try {
            // Registers this instance on the thread before anything is queued, ahead of the
            // replies to the commands below.
            beaconConfigurationThread.setPasswordSettings(this);
            // A null or empty password skips the status read and directly queues LockEncryptionKey
            // with operation mode false and no callback flag.
            if (password != null && !password.isEmpty()) {
                StatusEncryption statusEncryption = new StatusEncryption(beaconConfigurationThread, context, broadcastActionString);
                beaconConfigurationThread.addToQueue(statusEncryption);
            } else {
                LockEncryptionKey lockEncryptionKey = new LockEncryptionKey(beaconConfigurationThread, context, broadcastActionString);
                lockEncryptionKey.setOperationMode(false);
                beaconConfigurationThread.addToQueue(lockEncryptionKey);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A locked status queues LockEncryptionKey with mode false and the callback flag set. An
     * unlocked status derives and queues the key at once, then clears the thread's waiting flag.
     */
    public void onReadStatus(boolean isLocked)
    {
        if(isLocked){
            LockEncryptionKey lockEncryptionKey = new LockEncryptionKey(beaconConfigurationThread,context, broadcastActionString);
            lockEncryptionKey.setOperationMode(false);
            lockEncryptionKey.setCallBack(true);
            beaconConfigurationThread.addToQueue(lockEncryptionKey);
        }else{
            startEncryption();
            beaconConfigurationThread.setWaitingForBleCallback(false);

        }
    }

    /**
     * An accepted key leads to StopEncryption; a rejection clears the wait flag and broadcasts
     * failure.
     */
    public void onSetNewUserKey(boolean newUserKeySet)
    {
        if(newUserKeySet){
            StopEncryption stopEncryption = new StopEncryption(beaconConfigurationThread, context, broadcastActionString);
            beaconConfigurationThread.addToQueue(stopEncryption);
        }else{
            beaconConfigurationThread.setWaitingForBleCallback(false);
            onPasswordChange(false);
        }
    }

    public void onStopEncryption(boolean encryptionStopped)
    {
        if(encryptionStopped){
            SetupEncryption setupEncryption = new SetupEncryption(beaconConfigurationThread, context, broadcastActionString);
            // Passes the key from startEncryption together with the fixed key index 4.
            setupEncryption.setUserKey(encryptedKey);
            setupEncryption.setKeyIndex((byte)4);
            beaconConfigurationThread.addToQueue(setupEncryption);
        }else{
            beaconConfigurationThread.setWaitingForBleCallback(false);
            onPasswordChange(false);
        }
    }

    public void onSetupEncryption(boolean setupEncryption)
    {
        if(setupEncryption){
            // The wait flag is cleared before the final LockEncryptionKey is queued, this time
            // with operation mode true.
            beaconConfigurationThread.setWaitingForBleCallback(false);
            LockEncryptionKey lockEncryptionKey = new LockEncryptionKey(beaconConfigurationThread, context, broadcastActionString);
            lockEncryptionKey.setOperationMode(true);
            beaconConfigurationThread.addToQueue(lockEncryptionKey);
        }else{
            beaconConfigurationThread.setWaitingForBleCallback(false);
            onPasswordChange(false);
        }
    }

    /**
     * Derives the key from the password's characters and a fixed six-byte array, stores it in
     * encryptedKey and queues it. Requires password to be non-null. A derivation exception is only
     * printed, so nothing is queued and nothing is broadcast.
     */
    public void startEncryption()
    {
        try {
            EncryptionKey encryptionKey = new EncryptionKey(beaconConfigurationThread, context, broadcastActionString);
            encryptedKey = EncryptUtilis.generateKey(password.toCharArray(), new byte[]{0,0,0,0,0,0});
            encryptionKey.setKey(encryptedKey);
            beaconConfigurationThread.addToQueue(encryptionKey);
        }catch(NoSuchAlgorithmException e){
            e.printStackTrace();
        }catch(InvalidKeySpecException k){
            k.printStackTrace();
        }
    }

    public void onLockEncryption(boolean isLocked, boolean getAgain)
    {
        // Clears the wait flag first; getAgain restarts key derivation, and otherwise isLocked
        // becomes the final result.
        beaconConfigurationThread.setWaitingForBleCallback(false);
        if(getAgain){
            startEncryption();
        }else{
            onPasswordChange(isLocked);
        }
    }

    public void onPasswordChange(boolean isLocked)
    {
        // Both branches send the same action and type; only RETURNING_COMMAND_CORRECT differs, and
        // it always equals isLocked.
        if(isLocked){
            Intent intent = new Intent(broadcastActionString);
            intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.PASSWORD_CHANGE);
            intent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
            context.sendBroadcast(intent);
        }else{
            Intent intent = new Intent(broadcastActionString);
            intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.PASSWORD_CHANGE);
            intent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Call before execute, because the password chooses execute's branch and is read again by
     * startEncryption.
     */
    public void setPassword(String password)
    {
        this.password = password;
    }


}
