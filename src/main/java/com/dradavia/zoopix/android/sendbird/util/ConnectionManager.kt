package com.dradavia.zoopix.android.sendbird.util

import com.sendbird.android.SendBird

/**
 * Connects the chat user and tells the registered handlers of each connection.
 */
object ConnectionManager {

    interface ConnectionManagementHandler {
        /**
         * @param reconnect false for the first connection of this process, true for later ones
         */
        fun onConnected(reconnect: Boolean)
    }

    private val handlers = LinkedHashMap<String, ConnectionManagementHandler>()

    private var connectedBefore = false

    fun login(userId: String, accessToken: String, handler: SendBird.ConnectHandler?) {
        SendBird.connect(userId, accessToken) { user, e ->
            handler?.onConnected(user, e)

            if (e == null) {
                val reconnect = connectedBefore
                connectedBefore = true
                handlers.values.toList().forEach { it.onConnected(reconnect) }
            }
        }
    }

    fun logout(handler: SendBird.DisconnectHandler?) {
        SendBird.disconnect(handler)
    }

    /**
     * A handler added while connected is told at once.
     */
    fun addConnectionManagementHandler(handlerId: String, handler: ConnectionManagementHandler) {
        handlers[handlerId] = handler

        if (SendBird.getConnectionState() == SendBird.ConnectionState.OPEN) {
            handler.onConnected(false)
        }
    }

    fun removeConnectionManagementHandler(handlerId: String) {
        handlers.remove(handlerId)
    }
}
