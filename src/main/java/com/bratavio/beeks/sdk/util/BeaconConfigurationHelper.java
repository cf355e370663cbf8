/*
 * Binds to BeaconConfigurationService, forwards beacon commands to it over the
 * IBeaconConfigurationService binder, and turns the service's broadcast replies into
 * BeaconConfigurationListener callbacks. Callers run start() first. When the bind completes,
 * onServiceConnected stores the binder and registers the receiver on the action held in key.
 * Commands then go out through the public methods, and each answer comes back later to the
 * receiver. The receiver decodes the byte payload for each intent type and uses the SET_OPERATION
 * extra to choose the read or the set callback. Only the receiver writes the connected flag, from
 * connection broadcasts, and that flag decides whether the command methods send anything.
 */
package com.bratavio.beeks.sdk.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bratavio.beeks.sdk.IBeaconConfigurationService;
import com.bratavio.beeks.sdk.commands.model.DataLog;
import com.bratavio.beeks.sdk.constants.AdvertisementTypes;
import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.constants.DeviceTypes;
import com.bratavio.beeks.sdk.constants.FirmwareUpdateStatus;
import com.bratavio.beeks.sdk.helper.DefaultSettings;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;
import com.bratavio.beeks.sdk.parameters.AccelerometerParameters;
import com.bratavio.beeks.sdk.parameters.IntervalTxPowerParameters;

import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * One instance is shared through the static field and is created lazily by start() or
 * getInstance(). The implicit constructor is public, so the single-instance rule holds only while
 * callers go through those two methods.
 */
public class BeaconConfigurationHelper {
    public static final String TAG = BeaconConfigurationHelper.class.getSimpleName();

    /**
     * Set true only in onServiceConnected, and false in onServiceDisconnected or stop(). start()
     * reads it to avoid binding again once the binder is live.
     */
    private boolean serviceConnected = false;
    /**
     * Guards registerReceiver and unregisterReceiver so the receiver is registered at most once
     * and unregistered only while registered. Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver it does not know, so this guard matters.
     */
    private boolean registeredReceivers = false;
    /**
     * Binder proxy to the service. It is null before the bind completes and after stop(). Nearly
     * every command method checks it and quietly does nothing when it is null, without telling the
     * listener.
     */
    private IBeaconConfigurationService mIBeaconConfigurationService;
    /**
     * Replaced on every start() call and used to bind, unbind, stop the service and register the
     * receiver. These paths need start() to have run first; otherwise they dereference a null
     * context.
     */
    private Context mContext;
    private static BeaconConfigurationHelper mBeaconConfigurationHelper;
    /**
     * Device from the latest connect or connectWithPassword call that was not short-circuited by
     * an existing connection. The receiver passes it to disconnect() after a timeout or a failed
     * authentication.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * Only stored and returned; nothing in this class uses it for its own work.
     */
    private BluetoothManager mBluetoothManager;
    /**
     * The single listener. Every callback site checks it for null, so replies that arrive with no
     * listener set are dropped; a few cases log that.
     */
    private BeaconConfigurationListener mBeaconConfigurationListener;
    /**
     * Action for the IntentFilter built in registerReceiver; only broadcasts sent with exactly
     * this action reach the receiver. The key parameter of the connect methods shadows this field
     * and never changes it.
     */
    private String key = "key";
    /**
     * Written only through setAuthenticated. The GATT_CONNECTION_LOST_ERROR case reads an extra
     * into a local of the same name and leaves this field untouched.
     */
    private boolean authenticated = false;
    /**
     * Written only by the broadcast receiver, from connection-state intents. While it is false,
     * the command methods send nothing and report onCommandToNotConnectedBeacon instead. While it
     * is true, connect and connectWithPassword answer at once without contacting the service.
     */
    private boolean connected = false;
    /**
     * Exposed through its getter and setter. This class itself only ever clears it, on
     * GATT_CONNECTION_LOST_ERROR.
     */
    private boolean firmwareUpdating = false;

