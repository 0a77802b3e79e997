/*
 * Holds one client taken from FscClientBwBwApiImp.getInstance() and forwards connect, send,
 * file-transfer and pause, resume and stop calls to it. initClient must run first, because until
 * tcpClient is set each forwarded call reaches no client and is skipped without error.
 */
package com.brinovia.wifi.tcp

import com.brinovia.common.utils.createTestData
import java.io.InputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object TCPClientManager {
    private var tcpClient: FscClientBwBwApiImp?=null

    /**
     * 初始化TCP客户端 init tcp client
     */
    fun initClient(callback: FscClientBwBwCallback) {
        val instance = FscClientBwBwApiImp.getInstance()
        instance.setCallback(callback)
        tcpClient = instance
    }

    fun connect(host:String,port1:Int,port2:Int) {
        tcpClient?.connect(host,port1,port2)
    }
    fun sendMessage(message: String) {
        val packet=message.toByteArray()
        // The string is sent as its UTF-8 bytes, which is Kotlin's default charset, with packets
        // capped at 1024 bytes.
        tcpClient?.send(packet, mMaximumPacketByte = 1024)
    }
    fun sendMessage(byteArray:ByteArray) {
        tcpClient?.send(byteArray, mMaximumPacketByte = 1024)
    }
    fun sendFile(inputStream: InputStream,mMaximumPacketByte: Int ) {
        tcpClient?.sendFile(inputStream, mMaximumPacketByte = mMaximumPacketByte)
    }

    fun sendFile( size: Int, mMaximumPacketByte: Int ) {
        // Test data is built and sent on GlobalScope, so this returns at once and the transfer is
        // not cancelled with any caller.
        GlobalScope.launch {
            val inputStream = createTestData(size)
            tcpClient?.sendFile(inputStream, mMaximumPacketByte = mMaximumPacketByte)
        }
    }

    fun disconnect() {
        tcpClient?.disconnect()
    }

    fun pauseSend(){
        tcpClient?.pauseSend()
    }

    fun continueSend(){
        tcpClient?.continueSend()
    }
    fun stopSend(){
        tcpClient?.stopSend()
    }


}
