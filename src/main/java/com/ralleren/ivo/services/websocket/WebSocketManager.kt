/*
 * Keeps one OkHttp WebSocket connection alive, with a heartbeat and automatic reconnect, and
 * forwards incoming frames to a MessageListener. init must run before connect, because every
 * lateinit field is set there. When a socket opens, the listener stores it, sets the connected
 * flag on a 101 response, notifies the MessageListener and starts a ping every 10 s. Every text
 * send arms a 3 s watchdog that only a "PING_ECHO_RESP" reply cancels. If no reply arrives, the
 * watchdog cancels the socket, and onFailure waits 5 s and connects again. State lives in this
 * singleton's fields, which the OkHttp callback threads and the two Timer threads share.
 */
package com.ralleren.ivo.services.websocket

import android.util.Log
import com.ralleren.ivo.MyApplication
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

object WebSocketManager {
    private val TAG = "WebSocketManager"
    /**
     * Used in milliseconds as the reconnect delay and the first ping delay; the ping period is
     * MILLIS * 2, which is 10000 ms.
     */
    private val MILLIS = 5000

    private lateinit var request: Request
    private lateinit var client: OkHttpClient
    /**
     * Volatile because it is written by OkHttp listener threads and the watchdog timer thread and
     * read by callers on other threads.
     */
    @Volatile
    private var isConnect = false
    private lateinit var messageListener: MessageListener
    private lateinit var mWebSocket: WebSocket
    private lateinit var webSocketListener: WebSocketListener
    /**
     * Each Timer owns one background thread, so the tasks on each scheduler run one at a time.
     */
    private val pingMessageScheduler = Timer()
    private var pingMessageTimerTask: TimerTask? = null
    internal val reconnectSocketScheduler = Timer()
    private var reconnectSocketTimerTask: TimerTask? = null
    /**
     * Calling connect before this throws on the uninitialised lateinit fields; connect catches
     * that and logs it. Any exception here is also only logged.
     */
    fun init(url: String, _messageListener: MessageListener) {
        try {
            client = OkHttpClient.Builder().writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()
            request = Request.Builder().url(url).build()
            messageListener = _messageListener
            webSocketListener = createWebSocketListener()
        } catch (ex: Exception) {
            val error = ("[Exception in WebSocketManager:init]" + " [" + ex.localizedMessage + "]").trimIndent()
            MyApplication.instance.utils.writeLogFile("WebSocketManager", error)
        }
    }

    fun pingMessage() {
        try {
            // Cancels the previous heartbeat so repeated opens don't stack pings. A cancelled
            // TimerTask can't be scheduled again, so a new one is built below.
            if (pingMessageTimerTask != null) {
                pingMessageTimerTask?.cancel()
                pingMessageScheduler.purge()
            }

            pingMessageTimerTask = object : TimerTask() {
                override fun run() {
                    if (isConnect) {
                        sendMessage("PING_ECHO_REQ")
                    } else {
                       Log.i(TAG,"pingMessage: No connection available")
                    }
                }
            }
            // Timeline: first ping 5000 ms after open, then one every 10000 ms while the flag
            // stays true.
            pingMessageScheduler.scheduleAtFixedRate(pingMessageTimerTask, MILLIS.toLong(), MILLIS * 2.toLong())
        } catch (ex: java.lang.Exception) {
            val error = ("[Exception in WebSocketManager:pingMessage] " + " [" + ex.localizedMessage + "]").trimIndent()
            MyApplication.instance.utils.writeLogFile("WebSocketManager", error)
            Log.i(TAG,error)
        }
    }

     fun connect() {
        try {
            // The flag turns true only in onOpen, so a call made while a handshake is still
            // pending starts another socket.
            if (isConnect()) {
                Log.i(TAG,"socket connected")
            } else {
                Log.i(TAG,"connect socket")
                // The returned socket is not kept here; mWebSocket is assigned in onOpen.
                client.newWebSocket(request, webSocketListener)
            }
        } catch (ex: java.lang.Exception) {
            val error = ("[Exception in WebSocketManager:connect]" + " [" + ex.localizedMessage + "]").trimIndent()
            MyApplication.instance.utils.writeLogFile("WebSocketManager", error)
        }
    }

