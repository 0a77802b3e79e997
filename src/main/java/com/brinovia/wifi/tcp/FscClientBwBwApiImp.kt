/*
 * A single shared client. connect, send and sendFile run as tasks on one background thread, one at
 * a time and in call order, so a send queued after connect waits for the sockets. One reader
 * thread per socket delivers incoming bytes. isConnected lets disconnect close the sockets and
 * report only once, whoever calls it. The send flags are volatile, and pauseLock wakes a paused
 * send.
 */
package com.brinovia.wifi.tcp

import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * One socket to each of the module's two ports. Everything is written to the port1 socket, on the
 * client's own background thread and in order, so pauseSend, continueSend and stopSend act on a
 * send in progress. What arrives on either socket goes to packetReceived.
 */
class FscClientBwBwApiImp private constructor() {
    companion object {
        private val sharedInstance by lazy { FscClientBwBwApiImp() }

        @JvmStatic
        fun getInstance(): FscClientBwBwApiImp = sharedInstance
    }

    private var callback: FscClientBwBwCallback? = null
    /**
     * A paused send blocks this thread, so later connects and sends queue behind it.
     */
    private val sender = Executors.newSingleThreadExecutor()
    private val isConnected = AtomicBoolean(false)
    private val pauseLock = Object()

    @Volatile
    private var sockets: List<Socket> = emptyList()

    @Volatile
    private var isPaused = false

    @Volatile
    private var isStopped = false

    fun setCallback(callback: FscClientBwBwCallback) {
        this.callback = callback
    }

    fun connect(host: String, port1: Int, port2: Int) {
        sender.execute {
            val opened = mutableListOf<Socket>()
            try {
                // If port2 fails, the port1 socket that is already open is closed and only
                // disconnected is reported.
                opened += Socket(host, port1)
                opened += Socket(host, port2)
            } catch (e: IOException) {
                e.printStackTrace()
                opened.forEach { it.close() }
                callback?.disconnected()
                return@execute
            }
            sockets = opened
            isConnected.set(true)
            callback?.connected()
            sockets.forEach { socket -> thread { receive(socket) } }
        }
    }

    private fun receive(socket: Socket) {
        val buffer = ByteArray(4096)
        try {
            val input = socket.getInputStream()
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // The buffer is reused, so each callback gets its own copy of just the bytes read.
                callback?.packetReceived(buffer.copyOf(count))
            }
        } catch (closed: IOException) {
            // closed by disconnect() or by the module
        }
        // The second reader to finish finds isConnected already false, so this call then does
        // nothing.
        disconnect()
    }

    fun send(data: ByteArray, mMaximumPacketByte: Int) {
        sendFile(data.inputStream(), mMaximumPacketByte)
    }

    fun sendFile(inputStream: InputStream, mMaximumPacketByte: Int) {
        sender.execute {
            // Cleared for each task, so a stopSend made before this send started does not cancel
            // it.
            isStopped = false
            val packet = ByteArray(mMaximumPacketByte)
            try {
                inputStream.use { input ->
                    while (true) {
                        synchronized(pauseLock) {
                            while (isPaused && !isStopped) pauseLock.wait()
                        }
                        // Checked after waking, so a stop during a pause ends the send without
                        // writing more.
                        if (isStopped || !isConnected.get()) break
                        val count = readPacket(input, packet)
                        // With a maximum of 4096 and 10000 bytes, the packets are 4096, 4096 and
                        // 1808, and then 0 ends the loop; a maximum of 0 ends it at once.
                        if (count == 0) break
                        // Writing only count bytes keeps a short final packet free of the previous
                        // packet's leftovers.
                        sockets[0].getOutputStream().run { write(packet, 0, count); flush() }
                        callback?.packetSend(packet.copyOf(count))
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Fills the packet as far as the stream allows; 0 at its end.
     */
    private fun readPacket(input: InputStream, packet: ByteArray): Int {
        // One read may return fewer bytes than asked, so this loops; a short count means the
        // stream ended.
        var count = 0
        while (count < packet.size) {
            val read = input.read(packet, count, packet.size - count)
            if (read < 0) break
            count += read
        }
        return count
    }

    fun pauseSend() {
        // No lock is needed because nothing waits on a pause; the send loop sees the flag before
        // its next packet.
        isPaused = true
    }

    fun continueSend() {
        synchronized(pauseLock) {
            isPaused = false
            pauseLock.notifyAll()
        }
    }

    fun stopSend() {
        synchronized(pauseLock) {
            isStopped = true
            pauseLock.notifyAll()
        }
    }

    fun disconnect() {
        if (isConnected.getAndSet(false)) {
            sockets.forEach { it.close() }
            callback?.disconnected()
        }
    }
}
