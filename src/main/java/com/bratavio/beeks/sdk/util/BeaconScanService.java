/*
 * Runs a bound Android service that scans Bluetooth LE advertisements, classifies each scan record
 * into a beacon type, filters it through a rule manager and reports found beacons and
 * signal-strength changes to registered remote callbacks. Clients drive it through the binder
 * stub: startScan posts a runnable on a handler, and that runnable starts either the pre-Lollipop
 * adapter scan or the Lollipop scanner; stopScan sets a shared stop flag and then stops the scan.
 * Both scan callbacks take the same path: getBeaconType, buildBeacon, then a lookup in the
 * found-beacon map to choose between a first-found notification and an update. The rule setters,
 * revalidation, removal and expiry calls all work on that same map and rule manager.
 */
package com.bratavio.beeks.sdk.util;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bratavio.beeks.sdk.IBeaconCallBack;
import com.bratavio.beeks.sdk.IBeaconScanService;
import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beeks.sdk.domainobjects.Eddystone;
import com.bratavio.beeks.sdk.domainobjects.EddystoneTLMBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneUIDBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;
import com.bratavio.beeks.sdk.domainobjects.IBeacon;
import com.bratavio.beeks.sdk.domainobjects.MotionBeacon;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;
import com.bratavio.beeks.sdk.domainobjects.ScanRuleManager;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BeaconScanService extends Service {

    private static String TAG = BeaconScanService.class.getSimpleName();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the service; both scan runnables run there, later than the binder call that posted them.
     */
    private Handler mScanHandler = new Handler();
    /**
     * Nothing ever adds to this list, so the Lollipop scanner reports every advertisement and all
     * classification happens in getBeaconType.
     */
    private List<ScanFilter> mScanFilters = new ArrayList<ScanFilter>();
    /**
     * Rebuilt in startScanningForBeacons before mScanRunnable is posted, so it is set by the time
     * the runnable reads it.
     */
    private ScanSettings mScanSettings;
    /**
     * Created lazily in three places but kept as one instance, because Android's stopScan matches
     * the ScanCallback object given to startScan; a different callback would not stop the running
     * scan.
     */
    private NonDeprecated mNonDeprecated;
    private ScanRuleManager mScanRules = new ScanRuleManager();
    /**
     * Binder threads add callbacks while scan callbacks iterate the list; copy-on-write iteration
     * sees a snapshot and cannot throw ConcurrentModificationException.
     */
    private List<IBeaconCallBack> mCallbacks = new CopyOnWriteArrayList<IBeaconCallBack>();
    /**
     * Keyed by device address, then by beacon type, holding the latest beacon, so one device
     * advertising, for example, both an Eddystone UID and a TLM frame keeps two entries. Whether
     * an address and type pair is present decides between the new and update paths.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<BeaconType, Beacon>> mFoundBeacons = new ConcurrentHashMap<String, ConcurrentHashMap<BeaconType, Beacon>>();

    /**
     * Cleared by startScan, set by stopScan and onDestroy, and read by both runnables when they
     * finally run.
     */
    private boolean mStopScan = false;
    /**
     * These methods are called on binder threads, concurrently with the scan callbacks, which is
     * why the shared collections are concurrent ones.
     */
    private final IBeaconScanService.Stub mBinder = new IBeaconScanService.Stub() {
        @Override
        public void startScan() throws RemoteException {
            mStopScan = false;
            startScanningForBeacons();
        }

        @Override
        public void stopScan() throws RemoteException {
            // Set so that a scan runnable still pending from a start does not start scanning.
            mStopScan = true;
            stopScaning();
        }

        @Override
        public void setScanTypeRules(Map rules) throws RemoteException {
            // Each rule setter copies the incoming map into a new ConcurrentHashMap before handing
            // it over; that constructor throws NullPointerException for a null map or for any null
            // key or value.
            ConcurrentHashMap<Object, Object> scanTypeRules = new ConcurrentHashMap<Object, Object>(rules);
            mScanRules.setScanTypeRules(scanTypeRules);
        }


        @Override
        public void setScanRssiRules(Map rules) throws RemoteException {
            ConcurrentHashMap<Object, Object> scanningRssiRules = new ConcurrentHashMap<Object, Object>(rules);
            mScanRules.setScanRssiRules(scanningRssiRules);
        }

        @Override
        public void setScanUrlRules(Map rules) throws RemoteException {
            ConcurrentHashMap<Object, Object> eddystoneUrlRules = new ConcurrentHashMap<Object, Object>(rules);
            mScanRules.setUrlRules(eddystoneUrlRules);
        }

        @Override
        public void setScanIBeaconUuidRules(Map rules) throws RemoteException {
            ConcurrentHashMap<Object, Object> iBeaconUuidRules = new ConcurrentHashMap<Object, Object>(rules);
            mScanRules.setIBeaconUuidRules(iBeaconUuidRules);
        }

        @Override
        public void setScanEddystoneUidBeaconRules(Map rules) throws RemoteException {
            ConcurrentHashMap<Object, Object> eddystoneUidRules = new ConcurrentHashMap<Object, Object>(rules);
            mScanRules.setEddystoneUidRules(eddystoneUidRules);
        }

        @Override
        public void setScanTemperatureRules(Map rules) throws RemoteException {
            ConcurrentHashMap<Object, Object> temperatureRules = new ConcurrentHashMap<Object, Object>(rules);
            mScanRules.setTemperatureRules(temperatureRules);
        }

        @Override
        public void setScanSidRules(Map rules) throws RemoteException {
            ConcurrentHashMap<Object, Object> sidRules = new ConcurrentHashMap<Object, Object>(rules);
            mScanRules.setSidRules(sidRules);
        }

        @Override
        public void setScanRangeRules(Map rules) {
            ConcurrentHashMap<Object, Object> rangeRules = new ConcurrentHashMap<Object, Object>(rules);
            mScanRules.setRangeRules(rangeRules);
        }

        @Override
        public void revalidateBeacons() throws RemoteException {
            // ConcurrentHashMap iterators are weakly consistent, so removing entries while
            // iterating does not throw. An address whose types are all removed keeps an empty
            // inner map, and the next advertisement from it takes the new-beacon path again.
            for (Map.Entry<String, ConcurrentHashMap<BeaconType, Beacon>> entryAddress : mFoundBeacons.entrySet()) {
                    ConcurrentHashMap<BeaconType, Beacon> beacons = entryAddress.getValue();
                    for (Map.Entry<BeaconType, Beacon> entryBeacons : beacons.entrySet()) {
                        // A null result from the rule manager means the beacon no longer passes
                        // the current rules.
                        Beacon beacon = mScanRules.isStillAllowedBeacon(entryBeacons.getValue());
                        if (beacon == null) {
                            beacons.remove(entryBeacons.getKey());
                        }
                    }
            }
        }

        @Override
        public void removeDeadBeacon(Beacon beacon) throws RemoteException {
            // Only the one type entry is removed; the address key and any other types from that
            // device stay stored.
            if (mFoundBeacons.containsKey(beacon.getDevice().getAddress()))
                mFoundBeacons.get(beacon.getDevice().getAddress()).remove(beacon.getBeaconType());
        }


        @Override
        public void expireBeacons(long lastseen) throws RemoteException {
            // The first pass collects every address that has at least one beacon seen longer ago
            // than lastseen; the second pass removes the whole address, so one stale type drops
            // all types of that device. The HashMap serves only as a set of addresses.
            HashMap<String, String> expirelist = new HashMap<String, String>();
            for (Map.Entry<String, ConcurrentHashMap<BeaconType, Beacon>> entryAddress : mFoundBeacons.entrySet()) {
                ConcurrentHashMap<BeaconType, Beacon> beacons = entryAddress.getValue();
                for (Map.Entry<BeaconType, Beacon> entryBeacons : beacons.entrySet()) {
                    Beacon b = entryBeacons.getValue();

                    if (b != null && b.getTimeSinceLastSeen() > lastseen && !expirelist.containsKey(b.getDevice().getAddress())) {
                        expirelist.put(b.getDevice().getAddress(), b.getDevice().getAddress());
                    }
                }
            }
            Iterator itExpire = expirelist.keySet().iterator();
            while (itExpire.hasNext()) {
                String mac = (String) itExpire.next();
                Log.e(TAG, "Expire: " + mac);
                mFoundBeacons.remove(mac);
            }
        }

        @Override
        public void setCallback(IBeaconCallBack callback) throws RemoteException {
            // Callbacks are appended without a duplicate check, so registering the same callback
            // twice gives it every notification twice.
            mCallbacks.add(callback);
        }
    };

    private Runnable mScanRunnableDeprecated = new Runnable() {
        @Override
        public void run() {
            // This runs later on the handler, so the adapter state and the stop flag are checked
            // again at run time rather than trusted from when it was posted.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && !mStopScan)
                mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e("Unbind", "Service unbinded");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // The flag is set before stopping, so a scan runnable still queued on the handler does
        // nothing after the service is destroyed.
        mStopScan = true;
        stopScaning();
        super.onDestroy();
    }

    private void logKeys() {
        for (Map.Entry<String, ConcurrentHashMap<BeaconType, Beacon>> entry : mFoundBeacons.entrySet()) {
        }

    }

    /**
     * Used only on API 18 to 20. Unlike the Lollipop callback it does not skip records of unknown
     * type; any exception raised while classifying, building or looking up is swallowed by the
     * empty catch, and nothing is reported for that advertisement.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                BeaconType beaconType = getBeaconType(scanRecord);
                Beacon beacon = buildBeacon(beaconType, device, rssi, scanRecord);
                // With no stored beacon for this address and type, a beacon that passes the rules
                // is stored and reported as new. Otherwise the freshly built beacon is used only
                // for the rule check, and just the RSSI of the stored beacon is updated.
                if (getFoundBeaconIfExists(device.getAddress(), beaconType) == null) {
                    if (mScanRules.isAllowedBeacon(beacon))
                        notifyFoundDevice(beacon, beaconType, true);
                } else if (device != null) {
                    String macAddress = device.getAddress();
                    if (macAddress != null) {
                        if (mScanRules.isAllowedBeacon(beacon))
                            notifyUpdateDevice(device.getAddress(), beaconType, rssi);
                    }
                }
            } catch(Exception e){}
        }
    };

    private Runnable mScanRunnable = new Runnable() {
        private boolean mIsScanning = false;

        @Override
        public void run() {
            if (!mStopScan) {
                // Takes the scanner from the default adapter rather than from mBluetoothAdapter.
                BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                if (mNonDeprecated == null)
                    mNonDeprecated = new NonDeprecated();

                // Uses the empty filter list and the low-latency settings built in
                // startScanningForBeacons, with the callback that stopScaning later passes to
                // stopScan.
                scanner.startScan(mScanFilters, mScanSettings, mNonDeprecated.getScanCallback());
            }
        }
    };

    /**
     * Returns null when either the address or the type is absent. A null beaconType makes
     * ConcurrentHashMap.containsKey throw NullPointerException once the address is stored.
     */
    private Beacon getFoundBeaconIfExists(String address, BeaconType beaconType) {
        Beacon beacon = null;
        if (mFoundBeacons.containsKey(address)) {
            ConcurrentHashMap<BeaconType, Beacon> beacons = mFoundBeacons.get(address);
            if (beacons.containsKey(beaconType)) {
                beacon = beacons.get(beaconType);
            }
        }
        return beacon;
    }

    /**
     * Fills a base Beacon with the raw RSSI, record and device, then wraps it in the subclass
     * whose constructor takes that base. It returns null for a null type and for
     * CONFIGURABLE_BEACON, which has no case here.
     */
    private Beacon buildBeacon(BeaconType beaconType, BluetoothDevice device, int rssi, byte[] scanRecord) {
        Beacon beacon = new Beacon();
        beacon.setRssi(rssi);
        beacon.setScanRecord(scanRecord);
        beacon.setDevice(device);

        if (beaconType != null) {
            beacon.setBeaconType(beaconType);
            switch (beaconType) {
                case I_BEACON:
                    IBeacon iBeacon = new IBeacon(beacon);
                    return iBeacon;
                case S_BEACON:
                    SBeacon sBeacon = new SBeacon(beacon);
                    return sBeacon;
                case EDDYSTONE_UID_BEACON:
                    EddystoneUIDBeacon eddystoneUIDBeacon = new EddystoneUIDBeacon(beacon);
                    return eddystoneUIDBeacon;
                case EDDYSTONE_TLM_BEACON:
                    EddystoneTLMBeacon eddystoneTLMBeacon = new EddystoneTLMBeacon(beacon);
                    return eddystoneTLMBeacon;
                case EDDYSTONE_URL_BEACON:
                    EddystoneURLBeacon eddystoneURLBeacon = new EddystoneURLBeacon(beacon);
                    return eddystoneURLBeacon;
                case EDDYSTONE:
                    Eddystone eddystone = new Eddystone(beacon);
                    // Only this case sets the RSSI on the wrapper itself.
                    eddystone.setRssi(rssi);
                    return eddystone;
                case MOTION:
                    MotionBeacon motionBeacon = new MotionBeacon(beacon);
                    return motionBeacon;
            }
        }
        return null;
    }

    /**
     * When isNew is true the beacon is stored first, either into the existing inner map for its
     * address or into a fresh one. With isNew false nothing is stored, and the beacon is only
     * announced again.
     */
    private void notifyFoundDevice(Beacon beacon, BeaconType type, boolean isNew) {
            if (isNew || beacon != null) {
                if (mFoundBeacons.containsKey(beacon.getDevice().getAddress()) && isNew) {
                    mFoundBeacons.get(beacon.getDevice().getAddress()).put(beacon.getBeaconType(), beacon);
                } else if (isNew) {
                    ConcurrentHashMap<BeaconType, Beacon> beaconHash = new ConcurrentHashMap<BeaconType, Beacon>();
                    beaconHash.put(type, beacon);
                    mFoundBeacons.put(beacon.getDevice().getAddress(), beaconHash);
                }

                for (IBeaconCallBack callback : mCallbacks) {
                    if (beacon != null) {
                        try {

                            // Each cast relies on buildBeacon having created the subclass matching
                            // the type. Only RemoteException is caught, so a failure in one client
                            // is printed and the loop goes on to the next callback.
                            if (type != null) {
                                switch (type) {
                                    case I_BEACON:
                                        callback.foundIDevice((IBeacon) beacon, isNew);
                                        break;
                                    case S_BEACON:
                                        callback.foundSBeaconDevice((SBeacon) beacon, isNew);
                                        break;
                                    case EDDYSTONE_UID_BEACON:
                                        callback.foundEddystoneUIDBeaconDevice((EddystoneUIDBeacon) beacon, isNew);
                                        break;
                                    case EDDYSTONE_TLM_BEACON:
                                        callback.foundEddystoneTLMBeaconBeaconDevice((EddystoneTLMBeacon) beacon, isNew);
                                        break;
                                    case EDDYSTONE_URL_BEACON:
                                        callback.foundEddystoneURLBeaconDevice((EddystoneURLBeacon) beacon, isNew);
                                        break;
                                    case EDDYSTONE:
                                        callback.foundEddystoneBeaconDevice((Eddystone) beacon, isNew);
                                        break;
                                    case MOTION:
                                        callback.foundMotionBeaconDevice((MotionBeacon) beacon, isNew);
                                        break;
                                    case CONFIGURABLE_BEACON:
                                        callback.foundConfigurableBeaconDevice((ConfigurableBeacon) beacon, isNew);
                                        break;
                                }
                            } else {
                                // A null type falls back to the generic foundDevice notification.
                                callback.foundDevice(beacon, isNew);
                            }

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

    }

    private void removeUnseenBeacons() {
        for (Map.Entry<String, ConcurrentHashMap<BeaconType, Beacon>> entryAddress : mFoundBeacons.entrySet()) {
            Log.e("Beacon", "Address:" + entryAddress.getKey());
            ConcurrentHashMap<BeaconType, Beacon> beacons = entryAddress.getValue();
            for (Map.Entry<BeaconType, Beacon> entryBeacons : beacons.entrySet()) {
                long lastSeen = TimeUnit.SECONDS.convert(System.currentTimeMillis() - entryBeacons.getValue().getLastSeen(), TimeUnit.MILLISECONDS);
                Log.e("BeforeLS", "last Seen:" + entryAddress.getKey());
                if (lastSeen >= 30) {
                    Log.e("LastSeen", "last Seen:" + entryAddress.getKey());
                    mFoundBeacons.remove(entryAddress.getKey());
                    break;
                }
            }
        }
    }

    /**
     * The stored beacon's RSSI is changed in place, so the map entry itself holds the new value.
     * Each callback then receives two calls per update: the found notification with isNew false,
     * then updateRssi with the value just stored.
     */
    private void notifyUpdateDevice(String address, BeaconType beaconType, int rssi) {
        if (mFoundBeacons.containsKey(address)) {
            if (mFoundBeacons.get(address).containsKey(beaconType)) {
                Beacon beacon = mFoundBeacons.get(address).get(beaconType);
                beacon.setRssi(rssi);
                notifyFoundDevice(beacon, beaconType, false);
                for (IBeaconCallBack callback : mCallbacks) {
                    try {
                        callback.updateRssi(address, beaconType, mFoundBeacons.get(address).get(beaconType).getRssi());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Holds a single ScanCallback, so the scans started in mScanRunnable and stopped in
     * stopScaning share one callback object.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class NonDeprecated {

        private ScanCallback mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                try {
                    // Records of unknown type are skipped here before any beacon is built; any
                    // exception in this method is swallowed.
                    BeaconType beaconType = getBeaconType(result.getScanRecord().getBytes());
                    if (beaconType != null) {
                        Beacon beacon = buildBeacon(beaconType, result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                        if (getFoundBeaconIfExists(result.getDevice().getAddress(), beaconType) == null) {
                            if (mScanRules.isAllowedBeacon(beacon))
                                notifyFoundDevice(beacon, beaconType, true);
                        } else if (result != null) {
                            int rssi = result.getRssi();
                            BluetoothDevice device = result.getDevice();
                            if (device != null) {
                                String macAddress = device.getAddress();
                                if (macAddress != null) {
                                    if (mScanRules.isAllowedBeacon(beacon))
                                        notifyUpdateDevice(macAddress, beaconType, rssi);
                                }

                            }

                        }
                    }
                } catch(Exception e){}
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Scan failures are only passed to the superclass; no client callback hears of
                // them.
                super.onScanFailed(errorCode);
            }
        };

        public ScanCallback getScanCallback() {
            return mScanCallback;
        }
    }

    /**
     * Checks run in a fixed order and the first match wins. S_BEACON is tested against each AD
     * structure payload, using the byte-reversed form of its type string, because BLE carries UUID
     * bytes least significant first. iBeacon, Eddystone and motion are then tested as substrings
     * of the whole record's hex. An unmatched record is logged at debug level and gives null.
     */
    private BeaconType getBeaconType(byte[] scanRecord) {
        String hexScanRecord = Beacon.bytesToHex(scanRecord);

        ArrayList<String> serviceUuids = getServiceData(scanRecord);
        String reverseSBeacon = reverseOrder(BeaconType.S_BEACON.getStringType());

        for (String data : serviceUuids) {
            if (containsString(data, reverseSBeacon)) {
                return BeaconType.S_BEACON;
            }
        }

        if (containsString(hexScanRecord, BeaconType.I_BEACON.getStringType()))
            return BeaconType.I_BEACON;
        else if (containsString(hexScanRecord, BeaconType.EDDYSTONE.getStringType())) {
            ByteBuffer buffer = ByteBuffer.wrap(scanRecord);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte frameTypeHeader1 = buffer.get(7);
            byte frameTypeHeader2 = buffer.get(8);
            // The frame type is read from absolute index 11 of the raw record, so it assumes the
            // Eddystone service data sits at a fixed position; a record shorter than 12 bytes
            // throws IndexOutOfBoundsException.
            byte frameType = buffer.get(11);

            // Eddystone frame types: 0x00 UID, 0x10 URL, 0x20 TLM
            switch (frameType) {
                case 0x00:
                    return BeaconType.EDDYSTONE_UID_BEACON;
                case 0x10:
                    return BeaconType.EDDYSTONE_URL_BEACON;
                case 0x20:
                    return BeaconType.EDDYSTONE_TLM_BEACON;
                default:
                    return BeaconType.EDDYSTONE;
            }
        } else if (containsString(hexScanRecord, BeaconType.MOTION.getStringType()))
            return BeaconType.MOTION;
        else {
            Log.d("ScanRecord", EncryptUtilis.b2hexString(scanRecord, 0, scanRecord.length, ",0x"));
            return null;
        }
    }

    /**
     * Strips spaces and dashes, lowercases, then reverses the order of two-digit pairs: "0A-1B 2C"
     * becomes "0a1b2c", and i steps 4, 2, 0 to give "2c1b0a". For an odd length the first
     * character is dropped: "abcde" gives "de" + "bc".
     */
    private String reverseOrder(String str) {
        String reverse = "";
        str = str.replace(" ", "").toLowerCase();
        str = str.replace("-", "");
        for (int i = str.length() - 2; i >= 0; i = i - 2)
            reverse += str.substring(i, i + 2);
        return reverse;
    }

    /**
     * Case-insensitive substring test that ignores spaces and dashes on both sides, so "AB-CD EF"
     * contains "cdef".
     */
    private boolean containsString(String str1, String str2) {
        str1 = str1.replace(" ", "");
        str1 = str1.toLowerCase();

        str2 = str2.replace(" ", "");
        str2 = str2.toLowerCase();

        return str1.replace("-", "").contains(str2.replace("-", ""));
    }

    /**
     * Walks the AD structures of an advertisement, each made of a length byte, a type byte and
     * length-1 data bytes, and collects the hex of every structure's data, whatever its type. For
     * example, bytes 03 16 AA BB give "aabb"-style hex for AA BB and move index to 4. The walk
     * stops at a zero length, a zero type or the end of the array.
     */
    private static ArrayList<String> getServiceData(byte[] scanRecord) {
        ArrayList<String> records = new ArrayList<String>();
        int index = 0;
        while (index < scanRecord.length) {
            // Bytes are signed, so a length byte above 0x7F becomes negative and the copyOfRange
            // call below throws IllegalArgumentException.
            int length = scanRecord[index++];
            //Zero value indicates that we are done with the record now
            if (length == 0) break;

            int type = scanRecord[index];
            //if the type is zero, then we are past the significant section of the data,
            // and we are thus done
            if (type == 0) break;

            // The range starts after the type byte. A length that runs past the end of the array
            // is zero-padded by Arrays.copyOfRange rather than rejected.
            byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);
            records.add(Beacon.bytesToHex(data));
            //move the pointer to the beginning of the next record
            index += length;
        }
        return records;
    }

    /**
     * Refreshes mBluetoothManager and mBluetoothAdapter as a side effect. When Bluetooth is off,
     * every callback is told before false is returned.
     */
    protected boolean isBluetoothAvailable() {
        boolean available = false;
        // If the system returns no manager, the adapter fields keep their earlier values and
        // available stays false.
        mBluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
                available = true;
            else
                available = false;
        }

        if (!available)
            for (IBeaconCallBack callback : mCallbacks) {
                try {
                    callback.bluetoothIsNotEnabled();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        return available;
    }

    /**
     * Only API 18 and later start anything; below that the method returns silently after the
     * Bluetooth check. The scan itself starts asynchronously when the posted runnable runs, which
     * checks the stop flag again.
     */
    private void startScanningForBeacons() {
        if (isBluetoothAvailable()) {
            // The same manager is shared with the BeaconConfigurationHelper singleton.
            BeaconConfigurationHelper.getInstance().setBluetoothManager(mBluetoothManager);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
                    mScanHandler.post(mScanRunnableDeprecated);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mNonDeprecated == null)
                    mNonDeprecated = new NonDeprecated();

                // The settings are rebuilt on every start and use low-latency mode, the
                // highest-duty-cycle scan mode.
                ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                mScanSettings = scanSettingsBuilder.build();

                mScanHandler.post(mScanRunnable);
            }
        }
    }

    /**
     * Stops synchronously, using the same callback object that started the scan. When Bluetooth is
     * off nothing is stopped, and every callback is told bluetoothIsNotEnabled through
     * isBluetoothAvailable.
     */
    private void stopScaning() {
        if (isBluetoothAvailable()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                if (mNonDeprecated == null)
                    mNonDeprecated = new NonDeprecated();
                scanner.stopScan(mNonDeprecated.getScanCallback());
            }
        }
    }
}
