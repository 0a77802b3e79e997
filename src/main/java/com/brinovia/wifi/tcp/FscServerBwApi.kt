/*
 * Contract for a server that opens a port, closes it and sends bytes.
 */
package com.brinovia.wifi.tcp

interface FscServerBwApi {
    /**
     * 在指定端口建立连接，默认端口 8080
     */
    fun connect(port: Int = 8080)

    /**
     * 断开连接
     */
    fun disconnect()

    /**
     * 发送数据到客户端
     */
    fun send(data: ByteArray)
}
