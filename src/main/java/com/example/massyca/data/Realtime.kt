/*
 * Keeps one Socket.IO connection, authenticated with a token, and passes the server events it
 * listens for to callbacks; disconnect has nothing to close until connect succeeds.
 */
package com.example.massyca.data

import com.example.massyca.Config
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

/**
 * Socket.IO connection:
 *  - "offer"        -> onEvent
 *  - "order:update" -> onEvent
 *  - "auth:blocked" -> onBlocked with the server message
 */
class Realtime(
    private val token: String,
    private val onEvent: () -> Unit,
    private val onBlocked: (String) -> Unit = {}
) {
    private var socket: Socket? = null

    fun connect() {
        try {
            // The token is sent in the handshake auth payload.
            val opts = IO.Options().apply { auth = mapOf("token" to token) }
            val s = IO.socket(Config.BASE_URL, opts)
            s.on("offer") { onEvent() }
            s.on("order:update") { onEvent() }
            // A missing, non-JSON or blank message falls back to the fixed suspension text.
            s.on("auth:blocked") { args ->
                val msg = (args.getOrNull(0) as? JSONObject)?.optString("message")
                    ?.takeIf { it.isNotBlank() } ?: "Votre accès a été suspendu."
                onBlocked(msg)
            }
            s.connect()
            // This is assigned only after connect returns, so an exception leaves socket
            // unchanged.
            socket = s
        } catch (_: Exception) {
            // Connection errors are ignored.
        }
    }

    fun disconnect() {
        // off() drops every listener before disconnecting, so no callback fires during shutdown.
        try { socket?.off(); socket?.disconnect() } catch (_: Exception) {}
        socket = null
    }
}
