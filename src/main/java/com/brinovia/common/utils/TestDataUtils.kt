/*
 * Builds an in-memory stream of exactly size bytes that cycles through PRINTABLE's 62 characters,
 * so size 64 ends with "01".
 */
package com.brinovia.common.utils

import java.io.ByteArrayInputStream
import java.io.InputStream

private const val PRINTABLE = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"

/**
 * Exactly size bytes of printable ASCII, repeating PRINTABLE.
 */
fun createTestData(size: Int): InputStream {
    return ByteArrayInputStream(ByteArray(size) { PRINTABLE[it % PRINTABLE.length].code.toByte() })
}
