/*
 * Serves as a base to extend: LibraryExample and BleModuleTest subclass it anonymously and
 * override only the events they watch.
 */
package com.brinovia.wifi.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.brinovia.wifi.bean.BluetoothDeviceWrapper;

/**
 * The default callbacks that setCallbacks(null) installs: every event is ignored.
 */
public class FscBleCentralBwCallbacksImp implements FscBleCentralBwCallbacks {

    /**
     * LibraryExample shows that the wrapper already carries the beacon and the local name when
     * this is called.
     */
    @Override
    public void blePeripheralFound(BluetoothDeviceWrapper device, int rssi, byte[] record) {
    }

    @Override
    public void blePeripheralConnected(BluetoothGatt gatt, BluetoothDevice device) {
    }

    @Override
    public void blePeripheralDisconnected(BluetoothGatt gatt, BluetoothDevice device, boolean isPinError) {
    }

    @Override
    public void packetReceived(BluetoothDevice device, String strValue, String hexString, byte[] data) {
    }

    /**
     * BleModuleTest shows hexString as uppercase pairs, each followed by a space, so bytes 0x0A
     * and 0xFF arrive as "0A FF ".
     */
    @Override
    public void packetSend(BluetoothDevice device, String strValue, String hexString, byte[] data) {
    }

    @Override
    public void ipInformation(String ip) {
    }

    @Override
    public void versionInformation(String version) {
    }
}
