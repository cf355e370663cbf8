package com.bratavio.beeks.sdk.util;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bratavio.beeks.sdk.IBeaconConfigurationService;
import com.bratavio.beeks.sdk.commands.Accelerometer;
import com.bratavio.beeks.sdk.commands.AccelerometerConfiguration;
import com.bratavio.beeks.sdk.commands.AdvRspTypes;
import com.bratavio.beeks.sdk.commands.AdvRssiSettings;
import com.bratavio.beeks.sdk.commands.AdvSettings;
import com.bratavio.beeks.sdk.commands.Alert;
import com.bratavio.beeks.sdk.commands.AlertLl;
import com.bratavio.beeks.sdk.commands.AlertTimeout;
import com.bratavio.beeks.sdk.commands.AuthKey;
import com.bratavio.beeks.sdk.commands.Battery;
import com.bratavio.beeks.sdk.commands.BatteryType;
import com.bratavio.beeks.sdk.commands.ChqSettings;
import com.bratavio.beeks.sdk.commands.CloseConnection;
import com.bratavio.beeks.sdk.commands.ConPower;
import com.bratavio.beeks.sdk.commands.ConWatcher;
import com.bratavio.beeks.sdk.commands.Connect;
import com.bratavio.beeks.sdk.commands.ConnectWithEncryption;
import com.bratavio.beeks.sdk.commands.ConnectionSettings;
import com.bratavio.beeks.sdk.commands.CycleTxPower;
import com.bratavio.beeks.sdk.commands.DeviceId;
import com.bratavio.beeks.sdk.commands.Disconnect;
import com.bratavio.beeks.sdk.commands.EddystoneTlm;
import com.bratavio.beeks.sdk.commands.EddystoneUid;
import com.bratavio.beeks.sdk.commands.EddystoneUrl;
import com.bratavio.beeks.sdk.commands.EnableDataLog;
import com.bratavio.beeks.sdk.commands.EncryptionKey;
import com.bratavio.beeks.sdk.commands.FirmwareUpdate;
import com.bratavio.beeks.sdk.commands.IBeaconMajorMinor;
import com.bratavio.beeks.sdk.commands.IBeaconUuid;
import com.bratavio.beeks.sdk.commands.IntervalTxPower;
import com.bratavio.beeks.sdk.commands.LatencyOff;
import com.bratavio.beeks.sdk.commands.LatencyOverride;
import com.bratavio.beeks.sdk.commands.LatencyRssiCtrl;
import com.bratavio.beeks.sdk.commands.LinkInfoServiceReceiver;
import com.bratavio.beeks.sdk.commands.Melody;
import com.bratavio.beeks.sdk.commands.Name;
import com.bratavio.beeks.sdk.commands.NotificationController;
import com.bratavio.beeks.sdk.commands.PairingRssi;
import com.bratavio.beeks.sdk.commands.PasswordSettings;
import com.bratavio.beeks.sdk.commands.PowerOffTimer;
import com.bratavio.beeks.sdk.commands.ReadDataLog;
import com.bratavio.beeks.sdk.commands.Ready;
import com.bratavio.beeks.sdk.commands.Status;
import com.bratavio.beeks.sdk.commands.SystemTime;
import com.bratavio.beeks.sdk.commands.Temperature;
import com.bratavio.beeks.sdk.commands.TemperatureLog;
import com.bratavio.beeks.sdk.commands.UserAdvKey;
import com.bratavio.beeks.sdk.constants.AdvertisementTypes;
import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.CombinedServiceValue;
import com.bratavio.beeks.sdk.helper.DefaultSettings;
import com.bratavio.beeks.sdk.helper.InputFilter;
import com.bratavio.beeks.sdk.helper.SendBroadcast;

import java.util.Date;

/**
 * This bound service drives a single beacon connection at a time. Each binder call builds a
 * command task and appends it to programmerThread's queue. A return of true means only that the
 * task was queued; results reach clients as broadcasts on the action given at connect time.
 */
public class BeaconConfigurationService extends Service {

    public static final String TAG = BeaconConfigurationService.class.getSimpleName();

    //The device the service is connected to
    private BluetoothDevice beaconConnectedTo;

    //Thread var to keep the connection
    private BeaconConfigurationThread programmerThread;


    //-----------------------------------------------------------------------------------------------
    //----------------------------------Binder implementations---------------------------------------
    //-----------------------------------------------------------------------------------------------

    //Intent action used to dispatch events to client applications
    private String actionString;

    //Local binder stub for calling service methods
    private final IBeaconConfigurationService.Stub mBinder = new IBeaconConfigurationService.Stub() {

        //CONNECT METHOD-------------------------------------------------
        @Override
        public synchronized boolean connect(BluetoothDevice device, String action, int timeout) throws RemoteException {

            //Value error handler
            boolean returnValue = false;

            // The timeout is checked before Bluetooth state; a bad timeout broadcasts INVALID_INPUT
            // on the last connect's action, and Bluetooth being off returns false silently.
            if(!InputFilter.inputFilterForConnect(timeout)){
                return returnValue;
            }
            if(!bluetoothIsTurnedOn()){
                return returnValue;
            }

            //If there is an active Bluetooth connection, do not connect to next until disconnected
            if((programmerThread == null) || !programmerThread.isAlive())
            {
                //Setting the design variables to current values
                beaconConnectedTo = device;
                // actionString becomes the Intent action for every later broadcast, and for every
                // task built by the other binder methods, until the next connect replaces it.
                actionString = action;

                //Bluetooth manager and adapter that is passed to Connect class to establish connection
                BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                BluetoothAdapter mBA = mBluetoothManager.getAdapter();

                //Connection will be handled by this thread in it's run method
                programmerThread = new BeaconConfigurationThread(device, action, getBaseContext());
                // The thread is started before any task is queued. Tasks added afterwards are
                // picked up by its run loop in the order they were added, so the connect task must
                // stay the first one queued.
                programmerThread.start();

                //Adding callback/listener
                programmerThread.subscribeToOnCharacteristicChangedEvent(new LinkInfoServiceReceiver());

                //Connect task is created with required arguments
                Connect connect = new Connect(programmerThread, mBA, timeout, getBaseContext(), action);

                //Connect is added to Thread's task queue
                programmerThread.addToQueue(connect);

                //Connection request was successful
                returnValue = true;
            }
            else
            {
                //There was already a connection, so user is told that it can not be done
                Intent connectionAlreadyExistsIntent = new Intent(actionString);
                // The action used here is the one from the previous connect, not the action passed
                // to this call. The broadcast therefore reaches the client that owns the existing
                // connection.
                connectionAlreadyExistsIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                        BroadcastIntentType.CONNECTION_ALREADY_EXISTS);
                sendBroadcast(connectionAlreadyExistsIntent);

                returnValue = false;
            }

            // True means only that the connect task was queued. The result of the connection
            // attempt arrives later as a broadcast on the given action.
            return returnValue;
        }
        //------------------------------------------------CONNECT METHOD END

