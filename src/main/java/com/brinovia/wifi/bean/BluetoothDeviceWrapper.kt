/*
 * Holds one scan result: device and rssi are fixed at construction, and beacon and locationName
 * stay null until assigned.
 */
package com.brinovia.wifi.bean

import android.bluetooth.BluetoothDevice

/**
 * A device found by a scan, with the local name and iBeacon frame of its advertising record.
 */
class BluetoothDeviceWrapper(val device: BluetoothDevice, val rssi: Int) {
    var beacon: FeasyBeaconBw? = null
    var locationName: String? = null
}
