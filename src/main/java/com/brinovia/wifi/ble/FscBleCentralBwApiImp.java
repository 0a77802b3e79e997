/*
 * Runs a Bluetooth LE central that scans for advertising devices, connects over GATT, runs an
 * encrypted handshake and then sends AT text commands to the peer, decoding its text replies. One
 * shared instance holds all connection state. getInstance(Context) and initialize must run before
 * connecting or scanning, and setCallbacks must run before any result arrives, because the scan
 * and GATT callbacks call mUiCallback without a null check. A connection moves through the GATT
 * callback: connect, MTU request, service discovery, a write of the encrypted block, verification
 * of the first notification, and then an engine-open command whose reply reports the link as
 * connected. Timers on a main-looper Handler disconnect stalled handshakes, poll for an IP after
 * network setup and bound OTA waits.
 */
package com.brinovia.wifi.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;

import com.brinovia.encrypted.controler.FscEncryptApi;
import com.brinovia.encrypted.controler.FscEncryptApiImp;
import com.brinovia.wifi.bean.BluetoothDeviceWrapper;
import com.brinovia.wifi.bean.FeasyBeaconBw;
import com.brinovia.wifi.utils.BwLogUtil;
import com.brinovia.wifi.utils.BwUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class FscBleCentralBwApiImp implements FscBleCentralBwApi {

    private final static String TAG = "FscBleCentralApiImp";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothGatt mBluetoothGatt;
    private FscBleCentralBwCallbacks mUiCallback;
    /**
     * Static, so the context from the last getInstance(Context) call serves every connectGatt call
     * and initialize; initialize does nothing while it is null.
     */
    private static Context mContext;
    private FscOtaCentralBwCallbacks mOtaCentralCallbacks;
    private FscNetworkCentralBwCallbacks mFscNetworkCentralBwCallbacks;
    /**
     * Scan length in milliseconds that startScan uses when it is given a duration of 0.
     */
    private final int SCAN_TIME_OUT = 15000;
    private ScanSettings mScanSettings;
    private static FscBleCentralBwApiImp imp = null;
    /**
     * Bound to the main looper, so every timer runnable below and the posted reconnect run on the
     * main thread.
     */
    private final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by startScan to end the scan; stopScan also removes it, so an early manual stop
     * leaves no pending stop behind.
     */
    public Runnable stopScanRunnable = () -> {
        Log.e(TAG, "ly: 停止扫描定时器生效");
        this.stopScan();
    };
    private ScanCallback mScanCallback;
    private String otaName;
    private String ipRegex = "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))";
    /**
     * The characteristic all outgoing data is written to; it is set during service discovery and
     * cleared in closeBluetooth, and send does nothing while it is null.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic = null;
    /**
     * True only for connections opened through connect(mac, pin), which use the beacon variant of
     * the encrypted block.
     */
    private boolean isBeacon = false;
    private boolean isPinError = false;

    private FscBleCentralBwApiImp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Used on API 21 and above; older devices go through mDeviceFoundCallback instead.
            // Both build the same wrapper and report it the same way.
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    final BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    byte[] scanRecord = result.getScanRecord().getBytes();
                    BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(device, rssi);
                    // Beacon and location parsing are best effort: an exception only skips the
                    // missing fields, and the finally block still reports the device with its RSSI
                    // and raw record.
                    try {
                        FeasyBeaconBw beacon = BwUtils.getBeacon(scanRecord);
                        if (beacon != null) wrapper.setBeacon(beacon);
                        wrapper.setLocationName(BwUtils.getLocationName(scanRecord));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mUiCallback.blePeripheralFound(wrapper, rssi, scanRecord);
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
            // Low-latency mode with a report delay of 0 delivers each advertisement at once
            // through onScanResult rather than in batches.
            mScanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0L)
                    .build();
        }
    }

    /**
     * Lazily creates the shared instance without setting a context; use the Context overload at
     * least once before initialize.
     */
    public static FscBleCentralBwApiImp getInstance() {
        if (imp == null) {
            imp = new FscBleCentralBwApiImp();
        }
        return imp;
    }

    /**
     * Replaces the stored context on every call, even when the instance already exists.
     */
    public static FscBleCentralBwApiImp getInstance(Context mContext) {
        FscBleCentralBwApiImp.mContext = mContext;
        if (imp == null) {
            imp = new FscBleCentralBwApiImp();
        }
        return imp;
    }

    /**
     * connectGatt resets connectCount to 0, and the retry paths check it with <= before adding
     * one, so counts 0 through 5 pass: up to six automatic reconnects, after which the next
     * retryable failure closes the link.
     */
    private final int maxConnectCount = 5;
    private int connectCount;

    /**
     * Reads BluetoothGatt's private mDeviceBusy flag by reflection; a missing field or a null
     * mBluetoothGatt throws, and the callers then wait a fixed 100 ms instead of polling.
     */
    private boolean isDeviceBusy() throws IllegalAccessException, NoSuchFieldException {
        Field field = mBluetoothGatt.getClass().getDeclaredField("mDeviceBusy");
        field.setAccessible(true);
        return (Boolean) field.get(mBluetoothGatt);
    }

    private byte[] take = new byte[0];

    /**
     * Final teardown after a disconnect that is not retried. It stops the handshake timeout,
     * refreshes and closes the GATT, clears the write characteristic and device so that isConnect
     * returns false, then notifies the UI.
     */
    private void closeBluetooth(BluetoothGatt gatt) {
        BluetoothDevice device = gatt.getDevice();
        isBeacon = false;
        isPinError = false;
        sHandler.removeCallbacks(mOnConnectTimeoutCallback);
        bluetoothGattRefresh(gatt);
        close(gatt);
        take = null;
        mWriteCharacteristic = null;
        mBluetoothDevice = null;
        mUiCallback.blePeripheralDisconnected(gatt, device, isPinError);
    }

    /**
     * Calls BluetoothDevice.removeBond through reflection; any failure is printed and ignored.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.setAccessible(true);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Service and characteristic UUIDs in the Bluetooth base UUID form; when the service is
     * present, the fff2 characteristic is the write target and fff1 is the notify source.
     */
    private final UUID SERVER_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private final UUID NOTIFY_CHARA_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private final UUID WRITE_CHARA_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /**
     * Prefers the fixed service. Without it, every discovered service except 180a is scanned by
     * property, and a later service that has both a notify and a write characteristic overwrites
     * the write target chosen from an earlier one.
     */
    private void getSupportedServices(BluetoothGatt gatt) {
        BluetoothGattService customService = gatt.getService(SERVER_UUID);
        if (customService == null) {
            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService service : services) {
                if (service != null) {
                    // Characters 4 to 8 of a base-form UUID are its 16-bit short form, e.g.
                    // "0000180a-0000-1000-8000-00805f9b34fb" gives "180a".
                    if ("180a".equals(service.getUuid().toString().substring(4, 8).toLowerCase(Locale.ROOT))) {
                        continue;
                    }
                    getBrinoviaCharacteristic(gatt, service);
                }
            }
            return;
        }
        mWriteCharacteristic = customService.getCharacteristic(WRITE_CHARA_UUID);
        BluetoothGattCharacteristic notifyCharacteristic = customService.getCharacteristic(NOTIFY_CHARA_UUID);
        updateGattDescriptor(gatt, notifyCharacteristic, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Within one service, the last characteristic with the notify property and the last with the
     * write property win; a single characteristic with both properties can fill both roles.
     */
    private void getBrinoviaCharacteristic(BluetoothGatt gatt, BluetoothGattService service) {
        BluetoothGattCharacteristic writeChar = null;
        BluetoothGattCharacteristic notifyChar = null;
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if (characteristic == null) {
                continue;
            }
            try {
                int properties = characteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0x00) {
                    notifyChar = characteristic;
                }
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0x00) {
                    writeChar = characteristic;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        // A service that has only one of the two roles changes nothing, so a partial match never
        // leaves notifications enabled without a write target.
        if ((null != writeChar) && (null != notifyChar)) {
            updateGattDescriptor(gatt, notifyChar, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mWriteCharacteristic = writeChar;
        }
    }

    /**
     * 更新蓝牙描述
     */
    @SuppressLint("MissingPermission")
    private void updateGattDescriptor(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable, byte[] gattDescriptor) {
        // The local subscription is set on mBluetoothGatt; if that fails, no descriptor is written
        // and the peer never starts notifying.
        if (false == mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            return;
        }
        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
        if ((descriptors == null) || (descriptors.size() <= 0)) {
            return;
        }
        // Writes the given value to every descriptor of the characteristic, not only the client
        // configuration descriptor.
        for (BluetoothGattDescriptor descriptor : descriptors) {
            descriptor.setValue(gattDescriptor);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Invokes the hidden BluetoothGatt.refresh method to clear the cached services before closing;
     * failures are printed and ignored.
     */
    private static void bluetoothGattRefresh(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            refresh.invoke(gatt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends whatever value is already set on the characteristic. A thrown exception disconnects
     * the link, but a false return from writeCharacteristic is ignored.
     */
    @SuppressLint("MissingPermission")
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // 检查连接状态
        if (null == mBluetoothGatt || null == characteristic) {
            return;
        }
        try {
            // 写数据
            mBluetoothGatt.writeCharacteristic(characteristic);
        } catch (Exception e) {
            e.printStackTrace();
            disconnect();
        }
    }

    private void logInfo(Object message) {
        BwLogUtil.i(TAG, message.toString());
    }

    private FscEncryptApi mBrinoviaApiImp;
    private byte[] sendPasswordInfo;
    private String receivePasswordInfo;

    /**
     * Clears the PIN error flag for beacon connections and disconnects; onConnectionStateChange
     * and disconnect both remove it from the Handler.
     */
    public Runnable runnable = () -> {
        if (isBeacon) isPinError = false;
        Log.e(TAG, "断开连接 1");
        disconnect();
    };

    /**
     * 设置网络后获取 Ip
     */
    public Runnable ipRequestRunnable = new Runnable() {
        // Polls for the device IP after setNetwork by sending AT+LIP once a second.
        @Override
        public void run() {
            Log.e(TAG, "run: 获取ip");
            getIp();
            // Re-posts itself, so polling continues until the +LIP reply reports a non-zero
            // address, mRunnable times out, or a disconnect removes it.
            sHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Fires 60 s after the OTA command goes out. It does nothing if a result or a disconnect has
     * already cleared mOtaCentralCallbacks.
     */
    public Runnable otaFailRunnable = () -> {
        if (mOtaCentralCallbacks != null) {
            mOtaCentralCallbacks.onOtaFailure();
            mOtaCentralCallbacks = null;
        }
    };

    /**
     * Network-setup timeout posted 15 s after setNetwork: it ends the IP polling and reports
     * failure once, then drops the listener.
     */
    public Runnable mRunnable = () -> {
        Log.e(TAG, "取消获取ip的定时器");
        sHandler.removeCallbacks(ipRequestRunnable);
        if (mFscNetworkCentralBwCallbacks != null) {
            mFscNetworkCentralBwCallbacks.failure();
            mFscNetworkCentralBwCallbacks = null;
        }
    };

    /**
     * Scan path for devices below API 21, started by BluetoothAdapter.startLeScan.
     */
    private final BluetoothAdapter.LeScanCallback mDeviceFoundCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(device, rssi);
            try {
                FeasyBeaconBw beacon = BwUtils.getBeacon(scanRecord);
                if (beacon != null) wrapper.setBeacon(beacon);
                wrapper.setLocationName(BwUtils.getLocationName(scanRecord));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mUiCallback.blePeripheralFound(wrapper, rssi, scanRecord);
            }
        }
    };

    /**
     * Drives the connection state machine; every step of the handshake and all reply routing start
     * from these callbacks.
     */
    private final BluetoothGattCallback mBleCallback = new BluetoothGattCallback() {
        // Service discovery starts only after the MTU exchange; the status is ignored and the
        // negotiated MTU is used as given.
        @SuppressLint("MissingPermission")
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            gatt.discoverServices();
            // ATT adds a 3-byte header, so a negotiated MTU of 185 gives a payload size of 182.
            maxPackageSize = mtu - 3;
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            sHandler.removeCallbacks(runnable);
            logInfo("status: " + status + ",newState: " + newState);
            Log.e(TAG, "status: " + status + ",newState: " + newState);
            // A status of 133 closes the GATT at once for any newState; the disconnected branch
            // below then closes it again and retries.
            if (133 == status) {
                gatt.close();
            }
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Asks for an MTU of 185 on API 21 and above; older versions have no MTU
                    // request and go straight to service discovery.
                    gatt.requestMtu(185);
                } else {
                    gatt.discoverServices();
                }
            } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
                // Any disconnect stops IP polling and the network timeout and drops the pending
                // OTA and network listeners, whether or not a retry follows.
                sHandler.removeCallbacks(ipRequestRunnable);
                sHandler.removeCallbacks(mRunnable);
                mOtaCentralCallbacks = null;
                mFscNetworkCentralBwCallbacks = null;
                try {
                    if (133 == status) {
                        // For status 133 the close and reconnect are posted to the main Handler,
                        // and the reconnect waits another 200 ms after the close.
                        sHandler.post(() -> {
                            close(gatt);
                            sHandler.postDelayed(() -> {
                                // Retries call connectGatt on mBluetoothDevice directly, not this
                                // class's connectGatt, so connectCount keeps growing and the
                                // handshake fields are not reset between attempts.
                                if (connectCount <= maxConnectCount) {
                                    connectCount += 1;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mBleCallback, BluetoothDevice.TRANSPORT_LE);
                                    } else {
                                        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mBleCallback);
                                    }
                                } else {
                                    closeBluetooth(gatt);
                                }
                            }, 200);
                        });
                    } else if ((22 == status) || (62 == status)) {
                        close(gatt);
                        if (connectCount <= maxConnectCount) {
                            connectCount += 1;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mBleCallback, BluetoothDevice.TRANSPORT_LE);

                            } else {
                                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mBleCallback);
                            }
                        } else {
                            closeBluetooth(gatt);
                        }
                    } else {
                        // Any other disconnect status ends the connection without a retry.
                        closeBluetooth(gatt);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                getSupportedServices(gatt);
                // Starts the handshake. The encrypted block from connect() goes out first, and
                // nothing else is accepted until the peer's first notification passes
                // verifyEncrypted. Without a write characteristic nothing goes out, and the
                // timeout below disconnects.
                if (mWriteCharacteristic != null) mWriteCharacteristic.setValue(sendPasswordInfo);
                // Six seconds for the peer's first notification to arrive and pass verification;
                // connectGatt and closeBluetooth remove this timer.
                sHandler.postDelayed(mOnConnectTimeoutCallback, 6000);
                // The notification descriptor write may still be pending, and BluetoothGatt runs
                // one operation at a time, so a background thread polls the busy flag every 6 ms
                // before writing the encrypted block.
                new Thread(() -> {
                    try {
                        while (isDeviceBusy()) {
                            Thread.sleep(6);
                        }
                    } catch (Exception e) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                    writeCharacteristic(mWriteCharacteristic);
                }).start();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Decodes the bytes with the platform default charset; the raw bytes are kept for
            // verification and the hex view.
            String str = new String(characteristic.getValue());
            Log.e(TAG, "onCharacteristicChanged: 收到数据 " + str);
            // A null receivePasswordInfo means the handshake is unverified, so only the first
            // notification is checked, and a failed check disconnects.
            if (receivePasswordInfo == null) {
                if (mBrinoviaApiImp.verifyEncrypted(characteristic.getValue())) {
                    receivePasswordInfo = str;
                    // Opening the AT engine must be confirmed within 5 s or atCommandOut
                    // disconnects.
                    sHandler.postDelayed(atCommandOut, 5000);
                    mWriteCharacteristic.setValue("$OpenFscAtEngine$");
                    writeCharacteristic(mWriteCharacteristic);
                } else {
                    disconnect();
                }
            } else {
                // Only an exact "$OK,Opened$" reply marks the engine open; this is the point at
                // which the UI learns the link is connected.
                if ("$OK,Opened$".equals(str)) {
                    isAtCommand = true;
                    mUiCallback.blePeripheralConnected(gatt, gatt.getDevice());
                } else {
                    // Routing priority: a pending OTA listener takes the notification first, then
                    // a pending network listener, then the UI callback.
                    String hexString = toHexString(characteristic.getValue());
                    if (mOtaCentralCallbacks != null) {
                        if (str.contains("+LIP=")) {
                            String[] ip = str.split("=")[1].split("\r\n");
                            if (ip[0].equals("0.0.0.0")) {
                                mOtaCentralCallbacks.onOtaNetworkIsNotConfigured();
                                mOtaCentralCallbacks = null;
                            } else {
                                Log.e(TAG, "onCharacteristicChanged otaName ->" + otaName);
                                /*判断otaName（ip or deviceName）是否通过正则判断为ip*/
                                if (otaName.matches(ipRegex)) {
                                    ota(otaName);
                                } else {
                                    otaDFU(otaName);
                                }
                                mOtaCentralCallbacks.onOtaStartConfig();
                                // The OTA wait is bounded at 60 s; the $OTA=1 and $OTA=0 replies
                                // remove this timer.
                                sHandler.postDelayed(otaFailRunnable, 60000);
                            }
                        } else if (str.contains("$OTA=1")) {
                            sHandler.removeCallbacks(otaFailRunnable);
                            mOtaCentralCallbacks.onOtaSuccess();
                            mOtaCentralCallbacks = null;
                        } else if (str.contains("$OTA=0")) {
                            sHandler.removeCallbacks(otaFailRunnable);
                            mOtaCentralCallbacks.onOtaFailure();
                            mOtaCentralCallbacks = null;
                        } else if (str.contains("$PROGRESS")) {
                            mOtaCentralCallbacks.onOtaProgress(str.split("=")[1].split("\r\n")[0]);
                        }
                    } else if (mFscNetworkCentralBwCallbacks != null) {
                        // While network setup is pending, only +LIP replies are read and nothing
                        // reaches packetReceived.
                        if (str.contains("+LIP=")) {
                            String ip = str.split("=")[1].split("\r\n")[0];
                            if (!ip.equals("0.0.0.0")) {
                                sHandler.removeCallbacks(ipRequestRunnable);
                                sHandler.removeCallbacks(mRunnable);
                                mFscNetworkCentralBwCallbacks.success(ip);
                                mFscNetworkCentralBwCallbacks = null;
                            }
                        }
                    } else {
                        // With no pending listener, +LIP and +VER replies also go to their
                        // dedicated callbacks, and packetReceived still gets every notification
                        // afterward.
                        if (str.contains("+LIP=")) {
                            String ip = str.split("=")[1].split("\r\n")[0];
                            mUiCallback.ipInformation(ip);
                        } else if (str.contains("+VER")) {
                            String ver = str.split("=")[1].split("\r\n")[0];
                            mUiCallback.versionInformation(ver);
                        }
                        mUiCallback.packetReceived(gatt.getDevice(), str, hexString, characteristic.getValue());
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            String hexString = toHexString(characteristic.getValue());
            // Reports each completed write with the value read back from the characteristic,
            // whatever the write status.
            mUiCallback.packetSend(gatt.getDevice(), characteristic.getStringValue(0), hexString, characteristic.getValue());
        }
    };

    /**
     * Set from the negotiated MTU in onMtuChanged.
     */
    private int maxPackageSize = 0;

    @Keep
    public Runnable mOnConnectTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            if (receivePasswordInfo == null) {
                disconnect();
            }
        }
    };

    /**
     * Set by the "$OK,Opened$" reply and cleared by connectGatt; atCommandOut checks it.
     */
    private boolean isAtCommand = false;

    /**
     * Disconnects if the engine-open reply has not arrived by the time it runs; disconnect removes
     * it.
     */
    private final Runnable atCommandOut = () -> {
        if (!isAtCommand) {
            disconnect();
        }
    };

    @Override
    public void initialize() {
        if (mContext != null) {
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            }
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = mBluetoothManager.getAdapter();
            }
            mBrinoviaApiImp = FscEncryptApiImp.getInstance();
        }
    }


    @Override
    public boolean isBtEnabled() {
        // Requires initialize to have obtained the adapter.
        return mBluetoothAdapter.isEnabled();
    }

    @Override
    @SuppressLint("MissingPermission")
    public boolean enabled() {
        return mBluetoothAdapter.enable();
    }

    @Override
    public void setCallbacks(FscBleCentralBwCallbacks callbacks) {
        if (callbacks != null) {
            mUiCallback = callbacks;
        } else {
            mUiCallback = new FscBleCentralBwCallbacksImp();
        }
    }

    @Override
    public boolean connect(String mac) {
        isBeacon = false;
        // Computed now and sent after service discovery as the first write of the handshake.
        sendPasswordInfo = mBrinoviaApiImp.getEncrypted();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
        connectGatt(device);
        return true;
    }

    @Override
    public boolean connect(String mac, String pin) {
        if (pin != null) {
            try {
                Integer.valueOf(pin);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (pin.length() == 0 || pin.length() > 6) return false;
        }
        isBeacon = true;
        sendPasswordInfo = mBrinoviaApiImp.getBeaconEncrypted(mac, pin);
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
        connectGatt(device);
        return true;
    }

    @SuppressLint("MissingPermission")
    public void connectGatt(BluetoothDevice device) {
        try {
            take = new byte[0];
            connectCount = 0;
            isAtCommand = false;
            receivePasswordInfo = null;
            sHandler.removeCallbacks(mOnConnectTimeoutCallback);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBluetoothGatt = device.connectGatt(mContext, false, mBleCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mBluetoothGatt = device.connectGatt(mContext, false, mBleCallback);
            }
            mBluetoothDevice = device;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void disconnect() {
        if (null != mBluetoothGatt) {
            mBluetoothGatt.disconnect();
        }
        sHandler.removeCallbacks(atCommandOut);
        sHandler.removeCallbacks(runnable);
        sHandler.removeCallbacks(ipRequestRunnable);
        sHandler.removeCallbacks(mRunnable);
        mOtaCentralCallbacks = null;
        mFscNetworkCentralBwCallbacks = null;
    }

    @SuppressLint("MissingPermission")
    public void close(BluetoothGatt gatt) {
        if (null != gatt) {
            gatt.close();
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void startScan(Long duration) {
        if (stopScanRunnable != null) {
            sHandler.removeCallbacks(stopScanRunnable);
        }
        Log.e(TAG, "startScan:    ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.e(TAG, "startScan: 开始扫描1");
            // A null filter list reports all advertising devices. With Bluetooth off there is no
            // scanner, and nothing is scanned.
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.startScan(null, mScanSettings, mScanCallback);
            }
        } else {
            Log.e(TAG, "startScan: 开始扫描2");
            mBluetoothAdapter.startLeScan(mDeviceFoundCallback);
        }
        // For example, startScan(5000L) stops after 5 s and startScan(0L) after 15 s.
        if (duration != 0) {
            sHandler.postDelayed(stopScanRunnable, duration);
        } else {
            sHandler.postDelayed(stopScanRunnable, SCAN_TIME_OUT);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void stopScan() {
        Log.e(TAG, "stopScan: 停止扫描  ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(mScanCallback);
            }
        } else {
            mBluetoothAdapter.stopLeScan(mDeviceFoundCallback);
        }
        if (stopScanRunnable != null) {
            sHandler.removeCallbacks(stopScanRunnable);
        }
    }

    @Override
    public boolean isConnect() {
        return mBluetoothDevice != null;
    }

    /**
     * Each call writes on its own thread after the busy wait. The threads take turns, so each
     * sets the shared characteristic only right before its own write. It returns true whether or
     * not a write characteristic exists.
     */
    @Override
    public boolean send(byte[] packet) {
        if (null != mWriteCharacteristic) {
            new Thread(() -> {
                // Inside the lambda, this is the outer instance, so all send threads share one
                // lock.
                synchronized (this) {
                    try {
                        while (isDeviceBusy()) {
                            Thread.sleep(6);
                        }
                    } catch (Exception e) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    mWriteCharacteristic.setValue(packet);
                    writeCharacteristic(mWriteCharacteristic);
                }
            }).start();
        }
        return true;
    }

    /**
     * Each byte becomes two uppercase hex digits and a space, e.g. {0x0a, (byte) 0xff} gives "0A
     * FF "; an empty array gives "".
     */
    private static String toHexString(byte[] buffer) {
        StringBuilder sb = new StringBuilder(buffer.length);
        for (byte tmp : buffer) {
            sb.append(String.format("%02x ", tmp).toUpperCase());
        }
        return sb.toString();
    }

    @Override
    public void setNetwork(String SSID, String PWD, FscNetworkCentralBwCallbacks callback) {
        Log.e(TAG, "setNetwork: --------------------------");
        mFscNetworkCentralBwCallbacks = callback;
        if (PWD.isEmpty()) {
            send(("AT+RAP=" + SSID + "\r\n").getBytes());
        } else {
            send(("AT+RAP=" + SSID + "," + PWD + "\r\n").getBytes());
        }
        // Removing first keeps a single polling chain and a single timeout when setNetwork is
        // called again.
        sHandler.removeCallbacks(ipRequestRunnable);
        sHandler.postDelayed(ipRequestRunnable, 1000);
        sHandler.removeCallbacks(mRunnable);
        sHandler.postDelayed(mRunnable, 15000);
    }

    @Override
    public void getIp() {
        send(("AT+LIP\r\n").getBytes());
    }

    @Override
    public void getVersion() {
        send(("AT+VER\r\n").getBytes());
    }

    @Override
    public void reset() {
        send(("AT+RESTORE\r\n").getBytes());
    }

    @Override
    public void setBroker(String nameOrIP) {
        send(("AT+BROKER=" + nameOrIP + "\r\n").getBytes());
    }

    @Override
    public void setPort(String port) {
        send(("AT+PORT=" + port + "\r\n").getBytes());
    }

    @Override
    public void setTopic(String topic) {
        send(("AT+TOPIC=" + topic + "\r\n").getBytes());
    }

    @Override
    public void setCert(String cert) {
        send(("AT+CERT=" + cert + "\r\n").getBytes());
    }

    @Override
    public void setKey(String key) {
        send(("AT+KEY=" + key + "\r\n").getBytes());
    }

    @Override
    public void getMac() {
        send(("AT+MAC\r\n").getBytes());
    }

    @Override
    public void getVer() {
        send(("AT+VER\r\n").getBytes());
    }

    private void ota(String ip) {
        Log.e(TAG, "ota ip -> " + ip);
        String otaCmd = "AT+OTA=0," + ip + "," + 8082 + "\r\n";
        send(otaCmd.getBytes());
    }

    private void otaDFU(String dfuName) {
        Log.e(TAG, "otaDFU dfuName -> " + dfuName);
        // The name is inserted as given, e.g. "fw" sends "AT+OTA=fw\r\n".
        String otaCmd = "AT+OTA=" + dfuName + "\r\n";
        send(otaCmd.getBytes());
    }

    @Override
    public void startOTA(String ipOrName, FscOtaCentralBwCallbacks callback) {
        mOtaCentralCallbacks = callback;
        otaName = ipOrName;
        getIp();
    }

    @Override
    public void setReboot() {
        send(("AT+REBOOT\r\n").getBytes());
    }

    @Override
    public void getDhcp() {
        send(("AT+DHCP\r\n").getBytes());
    }

    @Override
    public void setIp(@NotNull String ip) {
        send(("AT+SIP=" + ip + "\r\n").getBytes());
    }

    @Override
    public void setGw(String gateway) {
        send(("AT+GW=" + gateway + "\r\n").getBytes());
    }

    @Override
    public void setMask(String mask) {
        send(("AT+MASK=" + mask + "\r\n").getBytes());
    }

    @Override
    public void setDns(String dns) {
        send(("AT+DNS=" + dns + "\r\n").getBytes());
    }

    @Override
    public void setDhcp(boolean isOpen) {
        if (isOpen) {
            send(("AT+DHCP=1\r\n").getBytes());
        } else {
            send(("AT+DHCP=0\r\n").getBytes());
        }
    }
}
