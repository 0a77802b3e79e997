/*
 * Receives the BLE events of FscBleCentralBwApi once registered through setCallbacks;
 * ipInformation and versionInformation answer getIp and getVersion.
 */
package com.brinovia.wifi.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.brinovia.wifi.bean.BluetoothDeviceWrapper;

public interface FscBleCentralBwCallbacks {

    void blePeripheralFound(BluetoothDeviceWrapper device, int rssi, byte[] record);

    void blePeripheralConnected(BluetoothGatt gatt, BluetoothDevice device);

    /**
     * Also reported when a connect handshake fails, with no blePeripheralConnected before it.
     */
    void blePeripheralDisconnected(BluetoothGatt gatt, BluetoothDevice device, boolean isPinError);

    void packetReceived(BluetoothDevice device, String strValue, String hexString, byte[] data);

    void packetSend(BluetoothDevice device, String strValue, String hexString, byte[] data);

    void ipInformation(String ip);

    void versionInformation(String version);
}
