/*
 * Gives an app one handle on Bluetooth beacon scanning: it binds to BeaconScanService, forwards
 * scan start, stop, expiry and filter rules to it over the IBeaconScanService binder, and receives
 * found beacons back through the IBeaconCallBack stub. Until the binding completes, each
 * forwarding call records a marker in a command queue; onServiceConnected registers the callback
 * and then replays the queue. Found beacons are merged into the shared BeaconList map, one entry
 * per Bluetooth address, with beacons of other types at that address linked as associations.
 * Listeners are then told, and a Handler alternates timed scan and pause periods, either fixed by
 * the caller or adjusted each cycle when smart scanning.
 */
package com.bratavio.beeks.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bratavio.beeks.sdk.IBeaconCallBack;
import com.bratavio.beeks.sdk.IBeaconScanService;
import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.MethodQueueNames;
import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.BeaconList;
import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beeks.sdk.domainobjects.Eddystone;
import com.bratavio.beeks.sdk.domainobjects.EddystoneTLMBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneUIDBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;
import com.bratavio.beeks.sdk.domainobjects.IBeacon;
import com.bratavio.beeks.sdk.domainobjects.MotionBeacon;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;
import com.bratavio.beeks.sdk.domainobjects.ScanRule;
import com.bratavio.beeks.sdk.domainobjects.ScanRuleManager;
import com.bratavio.beeks.sdk.helper.SendBroadcast;
import com.bratavio.beeks.sdk.interfaces.BeaconListener;
import com.bratavio.beeks.sdk.interfaces.OnBeaconChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements OnBeaconChangeListener so that it can register itself on each newly found beacon in
 * notifyBeaconListener; of the four callbacks, only onBeaconExit does anything.
 */
public class BeaconManager implements OnBeaconChangeListener {
    /*
    * mSmartScannng
    * if true
    * scan and stop scan intervals start from fixed values, adjust after every scan cycle
    * and are reset whenever a beacon is found
    *
    * if false
    * scan and stop pattern is set by the developer
    * */
    private boolean mSmartScanning;


    /*
    * Time to Scan for
    * how long to continually scan for beacons until we stop scanning
    * while smart scanning, shrinks towards MIN_TIME_TO_SCAN_FOR after every scan cycle
    * */
    private long mTimeToScanFor = 0;
    /**
     * Floor that the scan period shrinks towards in slowDownTimeToScanFor.
     */
    private static final long MIN_TIME_TO_SCAN_FOR = 15000; //15 seconds
    /**
     * Starting scan period that resetSmartScanningIntervals sets.
     */
    private static final long MAX_TIME_TO_SCAN_FOR = 120000; //2 minutes


    /*
    * Time to be stopped from scanning for
    * after /'mTimeToScanFor/' is completed
    * we stop scanning until /'mTimeToBeStoppedFromScanningFor/' has been reached
    * at which point we begin scanning again
    * while smart scanning, grows towards MAX_TIME_TO_BE_STOPPED_FROM_SCANNING_FOR after every pause
    * */
    private long mTimeToBeStoppedFromScanningFor = 0;
    /**
     * Starting pause that resetSmartScanningIntervals sets.
     */
    private static final long MIN_TIME_TO_BE_STOPPED_FROM_SCANNING_FOR = 5000; //5 seconds
    /**
     * Ceiling that the pause grows towards in increaseTimeToBeStoppedFromScanningFor.
     */
    private static final long MAX_TIME_TO_BE_STOPPED_FROM_SCANNING_FOR = 120000; //2 minutes



    private static String TAG = BeaconManager.class.getSimpleName();

    /**
     * Holds the found beacons keyed by Bluetooth address; processDevice, removeDeadBeacon,
     * updateRssi and removeRule all read and change this one map.
     */
    private BeaconList mBeaconList;
    private Context mContext;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every forwarding method
     * tests it to choose between calling the service and queueing a marker.
     */
    private IBeaconScanService mIBeaconScanService = null;
    private ScanRuleManager mScanRules = new ScanRuleManager();

    /**
     * Markers for calls made while unbound, replayed in order and cleared by
     * processQueuedCommands; the markers hold no arguments, so a replayed call reads the current
     * state.
     */
    private ArrayList<MethodQueueNames> mCommandQueue = new ArrayList<>();
    /**
     * Copy-on-write, so a listener can add or remove listeners while a callback loop is running
     * over this list.
     */
    private List<BeaconListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Created lazily on the first scheduled cycle step; together with mIntervalRunnable it keeps
     * at most one pending scan or pause step.
     */
    private Handler mIntervalHandler;
    private Runnable mIntervalRunnable;
    /**
     * Only read when a queued EXPIRE_BEACONS marker is replayed.
     */
    private long mExpirationTimeInMilliseconds;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mIBeaconScanService = IBeaconScanService.Stub.asInterface(service);