        @Override
        public synchronized boolean connectWithEncryption(BluetoothDevice device, String action, int timeout, byte[] password) throws RemoteException {

            /***
             * This function must return whether the connection was successfully initiated
             */
            Log.e(TAG, "-> Connecting with a password");

            //Error handler
            boolean returnValue = false;

            //Checks the value of timeout, whether it is a valid value and bluetooth status
            if(!InputFilter.inputFilterForConnect(timeout))
            {
                return returnValue;
            }
            if(!bluetoothIsTurnedOn())
            {
                return returnValue;
            }


            //If there is an active Bluetooth connection, do not connect to next until disconnected
            if((programmerThread == null) || !programmerThread.isAlive())
            {
                //Setting the design variables to current values
                beaconConnectedTo = device;
                actionString = action;

                //Bluetooth manager and adapter that is passed to Connect class to establish connection
                BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                BluetoothAdapter mBA = mBluetoothManager.getAdapter();

                //Connection will be handled by this thread in it's run method
                programmerThread = new BeaconConfigurationThread(device, action, getBaseContext());
                programmerThread.start();

                //Adding the linkinfo listener
                programmerThread.subscribeToOnCharacteristicChangedEvent(new LinkInfoServiceReceiver());

                //Connect task is created with required arguments
                ConnectWithEncryption connect = new ConnectWithEncryption(programmerThread, mBA, timeout, getBaseContext(), action);

                // The user key and key index are set on the task before it is queued. The worker
                // thread may run the task as soon as it is added.
                connect.setUserKey(password);
                // The key index is fixed at 0x04 for user-supplied passwords.
                // connectWithEncryptionUsingDefaultKey uses -1 instead.
                connect.setKeyIndex((byte) 0x04);


                //Connect is added to Thread's task queue
                programmerThread.addToQueue(connect);


                // The default reads are queued after the connect task, so they run only once the
                // connection step has been processed. This is what fills the DefaultSettings
                // returned by getDefaultSettings and getBatteryType.
                defaultSettingsCommands();


                //Connection request was successful
                returnValue = true;
            }
            else
            {
                //There was already a connection, so user is told that it can not be done
                Intent connectionAlreadyExistsIntent = new Intent(actionString);
                connectionAlreadyExistsIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                        BroadcastIntentType.CONNECTION_ALREADY_EXISTS);
                sendBroadcast(connectionAlreadyExistsIntent);

                //Returns false because there was already a valid connection
                returnValue = false;
            }