     /**
      * Sleeps the calling thread for 5 s; from onFailure or onOpen that is OkHttp's listener
      * thread for the failed socket.
      */
     fun reconnect() {
        try {
            Thread.sleep(MILLIS.toLong())
            Log.i(TAG, "Trying to connect socket")
            MyApplication.instance.utils.writeLogFile("SocketStatus", "Trying to connect socket")
            connect()
        } catch (ex: InterruptedException) {
            val error = ("[Exception in WebSocketManager:reconnect]" + " [" + ex.localizedMessage + "]").trimIndent()
            MyApplication.instance.utils.writeLogFile("WebSocketManager", error)
            Log.i(TAG,error)
        }
    }

    private fun isConnect(): Boolean {
        return isConnect
    }

    /**
     * Doesn't check the flag. Before any socket has opened, mWebSocket is unassigned, so the send
     * throws, is logged, and no watchdog is armed.
     */
    fun sendMessage(text: String) {
        try {
            Log.i(TAG, "Send Message: $text")
            mWebSocket.send(text)
            if (reconnectSocketTimerTask != null) {
                reconnectSocketTimerTask?.cancel()
                reconnectSocketScheduler.purge()
            }
            // Trace: a ping at t=10 s with no echo by t=13 s cancels the socket, onFailure sleeps
            // until about t=18 s, and then connect runs.
            reconnectSocketTimerTask = object : TimerTask() {
                override fun run() {
                    // no echo arrived in time, so the socket is treated as lost
                    isConnect = false
                    // Cancelling drops the old socket; its onFailure then reconnects, 5 s later.
                    mWebSocket.cancel()
                }
            }
            // Every text send re-arms this 3000 ms watchdog, not only pings, and only an echo
            // reply disarms it.
            reconnectSocketScheduler.schedule(reconnectSocketTimerTask, 3000)
        } catch (ex: java.lang.Exception) {
            val error = ("[Exception in WebSocketManager:sendMessage] " + " [" + ex.localizedMessage + "]").trimIndent()
            MyApplication.instance.utils.writeLogFile("WebSocketManager", error)
            Log.i(TAG,error)
        }
    }

    /**
     * Returns false without sending when disconnected, and arms no watchdog, unlike the text
     * overload.
     */
    fun sendMessage(byteString: ByteString): Boolean {
        return if (!isConnect()) false else mWebSocket.send(byteString)
    }

     /**
      * Does nothing when the flag is already false. A normal close leads to onClosing/onClosed,
      * which don't reconnect.
      */
     fun close() {
        try {
            if (isConnect()) {
                MyApplication.instance.utils.writeLogFile("SocketStatus", "Close socket connection")
                Log.i(TAG, "Close socket connection")
                // 1001 is the WebSocket "going away" close code. The socket is cancelled only
                // when the close frame can't be sent, as cancelling fails it and so reconnects.
                if (!mWebSocket.close(1001, "The client actively closes the connection\n")) mWebSocket.cancel()
            }
        } catch (ex: java.lang.Exception) {
            val error = ("[Exception in WebSocketManager:close]" + " [" + ex.localizedMessage + "]").trimIndent()
            MyApplication.instance.utils.writeLogFile("WebSocketManager", error)
            Log.i(TAG,error)
        }
    }

