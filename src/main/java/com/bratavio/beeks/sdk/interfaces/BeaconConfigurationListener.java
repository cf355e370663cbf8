/*
 * Callback contract a caller implements to receive the results of beacon configuration operations.
 * Most operations are declared as a pair: a success method that returns the values that were set
 * or read, and a failed method with no arguments. A few declared methods have no failure partner.
 * onSetPassword reports its outcome through a boolean. onConnectionExist and
 * onCommandToNotConnectedBeacon report connection-state conditions rather than the result of an
 * operation. The set and read variants of an operation take the same parameter types in the same
 * order, so one handler can serve both.
 */
package com.bratavio.beeks.sdk.interfaces;

import com.bratavio.beeks.sdk.commands.model.DataLog;

import java.util.ArrayList;
import java.util.UUID;

public interface BeaconConfigurationListener
{
    /**
     * success and usingEncryption arrive together, so an implementation can tell a failed
     * connection from a successful plain or encrypted one in a single call.
     */
    void onConnect(boolean success, boolean usingEncryption);
    void onDisconnect();
    void onConnectionExist();
    void onUpdateFirmware(double percentage);
    /**
     * Failure here carries an int result, unlike most failure callbacks, which carry nothing.
     */
    void onFailedToUpdateFirmware(int result);
    void onSetIBeaconUUID(UUID beaconUUID);
    void onFailedToSetIBeaconUUID();
    void onReadIBeaconUUID(UUID beaconUUID);
    void onFailedToReadIBeaconUUID();
    void onSetIBeaconMajorAndMinor(int major, int minor);
    void onFailedToSetIBeaconMajorAndMinor();
    void onReadIBeaconMajorAndMinor(int major, int minor);
    void onFailedToReadIBeaconMajorAndMinor();
    /**
     * The order is energy-saving TX, standard TX, frame type, then the energy-saving rate and the
     * standard rate. The read variant below uses the same order.
     */
    void onSetFrameTypeIntervalTxPower(byte setttingTxEnergySaving, byte settingTxStandard, byte settingsFrameType, float settingsAdvertisementRateEnergySaving, float settingAdvertisementRateStandard);
    void onFailedToSetFrameTypeIntervalTxPower();
    void onReadFrameTypeIntervalTxPower(byte txEnergySaving, byte txStandard, byte frameType, float advertisementRateEnergySaving, float advertisementRateStandard);
    void onFailedToReadFrameTypeIntervalTxPower();
    void onSetEddystoneUID(byte[] namespace, byte[] instance);
    void onFailedToSetEddystoneUID();
    void onReadEddystoneUID(byte[] namespace, byte[] instance);
    void onFailedToReadEddystoneUID();
    void onSetEddystoneURL(String url);
    void onFailedToSetEddystoneURL();
    void onReadEddystoneURL(String url);
    void onFailedToReadEddystoneURL();
    void onSetFrameTypeConnectionRates(byte uidRate, byte urlRate, byte tlmRate);
    void onFailedToSetFrameTypeConnectionRates();
    void onReadFrameTypeConnectionRates(byte uidRate, byte urlRate, byte tlmRate);
    void onFailedToReadFrameTypeConnectionRates();
    /**
     * Status is an upper-case parameter name and is kept as declared.
     */
    void onReadDeviceStatus(float batteryVoltage, float temperature, short Status);
    void onFailedToReadDeviceStatus();
    void onCommandToNotConnectedBeacon();
    /**
     * This is the one setter that reports both outcomes through a flag instead of a separate
     * failed callback.
     */
    void onSetPassword(boolean status);
    void onReadConnectionSettings(int connectionInterval, int slaveLatency, int supervisionTimeout, int txPower);
    void onFailedToReadConnectionSettings();
    void onSetConnectionSettings(int connectionInterval, int slaveLatency, int supervisionTimeout, int txPower);
    void onFailedToSetConnectionSettings();
    /**
     * The four advertisement-settings methods are declared as read, set, failed read, failed set,
     * which differs from the interleaved order of the other pairs.
     */
    void onReadAdvertisementSettings(float energySavingAdvertisementRate, float standardAdvertisementRate, float advertisementCycle);
    void onSetAdvertisementSettings(float energySavingAdvertisementRate, float standardAdvertisementRate, float advertisementCycle);
    void onFailedToReadAdvertisementSettings();
    void onFailedToSetAdvertisementSettings();
    /**
     * Unlike the other setters, this success callback echoes no values back.
     */
    void onSetAccelerometerConfiguration();
    void onFailedToSetAccelerometerConfiguration();
    void onReadTemperature(double temperature);
    void onFailedToReadTemperature();
    /**
     * Delivers the whole log in one list rather than one entry at a time.
     */
    void onReadDataLog(ArrayList<DataLog> dataLogs);
    void onFailedToReadDataLog();
    /**
     * No matching failure method is declared for enabling the data log.
     */
    void onEnabledDataLog();
}
