/*
 * Parses a little-endian data-log blob into DataLogEntry objects and carries the result across
 * Parcels. The header holds a startup count, an uptime and an item count. For each item, a 2-byte
 * offset is read, and unless it is -1 the entry's 9-byte header follows. Sample records are then
 * taken one at a time for whichever entry has the earliest pending timestamp, and that timestamp
 * is advanced by the entry's interval. At the end, entries whose logs list is null are filtered
 * out.
 */
package com.bratavio.beeks.sdk.commands.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataLog implements Parcelable {


    private int startupCount;
    private long deviceToUnixTimeOffset;
    private List<DataLogEntry> entries = new ArrayList<>();

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected DataLog(Parcel in) {
        startupCount = in.readInt();
        deviceToUnixTimeOffset = in.readLong();
        entries = in.createTypedArrayList(DataLogEntry.CREATOR);
    }

    public static final Creator<DataLog> CREATOR = new Creator<DataLog>() {
        @Override
        public DataLog createFromParcel(Parcel in) {
            return new DataLog(in);
        }

        @Override
        public DataLog[] newArray(int size) {
            return new DataLog[size];
        }
    };

    public int getStartupCount() {
        return startupCount;
    }

    public long getDeviceToUnixTimeOffset() {
        return deviceToUnixTimeOffset;
    }

    public List<DataLogEntry> getEntries() {
        return entries;
    }

    public DataLog(byte[] data, int currentStartupIndex, long deviceTimeOffset) {
        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // With fewer than 9 bytes the object is left with startupCount 0, offset 0 and an empty
        // entry list.
        if (buf.remaining() < 9) {
            return;
        }

        startupCount = buf.getInt();

        int uptime = buf.getInt();

        int itemCount = buf.get() & 0xFF;

        Log.e("ItemCount",  "Item Count: " + itemCount);
        // An uptime of -1 uses the caller's offset only when currentStartupIndex equals the parsed
        // startupCount, and otherwise leaves the offset at 0. Any other uptime becomes the offset
        // itself.
        if (uptime == -1) {
            if (currentStartupIndex == startupCount) {
                deviceToUnixTimeOffset = deviceTimeOffset;
            }
        } else {
            deviceToUnixTimeOffset = uptime;
        }
        short[] dataOffset = new short[itemCount];
        long[] currTimestamps = new long[itemCount];
        DataLogEntry[] itemEntries = new DataLogEntry[itemCount];
        // Long.MAX_VALUE marks slots with no entry so that the minimum search below never picks
        // them.
        Arrays.fill(currTimestamps, Long.MAX_VALUE);
        for (int i = 0; i < itemCount; i ++) {
            if (buf.remaining() < 2) {
                break;
            }
            dataOffset[i] = buf.getShort();
            // An offset of -1 marks an absent item; its slot keeps a null entry and the sentinel
            // timestamp.
            if (dataOffset[i] != -1) {
                if (buf.remaining() < 9) {
                    break;
                }
                // The reduced offset is the value the merge loop later compares against
                // currOffset.
                dataOffset[i] -= 4;
                DataLogEntry entry = new DataLogEntry(buf, dataOffset[i], deviceToUnixTimeOffset);
                entries.add(entry);
                itemEntries[i] = entry;
                currTimestamps[i] = entry.getTimeStamp();
            }
        }

        // currOffset is counted arithmetically and does not move buf. With 3 items it starts at 9
        // + 3*2 = 15.
        int currOffset = 9 + itemCount * 2;
        while (currOffset < data.length) {
            // Because minTs starts at Integer.MAX_VALUE, sentinel slots and timestamps at or above
            // that value are never chosen. When nothing qualifies, minTsIndex stays -1 and the
            // loop ends.
            long minTs = Integer.MAX_VALUE;
            int minTsIndex = -1;
            for (int i = 0; i < itemCount; i ++) {
                if (currTimestamps[i] < minTs) {
                    minTsIndex = i;
                    minTs = currTimestamps[i];
                }
            }
            if (minTsIndex < 0){
                break;
            }
            // Reaching an entry's recorded offset counts 9 extra bytes before the sample.
            if (dataOffset[minTsIndex] == currOffset) {
                currOffset += 9;
            }
            DataLogEntry minEntry = itemEntries[minTsIndex];
            // Stops when the sample would run past the data or when addEntryWithData rejects it
            // because the record is too short or all 0xFF.
            if (currOffset + minEntry.getItemSize() > data.length || !minEntry.addEntryWithData(buf)) {
                break;
            }
            currOffset += minEntry.getItemSize();
            // For example, with timestamps 100 and 105 and interval 10 for both, the picks are 100
            // (to 110), 105 (to 115), then 110.
            currTimestamps[minTsIndex] += minEntry.getInterval();

        }
        // Filtering happens only when at least one entry has a non-null logs list; if none do, the
        // list is kept unchanged.
        int numItem = 0;
        for (DataLogEntry entry : entries) {

            if (entry.getLogs() != null) {
                numItem ++;
            }
        }
        if (numItem != 0) {
            // remove items with 'null' logs
            List<DataLogEntry> newEntries = new ArrayList<>();
            for (DataLogEntry entry : entries) {
                if (entry.getLogs() != null){
                    newEntries.add(entry);
                }
            }
            entries = newEntries;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the order the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(startupCount);
        dest.writeLong(deviceToUnixTimeOffset);
        dest.writeTypedList(entries);
    }
}
