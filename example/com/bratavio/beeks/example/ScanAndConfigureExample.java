/*
 * Drives the SDK end to end under Robolectric. It hosts the scan and configuration services on the
 * shadow application, then starts a scan limited to three beacon types and feeds three raw
 * advertisements. It then connects to the beacon found at the stub's address. After the connect, a
 * proxy listener chains a temperature read, a status read and a disconnect. Meanwhile the test
 * thread pumps the main looper until that chain sets the shared done flag or 20 seconds pass. The
 * services must be hosted before the manager exists, and the listener must be set before connect.
 */
package com.bratavio.beeks.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;
import com.bratavio.beeks.sdk.domainobjects.IBeacon;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;
import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;
import com.bratavio.beeks.sdk.interfaces.BeaconListener;
import com.bratavio.beeks.sdk.util.BeaconConfigurationService;
import com.bratavio.beeks.sdk.util.BeaconManager;
import com.bratavio.beeks.sdk.util.BeaconScanService;
import com.bratavio.beeks.stubs.BeaconsInRange;
import com.bratavio.beeks.stubs.StubBeacon;
import com.bratavio.beeks.stubs.StubBeaconDevice;
import com.bratavio.beeks.stubs.StubBeaconGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * The SDK as an app uses it: scan for beacons of some frame types, then connect to an sBeacon,
 * read its temperature and status, and disconnect. Robolectric is the Android host; the
 * beacons are the stand-ins in stubs/. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StubBeaconDevice.class, StubBeaconGatt.class})
public class ScanAndConfigureExample {
    // Written only by the proxy listener's callbacks and read by the polling loop in run; it ends
    // the wait on a failed connect or after disconnect.
    private boolean done;

    @Test
    public void run() throws Exception {
        // The host's part: Bluetooth on, the SDK's two services created and bindable, and a few
        // beacons in range.
        Application app = RuntimeEnvironment.getApplication();
        // Turns the default adapter on through its Robolectric shadow before anything asks whether
        // Bluetooth is enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Both services are registered before the BeaconManager is built, so that any bind made to
        // them is answered with the created service's binder.
        host(app, BeaconScanService.class);
        host(app, BeaconConfigurationService.class);
        // This address is reused by the second advertisement below, and later used to look up the
        // found beacon that is connected to.
        StubBeacon stub = StubBeacon.inRange("C0:FF:EE:00:00:02");
        stub.temperature = 22 * 4;
        stub.battery = 40;

        // The app's part.
        BeaconManager manager = new BeaconManager(app);
        manager.addRuleToIncludeScanByType(BeaconType.I_BEACON);
        manager.addRuleToIncludeScanByType(BeaconType.S_BEACON);
        manager.addRuleToIncludeScanByType(BeaconType.EDDYSTONE_URL_BEACON);
        manager.addBeaconListener(new BeaconListener() {
            public void onBeaconFound(Beacon beacon) {
                System.out.println("found " + describe(beacon) + " at " + beacon.getDevice().getAddress()
                        + ", rssi " + beacon.getRssi() + ", range " + beacon.getRange());
            }

            public void bluetoothIsNotEnabled() {
                System.out.println("Bluetooth is off");
            }
        });
        // Idling after startScan runs whatever the start queued on the main looper before any
        // advertisement arrives.
        manager.startScan();
        idle();

        // Each call passes a scan record written as hex, plus an RSSI in dBm (-60, -55 and -70).
        // The idle that follows delivers the resulting onBeaconFound callbacks.
        BeaconsInRange.advertise("C0:FF:EE:00:00:01", hex("0201061aff4c000215"
                + "e2c56db5dffb48d2b060d0f5a71096e0" + "00070003" + "c5"), -60);
        BeaconsInRange.advertise(stub.address, hex("020106" + "1107a6da37dec19afc80944ad8a80262c2be"
                + "14fff90001" + "0807060504030201" + "0000000000" + "b41700"), -55);
        BeaconsInRange.advertise("C0:FF:EE:00:00:03", hex("0201060303aafe" + "0f16aafe10ee01"
                + "6578616d706c6507"), -70);
        idle();

        // Found beacons are keyed by device address, and the cast holds only if that advertisement
        // was classified as an sBeacon.
        SBeacon sBeacon = (SBeacon) manager.getFoundBeacons().get(stub.address);
        // The listener is set before connect so the first connection callback already reaches it.
        sBeacon.setBeaconConfigurationListener(listener(sBeacon));
        sBeacon.connect(app, null);
        // Polls for up to 20000 ms. Each pass runs the main looper's queued callbacks, which is
        // where the listener chain advances, and then sleeps 5 ms.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(5);
        }
        manager.stop();
        System.out.println(done ? "done" : "gave up waiting for the beacon");
    }

    // Picks the text by runtime class, checked in this order; for instance, an IBeacon yields
    // "iBeacon <uuid> major <n> minor <n>". Any other class falls back to its type name.
    private static String describe(Beacon beacon) {
        if (beacon instanceof IBeacon) {
            IBeacon iBeacon = (IBeacon) beacon;
            return "iBeacon " + iBeacon.getUuid() + " major " + iBeacon.getMajor() + " minor " + iBeacon.getMinor();
        }
        if (beacon instanceof SBeacon) {
            SBeacon sBeacon = (SBeacon) beacon;
            return "sBeacon " + sBeacon.getsId() + ", " + sBeacon.getBattery() + " V, "
                    + sBeacon.getTemperatureFromScanRecord() + " C";
        }
        if (beacon instanceof EddystoneURLBeacon) {
            return "Eddystone URL " + ((EddystoneURLBeacon) beacon).getURL();
        }
        return beacon.getBeaconType().toString();
    }

    /** Answers the configuration calls this example waits for; the listener has many more. */
    private BeaconConfigurationListener listener(SBeacon sBeacon) {
        // The proxy implements every listener method. Object's own methods (equals, hashCode,
        // toString) go to this test instance, and every other call returns null, which suits only
        // void methods.
        return (BeaconConfigurationListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BeaconConfigurationListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    System.out.println(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    switch (method.getName()) {
                        case "onConnect":
                            // Both Boolean arguments must be true to continue; any other
                            // combination ends the wait at once.
                            if ((Boolean) args[0] && (Boolean) args[1]) {
                                sBeacon.readTemperature();
                            } else {
                                done = true;
                            }
                            break;
                        case "onReadTemperature":
                            sBeacon.readDeviceStatus();
                            break;
                        // A status reply, or a failure of either read, leads to disconnect. A
                        // failed temperature read therefore skips the status read.
                        case "onReadDeviceStatus":
                        case "onFailedToReadTemperature":
                        case "onFailedToReadDeviceStatus":
                            sBeacon.disconnect();
                            break;
                        case "onDisconnect":
                            done = true;
                            break;
                    }
                    return null;
                });
    }

    // Creates the service through Robolectric's lifecycle and tells the shadow application that
    // binding with this intent yields the service's onBind result.
    private static void host(Application app, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Two hex digits make one byte. For example "c5" is parsed as 197 and cast to (byte) -59. With
    // an odd length the last digit is dropped, and a non-hex pair makes parseInt throw
    // NumberFormatException.
    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
