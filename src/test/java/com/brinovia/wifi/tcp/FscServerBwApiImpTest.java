/*
 * Runs the singleton TCP server over loopback. connect(port) starts listening and a plain client
 * socket connects. send writes bytes to that client and reports packetSend, bytes from the client
 * reach packetReceived, and disconnect closes the connection. Callbacks arrive from the server's
 * own threads, so they are collected in a blocking queue and polled with timeouts. The final
 * isEmpty check proves no extra events were reported.
 */
package com.brinovia.wifi.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FscServerBwApiImpTest {

    @Test
    public void servesTheClientThatConnects() throws Exception {
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        FscServerBwApiImp server = FscServerBwApiImp.getInstance();
        server.setCallback(new FscServerBwBwCallback() {
            @Override
            public void connected() {
                events.add("connected");
            }

            @Override
            public void disconnected() {
                events.add("disconnected");
            }

            @Override
            public void packetReceived(byte[] data) {
                events.add("received " + new String(data, StandardCharsets.UTF_8));
            }

            @Override
            public void packetSend(byte[] data) {
                events.add("sent " + new String(data, StandardCharsets.UTF_8));
            }
        });
        int port;
        // Binding port 0 and then closing the socket yields a port that is free again for the
        // server.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        server.connect(port);

        // The client connects right away, so connect(port) must already have bound the port when
        // it returns; otherwise the constructor fails with connection refused.
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
            assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
            server.send("image".getBytes(StandardCharsets.UTF_8));
            byte[] image = new byte[5];
            new DataInputStream(client.getInputStream()).readFully(image);
            assertArrayEquals("image".getBytes(StandardCharsets.UTF_8), image);
            assertEquals("sent image", events.poll(5, TimeUnit.SECONDS));

            client.getOutputStream().write("done".getBytes(StandardCharsets.UTF_8));
            assertEquals("received done", events.poll(5, TimeUnit.SECONDS));

            server.disconnect();
            assertEquals("disconnected", events.poll(5, TimeUnit.SECONDS));
            // read() returning -1 shows the server closed its side of the socket.
            assertEquals(-1, client.getInputStream().read());
        }
        assertTrue(events.isEmpty());
    }
}
