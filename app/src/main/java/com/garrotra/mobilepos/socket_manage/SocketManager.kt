/*
 * Builds the socket.io client for an address with automatic reconnection. The caller registers its
 * listeners and then calls connect() itself.
 */
package com.garrotra.mobilepos.socket_manage

import io.socket.client.IO
import io.socket.client.Socket

/**
 * Makes the socket.io connection of the till. The address is the socket server's, set in the
 * preferences or, on a machine without one, by the system property mobilepos.socket.url.
 */
class SocketManager {

    fun createSocket(url: String): Socket {
        val options = IO.Options()
        options.reconnection = true
        return IO.socket(url, options)
    }
}
