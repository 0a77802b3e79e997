/*
 * STAND-IN: a plain stand-in for the Wi-Fi module (a device), for the tests and the example under
 * Robolectric. It is not the module's firmware. It advertises on Robolectric's LE scanner, accepts
 * GATT connections through ShadowBluetoothDevice's gatt connection interceptor, answers the
 * connect handshake and the AT commands from its own state, fetches OTA images over TCP and, once
 * it has joined its access point, echoes what its two loopback TCP links receive.
 */
package com.brinovia.module;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WifiModuleStandIn {

    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final List<String> SETTINGS = Arrays.asList(
            "BROKER", "PORT", "TOPIC", "CERT", "KEY", "SIP", "GW", "MASK", "DNS", "DHCP");

    private final String mac;
    private final String name;
    private final String pin;
    private final String version;
    private final String ssid;
    private final String password;
    private final String address;
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final List<ServerSocket> links = new ArrayList<>();
    private volatile String ip = "0.0.0.0";
    private volatile boolean silent;
    private volatile int reboots;

    /**
     * @param pin null for a module that answers the plain handshake
     * @param address the loopback address the module gets on its access point
     */
    public WifiModuleStandIn(String mac, String name, String pin, String version,
                             String ssid, String password, String address) {
        this.mac = mac;
        this.name = name;
        this.pin = pin;
        this.version = version;
        this.ssid = ssid;
        this.password = password;
        this.address = address;
    }

    /**
     * Takes GATT connections to this MAC and puts an advertising record (local name and iBeacon
     * frame) on the LE scanner. Bluetooth must be on.
     */
    public void advertise(UUID beaconUuid, int major, int minor, int txPower) {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(nameBytes.length + 2 + 27)
                .put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes)
                .put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0x00)
                .put((byte) 0x02).put((byte) 0x15)
                .putLong(beaconUuid.getMostSignificantBits()).putLong(beaconUuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) txPower);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -55, System.nanoTime()));
    }

    /**
     * A silent module still takes writes but sends no notification, like one out of range.
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public String setting(String key) {
        return settings.get(key);
    }

    public int reboots() {
        return reboots;
    }

    /**
     * The two loopback ports it echoes on once it has joined its access point.
     */
    public int[] ports() {
        synchronized (links) {
            return links.stream().mapToInt(ServerSocket::getLocalPort).toArray();
        }
    }

    /**
     * What AT+RAP does: joins only the one access point with its password.
     */
    public boolean join(String ssid, String password) {
        if (!this.ssid.equals(ssid) || !this.password.equals(password)) {
            return false;
        }
        synchronized (links) {
            if (links.isEmpty()) {
                try {
                    for (int i = 0; i < 2; i++) {
                        ServerSocket link = new ServerSocket(0, 4, InetAddress.getByName(address));
                        links.add(link);
                        new Thread(() -> acceptLinks(link)).start();
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        ip = address;
        return true;
    }

    private void acceptLinks(ServerSocket link) {
        try {
            while (true) {
                Socket socket = link.accept();
                new Thread(() -> echo(socket)).start();
            }
        } catch (IOException closed) {
            // the module left its network
        }
    }

    private static void echo(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                s.getOutputStream().write(buffer, 0, count);
            }
        } catch (IOException closed) {
            // the peer left
        }
    }

    private void forget() {
        settings.clear();
        ip = "0.0.0.0";
        synchronized (links) {
            for (ServerSocket link : links) {
                try {
                    link.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
            links.clear();
        }
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new Link(gatt, shadowGatt.getGattCallback(), notify));
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(mac));
    }

    /**
     * One GATT connection: passes every event on to the app's callback and takes each write.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;
        private final Handler main = new Handler(Looper.getMainLooper());
        private boolean answered;
        private boolean opened;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            receive(characteristic.getValue().clone());
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        private synchronized void receive(byte[] value) {
            if (!answered) {
                answered = true;
                notifyApp(answer(value));
                return;
            }
            String text = new String(value, StandardCharsets.UTF_8);
            if (!opened) {
                opened = "$OpenFscAtEngine$".equals(text);
                if (opened) notifyApp("$OK,Opened$".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String reply = command(text.trim());
            if (reply != null) reply(reply);
        }

        private byte[] answer(byte[] challenge) {
            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                sha256.update(challenge);
                if (pin != null) sha256.update((mac + pin).getBytes(StandardCharsets.UTF_8));
                return Arrays.copyOf(sha256.digest(), 16);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The reply to one AT command, or null when it answers later (OTA).
         */
        private String command(String line) {
            int equals = line.indexOf('=');
            String command = equals < 0 ? line : line.substring(0, equals);
            String argument = equals < 0 ? null : line.substring(equals + 1);
            if (!command.startsWith("AT+")) return "ERROR";
            String key = command.substring(3);
            if (argument == null) {
                switch (key) {
                    case "LIP": return "+LIP=" + ip;
                    case "VER": return "+VER=" + version;
                    case "MAC": return "+MAC=" + mac;
                    case "DHCP": return "+DHCP=" + settings.getOrDefault("DHCP", "1");
                    case "RESTORE": forget(); return "OK";
                    case "REBOOT": reboots++; return "OK";
                    default: return "ERROR";
                }
            }
            if (key.equals("RAP")) {
                int comma = argument.indexOf(',');
                boolean joined = comma < 0 ? join(argument, "") : join(argument.substring(0, comma), argument.substring(comma + 1));
                return joined ? "OK" : "ERROR";
            }
            if (key.equals("OTA")) {
                if (argument.startsWith("0,")) {
                    String[] parts = argument.split(",");
                    new Thread(() -> fetchImage(parts[1], Integer.parseInt(parts[2]))).start();
                } else {
                    reply("$OTA=0"); // no update server can be reached by name
                }
                return null;
            }
            if (!SETTINGS.contains(key)) return "ERROR";
            settings.put(key, argument);
            return "OK";
        }

        private void fetchImage(String host, int port) {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            try (Socket socket = new Socket(host, port)) {
                socket.setSoTimeout(10000);
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    image.write(buffer, 0, count);
                    reply("$PROGRESS=" + image.size());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            reply(image.size() > 0 ? "$OTA=1" : "$OTA=0");
        }

        private void reply(String text) {
            notifyApp((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        }

        private void notifyApp(byte[] value) {
            main.post(() -> {
                if (silent) return;
                notify.setValue(value);
                app.onCharacteristicChanged(gatt, notify);
            });
        }
    }
}
