package com.brinovia.wifi.bean

/**
 * An iBeacon frame: proximity UUID, major, minor and the calibrated tx power at 1 m (dBm).
 */
class FeasyBeaconBw(val uuid: String, val major: Int, val minor: Int, val txPower: Int)