            return returnValue;
        }


        @Override
        public synchronized boolean connectWithEncryptionUsingDefaultKey(BluetoothDevice device, String action, int timeout) throws RemoteException {
            /***
             * This function must return whether the connection was successfully initiated
             */
            Log.e(TAG, "-> Connecting without a password");

            //Error handler
            boolean returnValue = false;

            //Checks the value of timeout, whether it is a valid value and bluetooth status
            if(!InputFilter.inputFilterForConnect(timeout))
            {
                return returnValue;
            }
            if(!bluetoothIsTurnedOn())
            {
                return returnValue;
            }


            //If there is an active Bluetooth connection, do not connect to next until disconnected
            if((programmerThread == null) || !programmerThread.isAlive())
            {
                //Setting the design variables to current values
                beaconConnectedTo = device;
                actionString = action;

                //Bluetooth manager and adapter that is passed to Connect class to establish connection
                BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                BluetoothAdapter mBA = mBluetoothManager.getAdapter();

                //Connection will be handled by this thread in it's run method
                programmerThread = new BeaconConfigurationThread(device, action, getBaseContext());
                programmerThread.start();

                //Adding the linkinfo listener
                programmerThread.subscribeToOnCharacteristicChangedEvent(new LinkInfoServiceReceiver());

                //Connect task is created with required arguments
                ConnectWithEncryption connect = new ConnectWithEncryption(programmerThread, mBA, timeout, getBaseContext(), action);

                // The key index -1 (0xFF as an unsigned byte) marks this path apart from the 0x04
                // used with a user password.
                connect.setKeyIndex((byte) -1);

                // The key array is 16 bytes long, the same length as the other 16-byte values this
                // service accepts.
                byte[] defaultPassword = new byte[16];
                defaultPassword[0] = 0x00;
                defaultPassword[1] = 0x00;
                defaultPassword[2] = 0x00;
                defaultPassword[3] = 0x00;
                defaultPassword[4] = 0x00;
                defaultPassword[5] = 0x00;
                defaultPassword[6] = 0x00;
                defaultPassword[7] = 0x00;
                defaultPassword[8] = 0x00;
                defaultPassword[9] = 0x00;
                defaultPassword[10] = 0x00;
                defaultPassword[11] = 0x00;
                defaultPassword[12] = 0x00;
                defaultPassword[13] = 0x00;
                defaultPassword[14] = 0x00;
                defaultPassword[15] = 0x00;

                // The key must be set before addToQueue, because the thread may start the task
                // immediately.
                connect.setUserKey(defaultPassword);

                //Connect is added to Thread's task queue
                programmerThread.addToQueue(connect);


                // This runs after the connect task so that these reads reach the beacon over the
                // new link.
                defaultSettingsCommands();


                //Connection request was successful
                returnValue = true;
            }
            else
            {
                //There was already a connection, so user is told that it can not be done
                Intent connectionAlreadyExistsIntent = new Intent(actionString);
                connectionAlreadyExistsIntent.putExtra(BroadcastIntentKey.INTENT_TYPE,
                        BroadcastIntentType.CONNECTION_ALREADY_EXISTS);
                sendBroadcast(connectionAlreadyExistsIntent);

                //Returns false because there was already a valid connection
                returnValue = false;
            }

            return returnValue;
        }

        // This queues three reads flagged as default requests: battery type, status and
        // advertisement settings. Their replies populate the thread's DefaultSettings. The method
        // uses programmerThread and actionString, so it is only meaningful right after a connect
        // has set both.
        public void defaultSettingsCommands()
        {
            BatteryType batteryType = new BatteryType(programmerThread, getBaseContext(), actionString);
            // The default-request flag separates these start-up reads from the same commands
            // issued later by a client.
            batteryType.setDefaultRequest(true);
            programmerThread.addToQueue(batteryType);


            Status status = new Status(programmerThread, getBaseContext(), actionString);
            status.setDefaultRequest(true);
            programmerThread.addToQueue(status);


            AdvSettings advertiseSettings = new AdvSettings(programmerThread, getBaseContext(), actionString);
            advertiseSettings.setDefaultRequest(true);
            // AdvSettings needs both the default flag and get mode, so that it reads rather than
            // writes.
            advertiseSettings.setGetRequestMode(true);
            programmerThread.addToQueue(advertiseSettings);


        }


        //SET ADVERTISEMENT SETTINGS METHOD-------------------------------
        @Override
        public boolean setAdvertisementSettings(BluetoothDevice device, float standBroadInterval, float standBroadTimeout, float timeoutForStandBroadInterval) throws RemoteException {

            //Error handler variable, will get changed if accesss is granted
            boolean returnValue = false;

            //Checking access
            if(hasAccess(device)){

                //Task is created with provided arguments
                AdvSettings advSettingsRequest = new AdvSettings(programmerThread, getBaseContext(), actionString);

                // A disconnect interval, its timeout and an advertisement-interval timeout are all
                // passed through unchanged. No range check is made here.
                advSettingsRequest.setDisconnectInterval(standBroadInterval);
                advSettingsRequest.setDisconnectIntervalTimeout(standBroadTimeout);
                advSettingsRequest.setAdvertisementIntervalTimeout(timeoutForStandBroadInterval);

                //Task is added to the task queue of the Thread
                programmerThread.addToQueue(advSettingsRequest);


                //Set to true, because the link is connected, has correct device and bluetooth is on
                returnValue = true;
            }
            else
            {
                //Else statemenets are redundant because they exist on hasAccess function
                returnValue = false;
            }


            return returnValue;
        }
        //------------SET ADVERTISEMENT SETTINGS METHOD END

        //READ ADVERTISEMENT SETTINGS METHOD ------------------------------

        @Override
        public boolean readAdvertisementSettings(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if(hasAccess(device))
            {
                //Task is created and settings are set
                AdvSettings advSettingsRequest = new AdvSettings(programmerThread, getBaseContext(), actionString);
                advSettingsRequest.setGetRequestMode(true);

                //Task is added to the task queue
                programmerThread.addToQueue(advSettingsRequest);

                // This is a read request. The reply comes back as a broadcast, not as this return
                // value.
                returnValue = true;

            }
            else
            {
                //Else statements are all in the hasAccess function
                returnValue = false;
            }

            return returnValue;
        }
        //----------------------------------------READ ADVERTISEMENT SETTINGS METHOD END


        //SET PASSWORD METHOD ---------------------------
        @Override
        public boolean setPassword(BluetoothDevice device, String password) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                PasswordSettings passwordSettings = new PasswordSettings(programmerThread, getBaseContext(), actionString);

                passwordSettings.setPassword(password);

                programmerThread.addToQueue(passwordSettings);

                returnValue = true;
            }

            return returnValue;

        }
        //----------------------------------SET PASSWORD METHOD END

        //UPDATE FIRMWARE METHOD ------------------------
        @Override
        public boolean updateFirmware(BluetoothDevice device, byte[] firmwareVector) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device)) {

                FirmwareUpdate firmwareUpdate = new FirmwareUpdate(programmerThread, getBaseContext(), actionString);

                firmwareUpdate.setFirmwareData(firmwareVector);

                programmerThread.addToQueue(firmwareUpdate);

                returnValue = true;
            }

            return returnValue;
        }
        //-----------------------------------------UPDATE FIRMWARE METHOD END

        //SET ALERT METHOD ------------------
        @Ready
        @Override
        public boolean setAlert(BluetoothDevice device, byte alertLevel) {


            boolean returnValue = false;


            // The input filter runs first. An out-of-range level returns false with an
            // INVALID_INPUT broadcast, and hasAccess is then never called.
            if (InputFilter.inputFilterForAlert(alertLevel) && hasAccess(device))
            {
                Alert alertTask = new Alert(programmerThread, getBaseContext(), actionString);

                alertTask.setAlertLevel(alertLevel);

                programmerThread.addToQueue(alertTask);

                returnValue = true;

            }



            return returnValue;

        }
        //-------------------------------------SET ALERT METHOD END


        //SET DISCONNECT METHOD ------------------------------------
        @Override
        public boolean disconnect(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {

                Disconnect disconnect = new Disconnect( programmerThread, getBaseContext(), actionString);

                Log.e("Service", "Disconnecting");

                programmerThread.addToQueue(disconnect);

                returnValue = true;
            }
            else
            {
                returnValue = false;
            }

            return returnValue;
        }
        //----------------------------------------------- SET DISCONNECT METHOD END

        //SET ALERT TIMEOUT --------------------------------------------------------
        @Override
        public boolean setAlertTimeout(BluetoothDevice device, byte timeout) throws RemoteException {

            boolean returnValue = false;


            if (hasAccess(device))
            {
                AlertTimeout alertTimeout = new AlertTimeout(programmerThread, getBaseContext(), actionString);

                // The timeout is only queued inside this branch. A false return here, with access
                // granted, sends no broadcast.
                if(timeout <= 255)
                {
                    alertTimeout.setTimeout(timeout);

                    programmerThread.addToQueue(alertTimeout);

                    returnValue = true;
                }

            }
            else
            {

                returnValue = false;
            }



            return returnValue;
        }
        //------------------------------------------------------ SET ALERT TIMEOUT END

        //SET NAME ------------------------------------------
        @Override
        public boolean setName(BluetoothDevice device, byte[] name) throws RemoteException {

            boolean returnValue = false;

            // The name is validated before access is checked. A rejected name returns false with
            // an INVALID_INPUT broadcast.
            if (InputFilter.inputFilterForName(name) && hasAccess(device))
            {

                Name nameTask = new Name(programmerThread, getBaseContext(), actionString);

                nameTask.setName(name);

                programmerThread.addToQueue(nameTask);

                returnValue = true;

            }
            else
            {
                returnValue = false;

            }



            return returnValue;
        }
        //---------------------------------------SET NAME END

        //GET NAME --------------------------------
        @Override
        public boolean getName(BluetoothDevice device) throws RemoteException {


            boolean returnValue;

            if (hasAccess(device))
            {

                //Safe to execute getName
                Name nameTask = new Name(programmerThread, getBaseContext(), actionString);

                // Get mode turns the Name task into a read. No name bytes are needed.
                nameTask.setGetRequestMode(true);

                programmerThread.addToQueue(nameTask);

                returnValue = true;
            }
            else
            {
                //is inside hasAccess
                returnValue = false;
            }

            return returnValue;
        }
        //------------------------------------ GET NAME END

        //SET ENCRYPTION KEY -------------------
        @Override
        public boolean setEncryptionKey(BluetoothDevice device, byte[] key) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {

                EncryptionKey encryptionKey = new EncryptionKey(programmerThread, getBaseContext(), actionString);

                encryptionKey.setKey(key);

                programmerThread.addToQueue(encryptionKey);

                returnValue = true;
            }
            else
            {

                returnValue = false;
            }

            return returnValue;
        }
        //------------------------------ SET ENCRYPTION KEY END

        //SET AUTH KEY --------------------------------
        @Override
        public boolean setAuthKey(BluetoothDevice device, byte[] authKey) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                AuthKey authKeyCommand = new AuthKey(programmerThread, getBaseContext(), actionString);

                authKeyCommand.setAuthKey(authKey);

                programmerThread.addToQueue(authKeyCommand);

                returnValue = true;
            }
            else
            {

                returnValue = false;
            }

            return returnValue;
        }
        //--------------------------------------- SET AUTH KEY END

        @Override
        public boolean disableEncryptionKey() {

            // This always returns true. No task is queued and no state changes.
            boolean returnValue = true;

            return returnValue;

        }

        //GET BATTERY TYPE -----------------------------------------
        @Override
        public int getBatteryType(BluetoothDevice device) throws RemoteException {

            int returnValue = 0;

            // The value comes from the DefaultSettings filled by the start-up battery type read.
            // Before that reply arrives, it holds whatever DefaultSettings starts with; before any
            // connect it is 0. No connection or device check is made here.
            if (programmerThread != null)
                returnValue = programmerThread.getDefaultSettings().getDeviceType();
            //If called before initial connect settings, the device type may be invalid

            return returnValue;
        }
        //------------------------------------- GET BATTERY TYPE END

        //DEFAULT SETTINGS ---------------------------
        @Override
        public DefaultSettings getDefaultSettings() throws RemoteException {

            DefaultSettings returnSettings = null;

            // This returns the thread's settings object itself, not a snapshot. Its fields change
            // as replies to default requests come in. Before any connect it is null.
            if (programmerThread != null)
                returnSettings = programmerThread.getDefaultSettings();

            return returnSettings;
        }
        //----------------------------------------- DEFAULT SETTINGS END

        //SET CYCLE TXPOWER ---------------------------------------
        @Override
        public boolean setCycleTxPower(BluetoothDevice device, byte advType, byte normalIntex, byte normalTxpower, byte energySavingIntex, byte energySavingTxpower) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                CycleTxPower cycleTxPower = new CycleTxPower(programmerThread, getBaseContext(), actionString);

                cycleTxPower.setType(advType);
                cycleTxPower.setNormalInterleave(normalIntex);
                cycleTxPower.setNormalTransmitPowerLevel(normalTxpower);
                cycleTxPower.setEnergySavingInterleave(energySavingIntex);
                cycleTxPower.setEnergySavingTransmitPowerLevel(energySavingTxpower);

                programmerThread.addToQueue(cycleTxPower);

                returnValue = true;
            }

            return returnValue;
        }
        //----------------------------------------- SET CYCLE TXPOWER END

        //SET INTERVAL TXPOWER ---------------------------
        @Override
        public boolean setIntervalTxPower(BluetoothDevice device, byte txEnergySaving, byte txStandard, float advRateEnergySaving, float advRateStandard, byte advertisementType) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                IntervalTxPower intervalTxPower = new IntervalTxPower(programmerThread, getBaseContext(), actionString);

                intervalTxPower.setTxEnergySaving(txEnergySaving);
                intervalTxPower.setTxStandard(txStandard);
                intervalTxPower.setAdvRateEnergySaving(advRateEnergySaving);
                intervalTxPower.setAdvRateStandard(advRateStandard);
                intervalTxPower.setAdvertisementType(advertisementType);

                programmerThread.addToQueue(intervalTxPower);
                // Advertisement type 13, on firmware revisions above 381, also gets an Eddystone
                // TLM enable or disable queued right after the interval command. The two are sent
                // in that order.
                if (AdvertisementTypes.BCN_ADV_TYPE_EDDYSTONE_TLM == advertisementType &&
                        getDefaultSettings().getRevision() > 381)
                {
                    // insert use tlm command
                    EddystoneTlm eddystone = new EddystoneTlm(programmerThread, getBaseContext(), actionString);
                    // TLM stays enabled while either rate is positive. For example, rates of 0 and
                    // 0 disable it, while 0 and 1.5 enable it.
                    eddystone.setEnable(advRateEnergySaving > 0 || advRateStandard > 0);
                    programmerThread.addToQueue(eddystone);
                }

                returnValue = true;
            }

            return returnValue;
        }
        //----------------------------------------- SET INTERVAL TXPOWER END

        //SET ACCELCONFIG ---------------------------
        @Override
        public boolean setAccelConfig(BluetoothDevice device, byte enableFlags, byte motionCfg, byte motionThr, byte motionDbn, byte transCfg, byte transThr, byte transDbn, byte rateCfg, byte advCycle) {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                Accelerometer accelConfig = new Accelerometer(programmerThread, getBaseContext(), actionString);

                accelConfig.setEnableFlags(enableFlags);
                accelConfig.setMotionCfg(motionCfg);
                accelConfig.setMotionThr(motionThr);
                accelConfig.setMotionDbn(motionDbn);
                accelConfig.setTransCfg(transCfg);
                accelConfig.setTransThr(transThr);
                accelConfig.setTransDbn(transDbn);
                accelConfig.setRateCfg(rateCfg);
                accelConfig.setAdvCycle(advCycle);

                programmerThread.addToQueue(accelConfig);

                returnValue = true;
            }

            return returnValue;
        }
        //----------------------------------------- SET ACCELCONFIG END


        //READ ACCELCONFIG
        @Override
        public boolean readAccelConfig(BluetoothDevice device) {

            boolean returnValue = false;

            if (hasAccess(device))
            {

                Accelerometer accelerometer = new Accelerometer(programmerThread, getBaseContext(), actionString);

                // setGetRequest turns this Accelerometer task into a read of the stored
                // configuration.
                accelerometer.setGetRequest(true);

                programmerThread.addToQueue(accelerometer);

                returnValue = true;
            }

            return returnValue;
        }
        //--------------------------------------- READ ACCELCONFIG END

        //CONFIGURE ACCELEROMETER ---------------------------
        @Override
        public boolean configureAccelerometer(BluetoothDevice device, byte txEnergySaving, byte txStandard, float advRateEnergySaving, float advRateStandard, byte advertisementType, byte enableFlags, byte motionCfg, byte motionThr, byte motionDbn, byte transCfg, byte transThr, byte transDbn, byte rateCfg, byte advCycle) {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                //Creating the command to set accelerometer data
                AccelerometerConfiguration accelConfig = new AccelerometerConfiguration(programmerThread, getBaseContext(), actionString);


                //The accelerometer that will be used in accelConfig
                Accelerometer accel = new Accelerometer(programmerThread, getBaseContext(), actionString);

                //The data that will be set in accel
                accel.setEnableFlags(enableFlags);
                accel.setMotionCfg(motionCfg);
                accel.setMotionThr(motionThr);
                accel.setMotionDbn(motionDbn);
                accel.setTransCfg(transCfg);
                accel.setTransThr(transThr);
                accel.setTransDbn(transDbn);
                accel.setRateCfg(rateCfg);
                accel.setAdvCycle(advCycle);


                //Intervaltxpower is hardcoded as hex 0x03 which refers to accelerometer
                IntervalTxPower intervalTxPower = new IntervalTxPower(programmerThread, getBaseContext(), actionString);

                intervalTxPower.setTxEnergySaving(txEnergySaving);
                intervalTxPower.setTxStandard(txStandard);
                intervalTxPower.setAdvRateEnergySaving(advRateEnergySaving);
                intervalTxPower.setAdvRateStandard(advRateStandard);
                // The advertisement type is forced to 0x03 here. The advertisementType argument is
                // not used by this method.
                intervalTxPower.setAdvertisementType(AdvertisementTypes.BCN_ADV_TYPE_MOTION);

                // Both sub-commands go into one AccelerometerConfiguration task, so they occupy a
                // single place in the queue rather than two.
                accelConfig.setAccelerometer(accel);
                accelConfig.setIntervalTxPower(intervalTxPower);

                programmerThread.addToQueue(accelConfig);

                returnValue = true;
            }

            return returnValue;
        }
        //------------------------------- CONFIGURE ACCELEROMETER END

        //READ INTERVAL TX POWER ----------------------------
        @Override
        public boolean readIntervalTxPower(BluetoothDevice device, byte advertisementType) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                IntervalTxPower intervalTxPower = new IntervalTxPower(programmerThread, getBaseContext(), actionString);

                intervalTxPower.setAdvertisementType(advertisementType);

                //Read-only is set
                intervalTxPower.setGetRequestMode(true);

                programmerThread.addToQueue(intervalTxPower);

                returnValue = true;
            }

            return returnValue;
        }
        //-------------------------------- READ INTERVAL TX POWER END

        //SET ADV RSP TYPES ----------------------------
        @Override
        public boolean setAdvRspTypes(BluetoothDevice device, byte advertisementType, byte nonConnectable, byte connectable, byte scanResponse) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                AdvRspTypes advRspTypes = new AdvRspTypes(programmerThread, getBaseContext(), actionString);

                advRspTypes.setAdvertisementType(advertisementType);
                advRspTypes.setNonConnectable(nonConnectable);
                advRspTypes.setConnectable(connectable);
                advRspTypes.setScanResponse(scanResponse);

                programmerThread.addToQueue(advRspTypes);

                returnValue = true;
            }

            return returnValue;
        }
        //----------------------------------- SET ADV RSP TYPES END

        //GET ADV RSP TYPES -----------------------------------
        @Override
        public boolean getAdvRspTypes(BluetoothDevice device, byte advertisementType) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                AdvRspTypes advRspTypes = new AdvRspTypes(programmerThread, getBaseContext(), actionString);

                // Only the advertisement type is needed when reading response types.
                advRspTypes.setGetRequestMode(true);

                advRspTypes.setAdvertisementType(advertisementType);

                programmerThread.addToQueue(advRspTypes);

                returnValue = true;
            }

            return returnValue;
        }
        //---------------------------------- GET ADV RSP TYPES END

        //SET IBEACON UUID --------------------------------
        @Override
        public boolean setIBeaconUuid(BluetoothDevice device, byte[] uuid) throws RemoteException {

            boolean returnValue = false;

            // the iBeacon uuid must be 16 bytes long
            if(uuid.length != 16)
            {
                return returnValue;
            }


            if (hasAccess(device))
            {

                IBeaconUuid beaconUuid = new IBeaconUuid(programmerThread, getBaseContext(), actionString);

                beaconUuid.setUuid(uuid);

                programmerThread.addToQueue(beaconUuid);

                returnValue = true;

            }

            return returnValue;
        }
        //------------------------------------ SET IBEACON UUID END

        //GET IBEACON UUID -----------------------------
        @Override
        public boolean getIBeaconUUID(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                IBeaconUuid beaconUuid = new IBeaconUuid(programmerThread, getBaseContext(), actionString);

                beaconUuid.setGetRequestMode(true);

                programmerThread.addToQueue(beaconUuid);

                returnValue = true;
            }

            return returnValue;
        }
        //------------------------------------- GET IBEACON UUID END

        //SET MAJOR MINOR ---------------------------------
        @Override
        public boolean setMajorMinor(BluetoothDevice device, int major, int minor) {

            boolean returnValue = false;

            if (hasAccess(device) )
            {

                IBeaconMajorMinor majorMinor = new IBeaconMajorMinor(programmerThread, getBaseContext(), actionString);

                majorMinor.setMajor(major);
                majorMinor.setMinor(minor);

                programmerThread.addToQueue(majorMinor);

                returnValue = true;
            }

            return returnValue;
        }
        //---------------------------------- SET MAJOR MINOR END

        //GET MAJOR MINOR -------------------------------------
        @Override
        public boolean getMajorMinor(BluetoothDevice device) {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                IBeaconMajorMinor majorMinor = new IBeaconMajorMinor(programmerThread, getBaseContext(), actionString);

                majorMinor.setGetRequestMode(true);

                programmerThread.addToQueue(majorMinor);

                returnValue = true;
            }

            return returnValue;
        }
        //------------------------------------ GET MAJOR MINOR END

        //SET EDDYSTONE BEACON UID -------------------------
        @Override
        public boolean setEddystoneBeaconUID(BluetoothDevice device, byte[] uid) throws RemoteException {

            boolean returnValue = false;

            // the Eddystone uid must be 16 bytes long
            if(uid.length != 16)
            {
                return returnValue;
            }


            if (hasAccess(device))
            {

                EddystoneUid beaconUuid = new EddystoneUid(programmerThread, getBaseContext(), actionString);

                beaconUuid.setUuid(uid);

                programmerThread.addToQueue(beaconUuid);

                returnValue = true;

            }

            return returnValue;
        }
        //-------------------------- SET EDDYSTONE BEACON UID END

        //GET EDDYSTONE BEACON UID --------------------------------
        @Override
        public boolean getEddystoneBeaconUID(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                EddystoneUid beaconUuid = new EddystoneUid(programmerThread, getBaseContext(), actionString);

                beaconUuid.setGetRequestMode(true);

                programmerThread.addToQueue(beaconUuid);

                returnValue = true;
            }

            return returnValue;
        }
        //-------------------------------- GET EDDYSTONE BEACON UID END


        //SET EDDYSTONE BEACON URL --------------------------
        @Override
        public boolean setEddystoneBeaconURL(BluetoothDevice device, String url) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {

                EddystoneUrl beaconUrl = new EddystoneUrl(programmerThread, getBaseContext(), actionString);

                beaconUrl.setURL(url);

                programmerThread.addToQueue(beaconUrl);

                returnValue = true;
            }

            return returnValue;
        }
        //------------------------ SET EDDYSTONE BEACON URL END

        //GET EDDYSTONE BEACON URL ---------------------
        @Override
        public boolean getEddystoneBeaconURL(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                EddystoneUrl beaconUrl = new EddystoneUrl(programmerThread, getBaseContext(), actionString);

                beaconUrl.setGetRequestMode(true);

                programmerThread.addToQueue(beaconUrl);

                returnValue = true;
            }

            return returnValue;
        }
        //------------------------------ GET EDDYSTONE BEACON URL END

        //GET BATTERY PERCENTAGE ------------------------
        @Override
        public boolean getBatteryPercentage(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                Battery getBattery = new Battery(programmerThread, getBaseContext(), actionString);

                programmerThread.addToQueue(getBattery);

                returnValue = true;
            }

            return returnValue;
        }
        //---------------------- GET BATTERY PERCENTAGE END

        //GET TEMPERATURE ----------------------------------
        @Override
        public boolean getTemperature(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                Temperature getTemperature = new Temperature(programmerThread, getBaseContext(), actionString);

                programmerThread.addToQueue(getTemperature);

                returnValue = true;
            }

            return returnValue;
        }
        //-------------------------- GET TEMPERATURE END

        //GET STATUS -------------------------------------
        @Override
        public boolean getStatus(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                Status getStatus = new Status(programmerThread, getBaseContext(), actionString);

                programmerThread.addToQueue(getStatus);

                returnValue = true;
            }

            return returnValue;
        }
        //------------------------------- GET STATUS END

        //SET CHQ SETTINGS ------------------------------
        @Override
        public boolean setChqSettings(BluetoothDevice device, byte chqSettings) throws RemoteException {

            boolean returnValue = false;

            // The CHQ byte must pass its filter before access is checked. A rejected value returns
            // false with an INVALID_INPUT broadcast.
            if (InputFilter.inputFilterForChqSettings(chqSettings) && hasAccess(device))
            {
                ChqSettings setRssiFromat = new ChqSettings(programmerThread, getBaseContext(), actionString);

                setRssiFromat.setRssiFromat(chqSettings);

                programmerThread.addToQueue(setRssiFromat);

                returnValue = true;
            }

            return returnValue;
        }
        //--------------------------------- SET CHQ SETTINGS END

        //GET CHQ SETTINGS ----------------------------
        @Override
        public boolean getChqSettings(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                ChqSettings getChqSettings = new ChqSettings(programmerThread, getBaseContext(), actionString);

                getChqSettings.setGetRequestMode(true);

                programmerThread.addToQueue(getChqSettings);

                returnValue = true;
            }

            return returnValue;
        }
        //--------------------------------- GET CHQ SETTINGS END

        //SET POWER OFF TIMER --------------------------
        @Override
        public boolean setPowerOffTimer(BluetoothDevice device, long timer) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                PowerOffTimer powerOffTimer = new PowerOffTimer(programmerThread, getBaseContext(), actionString);

                // The timer value is passed through unchecked.
                powerOffTimer.setgPoerOffTimer(timer);

                programmerThread.addToQueue(powerOffTimer);

                returnValue = true;
            }

            return returnValue;
        }
        //------------------------------- SET POWER OFF TIMER END

        //GET POWER OFF TIMER ------------------------------
        @Override
        public boolean getPowerOffTimer(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                PowerOffTimer getPowerOffTimer = new PowerOffTimer(programmerThread, getBaseContext(), actionString);

                getPowerOffTimer.setGetRequestMode(true);

                programmerThread.addToQueue(getPowerOffTimer);

                returnValue = true;
            }

            return returnValue;
        }
        //------------------------------- GET POWER OFF TIMER END

        //CLOSE CONNECTION -----------------------------------
        @Override
        public boolean closeConnection(BluetoothDevice device, byte closeType) throws RemoteException {

            boolean returnValue = false;

            // Both the filter and hasAccess must pass before anything is queued.
            if (InputFilter.inputFilterForCloseConnection(closeType) && hasAccess(device))
            {

                CloseConnection closeConnection = new CloseConnection(programmerThread, getBaseContext(), actionString);

                closeConnection.setCloseType(closeType);

                programmerThread.addToQueue(closeConnection);

                returnValue = true;
            }

            return returnValue;
        }
        //-------------------------------- CLOSE CONNECTION END

        //DELETE TEMPERATURE LOG -----------------------------
        @Override
        public boolean deleteTemperatureLog(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                TemperatureLog temperatureLog = new TemperatureLog(programmerThread, getBaseContext(), actionString);

                // -1 (0xFF) is the operation code this service uses to delete the temperature log.
                temperatureLog.setOperation(CombinedServiceValue.DELETE_TEMPERATURE_LOG);

                programmerThread.addToQueue(temperatureLog);

                returnValue = true;
            }

            return returnValue;
        }
        //------------------------------- DELETE TEMPERATURE LOG END


        //ENABLE TEMPERATURE LOG -----------------------------
        @Override
        public boolean enableTemperatureLog(BluetoothDevice device, int interval) throws RemoteException {

            // only checks access, no command is sent
            return hasAccess(device);
        }



        //ENABLE DATA LOG -----------------------------
        @Override
        public boolean enableDataLog(BluetoothDevice device, int tempInterval, int lightInterval,
                                     int accelInterval) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                EnableDataLog enableDataLog = new EnableDataLog(programmerThread, getBaseContext(), actionString);

                // The three intervals go into one EnableDataLog task, so they are sent as a single
                // queued command.
                enableDataLog.setTemperatureInterval(tempInterval);
                enableDataLog.setLightInterval(lightInterval);
                enableDataLog.setAccelInterval(accelInterval);

                programmerThread.addToQueue(enableDataLog);

                returnValue = true;
            }

            return returnValue;
        }

        //------------------------------------- ENABLE DATA LOG END

        //READ DATA LOG ----------------------
        @Override
        public boolean readDataLog(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                ReadDataLog readDataLog = new ReadDataLog(programmerThread, getBaseContext(), actionString);

                programmerThread.addToQueue(readDataLog);

                returnValue = true;
            }

            return returnValue;
        }
        //----------------------- READ DATA LOG END

        //SET LINK LOSS ALERT TYPE --------------------------
        @Override
        public boolean setAlertForLinkLoss(BluetoothDevice device, byte alertType) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                AlertLl alertLl = new AlertLl(programmerThread, getBaseContext(), actionString);

                alertLl.setSignalLevel(alertType);

                programmerThread.addToQueue(alertLl);

                returnValue = true;
            }

            return returnValue;
        }
        //----------------------------- SET LINK LOSS ALERT TYPE END



        //SET PAIRING RSSI ----------------------------------
        @Override
        public boolean setPairingRssi(BluetoothDevice device, byte pairingRssi) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {

                PairingRssi setPairingRssi = new PairingRssi(programmerThread, getBaseContext(), actionString);

                setPairingRssi.setPairingRssi(pairingRssi);

                programmerThread.addToQueue(setPairingRssi);

                returnValue = true;
            }

            return returnValue;
        }
        //------------------------------ SET PAIRING RSSI END



        //GET PAIRING RSSI -------------------------------------
        @Override
        public boolean getPairingRssi(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                PairingRssi getRssi = new PairingRssi(programmerThread, getBaseContext(), actionString);

                getRssi.setGetRequestMode(true);

                programmerThread.addToQueue(getRssi);

                returnValue = true;
            }

            return returnValue;
        }
        //--------------------------------- GET PAIRING RSSI END


        //SET CON POWER ----------------------------------------
        @Override
        public boolean setConnectionPower(BluetoothDevice device, byte level) throws RemoteException {

            boolean returnValue = false;

            // The level is filtered before access. An invalid level returns false with an
            // INVALID_INPUT broadcast.
            if (InputFilter.inputFilterForConPower(level) && hasAccess(device))
            {

                ConPower setConPower = new ConPower(programmerThread, getBaseContext(), actionString);

                setConPower.setPowerLevel(level);

                programmerThread.addToQueue(setConPower);

                returnValue = true;
            }

            return returnValue;
        }
        //------------------------------------ SET CON POWER END

        //GET CON POWER -----------------------------
        @Override
        public boolean getConnectionPower(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {

                ConPower getConPower = new ConPower(programmerThread, getBaseContext(), actionString);

                getConPower.setGetRequestMode(true);

                programmerThread.addToQueue(getConPower);

                returnValue = true;
            }

            return returnValue;
        }
        //------------------------------ GET CON POWER END

        //SET CONNECTION SETTINGS --------------------------------
        @Override
        public boolean setConnectionSettings(BluetoothDevice device, int interval, int max, int slaveLatency, int timeout) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                ConnectionSettings setConSettings = new ConnectionSettings(programmerThread, getBaseContext(), actionString);

                setConSettings.setSmallestAcceptableInterval(interval);
                setConSettings.setHighestAcceptableInterval(max);
                setConSettings.setConnectionLatency(slaveLatency);
                setConSettings.setConnectionLostTimeout(timeout);

                programmerThread.addToQueue(setConSettings);

                returnValue = true;
            }

            return returnValue;
        }
        //------------------------------ SET CON SETTINGS END

        //GET CONNECTION SETTINGS --------------------------------
        @Override
        public boolean getConnectionSettings(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {

                ConnectionSettings getSettings = new ConnectionSettings(programmerThread, getBaseContext(), actionString);

                getSettings.setGetRequestMode(true);

                programmerThread.addToQueue(getSettings);

                returnValue = true;
            }

            return returnValue;
        }
        //-------------------------------GET CONNECTION SETTINGS END

        // START LATENCY OVERRIDE -----------------------------
        @Override
        public boolean setLatencyOverride(BluetoothDevice device, byte amount) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {

                LatencyOverride setOverride = new LatencyOverride(programmerThread, getBaseContext(), actionString);

                setOverride.setLatencyOverride(amount);

                programmerThread.addToQueue(setOverride);

                returnValue = true;
            }

            return returnValue;
        }
        //-------------------------LATENCY OVERRIDE END

        //GET LATENCY OVERRIDE -----------------------
        @Override
        public boolean getLatencyOverride(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                LatencyOverride getOverride = new LatencyOverride(programmerThread, getBaseContext(), actionString);

                getOverride.setGetRequestMode(true);

                programmerThread.addToQueue(getOverride);

                returnValue = true;
            }

            return returnValue;
        }
        //-------------------------GET LATENCY OVERRIDE


        //SET LATENCY RSSI CONTROL ---------------------
        @Override
        public boolean setLatencyRssiControl(BluetoothDevice device, byte levelDifference, byte numberOfSlots) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {


                LatencyRssiCtrl setControl = new LatencyRssiCtrl(programmerThread, getBaseContext(), actionString);

                setControl.setLevelDifference(levelDifference);
                setControl.setNumberOfSlots(numberOfSlots);


                programmerThread.addToQueue(setControl);

                returnValue = true;
            }

            return returnValue;
        }

        //---------------------------SET LATENCY RSSI CTRL END

        //GET LATENCY RSSI CONTROL ---------------------------
        @Override
        public boolean getLatencyRssiControl(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                LatencyRssiCtrl getControl = new LatencyRssiCtrl(programmerThread, getBaseContext(), actionString);

                getControl.setGetRequestMode(true);



                programmerThread.addToQueue(getControl);

                returnValue = true;
            }

            return returnValue;
        }


        //SET LATENCY OFF -----------------------
        @Override
        public boolean setLatencyOff(BluetoothDevice device, byte retryAmount) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                LatencyOff setLatencyOff = new LatencyOff(programmerThread, getBaseContext(), actionString);

                setLatencyOff.setAmount(retryAmount);

                programmerThread.addToQueue(setLatencyOff);

                returnValue = true;
            }

            return returnValue;
        }
        //----------------------- SET LATENCY OFF END

        //GET LATENCY OFF ---------------------------
        @Override
        public boolean getLatencyOff(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                LatencyOff getLatencyOff = new LatencyOff(programmerThread, getBaseContext(), actionString);

                getLatencyOff.setGetRequestMode(true);

                programmerThread.addToQueue(getLatencyOff);

                returnValue = true;
            }

            return returnValue;
        }
        //----------------------- GET LATENCY OFF END


        //SET CONNECTION WATCHER -----------------------
        @Override
        public boolean setConnectionWatcher(BluetoothDevice device, int timeout) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                ConWatcher setCon = new ConWatcher(programmerThread, getBaseContext(), actionString);

                setCon.setTimeout(timeout);

                programmerThread.addToQueue(setCon);

                returnValue = true;

            }

            return returnValue;
        }
        //------------------------- SET CONNECTION WATCHER END

        //GET CONNECTION WATCHER ------------------------------
        @Override
        public boolean getConnectionWatcher(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                ConWatcher getCon = new ConWatcher(programmerThread, getBaseContext(), actionString);

                getCon.setGetRequestMode(true);

                programmerThread.addToQueue(getCon);

                returnValue = true;
            }

            return returnValue;
        }
        //---------------------------GET CONNECTION WATCHER END

        //Set System Time ------------------------
        @Override
        public boolean setSystemTime(BluetoothDevice device, long epoch) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                SystemTime setDate = new SystemTime(programmerThread, getBaseContext(), actionString);

                // epoch is taken as milliseconds since the Unix epoch, because that is what new
                // Date(long) expects.
                setDate.setDate(new Date(epoch));

                programmerThread.addToQueue(setDate);
                returnValue = true;
            }


            return returnValue;
        }
        //----------------------- Set System Time END

        //GET SYSTEM TIME --------------------------------
        @Override
        public boolean getSystemTime(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                SystemTime getDate = new SystemTime(programmerThread, getBaseContext(), actionString);

                getDate.setGetRequestMode(true);

                programmerThread.addToQueue(getDate);

                returnValue = true;
            }

            return returnValue;
        }
        //---------------------------- GET SYSTEM TIME END

        //SET MELODY -----------------------------------
        @Override
        public boolean setMelody(BluetoothDevice device, byte[] melody) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                Melody setMelody = new Melody(programmerThread, getBaseContext(), actionString);

                setMelody.setMelody(melody);

                programmerThread.addToQueue(setMelody);

                returnValue = true;
            }

            return returnValue;
        }
        //---------------------------- SET MELODY END

        //GET MELODY -------------------------------------------
        @Override
        public boolean getMelody(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                Melody getMelody = new Melody(programmerThread, getBaseContext(), actionString);

                getMelody.setGetRequestMode(true);

                programmerThread.addToQueue(getMelody);

                returnValue = true;
            }

            return returnValue;
        }
        //------------------------------- GET MELODY END

        //SET ADV SETTINGS -------------------------------------
        @Override
        public boolean setAdvSettings(BluetoothDevice device, int stdAdvInterval, int limitedAdvInterval, int prolongedAdvInterval,
                                      int limitedAdvTimeout, int prolongedAdvTimeout, byte adLength, byte txPowerLevel)
                throws RemoteException
        {
            // This always returns false and queues nothing, whatever the arguments.
            return false;
        }

        @Override
        public boolean getAdvSettings(BluetoothDevice device) throws RemoteException
        {
            boolean returnValue = false;

            if (hasAccess(device))
            {
                AdvSettings advSettings = new AdvSettings(programmerThread, getBaseContext(), actionString);

                advSettings.setGetRequestMode(true);

                programmerThread.addToQueue(advSettings);

                returnValue = true;
            }

            return returnValue;
        }

        //SET USER ADV KEY -------------------------------
        @Override
        public boolean setUserAdvKey(BluetoothDevice device, byte[] key) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                UserAdvKey setKey = new UserAdvKey(programmerThread, getBaseContext(), actionString);

                setKey.setKey(key);

                programmerThread.addToQueue(setKey);

                returnValue = true;
            }

            return returnValue;
        }
        //----------------------------- SET USER ADV KEY END


        //GET DEVICE ID ----------------------------------------
        @Override
        public boolean getDeviceId(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                DeviceId getDeviceId = new DeviceId(programmerThread, getBaseContext(), actionString);

                programmerThread.addToQueue(getDeviceId);

                returnValue = true;
            }

            return returnValue;
        }
        //------------------------------GET DEVICE ID END


        //SET ADV RSSI SETTINGS -----------------------------------
        @Override
        public boolean setAdvRssiSettings(BluetoothDevice device, byte rssiSetting) throws RemoteException {

            boolean returnValue = false;


            if (hasAccess(device))
            {
                AdvRssiSettings setRssiSettings = new AdvRssiSettings(programmerThread, getBaseContext(), actionString);

                setRssiSettings.setRssiSetting(rssiSetting);

                programmerThread.addToQueue(setRssiSettings);

                returnValue = true;
            }

            return returnValue;
        }
        //------------------------------ SET ADV RSSI SETTINGS END


        //GET ADV RSSI SETTINGS ---------------------------------
        @Override
        public boolean getAdvRssiSettings(BluetoothDevice device) throws RemoteException {

            boolean returnValue = false;

            if (hasAccess(device))
            {
                AdvRssiSettings getRssiSettings = new AdvRssiSettings(programmerThread, getBaseContext(), actionString);

                getRssiSettings.setGetRequestMode(true);

                programmerThread.addToQueue(getRssiSettings);

                returnValue = true;
            }

            return returnValue;
        }
        //------------------------------------GET ADV RSSI SETTINGS END


        //GET QUEUE SIZE ----------------------------------
        @Override
        public int getNumberOfTasksInQueue(BluetoothDevice device) throws RemoteException {

            // No access check is made here, and the device argument is not used. This reads the
            // queue size of the current thread directly, 0 before any connect.
            return programmerThread == null ? 0 : programmerThread.getNumberOfTasksInQueue();
        }
        //--------------------------------------GET QUEUE SIZE END

        //GET BLE DEVICE STATE -------------------
        @Override
        public boolean getBluetoothDeviceState() throws RemoteException {

            // This reports the adapter state only. It says nothing about the beacon link.
            return bluetoothIsTurnedOn();
        }
        //------------------ GET BLE DEVICE STATE END

        @Override
        public boolean turnOnNotifications(BluetoothDevice device) throws RemoteException {

            if (!hasAccess(device)) {
                return false;
            }
            NotificationController notificationController = new NotificationController(programmerThread, getBaseContext(), actionString);

            notificationController.setNotificationState(true);

            programmerThread.addToQueue(notificationController);

            return true;
        }

        @Override
        public boolean turnOffNotifications(BluetoothDevice device) throws RemoteException {

            if (!hasAccess(device)) {
                return false;
            }
            NotificationController notificationController = new NotificationController(programmerThread, getBaseContext(), actionString);

            notificationController.setNotificationState(false);

            programmerThread.addToQueue(notificationController);

            return true;
        }

        //TURN ON BLE OR TURN OFF BLE ------------------------------
        @Override
        public boolean enableBluetoothDevice(boolean state) throws RemoteException {

            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter mBA = bluetoothManager.getAdapter();


            boolean operationSucseeded = false;

            if (state)
            {
                // The adapter's enable and disable calls only start the state change. True means
                // the request was accepted, not that the adapter has finished switching.
                operationSucseeded = mBA.enable();
            }
            else
            {
                operationSucseeded = mBA.disable();
            }
            return operationSucseeded;
        }
        //------------------- TURN ON BLE OR TURN OFF BLE END

        //GET CONNECTION STATE
        @Override
        public boolean getConnectionState() throws RemoteException {

            // Connected means only that a worker thread exists and is still running. The thread
            // keeps living after a connect request is queued, so this can be true before the link
            // is actually up.
            return programmerThread != null && programmerThread.isAlive();
        }
        //-------- GET CONNECTION STATE END

    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every client binds to this single stub, so all clients share one programmerThread, one
        // connected device and one actionString.
        return mBinder;
    }

    //-----------------------------------------------------------------------------------------------
    //---------------------------------- End of binder methods --------------------------------------
    //-----------------------------------------------------------------------------------------------

    private boolean hasAccess(BluetoothDevice device) {

        // default false
        boolean returnValue = false;

        // The checks run in this order so that the client gets one specific broadcast. A missing
        // thread is reported before a device mismatch. isCorrectBluetoothDevice is reached only
        // when a thread exists, and connect always sets beaconConnectedTo before it starts the
        // thread.
        if (!isConnected()) {
            SendBroadcast.sendConnectionNotReadyBroadcastToClient();
        } else if (!isCorrectBluetoothDevice(device)) {
            // When Bluetooth is off but the device matches, no broadcast is sent and false is
            // returned.
            SendBroadcast.sendInvalidBluetoothDeviceBroadcastToClient();
        } else if (bluetoothIsTurnedOn()) {
            // is the correct bluetooth device and has a valid connection

            returnValue = true;
        }
        // True only when the thread is alive, the MAC addresses match and Bluetooth is on.
        return returnValue;
    }

    /**
     * Checks if the programmer is ready to use
     *
     * @return true if it is ready, false otherwise
     */
    private boolean isConnected() {

        // if there is a thread, it is ready; otherwise it is not ready
        return (programmerThread != null && programmerThread.isAlive());

    }

    /**
     * Compares mac address of device parameter with the one that the programmer is connected to
     *
     * @param device device to compare
     * @return true if they match, false otherwise
     */
    private boolean isCorrectBluetoothDevice(BluetoothDevice device) {

        // get mac addresses of both devices
        String deviceMac = device.getAddress();
        // beaconConnectedTo is only assigned in the connect methods, just before the thread is
        // started. So while isConnected() holds, it names the device that the current thread was
        // created for.
        String beaconConnectedMac = beaconConnectedTo.getAddress();

        // compare
        return deviceMac.equals(beaconConnectedMac);
    }


    /**
     * Checks if BLE is turned on
     *
     * @return true if it is on, false otherwise
     */
    private boolean bluetoothIsTurnedOn() {

        // This is read fresh on every call, so the result follows the adapter's current state
        // rather than its state at bind time. A null adapter counts as off.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();


        // check if bluetooth is turned on

        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());

    }

    /**
     * Disables the password setting feature and allows the programmer to still use the other features.
     */
    public void disablePasswordSettings() {

        // Passing null clears the thread's password settings. The other tasks keep working.
        programmerThread.setPasswordSettings(null);


    }

    /**
     * Get the values of settings that are already in beacon (like a configuredBeacon class)
     *
     * @return these default settings
     */
    public DefaultSettings getDefaultSettings() {

        // This is the same DefaultSettings instance that the binder's getDefaultSettings returns.
        return programmerThread.getDefaultSettings();
    }

}
