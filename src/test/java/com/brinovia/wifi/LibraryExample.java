/*
 * Walks one caller through scanning, a pin-protected connect, Wi-Fi setup and a TCP echo, printing
 * each result instead of asserting it. Callbacks store what they receive in volatile fields.
 * waitFor pumps the main looper until the field it watches is set, so each step can use the
 * previous step's result.
 */
package com.brinovia.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.brinovia.module.WifiModuleStandIn;
import com.brinovia.wifi.bean.BluetoothDeviceWrapper;
import com.brinovia.wifi.ble.FscBleCentralBwApiImp;
import com.brinovia.wifi.ble.FscBleCentralBwCallbacksImp;
import com.brinovia.wifi.ble.FscNetworkCentralBwCallbacks;
import com.brinovia.wifi.tcp.FscClientBwBwCallback;
import com.brinovia.wifi.tcp.TCPClientManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * A caller's part, step by step, against the Wi-Fi module stand-in from stubs/ on Robolectric.
 * Run it with: mvn -B -q test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * Volatile because callbacks may write these from threads other than the test's.
     */
    private volatile BluetoothDeviceWrapper found;
    private volatile boolean connected;
    private volatile String address;
    private volatile String echo;

    /**
     * Runs up to 500 rounds, each advancing simulated time by 100 ms and sleeping 10 ms so
     * background threads can run. It returns quietly if the condition never holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The pin, network name and password given here are the ones used later for connect and
        // setNetwork.
        WifiModuleStandIn module = new WifiModuleStandIn("AA:BB:CC:DD:EE:10", "BW-Module", "123456", "2.1.0",
                "lab-ap", "secret", "127.0.0.1");

        FscBleCentralBwApiImp api = FscBleCentralBwApiImp.getInstance(app);
        api.initialize();
        api.enabled();
        System.out.println("Bluetooth on: " + api.isBtEnabled());
        // The scan reports these back as the beacon's UUID, major 10001, minor 42 and tx power
        // -59.
        module.advertise(UUID.fromString("fda50693-a4e2-4fb1-afcf-c6eb07647825"), 10001, 42, -59);

        // Registered before startScan so that the first report already reaches found.
        api.setCallbacks(new FscBleCentralBwCallbacksImp() {
            @Override
            public void blePeripheralFound(BluetoothDeviceWrapper device, int rssi, byte[] record) {
                found = device;
            }

            @Override
            public void blePeripheralConnected(BluetoothGatt gatt, BluetoothDevice device) {
                connected = true;
            }
        });
        api.startScan(0L);
        waitFor(() -> found != null);
        // The scan stops after the first report, and only that device is used.
        api.stopScan();
        System.out.println("Found: " + found.getLocationName() + " " + found.getDevice().getAddress()
                + ", beacon " + found.getBeacon().getUuid() + " major " + found.getBeacon().getMajor()
                + " minor " + found.getBeacon().getMinor() + " tx " + found.getBeacon().getTxPower() + " dBm");

        // connect returns at once; connected is set only when the handshake finishes and
        // blePeripheralConnected fires.
        api.connect(found.getDevice().getAddress(), "123456");
        waitFor(() -> connected);
        System.out.println("Connected: " + api.isConnect());

        // failure stores a marker instead of an IP, so waitFor ends either way and the later steps
        // still run.
        api.setNetwork("lab-ap", "secret", new FscNetworkCentralBwCallbacks() {
            @Override
            public void success(String ip) {
                address = ip;
            }

            @Override
            public void failure() {
                address = "none (failure)";
            }
        });
        waitFor(() -> address != null);
        System.out.println("Module address: " + address);

        // The callback is handed over before connect, so connected and the echo reach this object.
        TCPClientManager.INSTANCE.initClient(new FscClientBwBwCallback() {
            @Override
            public void connected() {
                System.out.println("TCP connected to " + address + ":" + module.ports()[0] + "," + module.ports()[1]);
            }

            @Override
            public void disconnected() {
                System.out.println("TCP disconnected");
            }

            @Override
            public void packetReceived(byte[] data) {
                // The module's reply arrives here and ends the wait below.
                echo = new String(data, StandardCharsets.UTF_8);
            }

            @Override
            public void packetSend(byte[] data) {
                System.out.println("TCP sent " + data.length + " bytes");
            }
        });
        TCPClientManager.INSTANCE.connect(address, module.ports()[0], module.ports()[1]);
        TCPClientManager.INSTANCE.sendMessage("hello, module");
        waitFor(() -> echo != null);
        System.out.println("Echo: " + echo);

        // TCP closes first, then BLE; the final wait lasts until isConnect reports false.
        TCPClientManager.INSTANCE.disconnect();
        api.disconnect();
        waitFor(() -> !api.isConnect());
        System.out.println("BLE connected: " + api.isConnect());
    }
}