            try {
                // The callback is registered before the replay, so beacons found by a replayed
                // start reach this manager. A RemoteException is printed, and the replay still
                // runs.
                mIBeaconScanService.setCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // The service field is already set here, so every replayed call goes straight to the
            // service instead of adding to the list being replayed.
            processQueuedCommands();
        }

        public void onServiceDisconnected(ComponentName className) {
            // From here on, calls are queued again until the binding reports a new connection.
            mIBeaconScanService = null;
        }
    };

    /**
     * Entry point for the service's reports. Each found* variant passes its beacon to
     * processDevice unchanged, so every beacon type goes through the same merge logic.
     */
    private final IBeaconCallBack mCallback = new IBeaconCallBack.Stub() {
        @Override
        public void foundDevice(Beacon beacon, boolean isNew) throws RemoteException {
            processDevice(beacon, isNew);
        }

        @Override
        public void foundIDevice(IBeacon Ibeacon, boolean isNew) throws RemoteException {
            processDevice(Ibeacon, isNew);
        }

        @Override
        public void foundSBeaconDevice(SBeacon sBeaconDevice, boolean isNew) throws RemoteException {
            processDevice(sBeaconDevice, isNew);
        }

        @Override
        public void foundEddystoneBeaconDevice(Eddystone eddystone, boolean isNew) throws RemoteException {
            processDevice(eddystone, isNew);
        }

        @Override
        public void foundMotionBeaconDevice(MotionBeacon motionBeacon, boolean isNew) throws RemoteException {
            processDevice(motionBeacon, isNew);
        }

        @Override
        public void foundEddystoneUIDBeaconDevice(EddystoneUIDBeacon beacon, boolean isNew) throws RemoteException {
            processDevice(beacon, isNew);
        }

        @Override
        public void foundEddystoneTLMBeaconBeaconDevice(EddystoneTLMBeacon beacon, boolean isNew) throws RemoteException {
            processDevice(beacon, isNew);
        }

        @Override
        public void foundEddystoneURLBeaconDevice(EddystoneURLBeacon beacon, boolean isNew) throws RemoteException {
            processDevice(beacon, isNew);
        }

        @Override
        public void foundConfigurableBeaconDevice(ConfigurableBeacon beacon, boolean isNew) throws RemoteException {
            processDevice(beacon, isNew);
        }

        @Override
        public void updateRssi(String bluetoothAddress, BeaconType beaconType, int rssi) throws RemoteException {
            // The RSSI goes to the stored entry when its type matches. Otherwise it goes to that
            // entry's association of the reported type. An address that is not stored is ignored.
            if (mBeaconList.getFoundBeacons().containsKey(bluetoothAddress)) {
                Beacon beacon = mBeaconList.getFoundBeacons().get(bluetoothAddress);
                if (beacon.getBeaconType().equals(beaconType)) {
                    mBeaconList.getFoundBeacons().get(bluetoothAddress).setRssi(rssi);
                } else {
                    beacon.getAssociations().get(beaconType).setRssi(rssi);
                }
            }
        }

        @Override
        public void bluetoothIsNotEnabled() throws RemoteException {
            // Passed to each registered listener; nothing is queued or retried here.
            if (mListeners != null) {
                for (BeaconListener listener : mListeners) {
                    listener.bluetoothIsNotEnabled();
                }
            }
        }
    };

    /**
     * @param context the context used to bind the scan service
     */
    public BeaconManager(Context context) {
        // The service is bound last, and the binding completes asynchronously, so scan or rule
        // calls made right after construction are queued rather than lost.
        mContext = context;
        SendBroadcast.setContext(context);
        mScanRules = new ScanRuleManager();
        mBeaconList = BeaconList.getInstance();
        BeaconConfigurationHelper.start(context);
        connect(context);
    }

    private void connect(Context context) {
        mContext = context;
        Intent intent = new Intent(mContext, BeaconScanService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void stop() {
        // The public stopScan runs first, while the binding is still held, so the cycle is
        // cancelled and the stop reaches the service before unbinding.
        stopScan();
        if (mConnection != null) {
            mContext.unbindService(mConnection);
        }

        mContext.stopService(new Intent(mContext, BeaconScanService.class));
        BeaconConfigurationHelper.getInstance().stop();
    }

    /**
     * Returns the rule sets from ScanRuleManager, grouped by ScanRule.Category.
     */
    public ConcurrentHashMap<ScanRule.Category, ConcurrentHashMap<Object, Object>> getAllCurrentRules() {
        return mScanRules.getAllCurrentRules();
    }

    public void purgeRules() {
        // After clearing, every category is pushed, or queued if unbound, so the service does not
        // keep filtering by the old sets. Unlike removeRule, the found beacons are not rechecked
        // here.
        mScanRules.purgeRules();
        updateScanTypeRules();
        updateScanRssiRules();
        updateUrlRules();
        updateSidRules();
        updateEddystoneUidRules();
        updateTemperatureRules();
        updateRangeRules();
        updateIBeaconUuidRules();
    }

    /**
     * Casts its argument, so passing anything other than a ScanRule throws ClassCastException.
     */
    public boolean removeRule(Object rule) {
        return removeRule((ScanRule) rule);
    }

    /**
     * Returns false, and changes nothing, when ScanRuleManager does not report the rule as
     * removed.
     */
    public boolean removeRule(ScanRule rule) {
        boolean hasRemoved;
        if (mScanRules.removeRule(rule)) {
            // Only the removed rule's category is pushed to the service; the other categories are
            // unchanged.
            switch (rule.getCategory()) {
                case BEACON_TYPE:
                    updateScanTypeRules();
                    break;

                case RSSI:
                    updateScanRssiRules();
                    break;

                case EDDYSTONE_URL:
                    updateUrlRules();
                    break;

                case SID:
                    updateSidRules();
                    break;

                case EDDYSTONE_UID:
                    updateEddystoneUidRules();
                    break;

                case TEMPERATURE:
                    updateTemperatureRules();
                    break;

                case RANGE:
                    updateRangeRules();
                    break;

                case IBEACON_UUID:
                    updateIBeaconUuidRules();
                    break;

                default:
                    break;
            }
            // Each found beacon is rechecked against the remaining rules. A non-null result
            // replaces the entry and null drops it. The map is a ConcurrentHashMap, so putting and
            // removing while iterating its entry set does not throw.
            for (Map.Entry<String, Beacon> entry : mBeaconList.getFoundBeacons().entrySet()) {

                Beacon beacon = mScanRules.isStillAllowedBeacon(entry.getValue());
                if (beacon != null) {
                    mBeaconList.getFoundBeacons().put(entry.getKey(), beacon);
                } else {
                    mBeaconList.getFoundBeacons().remove(entry.getKey());
                }
            }

            hasRemoved = true;
        } else {
            hasRemoved = false;
        }
        return hasRemoved;
    }

    /**
     * Every add method here follows the same pattern: store the rule in ScanRuleManager, push that
     * category's whole set, and return the rule as the handle for removeRule.
     */
    public ScanRule addRuleToIncludeScanByType(BeaconType beaconType) {
        ScanRule scanRule = mScanRules.addRuleToIncludeScanByType(beaconType);
        updateScanTypeRules();
        return scanRule;
    }

    public ScanRule addRuleToExcludeScanByType(BeaconType beaconType) {
        ScanRule scanRule = mScanRules.addRuleToExcludeScanByType(beaconType);
        updateScanTypeRules();
        return scanRule;
    }

    public ScanRule addRuleRestrictingRssiToLesserThan(Integer rssi) {
        ScanRule scanRule = mScanRules.addRuleRestrictingRssiToLesserThan(rssi);
        updateScanRssiRules();
        return scanRule;
    }

    public ScanRule addRuleRestrictingRssiToGreaterThan(Integer rssi) {
        ScanRule scanRule = mScanRules.addRuleRestrictingRssiToGreaterThan(rssi);
        updateScanRssiRules();
        return scanRule;
    }

    public ScanRule addRuleRestrictingRssiToEqual(Integer rssi) {
        ScanRule scanRule = mScanRules.addRuleRestrictingRssiToEqual(rssi);
        updateScanRssiRules();
        return scanRule;
    }

    public ScanRule addRuleRestrictionToIncludeUrl(String url) {
        ScanRule scanRule = mScanRules.addRuleRestrictionToIncludeUrl(url);
        updateUrlRules();
        return scanRule;
    }

    public ScanRule addRuleRestrictionToIncludeSID(String sid) {
        ScanRule scanRule = mScanRules.addRuleRestrictionToIncludeSID(sid);
        updateSidRules();
        return scanRule;
    }

    public ScanRule addRuleRestrictionToIncludeIBeaconUuid(String uuid) {
        ScanRule scanRule = mScanRules.addRuleRestrictionToIncludeIBeaconUuid(uuid);
        updateIBeaconUuidRules();
        return scanRule;
    }

    /**
     * Because a range is given, this pushes the range rule set, not the iBeacon UUID set that the
     * same call without a range updates.
     */
    public ScanRule addRuleRestrictionToIncludeIBeaconUuidAndRange(String uuid, Range range) {
        ScanRule scanRule = mScanRules.addRuleRestrictionToIncludeIBeaconUuidAndRange(uuid, range);
        updateRangeRules();
        return scanRule;
    }

    public ScanRule addRuleRestrictionToIncludeIBeaconUuidWithMajor(String uuid, int major) {
        ScanRule scanRule = mScanRules.addRuleRestrictionToIncludeIBeaconUuidWithMajor(uuid, major);
        updateIBeaconUuidRules();
        return scanRule;
    }

    public ScanRule addRuleRestrictionToIncludeIBeaconUuidWithMajorAndRange(String uuid, int major, Range range) {
        ScanRule scanRule = mScanRules.addRuleRestrictionToIncludeIBeaconUuidWithMajorAndRange(uuid, major, range);
        updateRangeRules();
        return scanRule;
    }

    public ScanRule addRuleRestrictionToIncludeIBeaconUuidWithMajorAndMinor(String uuid, int major, int minor) {
        ScanRule scanRule = mScanRules.addRuleRestrictionToIncludeIBeaconUuidWithMajorAndMinor(uuid, major, minor);
        updateIBeaconUuidRules();
        return scanRule;
    }

    public ScanRule addRuleRestrictionToIncludeIBeaconUuidWithMajorAndMinorAndRange(String uuid, int major, int minor, Range range) {
        ScanRule scanRule = mScanRules.addRuleRestrictionToIncludeIBeaconUuidWithMajorAndMinorAndRange(uuid, major, minor, range);
        updateRangeRules();
        return scanRule;
    }

    public ScanRule addRuleRestrictionToIncludeEddystoneUid(String uid) {
        ScanRule scanRule = mScanRules.addRuleRestrictionToIncludeEddystoneUid(uid);
        updateEddystoneUidRules();
        return scanRule;
    }

    public ScanRule addRuleRestrictingTemperatureToLessThan(Float celsiusDegree) {
        ScanRule scanRule = mScanRules.addRuleRestrictingTemperatureToLessThan(celsiusDegree);
        updateTemperatureRules();
        return scanRule;

    }

    public ScanRule addRuleRestrictingTemperatureToGreaterThan(Float celsiusDegree) {
        ScanRule scanRule = mScanRules.addRuleRestrictingTemperatureToGreaterThan(celsiusDegree);
        updateTemperatureRules();
        return scanRule;
    }

    public ScanRule addRuleRestrictingTemperatureToEqual(Float celsiusDegree) {
        ScanRule scanRule = mScanRules.addRuleRestrictingTemperatureToEqual(celsiusDegree);
        updateTemperatureRules();
        return scanRule;
    }


    public ScanRule addRuleRestrictingRangeToGreaterThan(Range range) {
        ScanRule scanRule = mScanRules.addRuleRestrictingRangeToGreaterThan(range);
        updateRangeRules();
        return scanRule;
    }

    public ScanRule addRuleRestrictingRangeToLessThan(Range range) {
        ScanRule scanRule = mScanRules.addRuleRestrictingRangeToLessThan(range);
        updateRangeRules();
        return scanRule;
    }

    public ScanRule addRuleRestrictingRangeToEqual(Range range) {
        ScanRule scanRule = mScanRules.addRuleRestrictingRangeToEqual(range);
        updateRangeRules();
        return scanRule;
    }

    /**
     * Exceptions from the service are printed and swallowed, and the cycle is still scheduled
     * afterwards.
     */
    public void startScan() {
        if (mIBeaconScanService != null) {
            try {
                mIBeaconScanService.startScan();
                sendToLogListener("starting scan...");
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // The cycle is scheduled only when an interval is non-zero. After the public stopScan
            // has zeroed both, a plain startScan scans until it is stopped. With custom intervals
            // of 0 and 5000, the stop step is posted with no delay, and a 5000 ms pause follows.
            if (mTimeToBeStoppedFromScanningFor > 0 || mTimeToScanFor > 0) {
                waitAndStartOrStopScan(true);
            }
        } else {
            // Before the service is bound the call is queued once and replayed by
            // processQueuedCommands when the connection is made. It replaces a queued stop.
            mCommandQueue.remove(MethodQueueNames.STOP_SCAN);
            addMethodToQueue(MethodQueueNames.START_SCAN);
        }
    }


    /**
     * Start Smart Scanning is meant cut down on the burden on battery usage
     * When smart scanning, the scanning periods get shorter and the pauses between scans get longer after every cycle
     * Both intervals are reset whenever a beacon is found
     */
    public void startSmartScanning() {
        // Intervals are set before startScan because startScan schedules the cycle only when one
        // of them is non-zero. If the service is unbound, the queued start is replayed with these
        // intervals, and the cycle begins then.
        resetSmartScanningIntervals();
        mSmartScanning = true;
        startScan();
    }
    /**
     * Scanning restarts at the longest period, 120000 ms, and pausing at the shortest, 5000 ms;
     * notifyBeaconListener calls this again on every find while smart scanning.
     */
    private void resetSmartScanningIntervals() {
        mTimeToScanFor = MAX_TIME_TO_SCAN_FOR;
        mTimeToBeStoppedFromScanningFor = MIN_TIME_TO_BE_STOPPED_FROM_SCANNING_FOR;

        sendToLogListener(" timeToScanFor: " + mTimeToScanFor);
        sendToLogListener(" timeToBeStoppedFromScanningFor: " + mTimeToBeStoppedFromScanningFor);

        Log.e(TAG, " timeToScanFor: " + mTimeToScanFor);
        Log.e(TAG, " timeToBeStoppedFromScanningFor: " + mTimeToBeStoppedFromScanningFor);
    }

    /**
     * Start Scanning with custom intervals
     *
     * @param timeToScanFor                    How long do you want the scan to run
     * @param timeToBeStoppedFromScanningFor   How long do you want the interval between the next scan to be
     */
    public void startScanningWithCustomIntervals(long timeToScanFor, long timeToBeStoppedFromScanningFor) {
        // Clearing the flag keeps both intervals fixed for every cycle; passing 0 for both gives a
        // continuous scan with no cycle.
        mSmartScanning = false;
        mTimeToScanFor = timeToScanFor;
        mTimeToBeStoppedFromScanningFor = timeToBeStoppedFromScanningFor;
        startScan();
    }


    /**
     * Posts the single next step of the cycle, after cancelling any pending one. Handler() binds
     * to the calling thread's Looper, so the first call must come from a thread that has one. Each
     * step schedules the other: the private stopScan(false) posts a restart step, and startScan
     * posts a stop step while an interval is non-zero.
     */
    private void waitAndStartOrStopScan(final boolean fromStart) {
        if (mIntervalHandler == null) {
            mIntervalHandler = new Handler();
        } else {
            if (mIntervalRunnable != null) {
                mIntervalHandler.removeCallbacks(mIntervalRunnable);
            }
        }

        mIntervalRunnable = new Runnable() {
            @Override
            public void run() {
                // At the end of a scan period, the next scan is shortened if smart scanning, and
                // then the scan is stopped in a way that schedules the pause.
                if (fromStart) {
                    if (mSmartScanning) {
                        slowDownTimeToScanFor();
                    }
                    stopScan(false);

                } else {
                    // At the end of a pause, the next pause is lengthened if smart scanning, and
                    // then the public startScan runs, which posts the next stop step.
                    if (mSmartScanning) {
                        increaseTimeToBeStoppedFromScanningFor();
                    }
                    startScan();
                }
            }
        };

        // The delay is read when the step is posted, so an interval change, including a reset by a
        // find, applies only from the next step onwards.
        mIntervalHandler.postDelayed(mIntervalRunnable, fromStart ? mTimeToScanFor : mTimeToBeStoppedFromScanningFor);
    }

    private void increaseTimeToBeStoppedFromScanningFor() {
        // Moves 10% of the remaining distance to the 120000 ms ceiling, truncated to a long. From
        // 5000: 5000 + 11500 = 16500, then 16500 + 10350 = 26850. The grown value is used from the
        // next pause.
        mTimeToBeStoppedFromScanningFor = (long) (mTimeToBeStoppedFromScanningFor + ((MAX_TIME_TO_BE_STOPPED_FROM_SCANNING_FOR - mTimeToBeStoppedFromScanningFor) * .1));
        sendToLogListener(" timeToBeStoppedFromScanningFor: " + mTimeToBeStoppedFromScanningFor);
        Log.e(TAG, " timeToBeStoppedFromScanningFor: " + mTimeToBeStoppedFromScanningFor);

    }
    private void slowDownTimeToScanFor() {
            // Moves 10% of the distance to the 15000 ms floor, truncated to a long. From 120000:
            // 120000 - 10500 = 109500, then 109500 - 9450 = 100050. After a find resets the
            // intervals mid-scan, the next pause is 5000 ms and the next scan is 109500 ms.
            mTimeToScanFor = (long) (mTimeToScanFor - ((mTimeToScanFor - MIN_TIME_TO_SCAN_FOR) * .1));
            sendToLogListener(" timeToScanFor: " + mTimeToScanFor);
            Log.e(TAG, " timeToScanFor: " + mTimeToScanFor);
    }

    /**
     * The end-user stop. It cancels any pending cycle step, zeroes both intervals and ends smart
     * scanning, so no later startScan resumes the cycle unless new intervals are set.
     */
    public void stopScan() {
        // mIntervalRunnable is assigned whenever the handler exists, so this cancels any pending
        // scan or pause step.
        if (mIntervalHandler != null) {
            mIntervalHandler.removeCallbacks(mIntervalRunnable);
        }
        mTimeToBeStoppedFromScanningFor = 0;
        mTimeToScanFor = 0;
        mSmartScanning = false;
        // Passing true means the private stop schedules no restart.
        stopScan(true);
    }


    /**
     * When fromEndUser is false, the call comes from the cycle, and after stopping it posts the
     * restart step for the pause interval.
     */
    private void stopScan(boolean fromEndUser) {
        if (mIBeaconScanService != null) {
            try {
                mIBeaconScanService.stopScan();
                sendToLogListener("stopping scan...");
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (!fromEndUser) {
                waitAndStartOrStopScan(false);
            }
        } else {
            // Only STOP_SCAN is queued, so when it is replayed the public stopScan() runs and also
            // zeroes the intervals and cancels the cycle. It replaces a queued start.
            mCommandQueue.remove(MethodQueueNames.START_SCAN);
            addMethodToQueue(MethodQueueNames.STOP_SCAN);
        }
    }


    /**
     * Each update method sends the full current set of one rule category. While unbound it queues
     * a marker, and the set is read at replay, so the latest rules are sent once.
     */
    private void updateScanTypeRules() {
        if (mIBeaconScanService != null) {
            try {
                mIBeaconScanService.setScanTypeRules(mScanRules.getScanTypes());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            addMethodToQueue(MethodQueueNames.UPDATE_SCAN_TYPE_RULES);
        }
    }

    private void updateScanRssiRules() {
        if (mIBeaconScanService != null) {
            try {
                mIBeaconScanService.setScanRssiRules(mScanRules.getScanRssi());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // The RSSI update is queued under UPDATE_SCAN_RANGE_RULES, which the replay maps back
            // to updateScanRssiRules; it is separate from UPDATE_RANGE_RULES.
            addMethodToQueue(MethodQueueNames.UPDATE_SCAN_RANGE_RULES);
        }
    }

    private void updateUrlRules() {
        if (mIBeaconScanService != null) {
            try {
                mIBeaconScanService.setScanUrlRules(mScanRules.getUrlRules());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            addMethodToQueue(MethodQueueNames.UPDATE_EDDYSTONE_URI_RULES);
        }
    }

    private void updateIBeaconUuidRules() {
        if (mIBeaconScanService != null) {
            try {
                mIBeaconScanService.setScanIBeaconUuidRules(mScanRules.getScanIBeaconUuidRules());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            addMethodToQueue(MethodQueueNames.UPDATE_IBCN_UUID_RULES);
        }
    }

    private void updateEddystoneUidRules() {
        if (mIBeaconScanService != null) {
            try {
                mIBeaconScanService.setScanEddystoneUidBeaconRules(mScanRules.getScanEddystoneUidRules());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            addMethodToQueue(MethodQueueNames.UPDATE_EDDYSTONE_UID_RULES);
        }
    }

    private void updateTemperatureRules() {
        if (mIBeaconScanService != null) {
            try {
                mIBeaconScanService.setScanTemperatureRules(mScanRules.getScanTemperatureRules());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            addMethodToQueue(MethodQueueNames.UPDATE_TEMPERATURE_RULES);
        }
    }

    private void updateSidRules() {
        if (mIBeaconScanService != null) {
            try {
                mIBeaconScanService.setScanSidRules(mScanRules.getScanSidRules());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            addMethodToQueue(MethodQueueNames.UPDATE_SID_RULES);
        }
    }

    private void updateRangeRules() {
        if (mIBeaconScanService != null) {
            try {
                mIBeaconScanService.setScanRangeRules(mScanRules.getScanRanges());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            addMethodToQueue(MethodQueueNames.UPDATE_RANGE_RULES);
        }
    }

    /**
     * Removes one beacon from the address map, keeping the other types seen at that address, and
     * then asks the service to drop it too. The service call is made only while bound and is not
     * queued.
     */
    private void removeDeadBeacon(Beacon Ibeacon) {
        if (mBeaconList.getFoundBeacons().containsKey(Ibeacon.getDevice().getAddress())) {
            Beacon foundBeacon = mBeaconList.getFoundBeacons().get(Ibeacon.getDevice().getAddress());
            // When the departing beacon is the stored entry, it is unlinked. If the entry still
            // reports associations, the first one in the map's iteration order becomes the stored
            // entry for the address; otherwise the address is removed.
            if (foundBeacon.getBeaconType() == Ibeacon.getBeaconType()) {
                foundBeacon.removeSelfFromAssociations();
                if (foundBeacon.hasAssociations()) {
                    Map.Entry<BeaconType, Beacon> entry = foundBeacon.getAssociations().entrySet().iterator().next();
                    mBeaconList.getFoundBeacons().put(entry.getValue().getDevice().getAddress(), entry.getValue());
                } else {
                    mBeaconList.getFoundBeacons().remove(Ibeacon.getDevice().getAddress());
                }
            } else {
                // When the departing beacon is only an association of the stored entry, that
                // associated beacon is unlinked, and the stored entry stays.
                if (foundBeacon.hasAssociations() && foundBeacon.getAssociations().containsKey(Ibeacon.getBeaconType())) {
                    foundBeacon.getAssociations().get(Ibeacon.getBeaconType()).removeSelfFromAssociations();
                }
            }
        }
        if (mIBeaconScanService != null) {
            try {
                mIBeaconScanService.removeDeadBeacon(Ibeacon);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each command is queued at most once, so repeated calls before binding collapse into one
     * replay. Replay order follows the first call of each command, not the last; a queued start
     * and stop replace each other, so only the last of them is replayed.
     */
    private void addMethodToQueue(MethodQueueNames methodName) {
        if (!mCommandQueue.contains(methodName)) {
            mCommandQueue.add(methodName);
        }
    }

    private void processQueuedCommands() {
        // Commands replay in queue order, and START_SCAN replays with the intervals held at that
        // moment, so a queued smart or custom start resumes its cycle.
        for (MethodQueueNames methods : mCommandQueue) {
            switch (methods) {
                case START_SCAN:
                    startScan();
                    break;
                case STOP_SCAN:
                    stopScan();
                    break;
                case UPDATE_SCAN_RANGE_RULES:
                    updateScanRssiRules();
                    break;
                case UPDATE_SCAN_TYPE_RULES:
                    updateScanTypeRules();
                    break;
                case UPDATE_IBCN_UUID_RULES:
                    updateIBeaconUuidRules();
                    break;
                case UPDATE_SID_RULES:
                    updateSidRules();
                    break;
                case UPDATE_TEMPERATURE_RULES:
                    updateTemperatureRules();
                    break;
                case UPDATE_EDDYSTONE_URI_RULES:
                    updateUrlRules();
                    break;
                case UPDATE_EDDYSTONE_UID_RULES:
                    updateEddystoneUidRules();
                    break;
                case UPDATE_RANGE_RULES:
                    updateRangeRules();
                    break;
                case EXPIRE_BEACONS:
                    expireBeacons(mExpirationTimeInMilliseconds);
                    break;
            }
        }
        // Cleared after the loop, because removing markers during the for-each over the ArrayList
        // would throw ConcurrentModificationException.
        mCommandQueue.clear();
    }

    public void addBeaconListener(BeaconListener beaconListener) {
        // Duplicates are allowed, so a listener added twice gets each callback twice.
        mListeners.add(beaconListener);
    }

    /**
     * Returns whether the listener was present; only one occurrence is removed.
     */
    public boolean removeBeaconListener(BeaconListener beaconListener) {
        boolean isRemoved;
        if (mListeners.contains(beaconListener)) {
            mListeners.remove(beaconListener);
            isRemoved = true;
        } else {
            isRemoved = false;
        }
        return isRemoved;
    }

    public void removeAllBeaconListeners() {
        // Swaps in a new list, so a callback loop already running finishes over the old listeners.
        mListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Merges a reported beacon into the address map. An unknown address stores the beacon and
     * notifies with it. A known address of the same type, or with no type, notifies only for
     * repeats (isNew false), passing the entry's association of that type. A known address of a
     * new type links the beacon into the associations and notifies. A type already associated is
     * ignored.
     */
    private void processDevice(Beacon Ibeacon, boolean isNew) {
        if (mBeaconList.getFoundBeacons().containsKey(Ibeacon.getDevice().getAddress())) {
            Beacon alreadyFoundBeacon = mBeaconList.getFoundBeacons().get(Ibeacon.getDevice().getAddress());
            if (alreadyFoundBeacon.getBeaconType() == null || alreadyFoundBeacon.getBeaconType().equals(Ibeacon.getBeaconType())) {
                if (!isNew) {
                    // If the entry holds no association of this type, this passes null; because
                    // isNew is false here, notifyBeaconListener then does nothing.
                    notifyBeaconListener(mBeaconList.getFoundBeacons().get(Ibeacon.getDevice().getAddress()).getAssociations().get(Ibeacon.getBeaconType()),isNew);
                }
            } else {
                ConcurrentHashMap<BeaconType, Beacon> associations = alreadyFoundBeacon.getAssociations();
                if (!associations.containsKey(Ibeacon.getBeaconType())) {
                    // Links both ways with the stored entry, and with every other beacon already
                    // associated with it, so that all beacons at one address end up associated
                    // with each other.
                    Ibeacon.addAssociation(alreadyFoundBeacon);
                    alreadyFoundBeacon.addAssociation(Ibeacon);
                    for (Map.Entry<BeaconType, Beacon> entry : alreadyFoundBeacon.getAssociations().entrySet()) {
                        if (!entry.getValue().getBeaconType().equals(Ibeacon.getBeaconType())) {
                            Ibeacon.addAssociation(entry.getValue());
                            entry.getValue().addAssociation(Ibeacon);
                        }
                    }

                    notifyBeaconListener(mBeaconList.getFoundBeacons().get(Ibeacon.getDevice().getAddress()).getAssociations().get(Ibeacon.getBeaconType()),isNew);
                }
            }
        } else {
            mBeaconList.getFoundBeacons().put(Ibeacon.getDevice().getAddress(), Ibeacon);
            notifyBeaconListener(mBeaconList.getFoundBeacons().get(Ibeacon.getDevice().getAddress()),isNew);
        }
    }

    /**
     * Notifies when the beacon is new or non-null. Only new beacons get this manager as their
     * change listener, which is how their exit later reaches removeDeadBeacon.
     */
    private void notifyBeaconListener(Beacon Ibeacon,boolean isNew) {
        if (isNew || Ibeacon != null) {
            sendToLogListener("once upon a time, there was a beacon...");
            if (isNew) {
                Ibeacon.addOnBeaconChangeListener(this);
            }
            if (mListeners != null) {
                for (BeaconListener listener : mListeners) {
                    if (listener != null) {
                        listener.onBeaconFound(Ibeacon);
                    }
                }

                // A find while smart scanning restores the starting intervals, so the cycle stays
                // long and frequent while beacons keep appearing.
                if(mSmartScanning){
                    resetSmartScanningIntervals();
                }
            }
        }
    }

    /**
     * Returns the map BeaconList holds: one beacon per address, with other types reachable through
     * its associations.
     */
    public ConcurrentHashMap<String, Beacon> getFoundBeacons() {
        return mBeaconList.getFoundBeacons();
    }

    /**
     * Flattens the map: each stored beacon is followed by the beacons in its association map, in
     * the maps' iteration order.
     */
    public List<Beacon> getFoundBeaconsList() {
        List<Beacon> beaconList = new ArrayList<>();
        for (Map.Entry<String, Beacon> baseBeaconEntry : mBeaconList.getFoundBeacons().entrySet()) {
            beaconList.add(baseBeaconEntry.getValue());
            ConcurrentHashMap<BeaconType, Beacon> thisBeaconsAssociations = baseBeaconEntry.getValue().getAssociations();
            for (Map.Entry<BeaconType, Beacon> aBeaconsAssociation : thisBeaconsAssociations.entrySet()) {
                beaconList.add(aBeaconsAssociation.getValue());
            }
        }
        return beaconList;
    }

    @Override
    public void onRssiChanged(Beacon Ibeacon,int rssi) {

    }

    @Override
    public void onRangeChanged(Beacon Ibeacon, Range range) {

    }

    @Override
    public void onBeaconExit(Beacon Ibeacon) {
        sendToLogListener("exited from manager");
        removeDeadBeacon(Ibeacon);
    }

    @Override
    public void onBeaconEnter(Beacon Ibeacon) {

    }

    /**
     * The same removal as an exit, without the log message.
     */
    public void removeBeacon(Beacon ibeacon) {
        removeDeadBeacon(ibeacon);
    }

    /**
     * Optional; while it is null, sendToLogListener drops the message.
     */
    private LogListener mLogListener;

    public void setLogListener(LogListener logListener){
        mLogListener = logListener;
    }

    private void sendToLogListener(String message){
        if(mLogListener != null){
            mLogListener.message(message);
        }
    }

    /**
     * Receives the short progress messages this manager emits, such as starting and stopping scans
     * and each new interval value.
     */
    public interface LogListener {
        void message(String message);
    }


    /**
     * Any exception from the service is swallowed. Before the service is bound the call is queued
     * like the other commands, with the last time given.
     */
    public void expireBeacons(long expirationTimeInMilliseconds){
        if (mIBeaconScanService != null) {
            try {
                mIBeaconScanService.expireBeacons(expirationTimeInMilliseconds);
            }catch (Exception e) {
                //Do nothing
            }
        } else {
            mExpirationTimeInMilliseconds = expirationTimeInMilliseconds;
            addMethodToQueue(MethodQueueNames.EXPIRE_BEACONS);
        }

    }


}
