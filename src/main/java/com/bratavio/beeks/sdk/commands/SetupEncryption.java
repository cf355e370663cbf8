package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.constants.SystemFlags;
import com.bratavio.beeks.sdk.helper.CSvcCrypto;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;

/**
 * Runs the encryption handshake as a state machine driven by GATT callbacks: write 0x7a, read the
 * beacon nonce, send the client nonce copy, install the crypto, then read a check value that must
 * decrypt.
 */
public class SetupEncryption extends Command implements OnCharacteristicRead, OnCharacteristicWrite {

    private final int STATE_READ_NONCE = 0;
    private final int STATE_START_ENC = 1;//wait for CB "WRITE" and do the REad
    private final int STATE_CHECK_ENC = 2;//wait for CB "READ" and verify data

    /**
     * Only ever moves forward, from read-nonce to start-enc to check-enc; a fresh instance is
     * needed for each handshake because nothing resets it.
     */
    private int currentState = STATE_READ_NONCE;

    //client random
    byte[] mNonce = null;
    /**
     * Must be set through setUserKey before execute, since it is handed to CSvcCrypto once the
     * nonce copy has been written.
     */
    byte[] mKey = null;
    /**
     * 255 is used when setKeyIndex is never called; it goes out as the third byte of the 0x7a
     * start command.
     */
    int mKeyIndex  = 255;//key index

    public SetupEncryption(BeaconConfigurationThread beaconConfigurationThread, Context context,
                           String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }


    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] result = characteristic.getValue();

        switch (currentState) {
            case STATE_READ_NONCE:
                //step2. read beacon random and send encheck
                currentState = STATE_START_ENC;
                // Any other length, including an empty reply, ends the handshake through the error
                // listener, sends nothing further and releases the configuration thread.
                if (13 == result.length) {//opcode (1 byte) + beacon ID (4 bytes) + beacon nonce (8 bytes)
                    ByteBuffer b = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN);
                    b.get();//skip opcode
                    b.getInt();//skip beacon ID

                    // Overwrites the first 8 of the 16 random bytes, so mNonce becomes the beacon
                    // nonce followed by the client's bytes 8 to 15.
                    b.get(mNonce, 0, 8);//beacon nonce --> mNonce 0~7

                    //prepare encheck data.
                    //client nonce bytes 8~15 are sent as the copy of the client random
                    byte[] encStartCmd = new byte[1 + 1 + 1 + 8];//0x7a,param:0x00,aesKeyIndex,cNonceCopy
                    encStartCmd[0] = CombinedServiceCommand.ENCRYPTION_SETUP;
                    encStartCmd[1] = CombinedServiceValue.CSVC_ENC_CMD_START_ENC;    //param: 0x00
                    encStartCmd[2] = (byte) mKeyIndex;
                    // Only the client half, bytes 8 to 15, is echoed; the beacon half came from
                    // the device already.
                    System.arraycopy(mNonce, 8, encStartCmd, 3, 8);//cNonceCopy

                    //send encheck
                    super.writeToIOCharacteristic(encStartCmd, gatt);
                    //once we write encStartCmd to gatt,
                    //wait until callback onCharacteristicWrite() be called
                } else {
                    errorInEncryptionProcess();
                    beaconConfigurationThread.setWaitingForBleCallback(false);
                }
                break;

            //final step.
            case STATE_CHECK_ENC:
                //check data encrypted by client key.
                mKey = null;

                // A null result means the check value did not decrypt, and that is the only
                // failure signal taken here.
                byte[] dec = beaconConfigurationThread.getCommandCrypto().decryptRxData(result);
                if (dec != null) {//Decrypt OK!!
                    // The crypto is published globally only after a successful check, so later
                    // commands never pick up an unverified session.
                    SystemFlags.crypto = beaconConfigurationThread.getCommandCrypto();
                    beaconConfigurationThread.setUsingEncryption(true);

                    if(beaconConfigurationThread.getPasswordSettings() != null)
                        beaconConfigurationThread.getPasswordSettings().onSetupEncryption(true);

                } else {//decrypt Fail!!
                    //STOP, close encryption mode
                    super.writeToIOCharacteristic(new byte[]{CombinedServiceCommand.ENCRYPTION_SETUP, CombinedServiceValue.CSVC_ENC_CMD_STOP_ENC}, gatt);

                    // Dropped after the stop command is queued, so the device is told to leave
                    // encryption mode before the session is discarded.
                    beaconConfigurationThread.setCommandCrypto(null);
                    //notify the password settings listener
                    errorInEncryptionProcess();
                }

                // Released on both outcomes, so the configuration thread is never left waiting.
                beaconConfigurationThread.setWaitingForBleCallback(false);
                break;
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        switch (currentState) {
            // The first write is the bare 0x7a opcode; its completion is what triggers the nonce
            // read.
            case STATE_READ_NONCE:
                //step1. Enc. control cmd sent, read the beacon nonce
                super.readIOCharacteristic(gatt);
                break;

            case STATE_START_ENC:
                //step3. copy of client random number sent.
                //then prepare "Encryption KEY" .
                //Start encryption Mode
                currentState = STATE_CHECK_ENC;

                // At this point mNonce holds the beacon nonce plus the client nonce, so the
                // session is built from both halves.
                beaconConfigurationThread.setCommandCrypto(new CSvcCrypto(mNonce, mKey));
                mKey = null;//key is useless now, clear it

                //step4. read "Encryption check result"
                super.readIOCharacteristic(gatt);
                break;
        }
    }

    private void errorInEncryptionProcess() {
        if(beaconConfigurationThread.getPasswordSettings() != null)
            beaconConfigurationThread.getPasswordSettings().onSetupEncryption(false);
    }

    @Override
    public void execute(BluetoothGatt bluetoothGatt) {
        //Get the I/O characteristic and write the command
        //we do not set any data here, just write the command to start encryption...
        //data will be set in the encryption processes, STATE_START_ENC
        beaconConfigurationThread.setWaitingForBleCallback(true);
        beaconConfigurationThread.setUsingEncryption(false);

        // The full 16 bytes are random, but the first 8 are replaced by the beacon nonce when the
        // reply arrives.
        SecureRandom sr = new SecureRandom();
        mNonce = new byte[16];
        sr.nextBytes(mNonce);

        //the command/opcode "0x7a"
        //command payload for encsetup
        byte[] commandAndPayload = new byte[]{CombinedServiceCommand.ENCRYPTION_SETUP};

        // Both subscriptions must be in place before the write, because the reply arrives through
        // these callbacks.
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);
        super.writeToIOCharacteristic(commandAndPayload, bluetoothGatt);
    }

    /**
     * The byte is widened with its sign, so an index of 0x80 or above is stored as a negative int;
     * the (byte) cast at send time restores the original byte.
     */
    public void setKeyIndex(byte index) {
        mKeyIndex = index;
    }

    public void setUserKey(byte[] password) {
        mKey = password;
    }
}
