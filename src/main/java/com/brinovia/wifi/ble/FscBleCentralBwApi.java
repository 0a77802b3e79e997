/*
 * Most calls return nothing and report back through the FscBleCentralBwCallbacks given to
 * setCallbacks, or through the per-call callbacks of setNetwork and startOTA. connect returns true
 * once the attempt has started, and the outcome arrives later as blePeripheralConnected or
 * blePeripheralDisconnected.
 */
package com.brinovia.wifi.ble;

/**
 * The BLE side of the Wi-Fi module: scan, encrypted connect, data and the module's AT commands.
 */
public interface FscBleCentralBwApi {

    void initialize();

    boolean isBtEnabled();

    boolean enabled();

    void setCallbacks(FscBleCentralBwCallbacks callbacks);

    boolean connect(String mac);

    /**
     * Returns false for a pin such as "12a" or "1234567" without opening any GATT connection, as
     * BleModuleTest checks.
     */
    boolean connect(String mac, String pin);

    void disconnect();

    void startScan(Long duration);

    void stopScan();

    boolean isConnect();

    boolean send(byte[] packet);

    void setNetwork(String SSID, String PWD, FscNetworkCentralBwCallbacks callback);

    void getIp();

    void getVersion();

    void reset();

    void setBroker(String nameOrIP);

    void setPort(String port);

    void setTopic(String topic);

    void setCert(String cert);

    void setKey(String key);

    void getMac();

    void getVer();

    void startOTA(String ipOrName, FscOtaCentralBwCallbacks callback);

    void setReboot();

    void getDhcp();

    void setIp(String ip);

    void setGw(String gateway);

    void setMask(String mask);

    void setDns(String dns);

    void setDhcp(boolean isOpen);
}
