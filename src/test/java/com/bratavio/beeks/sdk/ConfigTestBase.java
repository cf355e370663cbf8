package com.bratavio.beeks.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;
import com.bratavio.beeks.sdk.util.BeaconConfigurationService;
import com.bratavio.beeks.stubs.StubBeacon;
import com.bratavio.beeks.stubs.StubBeaconDevice;
import com.bratavio.beeks.stubs.StubBeaconGatt;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Host set-up for configuration tests: Bluetooth on, BeaconConfigurationService bound to a fresh
 * BeaconConfigurationHelper, a listener recording its calls (as "onConnect[true, true]",
 * "onDisconnect", arrays as lists) and a stub beacon in range.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StubBeaconDevice.class, StubBeaconGatt.class})
public abstract class ConfigTestBase {
    /** The action the helper's receiver listens on. */
    protected static final String ACTION = "key";
    // Connect timeout passed to the helper and service. Tests that expect a timeout pass 300
    // instead. waitFor keeps its own 10000 ms deadline, so a timed-out connect is still seen
    // before the wait fails.
    protected static final int TIMEOUT = 5000;

    protected Application app;
    protected BeaconConfigurationService created;
    protected IBeaconConfigurationService service;
    protected BeaconConfigurationHelper helper;
    protected StubBeacon beacon;
    protected BluetoothDevice device;
    // The listener proxy writes to this list and the waiting test reads and removes from it, so it
    // is synchronized.
    protected final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Without an enabled adapter the helper and service would see Bluetooth as off.
        shadowOf(adapter).setEnabled(true);
        // A fresh process: no helper left over from an earlier test.
        ReflectionHelpers.setStaticField(BeaconConfigurationHelper.class, "mBeaconConfigurationHelper", null);
        created = Robolectric.buildService(BeaconConfigurationService.class).create().get();
        Intent bind = new Intent(app, BeaconConfigurationService.class);
        // The test's own AIDL view of the same binder the helper gets, used to query the
        // connection state.
        service = IBeaconConfigurationService.Stub.asInterface(created.onBind(bind));
        // Registered before start(app), so any bind made for this intent resolves to the service
        // already created above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BeaconConfigurationService.class), created.onBind(bind));
        BeaconConfigurationHelper.start(app);
        // Robolectric delivers service connections on the main looper, so it is idled before the
        // helper is used.
        idle();
        helper = BeaconConfigurationHelper.getInstance();
        helper.setBeaconConfigurationListener((BeaconConfigurationListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BeaconConfigurationListener.class},
                (proxy, method, args) -> {
                    // toString, equals and hashCode go to the test instance instead of being
                    // recorded, so logging or hashing the listener adds no entry.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    // onConnect(true, true) is recorded as "onConnect[true, true]". A call without
                    // arguments is recorded as its name alone.
                    calls.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
                    return null;
                }));
        beacon = StubBeacon.inRange("C0:FF:EE:00:00:01");
        device = adapter.getRemoteDevice(beacon.address);
    }

    /** Stops the thread of a connection a failed test left open, so it stops polling. */
    @After
    public void endConnection() {
        // Reads the field by name, so renaming it in the service makes every tear-down throw. It
        // is null when no connection was started.
        Thread thread = ReflectionHelpers.getField(created, "programmerThread");
        if (thread != null) {
            thread.interrupt();
        }
    }

    /** Connects with the default key and waits for onConnect(true, true). */
    protected void connect() {
        helper.connectWithPassword(device, ACTION, null, TIMEOUT);
        // await takes the entry off the record, so later checks of calls only see what came after.
        await("onConnect[true, true]");
    }

    /** Disconnects and waits for onDisconnect and the end of the connection's thread. */
    protected void disconnect() {
        helper.disconnect(device);
        await("onDisconnect");
        // onDisconnect can arrive before the thread ends. Waiting here keeps the next step from
        // meeting a connection that is still open.
        awaitEnded();
    }

    /** Waits until the service's connection thread has ended. */
    protected void awaitEnded() {
        waitFor(() -> {
            try {
                return !service.getConnectionState();
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a failed query becomes a
                // test failure.
                throw new AssertionError(e);
            }
        });
    }

    /** Waits for the listener call and takes it off the record. */
    protected void await(String call) {
        // remove(Object) deletes one matching entry wherever it is in the list, so the order of
        // arrival doesn't matter. Each duplicate needs its own await.
        waitFor(() -> calls.remove(call));
    }

    /** Idles the main looper (delivering broadcasts) until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        // A condition that already holds returns at once, without idling.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // The message lists the calls still unclaimed, which usually shows which callback
                // came instead.
                fail("timed out; listener calls: " + calls);
            }
            idle();
            try {
                // Yields to the connection thread instead of spinning on the condition.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
