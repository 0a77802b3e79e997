/*
 * getLocationName and getBeacon both go through getAdData, which walks the record and returns the
 * data of the first structure of the requested type, or null.
 */
package com.brinovia.wifi.utils

import com.brinovia.wifi.bean.FeasyBeaconBw
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Reads an advertising record: a run of AD structures, each a length byte, a type byte and data.
 */
object BwUtils {
    private const val COMPLETE_LOCAL_NAME = 0x09
    private const val SHORTENED_LOCAL_NAME = 0x08
    private const val MANUFACTURER_DATA = 0xFF

    /**
     * The complete local name, else the shortened one, else null.
     */
    @JvmStatic
    fun getLocationName(record: ByteArray?): String? {
        val name = getAdData(record, COMPLETE_LOCAL_NAME) ?: getAdData(record, SHORTENED_LOCAL_NAME)
        return name?.let { String(it, Charsets.UTF_8) }
    }

    /**
     * The iBeacon frame: company 0x004C (little-endian), 0x02 0x15, 16-byte UUID, big-endian major
     * and minor, signed tx power. Null when the record holds none.
     */
    @JvmStatic
    fun getBeacon(record: ByteArray?): FeasyBeaconBw? {
        val data = getAdData(record, MANUFACTURER_DATA) ?: return null
        // The 25 bytes are 2 of company, 2 of prefix, 16 of UUID, 2 each of major and minor, and 1
        // of tx power.
        if (data.size < 25 || data[0] != 0x4C.toByte() || data[1] != 0x00.toByte() ||
            data[2] != 0x02.toByte() || data[3] != 0x15.toByte()
        ) return null
        val buffer = ByteBuffer.wrap(data, 4, 21)
        val uuid = UUID(buffer.long, buffer.long)
        // Masking keeps the value unsigned, so bytes 0xFF 0xFF give 65535 rather than -1.
        val major = buffer.short.toInt() and 0xFFFF
        val minor = buffer.short.toInt() and 0xFFFF
        // The tx byte stays signed, so 0xC5 becomes -59.
        return FeasyBeaconBw(uuid.toString(), major, minor, buffer.get().toInt())
    }

    private fun getAdData(record: ByteArray?, type: Int): ByteArray? {
        if (record == null) return null
        var index = 0
        while (index < record.size) {
            val length = record[index].toInt() and 0xFF
            // Length counts the type byte plus the data. A zero length, or a structure running
            // past the end, stops the walk with null.
            if (length == 0 || index + length >= record.size) return null
            if (record[index + 1].toInt() and 0xFF == type) {
                return record.copyOfRange(index + 2, index + 1 + length)
            }
            index += length + 1
        }
        return null
    }
}
