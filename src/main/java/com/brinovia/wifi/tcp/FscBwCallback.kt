/*
 * Receives socket events from the TCP client and server; packetSend follows a flushed write.
 */
package com.brinovia.wifi.tcp

interface FscBwCallback {
    fun connected()

    /**
     * Also called when a connect fails.
     */
    fun disconnected()

    fun packetReceived(data: ByteArray)

    fun packetSend(data: ByteArray)
}
