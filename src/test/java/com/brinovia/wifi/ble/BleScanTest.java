/*
 * Robolectric tests of the BLE central API: scanning, reporting the advertising module, stopping
 * the scan, and the advertising-record parsers in BwUtils. startLibrary must run before each test,
 * because the library keeps one instance for the whole process. A WifiModuleStandIn puts its name
 * and iBeacon frame on Robolectric's LE scanner, and results reach the test through the callbacks
 * set with setCallbacks. Scan timers run on the main looper, and the tests move them forward by
 * idling that looper.
 */
package com.brinovia.wifi.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Looper;

import com.brinovia.module.WifiModuleStandIn;
import com.brinovia.wifi.bean.BluetoothDeviceWrapper;
import com.brinovia.wifi.bean.FeasyBeaconBw;
import com.brinovia.wifi.utils.BwUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleScanTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private static final UUID BEACON_UUID = UUID.fromString("fda50693-a4e2-4fb1-afcf-c6eb07647825");

    private FscBleCentralBwApiImp api;

    /**
     * The library as a caller starts it, on this test's application with the Bluetooth permissions.
     */
    static FscBleCentralBwApiImp startLibrary() throws Exception {
        // The library is a process-wide singleton; Robolectric gives each test a new application.
        Field imp = FscBleCentralBwApiImp.class.getDeclaredField("imp");
        // Clearing the static "imp" field makes getInstance build a new instance bound to this
        // test's application, instead of returning one made with an earlier test's context.
        imp.setAccessible(true);
        imp.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before getInstance and initialize, so the library's scan and
        // connect calls run with them already held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        FscBleCentralBwApiImp api = FscBleCentralBwApiImp.getInstance(app);
        api.initialize();
        return api;
    }

    @Before
    public void setUp() throws Exception {
        api = startLibrary();
    }

    @Test
    public void enabledTurnsBluetoothOn() {
        assertFalse(api.isBtEnabled());
        // With the adapter off and BLE-always-available scanning turned off, startScan runs before
        // enabled(); the assertions after it check only that enabled() returns true and leaves the
        // adapter on.
        shadowOf(((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setBleScanAlwaysAvailable(false);
        api.startScan(0L);
        assertTrue(api.enabled());
        assertTrue(api.isBtEnabled());
    }

    @Test
    public void scanReportsTheModuleUntilStopped() {
        api.enabled();
        new WifiModuleStandIn(MAC, "BW-Module", null, "1.0", "lab-ap", "secret", "127.0.0.1")
                .advertise(BEACON_UUID, 10001, 42, -59);
        List<BluetoothDeviceWrapper> found = new ArrayList<>();
        List<Integer> rssis = new ArrayList<>();
        api.setCallbacks(new FscBleCentralBwCallbacksImp() {
            @Override
            public void blePeripheralFound(BluetoothDeviceWrapper device, int rssi, byte[] record) {
                found.add(device);
                rssis.add(rssi);
            }
        });
        BluetoothLeScanner scanner = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();

        // The result is delivered during startScan itself: found holds it right after the call,
        // without idling the looper.
        api.startScan(0L);
        assertEquals(1, found.size());
        BluetoothDeviceWrapper wrapper = found.get(0);
        assertEquals(MAC, wrapper.getDevice().getAddress());
        assertEquals(-55, (int) rssis.get(0));
        assertEquals("BW-Module", wrapper.getLocationName());
        FeasyBeaconBw beacon = wrapper.getBeacon();
        assertEquals(BEACON_UUID.toString(), beacon.getUuid());
        assertEquals(10001, beacon.getMajor());
        assertEquals(42, beacon.getMinor());
        assertEquals(-59, beacon.getTxPower());
        api.stopScan();
        // stopScan must remove the library's callback from the scanner.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());

        // Without stopScan, the default 15 s timer stops the scan.
        api.startScan(0L);
        // A duration of 0 means the 15 s default: at 14 900 ms the callback is still registered,
        // and after another 100 ms it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14900));
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());

        // The default callbacks take the results of a timed scan.
        api.setCallbacks(null);
        // A 1000 ms timed scan is stopped after one second of looper time.
        api.startScan(1000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        // Two results come from the first scan and the 15 s scan; the timed scan after
        // setCallbacks(null) adds none, so null replaces the test's callbacks.
        assertEquals(2, found.size());
    }

    @Test
    public void recordParsingRules() {
        // Each structure is a length byte that counts the type byte plus the data: 3 covers 0x08
        // "BW", the shortened name, and 4 covers 0x09 "Mod", the complete name, which wins even
        // when it comes later.
        byte[] complete = {3, 0x08, 'B', 'W', 4, 0x09, 'M', 'o', 'd'};
        assertEquals("Mod", BwUtils.getLocationName(complete));
        byte[] shortened = {2, 0x01, 0x06, 3, 0x08, 'B', 'W'};
        assertEquals("BW", BwUtils.getLocationName(shortened));
        // Flags followed by zero padding hold no name.
        assertNull(BwUtils.getLocationName(new byte[]{2, 0x01, 0x06, 0, 0, 0}));
        assertNull(BwUtils.getBeacon(shortened));

        // Length 26 covers type 0xFF, company bytes 0x4C 0x00, frame type 0x02 and length 0x15 (21
        // bytes: a 16-byte UUID, 2-byte major, 2-byte minor, 1-byte power).
        byte[] iBeacon = {26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
                (byte) 0xFF, (byte) 0xFE, 0x00, 0x07, (byte) 0xC5};
        FeasyBeaconBw beacon = BwUtils.getBeacon(iBeacon);
        assertEquals("01020304-0506-0708-090a-0b0c0d0e0f10", beacon.getUuid());
        // Major 0xFF 0xFE is read big-endian and unsigned, giving 65534 and not -2; minor 0x00
        // 0x07 gives 7; power 0xC5 is signed, giving -59.
        assertEquals(65534, beacon.getMajor());
        assertEquals(7, beacon.getMinor());
        assertEquals(-59, beacon.getTxPower());
        assertNull(BwUtils.getLocationName(iBeacon));
        // Changing only the first company byte makes getBeacon return null, so the company
        // identifier is checked.
        iBeacon[2] = 0x59; // another company
        assertNull(BwUtils.getBeacon(iBeacon));
    }
}