    private fun createWebSocketListener(): WebSocketListener {
        return object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                Log.d(TAG, "open:$response")
                mWebSocket = webSocket
                // 101 is HTTP Switching Protocols, the status of an accepted WebSocket upgrade.
                isConnect = response.code() == 101
                if (!isConnect) {
                    reconnect()
                } else {
                    MyApplication.instance.utils.writeLogFile("SocketStatus", "Socket connection successful.")
                    Log.i(TAG, "Socket connection successful.")
                    messageListener.onConnectSuccess()
                    // Restarts the heartbeat on every successful open, including opens after a
                    // reconnect.
                    pingMessage()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    super.onMessage(webSocket, text)
                    Log.i(TAG, "Message Received: $text")
                    // The echo only disarms the watchdog and is never forwarded to the
                    // MessageListener.
                    if (text == "PING_ECHO_RESP") {
                        if (reconnectSocketTimerTask != null) {
                            reconnectSocketTimerTask?.cancel()
                            reconnectSocketScheduler.purge()
                        }
                    } else {
                        // Non-empty text must be JSON: other text throws JSONException, is logged,
                        // and never reaches the listener. For {"msgTag":"42"}, "Msg_Ack=42" is
                        // sent before forwarding, and empty text skips parsing.
                        if (text.length > 0) {
                            val jsonObject = JSONObject(text)
                            // tagged messages are acknowledged back to the server
                            if (jsonObject.has("msgTag")) {
                                val status: String = jsonObject.getString("msgTag")
                                mWebSocket.send("Msg_Ack=$status")
                            }
                        }
                        messageListener.onMessage(text)
                    }
                } catch (ex: java.lang.Exception) {
                    val error = ("[Exception in WebSocketManager:onMessage:text]" + " [" + ex.localizedMessage + "]").trimIndent()
                    MyApplication.instance.utils.writeLogFile("WebSocketManager", error)
                    Log.i(TAG,error)
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                try {
                    super.onMessage(webSocket, bytes)
                    // Binary frames reach the listener as base64 text through the same String
                    // callback.
                    messageListener.onMessage(bytes.base64())
                    Log.i(TAG, "Message Received: in bytes: " + bytes.base64())
                } catch (ex: java.lang.Exception) {
                    val error = ("[Exception in WebSocketManager:onMessage:bytess]" + " [" + ex.localizedMessage + "]").trimIndent()
                    MyApplication.instance.utils.writeLogFile("WebSocketManager", error)
                    Log.i(TAG,error)
                }
            }

            /**
             * onClosing and onClosed both call onClose, so a server-initiated close can notify the
             * listener twice; neither reconnects.
             */
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                try {
                    super.onClosing(webSocket, code, reason)
                    Log.i(TAG, "onClosing")
                    isConnect = false
                    messageListener.onClose()
                } catch (ex: java.lang.Exception) {
                    val error = ("[Exception in WebSocketManager:onClosing]" + " [" + ex.localizedMessage + "]").trimIndent()
                    MyApplication.instance.utils.writeLogFile("WebSocketManager", error)
                    Log.i(TAG,error)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                try {
                    super.onClosed(webSocket, code, reason)
                    Log.i(TAG, " onClosed")
                    isConnect = false
                    messageListener.onClose()
                } catch (ex: java.lang.Exception) {
                    val error = ("[Exception in WebSocketManager:onClosed]" + " [" + ex.localizedMessage + "]").trimIndent()
                    MyApplication.instance.utils.writeLogFile("WebSocketManager", error)
                    Log.i(TAG,error)
                }
            }

            /**
             * response is null when the failure didn't come from an HTTP response, such as a
             * dropped or cancelled socket. Every failure ends in reconnect, including one caused
             * by the watchdog's cancel.
             */
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                try {
                    super.onFailure(webSocket, t, response)
                    if (response != null) {
                        Log.i(TAG, "onFailure: Connect failed：" + response.message())
                        MyApplication.instance.utils
                            .writeLogFile("SocketStatus", "Connect failed：" + response.message())
                    }
                    Log.i(TAG, "onFailure: Connect failed throwable：" + t.message)
                    MyApplication.instance.utils
                        .writeLogFile("SocketStatus", "Connect failed throwable：" + t.message)
                    isConnect = false
                    messageListener.onConnectFailed()
                    reconnect()
                } catch (ex: java.lang.Exception) {
                    val error = ("[Exception in WebSocketManager:onFailure]" + " [" + ex.localizedMessage + "]").trimIndent()
                    MyApplication.instance.utils.writeLogFile("WebSocketManager", error)
                    Log.i(TAG,error)
                }
            }
        }
    }
}