    /**
     * Bind callbacks for BeaconConfigurationService. The receiver is registered only after the
     * binder is stored, so replies are handled only once commands can be sent. It is unregistered
     * again when the binding is lost.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // asInterface wraps the raw IBinder in the AIDL proxy, or returns the local
            // implementation when the service runs in the same process.
            mIBeaconConfigurationService = IBeaconConfigurationService.Stub.asInterface(service);
            registerReceiver();
            setServiceConnected(true);
        }

        // Android calls this when the service process dies or the binding drops, not after
        // unbindService. That is why stop() also unregisters the receiver itself.
        public void onServiceDisconnected(ComponentName className) {
            unregisterReceiver();
            setServiceConnected(false);
        }
    };

    /**
     * Creates the singleton if needed, replaces its context with the given one on every call, and
     * binds with BIND_AUTO_CREATE so the service is created on demand. serviceConnected turns true
     * only inside onServiceConnected. A second call made before that callback therefore issues
     * another bindService with the same connection object.
     */
    public static void start(Context context) {
        if (mBeaconConfigurationHelper == null) {
            mBeaconConfigurationHelper = new BeaconConfigurationHelper();
        }
        mBeaconConfigurationHelper.mContext = context;
        if (!mBeaconConfigurationHelper.isServiceConnected()) {
            Intent startServiceIntent = new Intent(mBeaconConfigurationHelper.mContext, BeaconConfigurationService.class);
            mBeaconConfigurationHelper.mContext.bindService(startServiceIntent,
                    mBeaconConfigurationHelper.mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Tears down in a fixed order. First the receiver goes, so late broadcasts are not handled.
     * Then stopService and unbindService run, using the singleton's connection object, and finally
     * the binder and flag are cleared. onServiceDisconnected does not run after an explicit
     * unbind, so these steps are the whole cleanup. The connected flag keeps its last value, and
     * the method needs a context set by start().
     */
    public void stop() {
        unregisterReceiver();
        Intent beaconConfigurationReception = new Intent(mContext, BeaconConfigurationService.class);
        mContext.stopService(beaconConfigurationReception);
        mContext.unbindService(mBeaconConfigurationHelper.mConnection);
        mIBeaconConfigurationService = null;
        setServiceConnected(false);
    }


    /**
     * Debug helper that logs every extra of an intent at error level. Byte-array extras are logged
     * a second time through Arrays.toString, because plain string concatenation prints only the
     * array's type and hash.
     */
    private void dumpIntent(Intent i) {

        Bundle bundle = i.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String keyName = it.next();
                if (bundle.get(keyName) instanceof byte []) {
                    Log.e("Byte[]", "[" + keyName + "=" + Arrays.toString((byte[]) bundle.get(keyName)) + "]");
                }

                Log.e("Data", "[" + keyName + "=" + bundle.get(keyName) + "]");
            }
        }
    }

    /**
     * Returns the shared instance, creating it without a context if needed. An instance made here
     * cannot bind or register its receiver until start() supplies a context.
     */
    public static BeaconConfigurationHelper getInstance() {
        if (mBeaconConfigurationHelper == null) {
            mBeaconConfigurationHelper = new BeaconConfigurationHelper();
        }
        return mBeaconConfigurationHelper;
    }

    /**
     * Replaces any earlier listener. Passing null silences every callback, since each call site
     * checks for null.
     */
    public void setBeaconConfigurationListener(BeaconConfigurationListener beaconConfigurationListener) {
        mBeaconConfigurationListener = beaconConfigurationListener;

    }

    /**
     * Turns every broadcast from the service into listener callbacks. INTENT_TYPE selects the
     * case, and SET_OPERATION (false when absent) chooses between the onSet and onRead variants.
     * RETURNING_COMMAND_CORRECT, which most cases treat as true when absent, decides between
     * decoding and the failure callback. Decoding runs inside try blocks, so a short array, a null
     * settings object or an exception thrown by a success callback all end in the matching failure
     * callback.
     */
    private BroadcastReceiver programmerSdkBroadcastReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            // Intents without an INTENT_TYPE extra skip the switch and are checked only for the
            // connection-lost extra below.
            if ((BroadcastIntentType) intent.getSerializableExtra(
                    BroadcastIntentKey.INTENT_TYPE) != null) {

                // Read once and shared by every case; the connection-state cases ignore it.
                boolean setOperation = intent.getBooleanExtra(BroadcastIntentKey.SET_OPERATION,
                        false);

                switch ((BroadcastIntentType) intent.getSerializableExtra(
                        BroadcastIntentKey.INTENT_TYPE)) {
                    // The service reports an existing link. The flag is set so later commands are
                    // accepted, but the listener gets onConnectionExist rather than onConnect.
                    case CONNECTION_ALREADY_EXISTS:
                        connected = true;
                        if (mBeaconConfigurationListener != null) {
                            mBeaconConfigurationListener.onConnectionExist();
                        }
                        break;

                    // The only case in which the service triggers onConnect(true, true). connect()
                    // and connectWithPassword() send the same pair directly when the flag is
                    // already set.
                    case CONNECTION_IS_READY:
                        connected = true;
                        if (mBeaconConfigurationListener != null) {
                            mBeaconConfigurationListener.onConnect(true, true);
                        }
                        break;

                    // Reported as onConnect(false, false), the same pair used when the connect
                    // call itself throws. disconnect(mBluetoothDevice) then asks the service to
                    // drop the link to the device recorded by the last connect call.
                    case CONNECTION_TIMEOUT:
                        connected = false;
                        if (mBeaconConfigurationListener != null) {
                            mBeaconConfigurationListener.onConnect(false, false);
                        }
                        disconnect(mBluetoothDevice);
                        break;

                    // Reported as onConnect(true, false), which differs from the timeout pair only
                    // in its first argument. The recorded device is then disconnected through the
                    // service as well.
                    case AUTHENTICATION_FAILED:
                        connected = false;
                        if (mBeaconConfigurationListener != null) {
                            mBeaconConfigurationListener.onConnect(true, false);
                        }
                        disconnect(mBluetoothDevice);
                        break;

                    // Plain link loss: clears the flag and reports onDisconnect. Unlike
                    // GATT_CONNECTION_LOST_ERROR, it leaves firmwareUpdating unchanged and logs
                    // nothing when no listener is set.
                    case GATT_CONNECTION_LOST:
                        Log.e(TAG, "-> Disconnecting");
                        connected = false;
                        if (mBeaconConfigurationListener != null) {
                            mBeaconConfigurationListener.onDisconnect();
                        }

                        break;
                    // Link loss with an error. If the AUTHENTICATED extra is false or absent, the
                    // listener first gets onConnect(true, false), the same pair as
                    // AUTHENTICATION_FAILED, and then onDisconnect. If it is true, only
                    // onDisconnect is sent. The firmware-update flag is cleared on the shared
                    // instance whether or not a listener is registered.
                    case GATT_CONNECTION_LOST_ERROR:
                        connected = false;
                        if (mBeaconConfigurationListener != null) {
                            // This local shadows the authenticated field, which is not updated
                            // here.
                            boolean authenticated = intent.getBooleanExtra("AUTHENTICATED", false);
                            if (!authenticated) {
                                Log.e(TAG, "-> Connecting");
                                if (mBeaconConfigurationListener != null) {
                                    mBeaconConfigurationListener.onConnect(true, false);
                                }
                            }
                        } else {
                            Log.e(TAG, "Cannot notify onConnect BeaconConfigurationListener is not registered");
                        }
                        Log.e(TAG, "-> Disconnecting");
                        if (mBeaconConfigurationListener != null)
                            mBeaconConfigurationListener.onDisconnect();
                        else
                            Log.e(TAG, "Cannot notify onDisconnect BeaconConfigurationListener is not registered");

                        getInstance().setFirmwareUpdating(false);
                        break;
                    // Same handling as GATT_CONNECTION_LOST, plus a log line when no listener is
                    // registered.
                    case DISCONNECTED_FROM_GATT_SERVER:
                        Log.e(TAG, "-> Disconnecting");
                        connected = false;
                        if (mBeaconConfigurationListener != null) {
                            mBeaconConfigurationListener.onDisconnect();
                        } else {
                            Log.e(TAG, "Cannot notify onDisconnect BeaconConfigurationListener is not registered");
                        }
                        break;
                    // Temperature payload. The first byte is read and discarded, then the signed
                    // little-endian short at index 2 is multiplied by 0.25. Bytes 0x64, 0x00 give
                    // 100, reported as 25.0; 0x9C, 0xFF give -100, reported as -25.0. An array
                    // shorter than 4 bytes throws and ends in onFailedToReadTemperature.
                    case TEMPERATURE:
                        try {
                            boolean correct = intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
                            if (correct) {
                                byte[] temperatureByteArray = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
                                if (temperatureByteArray != null) {
                                    ByteBuffer structure = ByteBuffer.wrap(temperatureByteArray);
                                    structure.order(ByteOrder.LITTLE_ENDIAN);
                                    byte ver = structure.get();
                                    // An absolute read, so the position moved by get() above has
                                    // no effect on it.
                                    short temperatureData = structure.getShort(2);
                                    float temp = temperatureData * 0.25f;
                                    if (mBeaconConfigurationListener != null) {
                                        mBeaconConfigurationListener.onReadTemperature(temp);
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        mBeaconConfigurationListener.onFailedToReadTemperature();
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    mBeaconConfigurationListener.onFailedToReadTemperature();
                                }
                            }

                        } catch (Exception e) {
                            if (mBeaconConfigurationListener != null) {
                                mBeaconConfigurationListener.onFailedToReadTemperature();
                            }
                        }
                        break;
                    // The byte payload here is only checked for null. The four reported numbers
                    // come from separate int extras and are -1 when an extra is missing, so -1 can
                    // appear alongside a success callback.
                    case CON_SETTINGS:
                        try {
                            boolean correct = intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
                            if (correct) {
                                byte[] settings = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
                                if (settings != null) {
                                    int smallestConnectionIntervalMs = intent.getIntExtra(BroadcastIntentKey.SMALLEST_ACCEPTABLE_INTERVAL, -1);
                                    int largestConnectionIntervalMs = intent.getIntExtra(BroadcastIntentKey.HIGHEST_ACCEPTABLE_INTERVAL, -1);
                                    int slaveLatency = intent.getIntExtra(BroadcastIntentKey.CONNECTION_LATENCY, -1);
                                    int disconnectThesholdInSeconds = intent.getIntExtra(BroadcastIntentKey.CONNECTION_LOST_TIMEOUT, -1);
                                    if (mBeaconConfigurationListener != null) {
                                        // Both the read and the set callback receive the same four
                                        // values; only SET_OPERATION decides which one is called.
                                        if (!setOperation) {
                                            mBeaconConfigurationListener.onReadConnectionSettings(smallestConnectionIntervalMs, largestConnectionIntervalMs, slaveLatency, disconnectThesholdInSeconds);
                                        } else {
                                            mBeaconConfigurationListener.onSetConnectionSettings(smallestConnectionIntervalMs, largestConnectionIntervalMs, slaveLatency, disconnectThesholdInSeconds);
                                        }
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        if (!setOperation) {
                                            mBeaconConfigurationListener.onFailedToReadConnectionSettings();
                                        } else {
                                            mBeaconConfigurationListener.onFailedToSetConnectionSettings();
                                        }
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    if (!setOperation) {
                                        mBeaconConfigurationListener.onFailedToReadConnectionSettings();
                                    } else {
                                        mBeaconConfigurationListener.onFailedToSetConnectionSettings();
                                    }
                                }
                            }

                        } catch (Exception e) {
                            if (mBeaconConfigurationListener != null) {
                                if (!setOperation) {
                                    mBeaconConfigurationListener.onFailedToReadConnectionSettings();
                                } else {
                                    mBeaconConfigurationListener.onFailedToSetConnectionSettings();
                                }
                            }
                        }

                        break;
                    // Advertisement settings, decoded little-endian from 13 bytes: type (1), flags
                    // (2), interval (2, unsigned), a rate (2), a timeout count (2) and an
                    // energy-saving value (4). Type, flags and rate are read only to advance the
                    // position. A shorter array throws BufferUnderflowException and ends in the
                    // failure callback for the current operation.
                    case ADV_SETTINGS:
                        try {
                            boolean correct = intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
                            if (correct) {
                                byte[] advertisementParameters = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);

                                if (advertisementParameters != null) {
                                    ByteBuffer structure = ByteBuffer.wrap(advertisementParameters);
                                    structure.order(ByteOrder.LITTLE_ENDIAN);

                                    byte type = structure.get();
                                    final short flags = structure.getShort();
                                    // Masked so raw values above 32767 stay positive. An interval
                                    // of 1600 gives 1600 / 800 = 2.0.
                                    int intervalUnconnectable = structure.getShort() & 0xffff;

                                    float disconnectInterval = intervalUnconnectable / 800.0f;

                                    int connectableRate = structure.getShort();
                                    int connectableTimeOut = structure.getShort();
                                    // The timeout is a count of intervals: a count of 10 with an
                                    // interval of 1600 gives 10 * 1600 / 800 = 20.0. The count is
                                    // read signed, so a raw value above 32767 yields a negative
                                    // result.
                                    float disconnectTimeOut = (connectableTimeOut * intervalUnconnectable) / 800.0f;
                                    // getInt is signed and widened to long. 8000 gives 8000 / 800
                                    // = 10.0, and a raw value with the top bit set comes out
                                    // negative.
                                    long energySavingValue = structure.getInt();
                                    float energySavingTimeOut = energySavingValue / 800.0f;
                                    if (mBeaconConfigurationListener != null) {
                                        if (setOperation) {
                                            mBeaconConfigurationListener.onSetAdvertisementSettings(disconnectInterval, disconnectTimeOut, energySavingTimeOut);
                                        } else {
                                            mBeaconConfigurationListener.onReadAdvertisementSettings(disconnectInterval, disconnectTimeOut, energySavingTimeOut);
                                        }
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        if (!setOperation) {
                                            mBeaconConfigurationListener.onFailedToReadAdvertisementSettings();
                                        } else {
                                            mBeaconConfigurationListener.onFailedToSetAdvertisementSettings();
                                        }
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    if (!setOperation) {
                                        mBeaconConfigurationListener.onFailedToReadAdvertisementSettings();
                                    } else {
                                        mBeaconConfigurationListener.onFailedToSetAdvertisementSettings();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (mBeaconConfigurationListener != null) {
                                if (!setOperation) {
                                    mBeaconConfigurationListener.onFailedToReadAdvertisementSettings();
                                } else {
                                    mBeaconConfigurationListener.onFailedToSetAdvertisementSettings();
                                }
                            }
                        }

                        break;
                    // Accelerometer replies produce callbacks only for set operations. A
                    // successful read only logs the payload as hex, and a failed read is silent.
                    case ACCEL_CONFIG:
                        try {
                            boolean correct = intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
                            if (correct) {
                                byte[] settings = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
                                if (settings != null) {
                                    // The success callback takes no values; the payload is only
                                    // logged.
                                    if (mBeaconConfigurationListener != null && setOperation) {
                                        mBeaconConfigurationListener.onSetAccelerometerConfiguration();
                                    }
                                    Log.e("Accel", EncryptUtilis.b2hexString(settings, 0, settings.length, ",0x"));
                                } else {
                                    if (mBeaconConfigurationListener != null && setOperation) {
                                        mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null && setOperation) {
                                    mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
                                }
                            }
                        } catch (Exception e) {
                            if (mBeaconConfigurationListener != null && setOperation) {
                                mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
                            }
                        }

                        break;
                    // Handled exactly like ACCEL_CONFIG and reuses the accelerometer set
                    // callbacks, so a listener cannot tell the two reply types apart.
                    case MOTION_CONFIGURATION:
                        try {
                            boolean correct = intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
                            if (correct) {
                                byte[] settings = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
                                if (settings != null) {
                                    if (mBeaconConfigurationListener != null && setOperation) {
                                        mBeaconConfigurationListener.onSetAccelerometerConfiguration();
                                    }
                                    Log.e("Accel", EncryptUtilis.b2hexString(settings, 0, settings.length, ",0x"));
                                } else {
                                    if (mBeaconConfigurationListener != null && setOperation) {
                                        mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null && setOperation) {
                                    mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
                                }
                            }
                        } catch (Exception e) {
                            if (mBeaconConfigurationListener != null && setOperation) {
                                mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
                            }
                        }

                        break;
                    // Device status at fixed little-endian offsets: byte 1 is a battery count,
                    // bytes 2..3 a temperature on the same 0.25 scale as TEMPERATURE, and bytes
                    // 17..18 a revision. The payload needs at least 19 bytes, or the absolute read
                    // at 17 throws and onFailedToReadDeviceStatus is sent.
                    case STATUS:
                        try {
                            boolean correct = intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
                            if (correct) {
                                byte[] status = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
                                if (status != null) {
                                    ByteBuffer structure = ByteBuffer.wrap(status);
                                    structure.order(ByteOrder.LITTLE_ENDIAN);
                                    byte version = structure.get(0);
                                    byte batteryCount = structure.get(1);
                                    // Linear mapping of the count: 40 gives (400 + 2600) * 0.001 =
                                    // 3.0. The byte is signed, so counts above 127 read as
                                    // negative; 0x90 is -112 and gives 1.48.
                                    float batteryPercentage = (batteryCount * 10 + 2600) * 0.001f;
                                    short temperatureData = structure.getShort(2);
                                    float temp = temperatureData * 0.25f;
                                    short rev = structure.getShort(17);
                                    if (mBeaconConfigurationListener != null) {
                                        mBeaconConfigurationListener.onReadDeviceStatus(batteryPercentage, temp, rev);
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        mBeaconConfigurationListener.onFailedToReadDeviceStatus();
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    mBeaconConfigurationListener.onFailedToReadDeviceStatus();
                                }
                            }
                        } catch (Exception e) {
                            if (mBeaconConfigurationListener != null) {
                                mBeaconConfigurationListener.onFailedToReadDeviceStatus();
                            }
                        }
                        break;
                    // Here a missing RETURNING_COMMAND_CORRECT extra counts as failure, unlike the
                    // other cases, so onSetPassword(false) is sent.
                    case PASSWORD_CHANGE:
                        if (mBeaconConfigurationListener != null) {
                            boolean correct = intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, false);
                            mBeaconConfigurationListener.onSetPassword(correct);
                        }

                        break;
                    // Progress is forwarded as received, or 0 when the extra is missing.
                    // Completion is reported separately below, as 100 through the same callback.
                    case FIRMWARE_UPDATE_PROGRESS:
                        if (mBeaconConfigurationListener != null) {
                            double progress = intent.getDoubleExtra(BroadcastIntentKey.RETURNING_VALUE, 0);
                            mBeaconConfigurationListener.onUpdateFirmware(progress);
                        }
                        break;
                    case FIRMWARE_UPDATE_DONE:
                        if (mBeaconConfigurationListener != null) {
                            mBeaconConfigurationListener.onUpdateFirmware(100);
                        }
                        break;
                    // The status code is passed through, defaulting to
                    // FirmwareUpdateStatus.ERR_PARAMETER when absent. This case does not change
                    // firmwareUpdating.
                    case FIRMWARE_UPDATE_FAILS:
                        if (mBeaconConfigurationListener != null) {
                            int status = intent.getIntExtra(BroadcastIntentKey.RETURNING_VALUE, FirmwareUpdateStatus.ERR_PARAMETER);
                            mBeaconConfigurationListener.onFailedToUpdateFirmware(status);
                        }
                        break;
                    // Interval and Tx-power reply, 9 little-endian bytes: reserved (2),
                    // advertisement type (1), standard interval (2), standard Tx (1),
                    // energy-saving interval (2), energy-saving Tx (1). Each interval is divided
                    // by 1600 and rounded to one decimal. The callback receives the energy-saving
                    // values before the standard ones.
                    case BEACON_ADV_TX_INTERVAL:
                        try {
                            boolean correct = intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
                            if (correct) {
                                byte[] advertisement = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
                                if (advertisement != null) {
                                    Log.e("Tx Native Order", EncryptUtilis.b2hexString(advertisement, 0, advertisement.length, ",0x"));
                                    ByteBuffer advPacket = ByteBuffer.wrap(advertisement);
                                    advPacket.order(ByteOrder.LITTLE_ENDIAN);
                                    // array() returns the wrapped array itself, and order()
                                    // changes only how multi-byte values are read, so this log
                                    // prints the same bytes as the one above.
                                    byte[] conf = advPacket.array();
                                    Log.e("Tx Native Order", EncryptUtilis.b2hexString(conf, 0, conf.length, ",0x"));
                                    short reserved = advPacket.getShort();
                                    byte advType = advPacket.get();
                                    // Locale.US symbols keep '.' as the decimal separator, so
                                    // Float.parseFloat can read the formatted text back. HALF_UP
                                    // rounds the single kept digit.
                                    DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
                                    df.setRoundingMode(RoundingMode.HALF_UP);
                                    short advStandardValue = advPacket.getShort();
                                    float advRateStandard = (advStandardValue / 1600.0f);
                                    // A raw interval above 32767 arrives as a negative short and
                                    // is recomputed as unsigned. 0x8000 reads as -32768, masks to
                                    // 32768, and 32768 / 1600 = 20.48 rounds to 20.5. A raw 1600
                                    // gives 1.0.
                                    if (advStandardValue < 0) {
                                        advRateStandard = (0xffff & advStandardValue) / 1600.0f;
                                    }
                                    advRateStandard = Float.parseFloat(df.format(advRateStandard));
                                    byte txStandard = advPacket.get();
                                    short advRateEnergySavingValue = advPacket.getShort();
                                    float advRateEnergySaving = (advRateEnergySavingValue / 1600.0f);
                                    if (advRateEnergySavingValue < 0) {
                                        advRateEnergySaving = (0xffff & advRateEnergySavingValue) / 1600.0f;
                                    }
                                    advRateEnergySaving = Float.parseFloat(df.format(advRateEnergySaving));
                                    byte txEnergySaving = advPacket.get();
                                    if (mBeaconConfigurationListener != null) {
                                        if (setOperation) {
                                            mBeaconConfigurationListener.onSetFrameTypeIntervalTxPower(txEnergySaving, txStandard, advType, advRateEnergySaving, advRateStandard);
                                            // Returning here leaves onReceive, so the
                                            // connection-lost check after the switch does not run
                                            // for this reply.
                                            return;
                                        } else {
                                            mBeaconConfigurationListener.onReadFrameTypeIntervalTxPower(txEnergySaving, txStandard, advType, advRateEnergySaving, advRateStandard);
                                            return;
                                        }
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        if (!setOperation) {
                                            mBeaconConfigurationListener.onFailedToReadFrameTypeIntervalTxPower();
                                        } else {
                                            mBeaconConfigurationListener.onFailedToSetFrameTypeIntervalTxPower();
                                        }
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    if (!setOperation) {
                                        mBeaconConfigurationListener.onFailedToReadFrameTypeIntervalTxPower();
                                    } else {
                                        mBeaconConfigurationListener.onFailedToSetFrameTypeIntervalTxPower();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (mBeaconConfigurationListener != null) {
                                if (!setOperation) {
                                    mBeaconConfigurationListener.onFailedToReadFrameTypeIntervalTxPower();
                                } else {
                                    mBeaconConfigurationListener.onFailedToSetFrameTypeIntervalTxPower();
                                }
                            }
                        }
                        break;

                    // Connection-rate reply with no order() call; only single bytes follow the
                    // reserved short, so byte order does not matter. Layout: reserved (2), type,
                    // non-connectable rate, encrypted rate, connectable rate. The encrypted rate
                    // is read but not reported. The callback takes connectable before
                    // non-connectable, and fewer than 6 bytes ends in the failure callback.
                    case BEACON_ADV_RSP:
                        try {
                            boolean correct = intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
                            if (correct) {
                                byte[] advertisement = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
                                if (advertisement != null) {
                                    ByteBuffer advPacket = ByteBuffer.wrap(advertisement);
                                    short reserved = advPacket.getShort();
                                    byte advType = advPacket.get();
                                    byte nonConnectable = advPacket.get();
                                    byte encryptedInNonConnectable = advPacket.get();
                                    byte connectable = advPacket.get();
                                    if (mBeaconConfigurationListener != null) {
                                        if (setOperation) {
                                            mBeaconConfigurationListener.onSetFrameTypeConnectionRates(advType, connectable, nonConnectable);
                                            return;
                                        } else {
                                            mBeaconConfigurationListener.onReadFrameTypeConnectionRates(advType, connectable, nonConnectable);
                                            return;
                                        }
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        if (!setOperation) {
                                            mBeaconConfigurationListener.onFailedToReadFrameTypeConnectionRates();
                                        } else {
                                            mBeaconConfigurationListener.onFailedToSetFrameTypeConnectionRates();
                                        }
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    if (!setOperation) {
                                        mBeaconConfigurationListener.onFailedToReadFrameTypeConnectionRates();
                                    } else {
                                        mBeaconConfigurationListener.onFailedToSetFrameTypeConnectionRates();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (mBeaconConfigurationListener != null) {
                                if (!setOperation) {
                                    mBeaconConfigurationListener.onFailedToReadFrameTypeConnectionRates();
                                } else {
                                    mBeaconConfigurationListener.onFailedToSetFrameTypeConnectionRates();
                                }
                            }
                        }
                        break;
                    // iBeacon UUID reply. After 2 reserved bytes, two big-endian longs form the
                    // most and least significant halves, the same 16-byte order that
                    // setIBeaconUUID writes. A payload shorter than 18 bytes throws and ends in
                    // the failure callback.
                    case BEACON_ADV_UUID:
                        try {
                            boolean correct = intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
                            if (correct) {
                                byte[] advertisement = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
                                if (advertisement != null) {
                                    ByteBuffer advPacket = ByteBuffer.wrap(advertisement);
                                    short reserved = advPacket.getShort();
                                    long mostUUID = advPacket.getLong();
                                    long leastUUID = advPacket.getLong();
                                    UUID uDevice = new UUID(mostUUID, leastUUID);
                                    if (mBeaconConfigurationListener != null) {
                                        if (setOperation) {
                                            mBeaconConfigurationListener.onSetIBeaconUUID(uDevice);
                                        } else {
                                            mBeaconConfigurationListener.onReadIBeaconUUID(uDevice);
                                        }
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        if (!setOperation) {
                                            mBeaconConfigurationListener.onFailedToReadIBeaconUUID();
                                        } else {
                                            mBeaconConfigurationListener.onFailedToSetIBeaconUUID();
                                        }
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    if (!setOperation) {
                                        mBeaconConfigurationListener.onFailedToReadIBeaconUUID();
                                    } else {
                                        mBeaconConfigurationListener.onFailedToSetIBeaconUUID();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (mBeaconConfigurationListener != null) {
                                if (!setOperation) {
                                    mBeaconConfigurationListener.onFailedToReadIBeaconUUID();
                                } else {
                                    mBeaconConfigurationListener.onFailedToSetIBeaconUUID();
                                }
                            }
                        }
                        break;
                    // Major and minor follow 2 reserved bytes as big-endian shorts.
                    case BEACON_ADV_MAJOR_MINOR:
                        try {
                            boolean correct = intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
                            if (correct) {
                                byte[] advertisement = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
                                if (advertisement != null) {
                                    ByteBuffer advPacket = ByteBuffer.wrap(advertisement);
                                    short reserved = advPacket.getShort();
                                    // Masked to 0..65535, so 0xFFFF is reported as 65535 rather
                                    // than -1.
                                    int major = advPacket.getShort() & 0xffff;
                                    int minor = advPacket.getShort() & 0xffff;
                                    if (mBeaconConfigurationListener != null) {
                                        if (setOperation) {
                                            mBeaconConfigurationListener.onSetIBeaconMajorAndMinor(major, minor);
                                        } else {
                                            mBeaconConfigurationListener.onReadIBeaconMajorAndMinor(major, minor);
                                        }
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        if (!setOperation) {
                                            mBeaconConfigurationListener.onFailedToReadIBeaconMajorAndMinor();
                                        } else {
                                            mBeaconConfigurationListener.onFailedToSetIBeaconMajorAndMinor();
                                        }
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    if (!setOperation) {
                                        mBeaconConfigurationListener.onFailedToReadIBeaconMajorAndMinor();
                                    } else {
                                        mBeaconConfigurationListener.onFailedToSetIBeaconMajorAndMinor();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (mBeaconConfigurationListener != null) {
                                if (!setOperation) {
                                    mBeaconConfigurationListener.onFailedToReadIBeaconMajorAndMinor();
                                } else {
                                    mBeaconConfigurationListener.onFailedToSetIBeaconMajorAndMinor();
                                }
                            }
                        }
                        break;
                    // Eddystone UID reply, split into a 10-byte namespace and a 6-byte instance.
                    // Unlike the other cases, failures are gathered into the success flag. Any
                    // exception sets it false, so the one failure branch at the end covers a
                    // missing payload, an incorrect reply, a wrong length and a thrown error
                    // alike.
                    case BEACON_ADV_EDDYSTONE_UID:
                        boolean success = false;
                        try {
                            // A null result from getDefaultSettings() throws here, which sends
                            // this reply to the failure callback.
                            int revision = getDefaultSettings().getRevision();
                            byte[] nameSpaceBytes = new byte[10];
                            byte[] instanceBytes = new byte[6];
                            boolean correct = intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
                            if (correct) {
                                byte[] advertisement = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
                                if (advertisement != null) {

                                    ByteBuffer advPacket = ByteBuffer.wrap(advertisement);
                                    // Revisions above 0x17D accept only a 24-byte reply whose byte
                                    // 7 is zero. The namespace is taken from offset 8 and the
                                    // instance from offset 18; any other shape leaves success
                                    // false.
                                    if (revision > 0x17D) {
                                        if (advertisement.length == 24 && advertisement[7] == 0) {
                                            System.arraycopy(advertisement, 0 + 8, nameSpaceBytes, 0, nameSpaceBytes.length);
                                            System.arraycopy(advertisement, 10 + 8, instanceBytes, 0, instanceBytes.length);
                                            success = true;
                                        }
                                    } else {
                                        // Older revisions take the 16 identifier bytes from offset
                                        // 8 when the reply is 26 bytes long, and from offset 1
                                        // otherwise. In the second path, an array shorter than 17
                                        // bytes makes arraycopy throw.
                                        if (advertisement.length == 26) {
                                            byte[] uuidBuffer = new byte[16];
                                            System.arraycopy(advertisement, 0 + 8, uuidBuffer, 0, uuidBuffer.length);
                                            System.arraycopy(uuidBuffer, 0, nameSpaceBytes, 0, nameSpaceBytes.length);
                                            System.arraycopy(uuidBuffer, 10, instanceBytes, 0, instanceBytes.length);
                                        } else {
                                            byte[] uuidBuffer = new byte[16];
                                            System.arraycopy(advertisement, 0 + 1, uuidBuffer, 0, uuidBuffer.length);
                                            System.arraycopy(uuidBuffer, 0, nameSpaceBytes, 0, nameSpaceBytes.length);
                                            System.arraycopy(uuidBuffer, 10, instanceBytes, 0, instanceBytes.length);
                                        }
                                        success = true;
                                    }

                                }
                            }
                            if (success) {
                                if (mBeaconConfigurationListener != null) {
                                    if (setOperation) {
                                        mBeaconConfigurationListener.onSetEddystoneUID(nameSpaceBytes, instanceBytes);
                                    } else {
                                        mBeaconConfigurationListener.onReadEddystoneUID(nameSpaceBytes, instanceBytes);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            success = false;
                        }
                        if (!success) {
                            if (mBeaconConfigurationListener != null) {
                                if (!setOperation) {
                                    mBeaconConfigurationListener.onFailedToReadEddystoneUID();
                                } else {
                                    mBeaconConfigurationListener.onFailedToSetEddystoneUID();
                                }
                            }
                        }
                        break;
                    // The URL payload becomes text through the platform default charset and is
                    // passed on without further decoding.
                    case BEACON_ADV_EDDYSTONE_URL:
                        try {
                            boolean correct = intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
                            if (correct) {
                                byte[] advertisement = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
                                if (advertisement != null) {
                                    if (mBeaconConfigurationListener != null) {
                                        if (setOperation) {
                                            mBeaconConfigurationListener.onSetEddystoneURL(new String(advertisement));
                                        } else {
                                            mBeaconConfigurationListener.onReadEddystoneURL(new String(advertisement));
                                        }
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        if (!setOperation) {
                                            mBeaconConfigurationListener.onFailedToReadEddystoneURL();
                                        } else {
                                            mBeaconConfigurationListener.onFailedToSetEddystoneURL();
                                        }
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    if (!setOperation) {
                                        mBeaconConfigurationListener.onFailedToReadEddystoneURL();
                                    } else {
                                        mBeaconConfigurationListener.onFailedToSetEddystoneURL();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (mBeaconConfigurationListener != null) {
                                if (!setOperation) {
                                    mBeaconConfigurationListener.onFailedToReadEddystoneURL();
                                } else {
                                    mBeaconConfigurationListener.onFailedToSetEddystoneURL();
                                }
                            }
                        }
                        break;
                    // Temperature-log replies are only logged, as hex, and reach no listener.
                    case TEMPERATURE_LOG:
                        Log.e("Response", "TEMPERATURE");
                        boolean correct = intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
                        if (correct) {
                            byte[] settings = intent.getByteArrayExtra(BroadcastIntentKey.RETURNING_VALUE);
                            if (settings != null) {
                                Log.e("Response", EncryptUtilis.b2hexString(settings, 0, settings.length, "0x(byte),"));
                            }
                        } else {
                            Log.e("Response", "*****@@NOT CORRECT RESPONSE");
                        }
                        break;
                    // Acknowledged without looking at RETURNING_COMMAND_CORRECT or any payload.
                    case ENABLE_DATA_LOG:
                        if (mBeaconConfigurationListener != null) {
                            mBeaconConfigurationListener.onEnabledDataLog();
                        }
                        break;
                    // Log records arrive as a parcelable DataLog list under RETURNING_VALUE. A
                    // null list or an incorrect reply gives onFailedToReadDataLog.
                    case READ_DATA_LOG:
                        Log.e("Response", "DATA LOG");
                        boolean correct2 = intent.getBooleanExtra(BroadcastIntentKey.RETURNING_COMMAND_CORRECT, true);
                        if (correct2) {
                            ArrayList<DataLog> dataLogData = intent.getParcelableArrayListExtra(BroadcastIntentKey.RETURNING_VALUE);
                            if (dataLogData != null) {
                                if (mBeaconConfigurationListener != null) {
                                    mBeaconConfigurationListener.onReadDataLog(dataLogData);
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    mBeaconConfigurationListener.onFailedToReadDataLog();
                                }
                            }
                        } else {
                            if (mBeaconConfigurationListener != null) {
                                mBeaconConfigurationListener.onFailedToReadDataLog();
                            }
                            Log.e("Response", "*****@@INCORRECT RESPONSE");
                        }
                    default:
                        break;
                }
            }

            // Runs after the switch for every intent: a CONNECTION_LOST_TIMEOUT serializable extra
            // clears the flag and reports onDisconnect. Any exception from this lookup is
            // swallowed.
            try {
                if ((BroadcastIntentType) intent.getSerializableExtra(
                        BroadcastIntentKey.CONNECTION_LOST_TIMEOUT) != null) {
                    Log.e(TAG, "-> Disconnecting");
                    connected = false;

                    if (mBeaconConfigurationListener != null)

                        mBeaconConfigurationListener.onDisconnect();
                }
            } catch (Exception e) {
            }

        }
    };

    /**
     * From Android 13 (TIRAMISU) on, the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * only broadcasts from this app are delivered. Older versions use the two-argument form. Needs
     * mContext, set by start().
     */
    private void registerReceiver() {
        if (!registeredReceivers) {
            registeredReceivers = true;
            IntentFilter programmerSdkIntentFilter = new IntentFilter(key);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(programmerSdkBroadcastReceiver, programmerSdkIntentFilter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(programmerSdkBroadcastReceiver, programmerSdkIntentFilter);
            }
        }
    }

    /**
     * The flag is cleared before the call, so repeated calls from onServiceDisconnected and stop()
     * do nothing after the first.
     */
    private void unregisterReceiver() {
        if (registeredReceivers) {
            registeredReceivers = false;
            mContext.unregisterReceiver(programmerSdkBroadcastReceiver);
        }
    }

    /**
     * When already connected, it replies onConnect(true, true) at once, without contacting the
     * service or replacing the stored device. Otherwise it records the device and asks the service
     * to connect with the default encryption key; the outcome arrives later as a connection
     * broadcast. With no binder nothing is sent and no callback follows. Only a RemoteException
     * yields an immediate onConnect(false, false).
     */
    public void connect(BluetoothDevice ad, String key, int timeout) {
        if (connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onConnect(true, true);
            }
        } else {
            mBluetoothDevice = ad;
            if (mIBeaconConfigurationService != null)
                try {
                    mIBeaconConfigurationService.connectWithEncryptionUsingDefaultKey(ad, key, timeout);


                } catch (RemoteException e) {
                    if (mBeaconConfigurationListener != null) {
                        mBeaconConfigurationListener.onConnect(false, false);
                    }
                }
        }
    }

    /**
     * Command pattern shared by the methods below. When the connected flag is false, it reports
     * onCommandToNotConnectedBeacon. Otherwise it forwards to the service if bound. A missing
     * binder and a RemoteException are both silent, so the listener may hear nothing. Any answer
     * comes later through the broadcast receiver.
     */
    public void enableDataLog(BluetoothDevice ad, int temperaturInterval, int lightInterval, int accelInterval) {

        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null) {
                try {
                    mIBeaconConfigurationService.enableDataLog(ad, temperaturInterval, lightInterval, accelInterval);
                } catch (RemoteException e) {
                }
            }
        }
    }

    /**
     * Same guard pattern; the interval value is forwarded to the service unchanged.
     */
    public void enableTemperatureLog(BluetoothDevice ad, int time) {

        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null) {
                try {
                    mIBeaconConfigurationService.enableTemperatureLog(ad, time);
                } catch (RemoteException e) {
                }
            }
        }
    }

    /**
     * Asks the service for the device's log. In the receiver, DataLog lists are delivered only by
     * the READ_DATA_LOG case.
     */
    public void readDataLog(BluetoothDevice ad) {

        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null) {
                try {
                    mIBeaconConfigurationService.readDataLog(ad);
                } catch (RemoteException e) {
                }
            }
        }
    }

    /**
     * Password variant of connect, with the same already-connected shortcut. A non-empty password
     * becomes an encryption key through EncryptUtilis.generateKey before connectWithEncryption is
     * called. A null or empty password falls back to connect(), which uses the default key. The
     * broad catch means a failure while deriving the key also reports onConnect(false, false).
     */
    public void connectWithPassword(BluetoothDevice ad, String key, String password, int timeout) {
        if (connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onConnect(true, true);
            }
        } else {

            mBluetoothDevice = ad;
            if (password != null && !password.isEmpty()) {
                if (mIBeaconConfigurationService != null)
                    try {

                        byte[] encryptionKey = EncryptUtilis.generateKey(password.toCharArray(), new byte[]{0, 0, 0, 0, 0, 0});

                        mIBeaconConfigurationService.connectWithEncryption(ad, key, timeout, encryptionKey);


                    } catch (Exception e) {
                        if (mBeaconConfigurationListener != null) {
                            mBeaconConfigurationListener.onConnect(false, false);
                        }
                    }
            } else {
                connect(ad, key, timeout);
            }
        }
    }

    /**
     * Forwards the password string as given; the receiver reports password results through
     * onSetPassword. Every exception here is swallowed.
     */
    public void setPassword(BluetoothDevice ad, String password) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {

			/*
			 * Set Password command.
			 */
                    mIBeaconConfigurationService.setPassword(ad, password);
                } catch (Exception e) {
                }
        }
    }

    /**
     * Hands the whole firmware image to the service in one call. The receiver's FIRMWARE_UPDATE
     * cases report progress, completion and failure. This method does not set firmwareUpdating.
     */
    public void updateFirmware(BluetoothDevice ad, byte[] firmware) {

        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {

			/*
			 * Update frimware command.
			 */
                    mIBeaconConfigurationService.updateFirmware(ad, firmware);
                } catch (Exception e) {
                }
        }
    }

    /**
     * Builds a bitmask: the buzzer sets 0x02 and the LED sets 0x01, so both give 0x03. Unlike
     * alert(), a mask of 0x00 is still sent when both flags are false.
     */
    public void enableConnectionLossAlertSpeaker(BluetoothDevice ad, boolean buzzerActive, boolean ledActive) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            byte alert = 0x00;

            if (buzzerActive) {
                alert = (byte) (alert | 0x02);
            }
            if (ledActive) {
                alert = (byte) (alert | 0x01);
            }
            if (mIBeaconConfigurationService != null)
                try {
                    mIBeaconConfigurationService.setAlertForLinkLoss(ad, alert);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Maps the two flags to one of three CombinedServiceValue levels. With both false the level
     * stays 0x00 and nothing is sent.
     */
    public void alert(BluetoothDevice ad, boolean alertLED, boolean alertBuzzer) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            byte alertLevel = 0x00;
            if (alertLED && alertBuzzer) {
                alertLevel = CombinedServiceValue.ALERT_LEVEL_BOTH_LED_AND_BUZZER;
            } else if (alertLED) {
                alertLevel = CombinedServiceValue.ALERT_LEVEL_LED_ONLY;
            } else if (alertBuzzer) {
                alertLevel = CombinedServiceValue.ALERT_LEVEL_BUZZER_ONLY;
            }
            if (alertLevel != 0x00) {
                if (mIBeaconConfigurationService != null)
                    try {
                        mIBeaconConfigurationService.setAlert(ad, alertLevel);
                    } catch (RemoteException e) {
                    }
            }
        }
    }


    /**
     * Requests the connection settings. The receiver's CON_SETTINGS case takes the four values
     * from int extras rather than from the payload bytes.
     */
    public void readConnectionSettings(BluetoothDevice ad) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {

                    mIBeaconConfigurationService.getConnectionSettings(ad);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Forwards to the service's getBatteryPercentage. Among the receiver's cases, only STATUS
     * reports a battery value, through onReadDeviceStatus.
     */
    public void readBatteryPercentage(BluetoothDevice ad) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {
                    mIBeaconConfigurationService.getBatteryPercentage(ad);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Requests a temperature reading; the receiver scales TEMPERATURE replies by 0.25.
     */
    public void readTemperature(BluetoothDevice ad) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {
                    mIBeaconConfigurationService.getTemperature(ad);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Writes the UUID into 16 big-endian bytes, most significant half first. This is the layout
     * the BEACON_ADV_UUID case reads back after its 2 reserved bytes. A null uuid throws
     * NullPointerException, which escapes because only RemoteException is caught.
     */
    public void setIBeaconUUID(BluetoothDevice ad, UUID uuid) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {
                    byte[] uuidBytes = new byte[16];
                    ByteBuffer uuidBuffer = ByteBuffer.wrap(uuidBytes);
                    uuidBuffer.putLong(uuid.getMostSignificantBits());
                    uuidBuffer.putLong(uuid.getLeastSignificantBits());
                    mIBeaconConfigurationService.setIBeaconUuid(ad, uuidBuffer.array());
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Read counterpart of setIBeaconUUID, with the same guard pattern.
     */
    public void readIBeaconUUID(BluetoothDevice ad) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {

                    mIBeaconConfigurationService.getIBeaconUUID(ad);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Major and minor go to the service as ints with no range check here. The receiver masks
     * returned values to 0..65535.
     */
    public void setIBeaconMajorMinor(BluetoothDevice ad, int major, int minor) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {
                    mIBeaconConfigurationService.setMajorMinor(ad, major, minor);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Read counterpart of setIBeaconMajorMinor; the receiver reports both values through one
     * callback.
     */
    public void readIBeaconMajorMinor(BluetoothDevice ad) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {

                    mIBeaconConfigurationService.getMajorMinor(ad);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Packs namespace, then beacon, into a 16-byte buffer, matching the 10 + 6 split the receiver
     * uses. Shorter inputs leave the trailing bytes at their initial value. A combined length over
     * 16 throws BufferOverflowException, and a null array throws NullPointerException; both escape
     * because only RemoteException is caught.
     */
    public void setEddystoneUID(BluetoothDevice ad, byte[] namespace, byte[] beacon) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {
                    byte[] uuidBytes = new byte[16];
                    ByteBuffer uuidBuffer = ByteBuffer.wrap(uuidBytes);
                    uuidBuffer.put(namespace);
                    uuidBuffer.put(beacon);
                    mIBeaconConfigurationService.setEddystoneBeaconUID(ad, uuidBuffer.array());
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Read counterpart. The BEACON_ADV_EDDYSTONE_UID case picks the reply layout from the revision
     * in the default settings.
     */
    public void readEddystoneUID(BluetoothDevice ad) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {
                    mIBeaconConfigurationService.getEddystoneBeaconUID(ad);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * The URL string is passed to the service unchanged.
     */
    public void setEddystoneURL(BluetoothDevice ad, String url) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {
                    mIBeaconConfigurationService.setEddystoneBeaconURL(ad, url);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Read counterpart; the receiver turns the reply bytes back into a String.
     */
    public void readEddystoneURL(BluetoothDevice ad) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {
                    mIBeaconConfigurationService.getEddystoneBeaconURL(ad);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Requests a status block. The receiver's STATUS case decodes such blocks into battery,
     * temperature and revision.
     */
    public void readDeviceStatus(BluetoothDevice ad) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {
                    mIBeaconConfigurationService.getStatus(ad);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Passes the type and its four interleave and power values straight to the service, with no
     * checks or conversion.
     */
    public void setCycleTxPower(BluetoothDevice ad, byte advType, byte normalInterleave, byte normalTransmitPowerLevel, byte energySavingInterleave, byte energySavingTransmitPowerLevel) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {
                    mIBeaconConfigurationService.setCycleTxPower(ad, advType, normalInterleave, normalTransmitPowerLevel, energySavingInterleave, energySavingTransmitPowerLevel);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Energy-saving Tx power and interval come before the standard ones, the same order the
     * receiver uses for onSetFrameTypeIntervalTxPower.
     */
    public void setIntervalTxPower(BluetoothDevice ad, byte energySavingTxPower, byte standardTxPower, float energySavingIntervalEnergySaving, float energySavingIntervalStandard, byte advertisementPacketType) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {
                    mIBeaconConfigurationService.setIntervalTxPower(ad, energySavingTxPower, standardTxPower, energySavingIntervalEnergySaving, energySavingIntervalStandard, advertisementPacketType);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Reads the interval and Tx settings for one advertisement type. The receiver divides the
     * returned intervals by 1600 and rounds them to one decimal.
     */
    public void readIntervalTxPower(BluetoothDevice ad, byte advertisementPacketType) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {
                    mIBeaconConfigurationService.readIntervalTxPower(ad, advertisementPacketType);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Nine raw accelerometer bytes, forwarded unchanged and in the order given.
     */
    public void setAccelConfig(BluetoothDevice ad, byte motionEnable, byte accelCfg, byte motionThr, byte accelDbn, byte vibEnable, byte vibThr, byte vibDbn, byte advCfg, byte advTimeout) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {
                    mIBeaconConfigurationService.setAccelConfig(ad, motionEnable, accelCfg, motionThr, accelDbn, vibEnable, vibThr, vibDbn, advCfg, advTimeout);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Flattens both parameter objects into one service call: five interval and Tx values, then
     * nine accelerometer values. A null parameter object throws NullPointerException, which
     * escapes because only RemoteException is caught.
     */
    public void configureAccelerometer(BluetoothDevice ad, IntervalTxPowerParameters intervalTxPowerParameters, AccelerometerParameters accelerometerParameters) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {
                    mIBeaconConfigurationService.configureAccelerometer(ad, intervalTxPowerParameters.getTxEnergySaving(), intervalTxPowerParameters.getTxStandard(),
                            intervalTxPowerParameters.getAdvRateEnergySaving(), intervalTxPowerParameters.getAdvRateStandard(), intervalTxPowerParameters.getAdvertisementType(),
                            accelerometerParameters.getEnableFlags(), accelerometerParameters.getMotionCfg(), accelerometerParameters.getMotionThr(),
                            accelerometerParameters.getMotionDbn(), accelerometerParameters.getTransCfg(), accelerometerParameters.getTransThr(), accelerometerParameters.getTransDbn(),
                            accelerometerParameters.getRateCfg(), accelerometerParameters.getAdvCycle());
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * General form of the four fixed-type methods below; the encrypted rate is always sent as
     * 0x00. There is no binder null check, but the broad catch absorbs the resulting
     * NullPointerException. An unbound helper therefore sends nothing and reports nothing.
     */
    public void setConnectionRates(byte advertisementType, BluetoothDevice ad, byte scannableRate, byte connectableRate) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            byte encryptedRate = 0x00;
            try {
                mIBeaconConfigurationService.setAdvRspTypes(ad, advertisementType, scannableRate, connectableRate, encryptedRate);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fixed to the Eddystone URL advertisement type; otherwise the same as setConnectionRates.
     */
    public void setEddystoneURLBeaconConnectionRates(BluetoothDevice ad, byte scannableRate, byte connectableRate) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            byte advertisementType = AdvertisementTypes.BCN_ADV_TYPE_EDDYSTONE_URL;
            byte encryptedRate = 0x00;
            try {
                mIBeaconConfigurationService.setAdvRspTypes(ad, advertisementType, scannableRate, connectableRate, encryptedRate);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fixed to the Eddystone UID advertisement type; otherwise the same as setConnectionRates.
     */
    public void setEddystoneUIDBeaconConnectionRates(BluetoothDevice ad, byte scannableRate, byte connectableRate) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            byte advertisementType = AdvertisementTypes.BCN_ADV_TYPE_EDDYSTONE_UID;
            byte encryptedRate = 0x00;
            try {
                mIBeaconConfigurationService.setAdvRspTypes(ad, advertisementType, scannableRate, connectableRate, encryptedRate);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fixed to the iBeacon advertisement type; otherwise the same as setConnectionRates.
     */
    public void setIBeaconConnectionRates(BluetoothDevice ad, byte scannableRate, byte connectableRate) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            byte advertisementType = AdvertisementTypes.BCN_ADV_TYPE_IBEACON;
            byte encryptedRate = 0x00;
            try {
                mIBeaconConfigurationService.setAdvRspTypes(ad, advertisementType, scannableRate, connectableRate, encryptedRate);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fixed to the sBeacon v2 advertisement type; otherwise the same as setConnectionRates.
     */
    public void setSBeaconConnectionRates(BluetoothDevice ad, byte scannableRate, byte connectableRate) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            byte advertisementType = AdvertisementTypes.BCN_ADV_TYPE_SBEACON_V2;
            byte encryptedRate = 0x00;
            try {
                mIBeaconConfigurationService.setAdvRspTypes(ad, advertisementType, scannableRate, connectableRate, encryptedRate);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Requests the rates for one type. The receiver's BEACON_ADV_RSP case reports connectable
     * before non-connectable and leaves out the encrypted rate.
     */
    public void readConnectionRates(BluetoothDevice ad, byte advertisementType) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {
                    mIBeaconConfigurationService.getAdvRspTypes(ad, advertisementType);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Requests the advertisement settings. The receiver's ADV_SETTINGS case converts raw counts to
     * floats by dividing by 800.
     */
    public void readAdvertisementSettings(BluetoothDevice ad) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {

                    mIBeaconConfigurationService.readAdvertisementSettings(ad);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Sends the three values as floats. On the way back, ADV_SETTINGS replies give the timeout as
     * a count multiplied by the interval and divided by 800.
     */
    public void setAdvertisementSettings(BluetoothDevice ad, float disconnectInterval, float disconnectTimeOut, float energySavingTimeOut) {
        if (!connected) {
            if (mBeaconConfigurationListener != null) {
                mBeaconConfigurationListener.onCommandToNotConnectedBeacon();
            }
        } else {
            if (mIBeaconConfigurationService != null)
                try {
                    mIBeaconConfigurationService.setAdvertisementSettings(ad, disconnectInterval, disconnectTimeOut, energySavingTimeOut);
                } catch (RemoteException e) {
                }
        }
    }

    /**
     * Not guarded by the connected flag, and it does not change that flag; only a disconnect
     * broadcast clears it. With no binder the call does nothing.
     */
    public void disconnect(BluetoothDevice ad) {
        if (mIBeaconConfigurationService != null)
            try {
                Log.e("Helper", "Disconecting");
                mIBeaconConfigurationService.disconnect(ad);
            } catch (RemoteException e) {
            }
    }

    /**
     * Returns whatever the service's getBatteryType reports, or DeviceTypes.UNKNOWN when unbound
     * or when the remote call fails.
     */
    public int getDeviceType(BluetoothDevice ad) {
        if (mIBeaconConfigurationService != null)
            try {
                return mIBeaconConfigurationService.getBatteryType(ad);
            } catch (RemoteException e) {
            }

        return DeviceTypes.UNKNOWN;
    }

    /**
     * Null when unbound or when the remote call fails. The Eddystone UID decoding needs a non-null
     * result to choose its layout.
     */
    public DefaultSettings getDefaultSettings() {
        if (mIBeaconConfigurationService != null)
            try {
                return mIBeaconConfigurationService.getDefaultSettings();
            } catch (RemoteException e) {

            }
        return null;
    }

    public boolean isServiceConnected() {
        return serviceConnected;
    }

    /**
     * Written by the binding callbacks and by stop(). Changing it by hand changes whether start()
     * binds again.
     */
    public void setServiceConnected(boolean serviceConnected) {
        this.serviceConnected = serviceConnected;
    }


    public BluetoothManager getBluetoothManager() {
        return mBluetoothManager;
    }

    public void setBluetoothManager(BluetoothManager bluetoothManager) {
        mBluetoothManager = bluetoothManager;
    }

    /**
     * The receiver never changes this value; it is whatever was last passed to setAuthenticated.
     */
    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isFirmwareUpdating() {
        return firmwareUpdating;
    }

    public void setFirmwareUpdating(boolean firmwareUpdating) {
        this.firmwareUpdating = firmwareUpdating;
    }

    /**
     * Reflects the last connection broadcast, not a live check of the link; stop() leaves it
     * unchanged.
     */
    public boolean isConnected() {
        return connected;
    }
}
