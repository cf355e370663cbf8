/*
 * Holds one logged data stream: header fields read from a ByteBuffer, a Date derived from them,
 * and a list of decoded float samples, with Parcel support. The ByteBuffer constructor consumes
 * exactly 9 bytes: a 4-byte timestamp, a 3-byte interval, a type byte and an item size byte.
 * addEntryWithData then takes itemSize bytes per sample, rejects all-0xFF records, and passes the
 * rest to appendLogWithData, which decodes only temperature records.
 */
package com.bratavio.beeks.sdk.commands.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/*
uint32    timestamp;
int24_t   interval;
uint8    type;        //0x00: Temperature, 0x01: Light, 0x02: Motion
uint8    dataItemSize;
// The interpretation of following payload is based on the type field.
uint8    dataPayload[Y];
 */

public class DataLogEntry implements Parcelable {

    /**
     * A 24-bit value at most, built byte by byte in the ByteBuffer constructor.
     */
    private int interval;
    private int startups;
    private long timeStamp;
    private long timeOffset;
    private Date unixTime;
    private byte type;
    private byte itemSize;
    private List<Float> logs;

    public DataLogEntry () {
    }

    /**
     * The type byte is compared with these constants' ordinals, so their order matters:
     * TEMPERATURE must stay at ordinal 0.
     */
    public enum Type {
        TEMPERATURE("TEMPERATURE"),
        LIGHT(""),
        MOTION("MOTION");

        private final String value;
        public String getValue() {
            return value;
        }
        Type(String value) {
            this.value = value;
        }
    }

    public boolean addEntryWithData(ByteBuffer buf) {
        // A negative itemSize (a size byte above 127) or one larger than what remains returns
        // false without consuming any bytes.
        if (itemSize < 0 || itemSize > buf.remaining()) {
            return false;
        }
        byte[] subDadata = new byte[itemSize];
        buf.get(subDadata);
        byte invalidIndex;
        for (invalidIndex = 0; invalidIndex < itemSize; invalidIndex ++) {
            if (subDadata[invalidIndex] != -1) {
                break;
            }
        }
        // An all-0xFF record counts as empty: its bytes are consumed but nothing is appended. An
        // itemSize of 0 also lands here, because the loop never runs and 0 equals 0.
        if (invalidIndex == itemSize) {
            return false;
        }
        appendLogWithData(subDadata);

        return true;
    }

    public void appendLogWithData(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // Records of other types, or shorter than 2 bytes, are dropped without notice.
        if (this.type == Type.TEMPERATURE.ordinal() && buf.remaining() >= 2) {
            short temp = buf.getShort();
            // The raw value is a signed 16-bit count in steps of 0.0625. For example, 400 gives
            // 25.0 and is kept, while 1000 gives 62.5 and is dropped because only values strictly
            // between 0 and 60 are kept.
            float correctTemp = (float) (temp * 0.0625);
            if (correctTemp < 60 && correctTemp > 0) {
                // Entries built with the no-argument constructor have null logs until setLogs is
                // called, so this would throw for them.
                this.getLogs().add(correctTemp);
            }
        }
    }


    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getStartups() {
        return startups;
    }

    public void setStartups(int startups) {
        this.startups = startups;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Date getUnixTime() {
        return unixTime;
    }

    public void setUnixTime(Date unixTime) {
        this.unixTime = unixTime;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getItemSize() {
        return itemSize;
    }

    public void setItemSize(byte itemSize) {
        this.itemSize = itemSize;
    }

    public List<Float> getLogs() {
        return logs;
    }

    public void setLogs(List<Float> logs) {
        this.logs = logs;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public DataLogEntry(ByteBuffer buf, short dataOffset, long timeOffset) {
        logs = new ArrayList<>();
        this.timeOffset = timeOffset;

        // getInt is signed, so a raw value with the top bit set becomes a negative long here.
        timeStamp = (long) buf.getInt();
        byte[] interval = new byte[3];
        buf.get(interval);
        // The interval bytes are combined most significant first whatever the buffer's order, and
        // only the low 4 bits of the first byte count. For example, 01 02 03 gives 0x010203, which
        // is 66051.
        int flag = (interval[0] & 0xF) << 16;
        int high = (interval[1] & 0xFF) << 8;
        int low = (interval[2] & 0xFF);
        this.interval = flag | high | low;
        this.interval = this.interval & 0xFFFFFF;
        type = buf.get();
        itemSize = buf.get();
        // The Calendar instance only supplies a Date object. Date.setTime takes milliseconds, so
        // the sum timeStamp + timeOffset is read as milliseconds since the epoch.
        Date date = Calendar.getInstance().getTime();
        date.setTime(timeStamp + timeOffset);
        unixTime = date;
        Log.e("DataLogEntry", "timestamp:" + (timeStamp) + " interval:" + this.interval + " type:" + type + " itemSize:" + itemSize +" timeoffset:" + timeOffset);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.interval);
        dest.writeInt(this.startups);
        dest.writeLong(this.timeOffset);
        dest.writeLong(this.timeStamp);
        // -1 stands for a null unixTime, so a real time of -1 ms would come back as null.
        dest.writeLong(this.unixTime!=null?unixTime.getTime():-1);
        dest.writeByte(this.type);
        dest.writeByte(this.itemSize);
        dest.writeList(this.logs);
    }

    /**
     * Reads in write order, and the logs are read into a fresh list.
     */
    protected DataLogEntry(Parcel in) {
        this.interval = in.readInt();
        this.startups = in.readInt();
        this.timeOffset = in.readLong();
        this.timeStamp = in.readLong();
        long tmpUnixTime = in.readLong();
        this.unixTime = tmpUnixTime == -1 ? null : new Date(tmpUnixTime);
        this.type = in.readByte();
        this.itemSize = in.readByte();
        this.logs = new ArrayList<>();
        in.readList(this.logs, List.class.getClassLoader());
    }

    public static final Creator<DataLogEntry> CREATOR = new Creator<DataLogEntry>() {
        @Override
        public DataLogEntry createFromParcel(Parcel in) {
            return new DataLogEntry(in);
        }

        @Override
        public DataLogEntry[] newArray(int size) {
            return new DataLogEntry[size];
        }
    };
}
