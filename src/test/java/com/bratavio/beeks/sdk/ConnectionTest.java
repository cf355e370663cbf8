/*
 * Connection tests drive the helper and the bound service against the stub beacon, in two ways:
 * through listener calls that the base records and await takes off the record, or through the
 * broadcast types that types() gathers for an action. Each test registers its receiver before it
 * connects, so no broadcast is lost. A few tests inject link events with Robolectric's Bluetooth
 * shadows, or reach by reflection into the service's connection thread to call its GATT callback
 * directly.
 */
package com.bratavio.beeks.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bratavio.beeks.sdk.constants.BroadcastIntentKey;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.constants.UUIDs;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connecting to a beacon with the default key or a password, and disconnecting.
 */
public class ConnectionTest extends ConfigTestBase {

    @Test
    public void connectWithDefaultKeyFillsDefaultSettings() {
        // The stub reports these values in the reads queued after the connect; the assertions
        // below expect them back.
        beacon.deviceType = 7;
        beacon.revision = 0x0203;
        beacon.advSettings[0] = 64;

        helper.connectWithPassword(device, ACTION, null, TIMEOUT);
        // A second connect while the first is still under way is what produces onConnectionExist.
        helper.connectWithPassword(device, ACTION, null, TIMEOUT);
        await("onConnectionExist");
        await("onConnect[true, true]");
        // The advertisement settings are the last of the reads queued after connect.
        waitFor(() -> helper.getDefaultSettings().getAdvertisementInterval() == 64);
        assertEquals(7, helper.getDeviceType(device));
        assertEquals(0x0203, helper.getDefaultSettings().getRevision());

        // A connect on a link that is already up reports onConnect[true, true] again.
        helper.connectWithPassword(device, ACTION, null, TIMEOUT);
        await("onConnect[true, true]");
        disconnect();
    }

    @Test
    public void passwordTheBeaconDoesNotHoldFailsAndDisconnects() {
        helper.connectWithPassword(device, ACTION, "secret", TIMEOUT);
        // The second flag is false because the beacon holds no key for this password, and the link
        // is then dropped.
        await("onConnect[true, false]");
        await("onDisconnect");
        awaitEnded();
    }

    @Test
    public void commandAfterDisconnectGoesToNotConnectedBeacon() {
        connect();
        disconnect();
        helper.readTemperature(device);
        // The list holds only this call because each await has already removed its own entry.
        assertEquals(List.of("onCommandToNotConnectedBeacon"), calls);
    }

    @Test
    public void plainConnectIsReadyOnItsAction() throws Exception {
        // The receiver is registered before the connect, so CONNECTION_IS_READY cannot arrive
        // before anything is listening.
        List<Object> types = types("plain");

        assertTrue(service.connect(device, "plain", TIMEOUT));
        waitFor(() -> types.contains(BroadcastIntentType.CONNECTION_IS_READY));
        // A connect without a password leaves the stub with no session.
        assertNull(beacon.session);

        service.disconnect(device);
        waitFor(() -> types.contains(BroadcastIntentType.DISCONNECTED_FROM_GATT_SERVER));
        awaitEnded();
    }

    @Test
    public void connectTimesOutWhenNoBeaconAnswers() {
        // With the stub silent and a 300 ms timeout, the connect fails with both flags false.
        beacon.answering = false;
        helper.connectWithPassword(device, ACTION, null, 300);
        await("onConnect[false, false]");
        awaitEnded();
    }

    @Test
    public void onlyThePasswordTheBeaconHoldsAuthenticates() throws Exception {
        // The beacon now holds the key derived from "right" in the same way key() in the other
        // test derives it.
        beacon.userKey = EncryptUtilis.generateKey("right".toCharArray(), new byte[6]);

        helper.connectWithPassword(device, ACTION, "wrong", TIMEOUT);
        await("onConnect[true, false]");
        await("onDisconnect");
        awaitEnded();

        helper.connectWithPassword(device, ACTION, "right", TIMEOUT);
        await("onConnect[true, true]");
        // A link info frame on this connection has a handler.
        BluetoothGattCallback callback = ReflectionHelpers.getField(
                ReflectionHelpers.getField(created, "programmerThread"), "bluetoothGattCallback");
        // The gatt argument is null; the test needs only that the handler returns without
        // throwing.
        callback.onCharacteristicChanged(null, new BluetoothGattCharacteristic(UUIDs.CHANNEL_QUALITY_DATA_CHARACTERISTIC_UUID, 0, 0));
        disconnect();
    }

    @Test
    public void addressFlagSurvivesTheRoundTrip() {
        // Bit 48 lies above the 48-bit address, so this checks that leAddrBytes and b2LeAddr keep
        // the flag bit as well as the six address bytes.
        long address = (1L << 48) | 0xC0FFEE000001L;
        assertEquals(address, EncryptUtilis.b2LeAddr(EncryptUtilis.leAddrBytes(address), 0));
    }

    @Test
    public void stoppedHelperStartsAgainAndConnects() {
        helper.stop();
        BeaconConfigurationHelper.start(app);
        // Idling delivers the new binding before connect() goes on.
        idle();
        connect();
        disconnect();
    }

    @Test
    public void connectionLostBeforeItIsUpTimesOutNoMore() throws Exception {
        List<Object> types = types("lost");
        beacon.answering = false;
        assertTrue(service.connect(device, "lost", 300));
        // The failure cannot be simulated until the service has opened a GATT on the device.
        waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        // Status 133 with STATE_DISCONNECTED drops the link before it is ever up.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        waitFor(() -> types.contains(BroadcastIntentType.GATT_CONNECTION_LOST));
        awaitEnded();
        // Sleeping 500 ms, longer than the 300 ms timeout, and then idling lets any late timeout
        // broadcast arrive, so its absence means something.
        Thread.sleep(500);
        idle();
        assertFalse(types.contains(BroadcastIntentType.CONNECTION_TIMEOUT));
    }

    @Test
    public void disconnectingALinkAlreadyDownEnds() throws Exception {
        List<Object> types = types("down");
        // No scan has run, so the helper holds no BluetoothManager.
        assertTrue(service.connect(device, "down", TIMEOUT));
        waitFor(() -> types.contains(BroadcastIntentType.CONNECTION_IS_READY));
        // The link goes down and no callback tells of it.
        shadowOf(device).getBluetoothGatts().get(0).close();
        // The disconnect must still end with DISCONNECTED_FROM_GATT_SERVER even though the GATT
        // was closed behind the service's back.
        service.disconnect(device);
        waitFor(() -> types.contains(BroadcastIntentType.DISCONNECTED_FROM_GATT_SERVER));
        awaitEnded();
    }

    @Test
    public void linkLostAfterAuthenticationIsOnlyADisconnect() {
        connect();
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        await("onDisconnect");
        awaitEnded();
        idle();
        // After authentication, a lost link yields onDisconnect and nothing else, such as a failed
        // connect.
        assertEquals(List.of(), calls);
    }

    /** The types of the broadcasts on the action, as they come. */
    private List<Object> types(String action) {
        List<Object> types = Collections.synchronizedList(new ArrayList<>());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast's INTENT_TYPE extra is stored; the tests look for
                // BroadcastIntentType values in this list.
                types.add(intent.getSerializableExtra(BroadcastIntentKey.INTENT_TYPE));
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        return types;
    }
}
