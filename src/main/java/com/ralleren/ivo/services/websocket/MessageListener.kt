package com.ralleren.ivo.services.websocket

/**
 * What WebSocketManager tells about its connection and the messages it receives.
 */
interface MessageListener {
    fun onConnectSuccess()
    fun onConnectFailed()
    fun onClose()
    fun onMessage(text: String)
}
