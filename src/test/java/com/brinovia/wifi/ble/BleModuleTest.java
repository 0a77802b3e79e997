/*
 * Each test starts the library, advertises a module that answers to MAC and PIN, and installs
 * callbacks that turn every event into a short string in events. await runs an action, then idles
 * the main looper until that string appears once more than before. If it does not, await fails
 * with the whole event list. Timeouts inside the library are driven by advancing the looper's
 * simulated clock with idleFor.
 */
package com.brinovia.wifi.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brinovia.module.WifiModuleStandIn;
import com.brinovia.wifi.tcp.FscServerBwApiImp;
import com.brinovia.wifi.tcp.FscServerBwBwCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connect, data, disconnect, and the AT commands over the BLE link, against the module stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BleModuleTest {
    private static final String MAC = "AA:BB:CC:DD:EE:02";
    private static final String PIN = "123456";
    /**
     * The address the module reports once it has joined the network, which success and getIp then
     * return.
     */
    private static final String LOOPBACK = "127.0.0.1";

    /**
     * Copy-on-write because events are added from the looper and from the writing thread while the
     * test reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Its pin, version, network name and password match what the tests connect with, expect back
     * and pass to setNetwork.
     */
    private final WifiModuleStandIn module =
            new WifiModuleStandIn(MAC, "BW-Module", PIN, "2.1.0", "lab-ap", "secret", LOOPBACK);
    private FscBleCentralBwApiImp api;

    @Before
    public void setUp() throws Exception {
        api = BleScanTest.startLibrary();
        api.enabled();
        // Any UUID works here because these tests never read the beacon.
        module.advertise(UUID.randomUUID(), 1, 2, -59);
        api.setCallbacks(new FscBleCentralBwCallbacksImp() {
            @Override
            public void blePeripheralConnected(BluetoothGatt gatt, BluetoothDevice device) {
                events.add("connected " + device.getAddress());
            }

            @Override
            public void blePeripheralDisconnected(BluetoothGatt gatt, BluetoothDevice device, boolean isPinError) {
                events.add("disconnected " + device.getAddress());
            }

            @Override
            public void packetReceived(BluetoothDevice device, String strValue, String hexString, byte[] data) {
                // Trimmed, so events match replies without their surrounding whitespace.
                events.add("received " + strValue.trim());
            }

            @Override
            public void packetSend(BluetoothDevice device, String strValue, String hexString, byte[] data) {
                // Each write is recorded twice, as hex and as trimmed text, so tests can wait on
                // either form.
                events.add("sent " + hexString);
                events.add("wrote " + strValue.trim());
                // Compared untrimmed. When this exact handshake write goes out, the module turns
                // silent if the test has recorded "mute after open", and "opening" marks the
                // moment.
                if ("$OpenFscAtEngine$".equals(strValue)) {
                    module.setSilent(events.contains("mute after open"));
                    events.add("opening");
                }
            }

            @Override
            public void ipInformation(String ip) {
                events.add("ip " + ip);
            }

            @Override
            public void versionInformation(String version) {
                events.add("version " + version);
            }
        });
    }

    /**
     * Runs the main looper until the event has come once more than before the action.
     */
    private void await(Runnable action, String event) {
        // Counting first means a repeated event such as "received OK" must occur anew; an earlier
        // one does not satisfy the wait.
        int before = Collections.frequency(events, event);
        action.run();
        // 500 rounds of idle() plus a 10 ms sleep give background threads about five real seconds;
        // idle() runs only tasks already due and leaves the simulated clock alone.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Collections.frequency(events, event) > before) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no '" + event + "' in " + events);
    }

    private final FscNetworkCentralBwCallbacks network = new FscNetworkCentralBwCallbacks() {
        @Override
        public void success(String ip) {
            events.add("success " + ip);
        }

        @Override
        public void failure() {
            events.add("failure");
        }
    };

    private final FscOtaCentralBwCallbacks ota = new FscOtaCentralBwCallbacks() {
        @Override
        public void onOtaStartConfig() {
            events.add("ota start");
        }

        @Override
        public void onOtaProgress(String progress) {
            events.add("ota progress " + progress);
        }

        @Override
        public void onOtaSuccess() {
            events.add("ota success");
        }

        @Override
        public void onOtaFailure() {
            events.add("ota failure");
        }

        @Override
        public void onOtaNetworkIsNotConfigured() {
            events.add("ota no network");
        }
    };

    /**
     * Moves the simulated clock forward, firing delayed tasks such as the library's timeouts on
     * the way.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void connect() {
        // Asserts that connect accepted the request, then waits for the handshake to report
        // connected.
        await(() -> assertTrue(api.connect(MAC, PIN)), "connected " + MAC);
    }

    @Test
    public void connectWithPin() {
        BluetoothDevice device = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(MAC);
        // Both malformed pins are refused up front, and the empty GATT list shows that no
        // connection was attempted.
        assertFalse(api.connect(MAC, "12a"));
        assertFalse(api.connect(MAC, "1234567"));
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
        connect();
        assertTrue(api.isConnect());
    }

    @Test
    public void connectWithoutPin() {
        String mac = "AA:BB:CC:DD:EE:03";
        // A module created with no pin, reached through the pinless connect.
        new WifiModuleStandIn(mac, "BW-Open", null, "2.1.0", "lab-ap", "secret", LOOPBACK)
                .advertise(UUID.randomUUID(), 1, 3, -59);
        await(() -> assertTrue(api.connect(mac)), "connected " + mac);
        assertTrue(api.isConnect());
    }

    @Test
    public void handshakeFailuresDisconnect() {
        String disconnected = "disconnected " + MAC;
        // A wrong pin ends in disconnected and never in connected.
        await(() -> api.connect(MAC, "654321"), disconnected);

        // A silent module never answers the handshake; within 6 simulated seconds the library
        // gives up.
        module.setSilent(true);
        api.connect(MAC, PIN);
        await(() -> idleFor(6000), disconnected);

        module.setSilent(false);
        // This time the module answers until the AT engine is opened, then falls silent; 5 seconds
        // later the link is dropped.
        events.add("mute after open");
        await(() -> api.connect(MAC, PIN), "opening");
        await(() -> idleFor(5000), disconnected);

        assertFalse(events.contains("connected " + MAC));
        assertFalse(api.isConnect());

        // A device without a service that has both a notify and a write characteristic.
        String mac = "AA:BB:CC:DD:EE:04";
        BluetoothDevice other = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(mac);
        // The connection is reported on the main looper after the service is registered, and the
        // library drops the link within 6 simulated seconds.
        shadowOf(other).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(
                    UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
            shadowOf(gatt).addDiscoverableService(service);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(mac));
        });
        api.connect(mac);
        await(() -> idleFor(6000), "disconnected " + mac);
    }

    @Test
    public void sendAndReceive() throws Exception {
        connect();
        // The reply is posted before the writing thread reports the write.
        await(() -> api.send(new byte[]{0x0A, (byte) 0xFF}), "sent 0A FF ");
        // The wait for ERROR runs only if the reply has not already been recorded.
        if (!events.contains("received ERROR")) await(() -> { }, "received ERROR");

        // Two sends that wait together while the stack is busy each go out as given.
        BluetoothGatt gatt = shadowOf(((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(MAC)).getBluetoothGatts().get(0);
        // mDeviceBusy is set through reflection on the framework's gatt. The 100 ms sleep lets
        // both commands reach their wait before the flag is cleared.
        ReflectionHelpers.setField(gatt, "mDeviceBusy", true);
        api.getVersion();
        api.getMac();
        Thread.sleep(100);
        await(() -> ReflectionHelpers.setField(gatt, "mDeviceBusy", false), "version 2.1.0");
        if (!events.contains("received +MAC=" + MAC)) await(() -> { }, "received +MAC=" + MAC);
    }

    @Test
    public void disconnect() {
        connect();
        await(api::disconnect, "disconnected " + MAC);
        assertFalse(api.isConnect());
    }

    @Test
    public void networkSetup() {
        connect();
        // One second at a time, so each poll is written before the clock moves on.
        await(() -> api.setNetwork("lab-ap", "wrong", network), "wrote AT+RAP=lab-ap,wrong");
        await(() -> idleFor(1000), "wrote AT+LIP");
        // A second attempt gets its own 15 s.
        await(() -> api.setNetwork("lab-ap", "wrong", network), "wrote AT+RAP=lab-ap,wrong");
        // Seconds 2 through 15 of the second attempt each bring one more poll, and the 16th brings
        // failure.
        for (int second = 2; second <= 15; second++) {
            await(() -> idleFor(1000), "wrote AT+LIP");
        }
        await(() -> idleFor(1000), "failure");
        // A single failure shows that the first attempt's timer did not fire on its own.
        assertEquals(1, Collections.frequency(events, "failure"));
        // The right password gets success with LOOPBACK within one simulated second.
        await(() -> api.setNetwork("lab-ap", "secret", network), "wrote AT+RAP=lab-ap,secret");
        await(() -> idleFor(1000), "success " + LOOPBACK);
    }

    @Test
    public void queries() {
        connect();
        // Before joining a network, the module reports the all-zero address.
        await(api::getIp, "ip 0.0.0.0");
        await(api::getVersion, "version 2.1.0");
        await(api::getMac, "received +MAC=" + MAC);
        await(api::getVer, "received +VER=2.1.0");
        // DHCP starts enabled on this module.
        await(api::getDhcp, "received +DHCP=1");
    }

    @Test
    public void settingsReachTheModule() {
        connect();
        String ok = "received OK";
        // Every setter is answered with OK; the module's stored values are checked below under its
        // own setting names.
        await(() -> api.setBroker("broker.example"), ok);
        await(() -> api.setPort("1883"), ok);
        await(() -> api.setTopic("bw/status"), ok);
        await(() -> api.setCert("cert-pem"), ok);
        await(() -> api.setKey("key-pem"), ok);
        await(() -> api.setIp("127.0.0.20"), ok);
        await(() -> api.setGw("127.0.0.1"), ok);
        await(() -> api.setMask("255.0.0.0"), ok);
        await(() -> api.setDns("127.0.0.53"), ok);
        await(() -> api.setDhcp(false), ok);
        assertEquals("broker.example", module.setting("BROKER"));
        assertEquals("1883", module.setting("PORT"));
        assertEquals("bw/status", module.setting("TOPIC"));
        assertEquals("cert-pem", module.setting("CERT"));
        assertEquals("key-pem", module.setting("KEY"));
        // setIp is stored under SIP.
        assertEquals("127.0.0.20", module.setting("SIP"));
        assertEquals("127.0.0.1", module.setting("GW"));
        assertEquals("255.0.0.0", module.setting("MASK"));
        assertEquals("127.0.0.53", module.setting("DNS"));
        // After setDhcp(false), the same query reports 0.
        await(api::getDhcp, "received +DHCP=0");

        await(api::setReboot, ok);
        assertEquals(1, module.reboots());

        // Joining directly on the module gives getIp a real address; reset then clears it along
        // with the stored broker.
        module.join("lab-ap", "secret");
        await(api::getIp, "ip " + LOOPBACK);
        await(api::reset, ok);
        await(api::getIp, "ip 0.0.0.0");
        assertNull(module.setting("BROKER"));
    }

    @Test
    public void otaByIp() {
        connect();
        // Before the module has joined a network, OTA stops at onOtaNetworkIsNotConfigured.
        await(() -> api.startOTA(LOOPBACK, ota), "ota no network");

        module.join("lab-ap", "secret");
        byte[] image = new byte[3000];
        FscServerBwApiImp server = FscServerBwApiImp.getInstance();
        // The server sends the 3000-byte image as soon as the module connects and closes after the
        // send, so the module gets the whole image followed by the end of the stream.
        server.setCallback(new FscServerBwBwCallback() {
            @Override
            public void connected() {
                server.send(image);
            }

            @Override
            public void packetSend(byte[] data) {
                server.disconnect();
            }

            @Override
            public void disconnected() {
            }

            @Override
            public void packetReceived(byte[] data) {
            }
        });
        // Binding happens here on the test thread; the accept and the reads run on the server's
        // own thread.
        server.connect(8082);
        await(() -> api.startOTA(LOOPBACK, ota), "ota success");
        assertTrue(events.contains("ota start"));
        // Progress is reported as a byte count, here the full image size.
        assertTrue(events.contains("ota progress 3000"));
        assertFalse(events.contains("ota failure"));
    }

    @Test
    public void repliesGoToPendingOtaThenPendingNetworkThenUi() {
        connect();
        // The network setup is left pending while OTA starts.
        await(() -> api.setNetwork("lab-ap", "secret", network), "wrote AT+RAP=lab-ap,secret");
        // The reply goes to the pending OTA first, which fails; the network's success stays
        // pending and nothing reaches ipInformation.
        await(() -> api.startOTA("bw-update", ota), "ota failure");
        assertTrue(events.contains("ota start"));
        assertFalse(events.contains("success " + LOOPBACK));
        assertFalse(events.contains("ip " + LOOPBACK));

        // One simulated second later the pending network callback gets success, still without an
        // ipInformation event.
        await(() -> idleFor(1000), "success " + LOOPBACK);
        assertFalse(events.contains("ip " + LOOPBACK));
        // ipInformation fires only for an explicit getIp.
        await(api::getIp, "ip " + LOOPBACK);
    }
}
