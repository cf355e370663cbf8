/*
 * Downloads the beacon's data log through a chain of GenericCommand requests, in which each reply
 * callback queues the next request. execute reads the system time first, then the log info, and
 * then the log blocks in 16-byte chunks, appending each finished block to the logs field. When
 * reading ends, every non-null block becomes a DataLog built with the startup index and the clock
 * offset. The list is broadcast as READ_DATA_LOG and the command from startDataLog is queued. A
 * failure in either of the first two steps broadcasts a null list. logs is only ever appended to,
 * so running execute again on the same instance continues from the blocks already collected.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bratavio.beeks.sdk.commands.model.DataLog;
import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceCommand;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ReadDataLog extends Command {
    private Context mContext;
    private boolean getRequest = false;
    private String mBroadcastActionString;
    /**
     * Collects finished blocks across the recursive readDataLogWithIndex calls; entries may be
     * null.
     */
    private List<byte[]> logs= new ArrayList<>();
    private SystemTimeResponse systemTimeResponse;
    /**
     * Must be set before readDataLogWithIndex runs, because that method reads getLastBlock from it
     * on every call.
     */
    private DataLogInfoResponse dataLogInfoResponse;
    private DataLogResponse dataLogResponse;

    public ReadDataLog(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
        mContext = context;
        mBroadcastActionString = broadcastActionString;
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        // Nesting the callbacks enforces the order: time first, then info, then blocks.
        readSystemTime(new CallBack<SystemTimeResponse>() {
            @Override
            public void onSuccess(final SystemTimeResponse systemTimeResponse) {
                ReadDataLog.this.systemTimeResponse=systemTimeResponse;
                Log.e("SystemTime", "Response ok");
                readDataLogInfo(new CallBack<DataLogInfoResponse>() {
                    @Override
                    public void onSuccess(DataLogInfoResponse dataLogInfoResponse) {
                            ReadDataLog.this.dataLogInfoResponse = dataLogInfoResponse;
                            Log.e("DataLogInfo", "Response ok");
                            // Block reading starts at block 0, offset 0, with no partial data.
                            readDataLogWithIndex((byte) 0X00, (byte) 0X00, null, false, new CallBack<DataLogResponse>() {
                                @Override
                                public void onSuccess(DataLogResponse dataLogResponse) {
                                    ReadDataLog.this.dataLogResponse = dataLogResponse;
                                    Log.e("ReadDataLog", "done reading......");
                                    List<byte[]> logs = dataLogResponse.getLogs();
                                    ArrayList<DataLog> dataLogs = new ArrayList<>();

                                    for (byte[] data : logs) {
                                        // A null entry comes from a block that ended before any
                                        // chunk arrived, and it is skipped here.
                                        if(data!=null){
                                        DataLog dataLog = new DataLog(data,systemTimeResponse.currentStartupIndex,systemTimeResponse.getDt());
                                        dataLogs.add(dataLog);
                                        }
                                    }
                                    broadcastResponse(dataLogs);
                                    // Queued with no callback, so its reply is only logged.
                                    startDataLog(null);
                                }

                                @Override
                                public void onFailure() {
                                    Log.e("ReadDataLog", "Response fail");
                                    broadcastResponse(null);
                                }
                            });
                    }

                    @Override
                    public void onFailure() {
                        Log.e("DataLogInfo", "Response fail");
                        broadcastResponse(null);
                    }
                });
            }

            @Override
            public void onFailure() {
                Log.e("SystemTime", "Response fail");
                broadcastResponse(null);
            }
        });
    }

    /**
     * A null list sets RETURNING_COMMAND_CORRECT to false. The method also clears the wait flag,
     * so it ends every path of execute.
     */
    public void broadcastResponse(ArrayList<DataLog> dataLogs) {
        Intent intent = new Intent(broadcastActionString);
        intent.putExtra(BroadcastIntentKey.INTENT_TYPE, BroadcastIntentType.READ_DATA_LOG);
        intent.putExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, dataLogs!=null);
        intent.putParcelableArrayListExtra(BroadcastIntentKey.RETURNING_VALUE, dataLogs);
        intent.putExtra(BroadcastIntentKey.SET_OPERATION, (boolean) false);
        context.sendBroadcast(intent);
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }


    public void readSystemTime(final CallBack<SystemTimeResponse> cb) {

        GenericCommand genericCommand = new GenericCommand(beaconConfigurationThread, context, broadcastActionString, true, true, new CommandCallback() {

            @Override
            public void onCommandDone(byte[] value, int status) {
                // The reply must be at least 17 bytes long. It is read little-endian as one type
                // byte, an 8-byte beacon time and a 4-byte startup index.
                if(value != null && value.length >= 17) {
                    ByteBuffer b = ByteBuffer.wrap(value);
                    // big-endian by default
                    b.order(ByteOrder.LITTLE_ENDIAN);
                    long beaconTime;
                    b.get(); // skip the message type byte


                    beaconTime = b.getLong();

                    int currentStartupIndex = 0;
                    if(value.length > 9) {
                        currentStartupIndex = b.getInt();
                    }
                    long tsLong = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                    // The offset is the phone's time in seconds minus the beacon's value; for
                    // example, phone 1000 and beacon 400 give a dt of 600.
                    long dt = tsLong - beaconTime;
                    Log.e("SystemTime", dt + " currentStartupIndex:" + currentStartupIndex + " beacontime:" + beaconTime + " timestamp:" + tsLong);
                    if(cb != null) {
                        cb.onSuccess(new SystemTimeResponse(beaconTime, currentStartupIndex, dt));
                    }

                }else{
                    Log.e("SystemTime", "Error reading teh time");
                    if(cb != null) {
                        cb.onFailure();
                    }
                }
            }
        });
        // The request consists of the SYSTEM_TIME command with a null payload.
        genericCommand.setCommandAndPayLoad(new byte[] {CombinedServiceCommand.SYSTEM_TIME}, null);
        beaconConfigurationThread.addToQueue(genericCommand);

    }


    public void readDataLogInfo(final CallBack<DataLogInfoResponse> cb) {
        GenericCommand genericCommand = new GenericCommand(beaconConfigurationThread, context, broadcastActionString, true, true, new CommandCallback() {
            @Override
            public void onCommandDone(byte[] value, int status) {
                if(value != null) {
                    Log.e("logInfo?", EncryptUtilis.b2hexString(value,0, value.length, ""));
                }

                // The reply needs at least 6 bytes: two skipped header bytes, a little-endian
                // short version, and one byte each for numberOfBlocks and lastBlock.
                if(value != null && value.length >= 6) {

                    ByteBuffer b = ByteBuffer.wrap(value);
                    // big-endian by default
                    b.order(ByteOrder.LITTLE_ENDIAN);
                    b.getShort(); // skip the two header bytes
                    short version = b.getShort();
                    byte numberOfBlocks = b.get();
                    byte lastBlock = b.get();
                    Log.e("readLog?", "Version:"+ version +" numberOfBlocks:"+ numberOfBlocks+" lastBlock:" + lastBlock);
                    if(cb != null) {
                        cb.onSuccess(new DataLogInfoResponse(version, numberOfBlocks, lastBlock));
                    }
                }else{
                    Log.e("readLog?", "Error: true");
                    if(cb != null) {
                        cb.onFailure();
                    }
                }
            }
        });
        // The request is an empty command array with the one-byte payload 1.
        genericCommand.setCommandAndPayLoad(new byte[] {}, new byte[] {1});
        beaconConfigurationThread.addToQueue(genericCommand);
    }

    /**
     * Reads one 16-byte chunk per call and recurses from the reply callback, so only one request
     * is queued at a time. currentData carries the partial block between calls.
     */
    public void readDataLogWithIndex(final byte readIndex, final byte offset, final byte[] currentData, final boolean finish, final CallBack<DataLogResponse> cb) {

        Log.e("Reading", "index:"+readIndex +" , offset:"+offset);
        // Masking reads lastBlock as unsigned. Reading stops once logs holds lastBlock+1 entries:
        // with lastBlock 2, blocks 0, 1 and 2 are read and the check 2 < 3 then ends the loop.
        if(finish || dataLogInfoResponse.getLastBlock() == (byte) 0xFF // 0xFF: the log has no page
                || (dataLogInfoResponse.getLastBlock() & 0xFF) < logs.size()) {
            Log.e("Read?", "Read done.................... Logs size:"+ logs.size() + " last block:"+ dataLogInfoResponse.getLastBlock());
            if(cb != null) {
                cb.onSuccess(new DataLogResponse(logs));
            }
            return;
        }
        byte nReadIndex = readIndex;
        byte nOffset = offset;

        // a full block has been read, move on to the next one
        if(offset == (byte)0xF0) {
            nOffset = (byte) 0x00;
            nReadIndex ++;
            logs.add(currentData);
            // This recursion queues no command; it only stores the block and moves to the next
            // index.
            readDataLogWithIndex(nReadIndex, nOffset, null, false, cb);
            return;
        }

        // The body holds the opcode, block index and offset; the 0x10 matches the 16-byte offset
        // step.
        byte[] MSG_BODY = new byte[]{ CombinedServiceCommand.DATA_LOG_READ, nReadIndex, nOffset, (byte) 0x10 };

        // Final copies are needed because the anonymous callback below captures them.
        final byte finalNReadIndex = nReadIndex;
        final byte finalNOffset = nOffset;
        GenericCommand genericCommand = new GenericCommand(beaconConfigurationThread, context, broadcastActionString, true, true, new CommandCallback() {
            @Override
            public void onCommandDone(byte[] value, int status) {
                if(value != null && value.length >= 3) {
                    byte nReadIndex = finalNReadIndex;
                    byte nOffset = finalNOffset;
                    byte[] finalData = currentData;

                        ByteBuffer b = ByteBuffer.wrap(value);

                        // The first two reply bytes are skipped, and the third is read as a flag.
                        b.get();
                        b.get();
                        byte flag = b.get();
                        // A 3-byte reply carries no data. A flag of 0xF0 or above ends the whole
                        // read; otherwise the current block, possibly null, is stored and the next
                        // index starts at offset 0.
                        if (value.length == 3) {
                            if ((flag & 0xFF) >= 0xF0) {
                                readDataLogWithIndex((byte) 0, (byte) 0, null, true, cb);
                            } else {
                                logs.add(currentData);
                                finalData = null;
                                nReadIndex++;
                                readDataLogWithIndex(nReadIndex, (byte) 0, finalData, false, cb);
                            }

                        }else if(value.length <= 3){
                            readDataLogWithIndex((byte) 0, (byte) 0, null, true, cb);
                        }else{
                            // The data after the 3-byte header is appended to the partial block;
                            // at this point finalData is the same array as currentData.
                            byte[] dataLogData = Arrays.copyOfRange(value, 3, value.length);
                            if (currentData != null) {
                                byte[] tmpData = new byte[dataLogData.length + finalData.length];
                                System.arraycopy(finalData, 0, tmpData, 0, finalData.length);
                                System.arraycopy(dataLogData, 0, tmpData, finalData.length, dataLogData.length);
                                finalData = tmpData;

                            } else {
                                finalData = dataLogData;
                            }
                            nOffset += 16;
                            readDataLogWithIndex(nReadIndex, nOffset, finalData, false, cb);
                        }




                }else{
                    // A null or short reply also ends the read, and whatever was collected is
                    // still reported as success.
                    Log.e("read?", "no data log to read");
                    readDataLogWithIndex((byte) 0, (byte) 0, null, true, cb);
                }
            }
        });
        genericCommand.setCommandAndPayLoad(new byte[] {CombinedServiceCommand.DATA_LOG}, MSG_BODY);
        beaconConfigurationThread.addToQueue(genericCommand);
    }

    /**
     * Sends the DATA_LOG command with an empty payload and passes the reply to callBack without
     * checking it, even when it is null.
     */
    public void clearDataLog(final CallBack<byte[]> callBack) {
        GenericCommand genericCommand = new GenericCommand(beaconConfigurationThread, context, broadcastActionString, true, true, new CommandCallback() {
            @Override
            public void onCommandDone(byte[] value, int status) {
                if(value != null) {
                    Log.e("cleared?", EncryptUtilis.b2hexString(value,0, value.length, ""));
                }


                if(callBack != null) {
                    callBack.onSuccess(value);
                }
            }
        });
        genericCommand.setCommandAndPayLoad(new byte[] {CombinedServiceCommand.DATA_LOG}, new byte[] {});
        beaconConfigurationThread.addToQueue(genericCommand);


    }



    /**
     * Builds the same command and payload as readDataLogInfo; the reply is logged and always
     * passed to onSuccess, even when null.
     */
    public void startDataLog(final CallBack<byte[]> callBack) {
        GenericCommand genericCommand = new GenericCommand(beaconConfigurationThread, context, broadcastActionString, true, true, new CommandCallback() {
            @Override
            public void onCommandDone(byte[] value, int status) {
                if(value != null) {
                    Log.e("started?", EncryptUtilis.b2hexString(value,0, value.length, ""));
                }
                if(callBack != null) {
                    callBack.onSuccess(value);
                }
            }
        });
        genericCommand.setCommandAndPayLoad(new byte[] {}, new byte[] {1});
        beaconConfigurationThread.addToQueue(genericCommand);
    }




    public void setGetRequestMode(boolean getRequestMode) {
        this.getRequest = getRequestMode;
    }

    /**
     * Result of readSystemTime; execute reads currentStartupIndex and dt from it when it builds
     * each DataLog.
     */
    private class SystemTimeResponse{
        private long beaconTime;
        private int currentStartupIndex;
        private long dt;

        public SystemTimeResponse(long beaconTime,int currentStartupIndex,long dt){
            this.beaconTime=beaconTime;
            this.currentStartupIndex=currentStartupIndex;
            this.dt=dt;
        }

        public long getBeaconTime() {
            return beaconTime;
        }

        public void setBeaconTime(long beaconTime) {
            this.beaconTime = beaconTime;
        }

        public int getCurrentStartupIndex() {
            return currentStartupIndex;
        }

        public void setCurrentStartupIndex(int currentStartupIndex) {
            this.currentStartupIndex = currentStartupIndex;
        }

        public long getDt() {
            return dt;
        }

        public void setDt(long dt) {
            this.dt = dt;
        }
    }





    /**
     * Result of readDataLogInfo; readDataLogWithIndex uses only lastBlock.
     */
    private class DataLogInfoResponse{
        private short version;
        private byte numberOfBlocks;
        private byte lastBlock;

        public DataLogInfoResponse(short version,byte numberOfBlocks,byte lastBlock){
            this.version=version;
            this.numberOfBlocks=numberOfBlocks;
            this.lastBlock=lastBlock;

        }

        public short getVersion() {
            return version;
        }

        public void setVersion(short version) {
            this.version = version;
        }

        public byte getNumberOfBlocks() {
            return numberOfBlocks;
        }

        public void setNumberOfBlocks(byte numberOfBlocks) {
            this.numberOfBlocks = numberOfBlocks;
        }

        public byte getLastBlock() {
            return lastBlock;
        }

        public void setLastBlock(byte lastBlock) {
            this.lastBlock = lastBlock;
        }
    }




    private class DataLogResponse{
        private List<byte[]> logs;

        /**
         * Wraps the list it is given; readDataLogWithIndex passes the logs field itself, not a
         * copy.
         */
        public DataLogResponse(List<byte[]> logs){
            this.logs=logs;
        }

        public List<byte[]> getLogs() {
            return logs;
        }

        public void setLogs(List<byte[]> logs) {
            this.logs = logs;
        }
    }
    /**
     * readDataLogWithIndex only ever calls onSuccess, so finishing early is indistinguishable from
     * a complete read.
     */
    private interface CallBack<T> {
        void onSuccess(T object);
        void onFailure();
    }
}
