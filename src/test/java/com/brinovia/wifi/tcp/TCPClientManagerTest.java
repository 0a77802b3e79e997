package com.brinovia.wifi.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinovia.module.WifiModuleStandIn;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public class TCPClientManagerTest {
    private static final String LOOPBACK = "127.0.0.1";

    private final List<byte[]> sent = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<String> states = new CopyOnWriteArrayList<>();
    /**
     * This hook runs inside packetSend on the manager's sending thread, so a test can act between
     * packets; it is volatile because a test thread replaces it.
     */
    private volatile Runnable afterPacket = () -> { };
    private int[] ports;

    private final FscClientBwBwCallback callback = new FscClientBwBwCallback() {
        @Override
        public void connected() {
            states.add("connected");
        }

        @Override
        public void disconnected() {
            states.add("disconnected");
        }

        @Override
        public void packetReceived(byte[] data) {
            // The lock is needed because packetReceived runs on another thread; receivedBytes
            // reads under the same lock.
            synchronized (received) {
                received.write(data, 0, data.length);
            }
        }

        @Override
        public void packetSend(byte[] data) {
            sent.add(data);
            afterPacket.run();
        }
    };

    @Before
    public void setUp() throws Exception {
        WifiModuleStandIn module = new WifiModuleStandIn("AA:BB:CC:DD:EE:04", "BW-Module", null, "2.1.0",
                "lab-ap", "secret", LOOPBACK);
        // Ports exist only after a successful join; before it, ports() returns an empty array.
        assertTrue(module.join("lab-ap", "secret"));
        ports = module.ports();
        // TCPClientManager is a process-wide object; each test starts before initClient.
        Field client = TCPClientManager.class.getDeclaredField("tcpClient");
        client.setAccessible(true);
        client.set(null, null);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The loop polls up to 500 times at 10 ms, about 5 s; the final assertion fails the test
        // if the condition is still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private int sentBytes() {
        return sent.stream().mapToInt(packet -> packet.length).sum();
    }

    private int receivedBytes() {
        synchronized (received) {
            return received.size();
        }
    }

    private void connect() throws InterruptedException {
        TCPClientManager.INSTANCE.initClient(callback);
        TCPClientManager.INSTANCE.connect(LOOPBACK, ports[0], ports[1]);
        waitUntil(() -> states.contains("connected"));
    }

    @Test
    public void sendsToTheModuleAndGetsItsEcho() throws Exception {
        // Before initClient, connect and sendMessage report no state within 200 ms.
        TCPClientManager.INSTANCE.connect(LOOPBACK, ports[0], ports[1]);
        TCPClientManager.INSTANCE.sendMessage("ignored");
        Thread.sleep(200);
        assertTrue(states.isEmpty());

        connect();
        // "héllo" is 6 bytes in UTF-8 because é takes two, so the checks count bytes, not
        // characters.
        byte[] hello = "héllo".getBytes(StandardCharsets.UTF_8);
        TCPClientManager.INSTANCE.sendMessage("héllo");
        waitUntil(() -> receivedBytes() == hello.length);
        assertArrayEquals(hello, sent.get(0));
        assertArrayEquals(hello, received.toByteArray());

        TCPClientManager.INSTANCE.sendMessage(new byte[2500]);
        waitUntil(() -> sentBytes() == hello.length + 2500);
        // The 2500 bytes go out as 1024 + 1024 + 452, in packets 1 to 3 after the greeting.
        assertEquals(1024, sent.get(1).length);
        assertEquals(452, sent.get(3).length);

        sent.clear();
        // The call yields five packets totalling 5000 bytes, which fits 1000-byte chunks.
        TCPClientManager.INSTANCE.sendFile(5000, 1000);
        waitUntil(() -> sentBytes() == 5000);
        assertEquals(5, sent.size());
        // 1300 bytes in 512-byte chunks give 512 + 512 + 276, three more packets: 8 in all, 6300
        // bytes.
        TCPClientManager.INSTANCE.sendFile(new ByteArrayInputStream(new byte[1300]), 512);
        waitUntil(() -> sentBytes() == 6300);
        assertEquals(8, sent.size());
        // The echo must return everything sent: 6 + 2500 + 6300 = 8806 bytes.
        waitUntil(() -> receivedBytes() == hello.length + 2500 + 6300);

        TCPClientManager.INSTANCE.disconnect();
        waitUntil(() -> states.contains("disconnected"));

        states.clear();
        int closedPort;
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        // Nothing listens on the closed probe port, so the failed connect reports only
        // "disconnected", with no "connected" before it.
        TCPClientManager.INSTANCE.connect(LOOPBACK, closedPort, ports[1]);
        waitUntil(() -> states.contains("disconnected"));
        assertEquals(List.of("disconnected"), states);
    }

    @Test
    public void pauseContinueAndStopActOnAFileSend() throws Exception {
        connect();
        AtomicBoolean closed = new AtomicBoolean();
        // close is overridden to mark that the send finished and released the stream.
        ByteArrayInputStream file = new ByteArrayInputStream(new byte[5000]) {
            @Override
            public void close() {
                closed.set(true);
            }
        };
        // Pausing after packet 2 must hold the third packet through the 200 ms wait. After
        // continueSend, packet 3 triggers stopSend, and the send ends by closing the file with 3
        // of 5 packets sent.
        afterPacket = () -> {
            if (sent.size() == 2) TCPClientManager.INSTANCE.pauseSend();
            if (sent.size() == 3) TCPClientManager.INSTANCE.stopSend();
        };
        TCPClientManager.INSTANCE.sendFile(file, 1000);
        waitUntil(() -> sent.size() == 2);
        Thread.sleep(200);
        assertEquals(2, sent.size());

        TCPClientManager.INSTANCE.continueSend();
        waitUntil(closed::get);
        assertEquals(3, sent.size());
        TCPClientManager.INSTANCE.disconnect();
    }
}
