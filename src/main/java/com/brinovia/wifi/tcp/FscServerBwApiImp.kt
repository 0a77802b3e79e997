/*
 * connect binds the port on the caller's thread, so a busy port throws there. One background
 * thread then accepts a single client and reads from it until it closes. send and disconnect are
 * queued on one sender thread, so a disconnect called from packetSend runs after the write it
 * follows.
 */
package com.brinovia.wifi.tcp

import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Listens on a port and serves the one client that connects, such as a module that fetches an OTA
 * image. Sends go out on the server's own background thread, in order.
 */
class FscServerBwApiImp private constructor() : FscServerBwApi {
    companion object {
        private val sharedInstance by lazy { FscServerBwApiImp() }

        @JvmStatic
        fun getInstance(): FscServerBwApiImp = sharedInstance
    }

    private var callback: FscServerBwBwCallback? = null
    private val sender = Executors.newSingleThreadExecutor()
    private var serverSocket: ServerSocket? = null

    @Volatile
    private var client: Socket? = null

    fun setCallback(callback: FscServerBwBwCallback) {
        this.callback = callback
    }

    override fun connect(port: Int) {
        val server = ServerSocket(port)
        serverSocket = server
        thread {
            try {
                // There is only one accept, so this call serves no second client.
                val socket = server.accept()
                client = socket
                callback?.connected()
                val buffer = ByteArray(4096)
                val input = socket.getInputStream()
                // Ending this loop reports nothing; disconnected comes only from disconnect().
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    callback?.packetReceived(buffer.copyOf(count))
                }
            } catch (closed: IOException) {
                // closed by disconnect()
            }
        }
    }

    override fun disconnect() {
        sender.execute {
            // Closing the client makes the reader's blocked read end its loop.
            client?.close()
            serverSocket?.close()
            client = null
            serverSocket = null
            callback?.disconnected()
        }
    }

    override fun send(data: ByteArray) {
        sender.execute {
            try {
                // Without a client the data is dropped and packetSend is not called.
                client?.getOutputStream()?.run {
                    write(data)
                    flush()
                    callback?.packetSend(data)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
