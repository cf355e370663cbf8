package com.bratavio.beeks.sdk;

import android.bluetooth.BluetoothDevice;
import com.bratavio.beeks.sdk.helper.DefaultSettings;

/**
 * BeaconConfigurationService's binder: connects to one beacon and queues its configuration
 * commands; results come back as broadcasts under the action given at connect.
 */
interface IBeaconConfigurationService {
    boolean connect(in BluetoothDevice device, String action, int timeout);
    boolean connectWithEncryption(in BluetoothDevice device, String action, int timeout, in byte[] password);
    boolean connectWithEncryptionUsingDefaultKey(in BluetoothDevice device, String action, int timeout);
    boolean setAdvertisementSettings(in BluetoothDevice device, float standBroadInterval, float standBroadTimeout, float timeoutForStandBroadInterval);
    boolean readAdvertisementSettings(in BluetoothDevice device);
    boolean setPassword(in BluetoothDevice device, String password);
    boolean updateFirmware(in BluetoothDevice device, in byte[] firmwareVector);
    boolean setAlert(in BluetoothDevice device, byte alertLevel);
    boolean disconnect(in BluetoothDevice device);
    boolean setAlertTimeout(in BluetoothDevice device, byte timeout);
    boolean setName(in BluetoothDevice device, in byte[] name);
    boolean getName(in BluetoothDevice device);
    boolean setEncryptionKey(in BluetoothDevice device, in byte[] key);
    boolean setAuthKey(in BluetoothDevice device, in byte[] authKey);
    boolean disableEncryptionKey();
    int getBatteryType(in BluetoothDevice device);
    DefaultSettings getDefaultSettings();
    boolean setCycleTxPower(in BluetoothDevice device, byte advType, byte normalIntex, byte normalTxpower, byte energySavingIntex, byte energySavingTxpower);
    boolean setIntervalTxPower(in BluetoothDevice device, byte txEnergySaving, byte txStandard, float advRateEnergySaving, float advRateStandard, byte advertisementType);
    boolean setAccelConfig(in BluetoothDevice device, byte enableFlags, byte motionCfg, byte motionThr, byte motionDbn, byte transCfg, byte transThr, byte transDbn, byte rateCfg, byte advCycle);
    boolean readAccelConfig(in BluetoothDevice device);
    boolean configureAccelerometer(in BluetoothDevice device, byte txEnergySaving, byte txStandard, float advRateEnergySaving, float advRateStandard, byte advertisementType, byte enableFlags, byte motionCfg, byte motionThr, byte motionDbn, byte transCfg, byte transThr, byte transDbn, byte rateCfg, byte advCycle);
    boolean readIntervalTxPower(in BluetoothDevice device, byte advertisementType);
    boolean setAdvRspTypes(in BluetoothDevice device, byte advertisementType, byte nonConnectable, byte connectable, byte scanResponse);
    boolean getAdvRspTypes(in BluetoothDevice device, byte advertisementType);
    boolean setIBeaconUuid(in BluetoothDevice device, in byte[] uuid);
    boolean getIBeaconUUID(in BluetoothDevice device);
    boolean setMajorMinor(in BluetoothDevice device, int major, int minor);
    boolean getMajorMinor(in BluetoothDevice device);
    boolean setEddystoneBeaconUID(in BluetoothDevice device, in byte[] uid);
    boolean getEddystoneBeaconUID(in BluetoothDevice device);
    boolean setEddystoneBeaconURL(in BluetoothDevice device, String url);
    boolean getEddystoneBeaconURL(in BluetoothDevice device);
    boolean getBatteryPercentage(in BluetoothDevice device);
    boolean getTemperature(in BluetoothDevice device);
    boolean getStatus(in BluetoothDevice device);
    boolean setChqSettings(in BluetoothDevice device, byte chqSettings);
    boolean getChqSettings(in BluetoothDevice device);
    boolean setPowerOffTimer(in BluetoothDevice device, long timer);
    boolean getPowerOffTimer(in BluetoothDevice device);
    boolean closeConnection(in BluetoothDevice device, byte closeType);
    boolean deleteTemperatureLog(in BluetoothDevice device);
    boolean enableTemperatureLog(in BluetoothDevice device, int interval);
    boolean enableDataLog(in BluetoothDevice device, int tempInterval, int lightInterval, int accelInterval);
    boolean readDataLog(in BluetoothDevice device);
    boolean setAlertForLinkLoss(in BluetoothDevice device, byte alertType);
    boolean setPairingRssi(in BluetoothDevice device, byte pairingRssi);
    boolean getPairingRssi(in BluetoothDevice device);
    boolean setConnectionPower(in BluetoothDevice device, byte level);
    boolean getConnectionPower(in BluetoothDevice device);
    boolean setConnectionSettings(in BluetoothDevice device, int interval, int max, int slaveLatency, int timeout);
    boolean getConnectionSettings(in BluetoothDevice device);
    boolean setLatencyOverride(in BluetoothDevice device, byte amount);
    boolean getLatencyOverride(in BluetoothDevice device);
    boolean setLatencyRssiControl(in BluetoothDevice device, byte levelDifference, byte numberOfSlots);
    boolean getLatencyRssiControl(in BluetoothDevice device);
    boolean setLatencyOff(in BluetoothDevice device, byte retryAmount);
    boolean getLatencyOff(in BluetoothDevice device);
    boolean setConnectionWatcher(in BluetoothDevice device, int timeout);
    boolean getConnectionWatcher(in BluetoothDevice device);
    boolean setSystemTime(in BluetoothDevice device, long epoch);
    boolean getSystemTime(in BluetoothDevice device);
    boolean setMelody(in BluetoothDevice device, in byte[] melody);
    boolean getMelody(in BluetoothDevice device);
    boolean setAdvSettings(in BluetoothDevice device, int stdAdvInterval, int limitedAdvInterval, int prolongedAdvInterval, int limitedAdvTimeout, int prolongedAdvTimeout, byte adLength, byte txPowerLevel);
    boolean getAdvSettings(in BluetoothDevice device);
    boolean setUserAdvKey(in BluetoothDevice device, in byte[] key);
    boolean getDeviceId(in BluetoothDevice device);
    boolean setAdvRssiSettings(in BluetoothDevice device, byte rssiSetting);
    boolean getAdvRssiSettings(in BluetoothDevice device);
    int getNumberOfTasksInQueue(in BluetoothDevice device);
    boolean getBluetoothDeviceState();
    boolean turnOnNotifications(in BluetoothDevice device);
    boolean turnOffNotifications(in BluetoothDevice device);
    boolean enableBluetoothDevice(boolean state);
    boolean getConnectionState();
}
