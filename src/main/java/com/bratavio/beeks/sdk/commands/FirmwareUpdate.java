/*
 * Uploads a firmware file to a connected device through commands queued on
 * beaconConfigurationThread, and reports progress, completion or failure as broadcasts through the
 * shared callback cb. execute reads the device's image list, updateFirmware compares the file's
 * revision with the first listed image, and startFirmwareUpdateV2 announces the image. It then
 * writes the checksum words and sends the image in rounds of data blocks, each round followed by a
 * state read whose reply queues the next round. Control moves through nested reply callbacks, not
 * a loop, so the fields firmwareOffset, firmwareSize, firmwareLoadAddress, firmwareChecksum and
 * progress carry the upload's position between them. setFirmwareData must run before execute,
 * because it supplies the file and sets the Idle state that startFirmwareUpdate requires.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.constants.FirmwareUpdateStatus;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;
import com.bratavio.beeks.sdk.util.NativeUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class FirmwareUpdate extends Command{
    /**
     * Image UUIDs that checkFirmwareInfoArray compares with the first listed image. The four
     * NO_MFG ones select offset length + size and the checksumN words; the other four select
     * offset length + 2 × size + 16 and checksumN2. UUID.fromString reads hex digits in either
     * case, so the mixed letter case here does not matter.
     */
    private final String UUID_S_FW_TI_BEACON_NO_MFG      ="B9D0A1B5-00AD-4BEF-B1FF-4E6EAEB5EB7F";
    private final String UUID_S_FW_TI_BEACON             ="B8D0BB43-CE26-4259-A147-1E1839E68C55";
    private final String UUID_S_FW_TI_WBAND_NO_MFG      = "AAE43FB3-B278-4230-8B2E-6310EEDE6D96";
    private final String UUID_S_FW_TI_WBAND             = "6737E74F-6B9A-435C-B243-464E58831F79";
    private final String UUID_S_FW_NRF_BEACON_NO_MFG    = "e0535e42-262e-4a2e-aded-c9d9e98cbf90";
    private final String UUID_S_FW_NRF_BEACON           = "c7cbfb58-5f90-4898-ab4e-6522bc082db2";
    private final String UUID_S_FW_TI_BLUFI_NO_MFG      = "D8AA276A-4BCB-4290-92CE-E01273F109D1";
    private final String UUID_S_FW_TI_BLUFI             = "BBA61CD8-DF30-4818-BD69-0FF60E5AB22B";
    public enum FirmwareUpdateState{
        Error,
        Idle,
        Initializing,
        Writing,
        Verifying,
        Success;
    }
    /**
     * State codes the device reports in byte 1 of each FWLOAD_COMMAND reply. startFirmwareUpdateV2
     * compares that byte with ImageSelected, Writing, ImageValid and ImageError.
     */
    public enum DeviceFirmwareState{
        Idle                (                   (byte)0x00),
        ImageSelected       (                   (byte)0x01),
        Writing             (                   (byte)0x02),
        WriteError          (                   (byte)0x03),
        ImageValid          (                   (byte)0x04),
        ImageError          (                   (byte)0x05),
        Disconnecting       (                   (byte)0x06),
        Busy                (                   (byte)0x07);

        private byte value;
        DeviceFirmwareState(byte val){
            value = val;
        }

        /**
         * Widens the byte to int. Callers cast the result back to byte before comparing it with a
         * reply byte, so even a code above 0x7F would still compare equal.
         */
        public int getValue() {
            return value;
        }
    }

    public enum LegacyFirmwareUpdateState {
        Error,
        Idle,
        EmptyChecksum,
        Checksum,
        CheckBlockSize,
        CheckVersion,
        StartWriteProcess,
        CheckWriteProcess,
        Writing,
        WriteWait,
        EraseWait,
    }
    private Context mContext;
    private String  mBroadcastActionString;
    private int firmwareBlockSize;
    /**
     * Set to Idle by setFirmwareData and by a successful activation, and to Initializing when an
     * upload starts. It stays null until setFirmwareData runs, so startFirmwareUpdate refuses to
     * start before then.
     */
    private FirmwareUpdateState firmwareUpdateState;
    private LegacyFirmwareUpdateState legacyFirmwareUpdateState;
    private byte[] firmwareData;
    /**
     * firmwareOffset is where the selected image starts in firmwareData, firmwareSize is how many
     * bytes of it are sent, and firmwareLoadAddress is how many of those have been queued so far.
     * Each block's device address is firmwareLoadAddress plus 16.
     */
    private int   firmwareWriteBlockSize,firmwareSize,firmwareOffset,firmwareLoadAddress;
    private int firmwareLoadVersion;
    /**
     * Percentage carried by the progress and done broadcasts. It rises to at most 99 while blocks
     * are queued and is set to 100 only when activation succeeds.
     */
    private double progress;
    /**
     * One of the four-word checksum sets from firmwareHeader, chosen by checkFirmwareInfoArray and
     * written at address 0 before any image data.
     */
    private int[] firmwareChecksum;
    private FirmwareHeader firmwareHeader;
    private ByteBuffer firmwareInfo;

    /**
     * Image records parsed from the device's list reply. Records are appended and the shown code
     * never clears the list, so index 0 stays the first record read, and index 0 is the only one
     * used.
     */
    private  ArrayList<FirmwareInfo> firmwareInfoArray = new ArrayList<FirmwareInfo>();
    private int retries;
    private boolean firmwareUpdateFinished;
    private DeviceFirmwareState deviceFirmwareState;
    /**
     * Turns status codes into broadcasts. ERR_PENDING reports progress, ERR_NONE_COMPLETE reports
     * completion, and the listed failure codes report failure with the code attached. ERR_NONE does
     * nothing, and any other code is only logged.
     */
    private final CommandCallback cb = new CommandCallback() {
        @Override
        public void onCommandDone(byte[] data, int status) {
            // progress is read when the callback runs, so a caller must update it before reporting
            // ERR_PENDING or ERR_NONE_COMPLETE.
            switch (status){
                case FirmwareUpdateStatus.ERR_PENDING:
                    Intent updateIntent = new Intent(broadcastActionString);
                    updateIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,BroadcastIntentType.FIRMWARE_UPDATE_PROGRESS);
                    updateIntent.putExtra(BroadcastIntentKey.RETURNING_VALUE,progress);
                    context.sendBroadcast(updateIntent);
                    break;
                case FirmwareUpdateStatus.ERR_NONE_COMPLETE:
                    Intent updateIntentDone = new Intent(broadcastActionString);
                    updateIntentDone.putExtra(BroadcastIntentKey.INTENT_TYPE,BroadcastIntentType.FIRMWARE_UPDATE_DONE);
                    updateIntentDone.putExtra(BroadcastIntentKey.RETURNING_VALUE,progress);
                    context.sendBroadcast(updateIntentDone);
                    break;
                case FirmwareUpdateStatus.ERR_NOT_CONNECTED:
                case FirmwareUpdateStatus.ERR_IN_PROGRESS:
                case FirmwareUpdateStatus.ERR_PARAMETER:
                case FirmwareUpdateStatus.ERR_NOT_FOUND:
                case FirmwareUpdateStatus.ERR_NOT_SUPPORTED:
                case FirmwareUpdateStatus.ERR_CHECKSUM:
                case FirmwareUpdateStatus.ERR_FIRMWARE_VERSION:
                    // Every failure path clears the updating flag before broadcasting the failure.
                    BeaconConfigurationHelper.getInstance().setFirmwareUpdating(false);
                    Intent intent = new Intent(broadcastActionString);
                    intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.FIRMWARE_UPDATE_FAILS);
                    intent.putExtra(BroadcastIntentKey.RETURNING_VALUE, status);
                    context.sendBroadcast(intent);
                    break;
                default:
                    Log.e("UpdateFirmware", "Status code unhandled please report it to acmebeacon" + status);
                    break;
                // Case order does not affect matching in a Java switch, so ERR_NONE still lands
                // here even though it comes after default.
                case FirmwareUpdateStatus.ERR_NONE:
                    break;
            }
        }
    };

    /**
     * Hands all three values to Command. The methods below reach them through the inherited
     * context, broadcastActionString and beaconConfigurationThread fields.
     */
    public FirmwareUpdate(BeaconConfigurationThread beaconConfigurationThreadInput, Context context, String broadcastActionStringInput) {
        super(beaconConfigurationThreadInput, context, broadcastActionStringInput);
        mContext = context;
        mBroadcastActionString = broadcastActionStringInput;
    }


    @Override
    public void execute(BluetoothGatt bGatt) {
        // The updating flag is raised before anything is queued, and the failure branch of cb
        // lowers it again.
        BeaconConfigurationHelper.getInstance().setFirmwareUpdating(true);
        // The list is read first because updateFirmware and the upload both need firmwareInfoArray
        // to be filled.
        checkForFirmwareUploadSupport(new CommandCallback() {
            @Override
            public void onCommandDone(byte[] data, int status) {
                // The status here is either 0 or ERR_PARAMETER. Passing the shared cb to
                // updateFirmware routes every later result to the broadcast switch.
                if (status == 0) {
                    updateFirmware(cb);
                } else {
                    cb.onCommandDone(data, status);
                }
            }

        });
    }
    /**
     * Queues command 12 with no payload to read the device's image list into firmwareInfoArray. It
     * always returns 0; the real result comes later through cb, either 0 or ERR_PARAMETER.
     */
    public int checkForFirmwareUploadSupport(final CommandCallback cb){
        final GenericCommand loadListCommand = new GenericCommand(beaconConfigurationThread,context,broadcastActionString,true,true,new CommandCallback() {
            @Override
            public void onCommandDone(byte[] data, int status) {
                // A null reply and a nonzero status both become ERR_PARAMETER; the original status
                // is not passed on.
                if(data !=null && status == 0){
                    // One status byte followed by 32-byte firmware info records
                    if(data.length< 32  + 1 || ((data.length-1) & (32-1))!=0) {
                        // (data.length - 1) & 31 is the remainder after dividing by 32. A 65-byte
                        // reply passes (64 & 31 = 0), a 40-byte reply fails (39 & 31 = 7), and any
                        // reply under 33 bytes fails.
                        cb.onCommandDone(null, FirmwareUpdateStatus.ERR_PARAMETER);
                    }else{
                        int offset;
                        // The loop runs one step past the last record. With 33 bytes, offset 0
                        // parses bytes 1 to 32, and offset 32 asks for bytes 33 to 64, which
                        // firmwareImageInfoFromData rejects as too short, so the extra step adds
                        // nothing. Records with the wrong length or type are dropped the same way.
                        for(offset=0;offset<data.length;offset+=32){
                            FirmwareInfo info =firmwareImageInfoFromData(data,offset+1);
                            if(info !=null){
                                firmwareInfoArray.add(info);
                            }
                        }
                        cb.onCommandDone(null, 0);
                    }
                }else{
                    cb.onCommandDone(null, FirmwareUpdateStatus.ERR_PARAMETER);
                }
            }
        });
        loadListCommand.setCommandAndPayLoad(new byte[]{CombinedServiceCommand.FWLOAD_LIST},null);
        beaconConfigurationThread.addToQueue(loadListCommand);
        return 0;
    }
    /**
     * Decodes one 32-byte big-endian record at offset: length and type bytes, flags, a 16-byte
     * UUID, revision, maxSize, burstBlocksSize, blockSize and maxRebootTime, which add up to
     * exactly 32 bytes. It returns null when fewer than 32 bytes remain, or when the record does
     * not declare length 32 and type 1.
     */
    private FirmwareInfo firmwareImageInfoFromData(byte[] data,int offset){
        FirmwareInfo inf;
        byte uuidBuffer[] = new byte[16];

        if(data.length < offset + 32){
            inf = null;
        }else{
            inf = new FirmwareInfo();
            // Wrapping with an offset puts the position at offset and the limit at offset + 32, so
            // the reads below cannot run into the next record. The buffer's default byte order is
            // big-endian.
            ByteBuffer buf = ByteBuffer.wrap(data,offset,32);
            inf.length = buf.get();
            inf.type = buf.get();

            if(inf.length == 32 && 1 == inf.type){
                inf.flags =buf.getShort();
                buf.get(uuidBuffer);
                inf.uuid = NativeUtils.UUIDFromBytesBe(uuidBuffer, 0);
                inf.revision = buf.getInt();
                inf.maxSize = buf.getInt();
                inf.burstBlocksSize = buf.getShort();
                inf.blockSize = buf.get();
                inf.maxRebootTime = buf.get();
            }else{
                inf = null;
            }
        }
        return inf;
    }
    /**
     * Rebuilds a 32-byte record in the layout that firmwareImageInfoFromData reads, copying the
     * device's fields but putting version in the revision slot. A version of -1 keeps the device's
     * own revision. It returns null when the UUID is null or when revision, maxSize or
     * burstBlocksSize is -1. The short burstBlocksSize is widened to int, so a stored 0xFFFF
     * compares equal to -1.
     */
    private ByteBuffer getFirmwareHeaderFromInfo(FirmwareInfo info,int version,int maxSize){
        ByteBuffer res = null;

        if(info.uuid !=null &&
                (-1 != info.revision)
                ) {
            if(-1 == version){
                version = info.revision;
            }
            if( (-1 != info.maxSize) &&
                (-1 != info.burstBlocksSize)){


                res = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN);
                res.put((byte)32);
                res.put( (byte) 1);
                res.putShort(info.flags);
                res.put(NativeUtils.beUuidBytes(info.uuid));
                res.putInt(version);
                res.putInt(info.maxSize);
                res.putShort(info.burstBlocksSize);
                res.put(info.blockSize);
                res.put(info.maxRebootTime);
            }
        }
        return  res;
    }
    /**
     * One decoded image record from the device. The fields from flags downward follow the record's
     * byte order.
     */
    private class FirmwareInfo {
        private byte length;
        private byte type;
        private  short fVolatileImage   = 0x01;
        private short fSequentialLoad   = 0x01;
        private short fBufferedWrite    = 0x01;
        private short fPreReboot        = 0x01;
        private short fPostReboot       = 0x01;
        private short fReadBack         = 0x01;


        private short flags;
        private UUID uuid;
        private int revision;
        private int maxSize;
        private short burstBlocksSize;
        private byte blockSize;
        private byte maxRebootTime;

    }
    private class FirmwareHeader {
        /**
         * Reads the little-endian file header from byte 0: size, revision, two reserved words and
         * six four-word checksum sets. That is 4 + 4 + 8 + 6 × 16 = 112 bytes, which matches
         * length. A file shorter than 112 bytes makes getInt throw BufferUnderflowException.
         */
        private FirmwareHeader(byte[] fileData) {
            ByteBuffer firmwareData = ByteBuffer.wrap(fileData).order(ByteOrder.LITTLE_ENDIAN);
            size = firmwareData.getInt();
            revision = firmwareData.getInt();
            rfu = new int[]{firmwareData.getInt(), firmwareData.getInt()};
            checksumEmpty = new int[]{firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt()};
            checksum = new int[]{firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt()};
            checksumEmptyN = new int[]{firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt()};
            checksumN = new int[]{firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt()};
            checksumEmptyN2 = new int[]{firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt()};
            checksumN2 = new int[]{firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt(), firmwareData.getInt()};
        }

        private int size;
        private int revision;
        private int[] rfu;
        private int[] checksumEmpty;
        private int[] checksum;
        private int[] checksumEmptyN;
        private int[] checksumN;
        private int[] checksumEmptyN2;
        private int[] checksumN2;
        /**
         * Header size in bytes. checkFirmwareInfoArray adds it to the image offsets so that the
         * header itself is never sent.
         */
        private int length = 112;

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("Size: ");buf.append(size);buf.append(" Revision: ");buf.append(revision);
            buf.append(" Checksum_empty: "); buf.append(String.format("%x %x %x %x",checksumEmpty[0],checksumEmpty[1],checksumEmpty[2],checksumEmpty[3]));
            buf.append(" Checksum: "); buf.append(String.format("%x %x %x %x",checksum[0],checksum[1],checksum[2],checksum[3]));
            buf.append(" checksum_empty_n: "); buf.append(String.format("%x %x %x %x",checksumEmptyN[0],checksumEmptyN[1],checksumEmptyN[2],checksumEmptyN[3]));
            buf.append(" checksum_n: "); buf.append(String.format("%x %x %x %x",checksumN[0],checksumN[1],checksumN[2],checksumN[3]));
            buf.append(" checksum_empty_n2: "); buf.append(String.format("%x %x %x %x",checksumEmptyN2[0],checksumEmptyN2[1],checksumEmptyN2[2],checksumEmptyN2[3]));
            buf.append(" checksum_n2: "); buf.append(String.format("%x %x %x %x",checksumN2[0],checksumN2[1],checksumN2[2],checksumN2[3]));
            return buf.toString();
        }
    }


    /**
     * Returns the first image record read from the device, or null before the list is read or when
     * the list held no valid record.
     */
    public FirmwareInfo getFirmwareInfo(){
        FirmwareInfo res = null;
        if(firmwareInfoArray.size()>0){
            res = firmwareInfoArray.get(0);
        }
        return res;
    }
    //region Firmware V2
    private boolean firmwareFastWriteEnabled;
    /**
     * Each round queues up to FWLOAD_V2_BLOCK_COUNT data commands. A round moves 8 × 48 = 384
     * bytes normally, or 8 × 16 = 128 bytes in the tail.
     */
    static final int FWLOAD_V2_BLOCK_COUNT      =8;//Normal Firmware blocks
    static final int FWLOAD_V2_BLOCK_SIZE       =48;//Normal Firmware block size
    static final int FWLOAD_V2_BLOCK_S_SIZE     =16;//Small Firmware block size
    /**
     * This is the entry point after the image list is read. It fails with ERR_NOT_FOUND when there is
     * no file data, ERR_NOT_SUPPORTED when the device listed no image, and ERR_FIRMWARE_VERSION when
     * the file is not newer.
     */
    public void updateFirmware(final CommandCallback cb){
        if(firmwareData !=null && firmwareData.length!=0){
            if(firmwareInfoArray !=null && firmwareInfoArray.size()!=0){
                FirmwareInfo swInfo = firmwareInfoArray.get(0);
                FirmwareHeader header = new FirmwareHeader(firmwareData);
                // This firmwareSize is replaced by checkFirmwareInfoArray before any block is
                // sent.
                firmwareSize = firmwareData.length - header.size;
                Log.e("FirmwareVersion","Header revision:" + header.revision + " SwInfo Revision:" +swInfo.revision);
                // The file must carry a strictly higher revision, and a device that reports
                // revision 0 is always refused. With device 4, file 5 starts the upload, file 4
                // gives ERR_FIRMWARE_VERSION, and a device at 0 gives ERR_FIRMWARE_VERSION for any
                // file. Revisions compare as signed ints.
                if(!(swInfo.revision==0) && header.revision>swInfo.revision){
                    startFirmwareUpdate(cb);
                }else{
                    if(cb!=null){
                        cb.onCommandDone(null, FirmwareUpdateStatus.ERR_FIRMWARE_VERSION);
                    }
                }
            }else{
                if(cb!=null){
                    cb.onCommandDone(null, FirmwareUpdateStatus.ERR_NOT_SUPPORTED);
                }
            }
        }else{
            if(cb!=null){
                cb.onCommandDone(null, FirmwareUpdateStatus.ERR_NOT_FOUND);
            }
        }
    }
    /**
     * Only runs from the Idle state, which setFirmwareData sets. Otherwise it fails with
     * ERR_NOT_CONNECTED.
     * Moving to Initializing stops a second call from starting another upload.
     */
    public void startFirmwareUpdate(final CommandCallback cb){
        Log.e("Firmware","startFirmwareUpdate");
        if (firmwareUpdateState==FirmwareUpdateState.Idle  && firmwareInfoArray !=null) {
            // Initializing is left only through a successful activation or another setFirmwareData
            // call. After a failed upload, the next start is refused until the data is set again.
            firmwareUpdateState = FirmwareUpdateState.Initializing;
            startFirmwareUpdateV2(cb);
        }else{
            if(cb !=null){
                cb.onCommandDone(null, FirmwareUpdateStatus.ERR_NOT_CONNECTED);
            }
        }
    }
    /**
     * Runs the upload as a chain of queued commands. First an FWLOAD_LIST carrying the image
     * record, then an FWLOAD_COMMAND read that must report ImageSelected, then the checksum write
     * at address 0. Then come rounds of data blocks driven by fwUploadImageBlk, until the device
     * reports ImageValid and the image is activated. It fails with ERR_NOT_FOUND when there are no
     * image records and with ERR_NOT_SUPPORTED for an unknown image UUID.
     */
    public void startFirmwareUpdateV2(final CommandCallback cb){
        Log.e("Firmware", "startFirmwareUpdateV2");
        if(firmwareInfoArray != null && firmwareInfoArray.size()!=0) {
            FirmwareHeader header = new FirmwareHeader(this.firmwareData);
            // checkFirmwareInfoArray reads firmwareHeader, so the header must be stored before
            // that call.
            this.firmwareHeader = header;

            final FirmwareInfo firmwareInfo = firmwareInfoArray.get(0);
            // One buffer over the whole file is captured by the callback below. Its position
            // advances with every block read, so it always sits at firmwareOffset +
            // firmwareLoadAddress.
            final ByteBuffer firmBuf = ByteBuffer.wrap(firmwareData);
            if(checkFirmwareInfoArray() == 0) {
                // Resetting the address to 0 and moving the buffer to firmwareOffset makes each
                // upload start at the beginning of the selected image.
                firmwareLoadAddress = 0;
                firmBuf.position(firmwareOffset);
                // Handles every FWLOAD_COMMAND read after the checksum write and registers itself
                // again on the next read, so it runs once per round until the device leaves
                // Writing. A nonzero status passes through unchanged, a reply shorter than 6 bytes
                // gives ERR_NOT_SUPPORTED, and byte 1 selects the branch.
                final CommandCallback fwUploadImageBlk = new CommandCallback() {
                    @Override
                    public void onCommandDone(byte[] data, int status) {
                        if(status !=0){
                            retries +=1;
                            if(cb!=null){
                                cb.onCommandDone(data,status);
                            }
                        }else if(data !=null && data.length >=6){
                            // The cast turns the int from getValue back into a byte, so it can be
                            // compared with the signed reply byte.
                            if(data[1] == (byte)DeviceFirmwareState.ImageValid.getValue()){
                                GenericCommand loadCommand =new GenericCommand(beaconConfigurationThread,context,broadcastActionString,true,false,new CommandCallback() {
                                    @Override
                                    public void onCommandDone(byte[] data, int status) {
                                        // Only a zero status from the activation command counts as
                                        // success. The close-connection request is queued before
                                        // cb sees this status, and its own reply later reports
                                        // ERR_NONE_COMPLETE.
                                        if(status == 0){
                                            firmwareUpdateState = FirmwareUpdateState.Idle;
                                            progress=100.0;
                                            fwLoadDisconnectWait();
                                            retries =0;
                                        }else{
                                            retries +=1;
                                        }
                                        if(cb!=null) {
                                            cb.onCommandDone(data, status);
                                        }
                                    }
                                });
                                // Load control: activate the image and reboot
                                loadCommand.setCommandAndPayLoad(new byte[]{CombinedServiceCommand.FWLOAD_COMMAND},new byte[]{ (byte)0x81});
                                beaconConfigurationThread.addToQueue(loadCommand);
                            }else if(data[1] == (byte)DeviceFirmwareState.ImageError.getValue()){
                                // ImageError is reported as ERR_CHECKSUM, and the chain stops
                                // because nothing further is queued.
                                retries +=1;
                                if(cb !=null){
                                    cb.onCommandDone(data,FirmwareUpdateStatus.ERR_CHECKSUM);
                                }

                            }else if(data[1] == (byte)DeviceFirmwareState.Writing.getValue()){
                                // Bytes of the image still to send. It reaches exactly zero
                                // because each block is capped by what remains.
                                int length = firmwareSize - firmwareLoadAddress;
                                if(length==0){
                                    // With everything sent, command 0x80 is queued and its reply
                                    // comes back into this same callback. There ImageValid or
                                    // ImageError ends the loop, while a reply still showing
                                    // Writing sends 0x80 again.
                                    GenericCommand loadCommand =new GenericCommand(beaconConfigurationThread,context,broadcastActionString,true,true,this);
                                    loadCommand.setCommandAndPayLoad(new byte[]{CombinedServiceCommand.FWLOAD_COMMAND},new byte[]{ (byte)0x80});
                                    beaconConfigurationThread.addToQueue(loadCommand);
                                }else{
                                    int blocksize  = FWLOAD_V2_BLOCK_SIZE;
                                    // The last 4096 bytes are sent in small blocks
                                    if(firmwareSize>4096  && firmwareLoadAddress>=(firmwareSize-4096)){
                                        // The block size is chosen once per round. For a
                                        // 10000-byte image the threshold is address 5904, so a
                                        // round starting at 5760 still uses 48-byte blocks up to
                                        // 6144, and rounds from 6144 on use 16-byte blocks. Images
                                        // of 4096 bytes or less never switch.
                                        blocksize = FWLOAD_V2_BLOCK_S_SIZE;
                                    }
                                    // The loop stops early when the image ends, so the last round
                                    // may send fewer than eight blocks, and its last block may be
                                    // shorter.
                                    for (int i = 0;(i< FWLOAD_V2_BLOCK_COUNT && length !=0);i++){
                                        int writeByteLength;
                                        if(length>blocksize){
                                            writeByteLength =blocksize;
                                        }else {
                                            writeByteLength = length;
                                        }
                                        final byte temp[] = new byte[writeByteLength];
                                        firmBuf.get(temp, 0, writeByteLength);
                                        final ByteBuffer b = ByteBuffer.allocate(writeByteLength + 4);
                                        // Each payload is a 4-byte address followed by the data.
                                        // Addresses start at 16 because the checksum write filled
                                        // bytes 0 to 15.
                                        b.put(NativeUtils.leIntToBeBytes(firmwareLoadAddress + 16));
                                        b.put(temp);


                                        // Data commands get no callback; the state read queued
                                        // after the round is what reports back.
                                        GenericCommand command = new GenericCommand(beaconConfigurationThread,context,broadcastActionString,true,false,null);
                                        command.setCommandAndPayLoad(new byte[]{CombinedServiceCommand.FWLOAD_DATA},b.array());
                                        beaconConfigurationThread.addToQueue(command);
                                        length -=writeByteLength;
                                        firmwareLoadAddress +=writeByteLength;
                                    }
                                    // For a 1016-byte image, after the first 384-byte round
                                    // progress is 384 / 1016 × 99 ≈ 37.4. It tops out at 99, which
                                    // leaves 100 for activation.
                                    progress =  ((float)firmwareLoadAddress /(float)firmwareSize) *99 ;
                                    // This read is queued behind the round's data commands, and
                                    // its reply re-enters this callback with the device's new
                                    // state.
                                    GenericCommand command = new GenericCommand(beaconConfigurationThread,context,broadcastActionString,true,true,this);
                                    command.setCommandAndPayLoad(new byte[]{CombinedServiceCommand.FWLOAD_COMMAND},null);
                                    beaconConfigurationThread.addToQueue(command);

                                    // ERR_PENDING makes the shared cb broadcast the progress just
                                    // computed.
                                    if(cb!=null){
                                        cb.onCommandDone(data, FirmwareUpdateStatus.ERR_PENDING);
                                    }
                                }
                            }else{ //SEND BACK ERROR
                                // Any state other than ImageValid, ImageError or Writing ends the
                                // upload with ERR_IN_PROGRESS.
                                Log.e("FirmwareUpdate", "DeviceFirmwareState.Writing ");
                                if(data !=null){
                                    Log.e("FirmwareUpdate",EncryptUtilis.b2hexString(data, 0, data.length, ",0x"));
                                }else{
                                    Log.e("FirmwareUpdate", "Result is NULL");
                                }
                                retries +=1;
                                if(cb !=null){
                                    cb.onCommandDone(data,FirmwareUpdateStatus.ERR_IN_PROGRESS);
                                }
                            }
                        }else{
                            // Reached when the status is 0 but the reply is null or shorter than 6
                            // bytes.
                            retries +=1;
                            if(cb !=null){
                                cb.onCommandDone(data,FirmwareUpdateStatus.ERR_NOT_SUPPORTED);
                            }
                        }
                    }
                };
                Log.e("Firmware", "startFirmwareUpdateV2 before getFirmwareHeaderFromInfo");
                // The record sent to the device keeps its flags, UUID and size fields but carries
                // the file header's revision in place of the device's.
                ByteBuffer buf = getFirmwareHeaderFromInfo(firmwareInfo, header.revision, header.size +  16);
                Log.e("Firmware", "startFirmwareUpdateV2 before FirmwareLoadList");
                // First step of the chain. A nonzero status ends the upload with that same status;
                // otherwise the device state is read next.
                GenericCommand firmwareLoadList = new GenericCommand(beaconConfigurationThread,context,broadcastActionString,true,false,new CommandCallback() {
                    @Override
                    public void onCommandDone(byte[] data,int status){
                        Log.e("Firmware", "*******startFirmwareUpdateV2 into FirmwareLoadList");
                        if(data!=null){
                            Log.e("FirmwareUpdate",EncryptUtilis.b2hexString(data, 0, data.length, ",0x"));
                        }else{
                            Log.e("FirmwareUpdate","Result is NULL");
                        }
                        if(status !=0){
                            if(cb!=null){
                                cb.onCommandDone(data,status);
                            }
                        }else{
                            GenericCommand firmwareLoadCommand =new GenericCommand(beaconConfigurationThread,context,broadcastActionString,true,true,new CommandCallback() {
                                @Override
                                public void onCommandDone(byte[] data, int status) {
                                    Log.e("Firmware", "******startFirmwareUpdateV2 into firmwareLoadCommand");
                                    if(data!=null){
                                        Log.e("FirmwareUpdate","LOAD LIST COMMAND RESPONSE: "+ EncryptUtilis.b2hexString(data, 0, data.length, ",0x"));
                                    }else{
                                        Log.e("FirmwareUpdate","Result is NULL");
                                    }
                                    // Before anything is written, the state read must succeed and
                                    // return at least 6 bytes with ImageSelected in byte 1. Every
                                    // other outcome is reported as ERR_IN_PROGRESS.
                                    if(status !=0){
                                        Log.e("FirmwareUpdate","STATUS: " + status);
                                        if(data!=null){
                                            Log.e("FirmwareUpdate",EncryptUtilis.b2hexString(data, 0, data.length, ",0x"));
                                        }else{
                                            Log.e("FirmwareUpdate","Result is NULL");
                                        }
                                        if(cb !=null){
                                            cb.onCommandDone(data,FirmwareUpdateStatus.ERR_IN_PROGRESS);//Return generic error code to user
                                        }
                                    }else{
                                        if(data==null  || data.length<6){
                                            Log.e("FirmwareUpdate","LOAD LIST COMMAND Result length < 6");
                                            if(cb !=null){
                                                cb.onCommandDone(data,FirmwareUpdateStatus.ERR_IN_PROGRESS);//Return generic error code to user
                                            }
                                        }else if(data[1] != (byte)DeviceFirmwareState.ImageSelected.getValue()) {
                                            Log.e("FirmwareUpdate", "Result IMAGE SELECTED ");
                                            if(cb !=null){
                                                cb.onCommandDone(data,FirmwareUpdateStatus.ERR_IN_PROGRESS);//Return generic error code to user
                                            }
                                        }else{
                                            // Load address followed by the four checksum words
                                            final ByteBuffer buf = ByteBuffer.allocate(20);
                                            // Writing the words little-endian, in the order they
                                            // were read from the file header, reproduces the
                                            // header's 16 checksum bytes exactly.
                                            buf.order(ByteOrder.LITTLE_ENDIAN);
                                            buf.putInt(0);
                                            buf.putInt(firmwareChecksum[0]);
                                            buf.putInt(firmwareChecksum[1]);
                                            buf.putInt(firmwareChecksum[2]);
                                            buf.putInt(firmwareChecksum[3]);
                                            Log.e("FirmwareUpdate","Load command");
                                            // The checksum write has no callback. The state read
                                            // queued right after it carries fwUploadImageBlk,
                                            // which starts the first round.
                                            GenericCommand loadDataCommand =new GenericCommand(beaconConfigurationThread,context,broadcastActionString,true,false,null);
                                            loadDataCommand.setCommandAndPayLoad(new byte[]{CombinedServiceCommand.FWLOAD_DATA},buf.array());
                                            beaconConfigurationThread.addToQueue(loadDataCommand);

                                            Log.e("FirmwareUpdate","Read Load command");
                                            GenericCommand readLoadCommand =new GenericCommand(beaconConfigurationThread,context,broadcastActionString,true,true,fwUploadImageBlk);
                                            readLoadCommand.setCommandAndPayLoad(new byte[]{CombinedServiceCommand.FWLOAD_COMMAND},null);
                                            beaconConfigurationThread.addToQueue(readLoadCommand);
                                        }
                                    }
                                }
                             });
                            firmwareLoadCommand.setCommandAndPayLoad(new byte[]{CombinedServiceCommand.FWLOAD_COMMAND},null);
                            beaconConfigurationThread.addToQueue(firmwareLoadCommand);
                        }
                    }
                });
                // buf.array() is the 32-byte backing array of the record built by
                // getFirmwareHeaderFromInfo.
                byte[] command = buf.array();
                firmwareLoadList.setCommandAndPayLoad(new byte[]{CombinedServiceCommand.FWLOAD_LIST},command);
                Log.e("FirmwareUpdate", "LOAD LIST COMMAND: " + EncryptUtilis.b2hexString(command, 0, command.length, ",0xb"));
                beaconConfigurationThread.addToQueue(firmwareLoadList);
            }else{
                if(cb!=null){
                    cb.onCommandDone(null, FirmwareUpdateStatus.ERR_NOT_SUPPORTED);
                }
            }
        }else{
            if(cb!=null){
                cb.onCommandDone(null, FirmwareUpdateStatus.ERR_NOT_FOUND);
            }
        }
    }
    /**
     * Uses the first image's UUID to choose where the image starts in the file and which checksum
     * set applies. It returns ERR_NOT_SUPPORTED for an unknown UUID. It needs firmwareHeader to be
     * set first, and a UUID that is not null.
     */
    public int checkFirmwareInfoArray(){
        int res = 0;
        FirmwareInfo firmwareInfo = firmwareInfoArray.get(0);
        UUID imageUuid = firmwareInfo.uuid;
        if(imageUuid.equals(UUID.fromString(UUID_S_FW_TI_BEACON_NO_MFG)) ||
                imageUuid.equals(UUID.fromString(UUID_S_FW_NRF_BEACON_NO_MFG))||
                imageUuid.equals(UUID.fromString(UUID_S_FW_TI_WBAND_NO_MFG))||
                imageUuid.equals(UUID.fromString(UUID_S_FW_TI_BLUFI_NO_MFG))){
            // With header size 1000, this branch starts at byte 112 + 1000 = 1112 of the file.
            firmwareOffset = firmwareHeader.length + firmwareHeader.size;
            // In both branches firmwareSize is header.size plus 16, so a size of 1000 sends 1016
            // bytes.
            firmwareSize   = firmwareHeader.size + 16;
            firmwareChecksum =firmwareHeader.checksumN;
        }else if(imageUuid.equals(UUID.fromString(UUID_S_FW_TI_BEACON)) ||
                    imageUuid.equals(UUID.fromString(UUID_S_FW_NRF_BEACON))||
                    imageUuid.equals(UUID.fromString(UUID_S_FW_TI_WBAND))||
                    imageUuid.equals(UUID.fromString(UUID_S_FW_TI_BLUFI))
            ) {
            // With header size 1000, this branch starts at byte 112 + 2000 + 16 = 2128 and also
            // sends 1016 bytes.
            firmwareOffset = firmwareHeader.length+(firmwareHeader.size * 2) + 16;
            firmwareSize = firmwareHeader.size + 16;
            firmwareChecksum =firmwareHeader.checksumN2;
        }else{
            res = FirmwareUpdateStatus.ERR_NOT_SUPPORTED;
        }
        return res;
    }
    /**
     * Method to be called after firmware load has finished.
     */
    private void fwLoadDisconnectWait() {
        // Asks the device to close the connection normally. Whatever status comes back, cb reports
        // ERR_NONE_COMPLETE, and a Disconnect command is queued 3000 ms later.
        GenericCommand disconnectCommand = new GenericCommand(beaconConfigurationThread,context,broadcastActionString,true,false,new CommandCallback() {
            @Override
            public void onCommandDone(byte[] data, int status) {
                // This cb is the class field, since the method has no parameter of that name, so
                // completion always goes through the broadcast switch.
                if(cb != null) {
                    cb.onCommandDone(data, FirmwareUpdateStatus.ERR_NONE_COMPLETE);
                }
                final Timer disconnectionTimer = new Timer();
                disconnectionTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Disconnect disconnect = new Disconnect(beaconConfigurationThread, context, broadcastActionString);
                        beaconConfigurationThread.addToQueue(disconnect);
                        // Cancelling inside the one-shot task ends the Timer's background thread
                        // once the task has run.
                        disconnectionTimer.cancel();
                    }
                }, 3000);
            }
        });
        disconnectCommand.setCommandAndPayLoad(new byte[]{CombinedServiceCommand.CLOSE_CONNECTION},new byte[]{ CombinedServiceValue.NORMAL_DISCONNECT});
        beaconConfigurationThread.addToQueue(disconnectCommand);
    }

    public byte[] getFirmwareData() {
        return firmwareData;
    }

    /**
     * Setting new file data also resets the state to Idle, which startFirmwareUpdate requires; it
     * must be called before execute, because updateFirmware needs non-empty data.
     */
    public void setFirmwareData(byte[] firmwareData) {
        this.firmwareData = firmwareData;
        this.firmwareUpdateState = FirmwareUpdateState.Idle;
    }
    //endregion
}
