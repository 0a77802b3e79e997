/*
 * Stateless helpers for Wi-Fi and network details: connection checks, SSID extraction, broadcast
 * and local IP lookup, BSSID and hex conversions, plus SDK-level and toast helpers. The lookup
 * functions print exceptions and return null or a fallback instead of throwing. The parsing
 * functions throw on malformed input.
 */
package com.brinovia.wifi.utils

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.widget.Toast
import java.lang.reflect.InvocationTargetException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.UnknownHostException

object BwNetUtils {
    fun isWifiConnected(wifiManager: WifiManager): Boolean {
        val wifiInfo = wifiManager.connectionInfo
        // A networkId of -1 or the placeholder SSID text both count as not connected.
        return wifiInfo != null && wifiInfo.networkId != -1 && "<unknown ssid>" != wifiInfo.ssid
    }

    private fun getRawSsidBytes(info: WifiInfo): ByteArray? {
        try {
            // getWifiSsid and getOctets are looked up by reflection; each of the four caught
            // exceptions is printed and gives null.
            val getWifiSsid = info.javaClass.getMethod("getWifiSsid")
            getWifiSsid.isAccessible = true
            val wifiSsid = getWifiSsid.invoke(info) ?: return null
            val getOctets = wifiSsid.javaClass.getMethod("getOctets")
            getOctets.isAccessible = true
            return getOctets.invoke(wifiSsid) as ByteArray
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        return null
    }

    fun getRawSsidBytesOrElse(info: WifiInfo, orElse: ByteArray?): ByteArray? {
        return getRawSsidBytes(info) ?: orElse
    }

    fun getSsidString(info: WifiInfo): String? {
        var ssid = info.ssid
        // Only a matching quote at both ends is removed, so "Home" in quotes becomes Home, and an
        // unquoted SSID is returned as is.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length - 1)
        }
        return ssid
    }

    fun getBroadcastAddress(wifi: WifiManager): InetAddress? {
        val dhcpInfo = wifi.dhcpInfo
        if (dhcpInfo != null) {
            val broadcast = dhcpInfo.netmask.inv() or dhcpInfo.ipAddress
            val quads = ByteArray(4)
            for (k in 0..3) quads[k] = (broadcast shr k * 8 and 0xFF).toByte()
            try {
                return InetAddress.getByAddress(quads)
            } catch (e: UnknownHostException) {
                e.printStackTrace()
            }
        }
        // Reached when there is no DHCP info or building the address failed, and falls back to the
        // limited broadcast address.
        return try {
            InetAddress.getByName("255.255.255.255")
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            null
        }
    }

    fun is5G(frequency: Int): Boolean {
        // Both bounds are open and in MHz, so 4900 and 5900 themselves are not treated as 5 GHz.
        return frequency > 4900 && frequency < 5900
    }

    private fun getAddress(isIPv4: Boolean): InetAddress? {
        try {
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (networkInterfaces.hasMoreElements()) {
                val inetAddresses = networkInterfaces.nextElement().inetAddresses
                while (inetAddresses.hasMoreElements()) {
                    val inetAddress = inetAddresses.nextElement()
                    // Returns the first non-loopback address of the requested family in the order
                    // the interfaces and their addresses are enumerated, or null if there is none
                    // or a SocketException occurs.
                    if (!inetAddress.isLoopbackAddress) {
                        if (isIPv4 && inetAddress is Inet4Address) return inetAddress
                        if (!isIPv4 && inetAddress is Inet6Address) return inetAddress
                    }
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        return null
    }

    fun getAddress(ipAddress: Int): InetAddress? {
        // Unpacks the low byte first, so 0x0501A8C0 becomes 192.168.1.5.
        val rawIP = byteArrayOf(
            (ipAddress and 0xFF).toByte(),
            (ipAddress shr 8 and 0xFF).toByte(),
            (ipAddress shr 16 and 0xFF).toByte(),
            (ipAddress shr 24 and 0xFF).toByte()
        )
        return try {
            InetAddress.getByAddress(rawIP)
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Recomputed on every read by scanning the interfaces again; nothing is cached.
     */
    val iPv4Address: InetAddress?
        get() = getAddress(true)
    val iPv6Address: InetAddress?
        get() = getAddress(false)

    /**
     * 将bssid转为byte字节
     */
    fun convertBssid2Bytes(bssid: String): ByteArray? {
        val strings = bssid.split(":")
        // Exactly six colon-separated parts are required and each is parsed as hex, so
        // aa:bb:cc:00:11:22 gives six bytes.
        require(strings.size == 6) { "Invalid bssid format" }
        val result = ByteArray(strings.size)
        for (index in strings.indices) {
            result[index] = strings[index].toInt(16).toByte()
        }
        return result
    }

    fun hexStringToByteArray(hexString: String): ByteArray {
        // Each pair of characters becomes one byte, so "0aff" gives 0x0a and 0xff, and a non-hex
        // pair throws NumberFormatException.
        require(hexString.length % 2 == 0) { "Hex string must have an even length" }
        val byteArray = ByteArray(hexString.length / 2)
        var i = 0
        while (i < hexString.length) {
            val hexPair = hexString.substring(i, i + 2)
            val byte = hexPair.toInt(16).toByte()
            byteArray[i / 2] = byte
            i += 2
        }
        return byteArray
    }

    fun isKitkatOrAbove(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
    }

    fun isExternalStorageLegacy(): Boolean {
        // The platform check is made only on API 31 and above, and earlier versions get false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Environment.isExternalStorageLegacy()
        } else {
            false
        }
    }

    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Parses the input as hex pairs, cuts it at the first zero byte and re-encodes the rest in
     * lowercase.
     */
    fun extractDataBefore00(input: String): String {
        // 将十六进制字符串转换为字节数组
        var byteArray = input.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        // 找到第一个 `00` 的位置
        val indexOf00 = byteArray.indexOf(0x00)

        // 如果找到 `00`
        if (indexOf00 != -1) {
            // For example, "4142004344" returns "4142" and "00ab" returns an empty string, while
            // input with no zero byte comes back unchanged, keeping its original case.
            byteArray = byteArray.sliceArray(0 until indexOf00)
            // 将字节数组转换回十六进制字符串
            return byteArray.joinToString("") { "%02x".format(it) }
        }

        // 如果没有找到 `00`，返回原始字符串
        return input
    }

}
