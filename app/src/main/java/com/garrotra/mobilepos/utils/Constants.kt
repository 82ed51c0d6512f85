/*
 * Plain string constants matched by both sender and receiver, so changing a value here changes
 * what both sides match on. The two date pattern getters read the top-level values on each access,
 * so the two names always agree.
 */
package com.garrotra.mobilepos.utils

/**
 * Names shared between the screens and the socket service: local broadcast actions, their extra
 * keys and topics, and the socket.io event names.
 */
object Constants {
    // Broadcast from the app to the socket service; SOCKET_TOPIC says what is asked.
    const val SOCKET_BROADCAST_TOPIC = "socket_broadcast_topic"
    const val SOCKET_TOPIC = "socket_topic"
    const val SOCKET_DATA = "socket_data"
    const val SOCKET_UNLOCK_TABLE = "socket_unlock_table"
    const val IS_FROM_MERGE_ORDER = "is_from_merge_order"
    const val IS_FROM_CREATE_ORDER = "is_from_create_order"
    const val POSITION = "position"

    // Topics sent in SOCKET_TOPIC.
    const val CHECK_DISCONNECT_SNACK_BAR = "check_disconnect_snack_bar"
    const val IS_SOCKET_CONNECTED = "is_socket_connected"
    const val SOCKET_CONNECTION_CHECK_ON_RESTART = "socket_connection_check_on_restart"
    const val IS_SOCKET_ERROR_DIALOG = "is_socket_error_dialog"

    // Broadcasts from the socket service to the screens, and their extras.
    const val SOCKET_CONNECTION_UPDATE = "socket_connection_update"
    /**
     * Its value differs from IS_SOCKET_CONNECTED, so the service's reply extra is not confused
     * with the topic sent to it.
     */
    const val IS_SOCKET_CONNECTED1 = "is_socket_connected1"
    const val MERGE_ORDER_DIALOG = "merge_order_dialog"
    const val SOCKET_ORDER_UPDATE = "socket_order_update"

    // socket.io events emitted to the server.
    const val CREATE_ORDER_TOPIC = "create_order"
    const val DELETE_ORDER = "delete_order"

    // The same date patterns as the top-level ones in Extensions.kt.
    val PHP_DATE_TIME_FORMAT_ZULU: String get() = com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
    val PHP_DATE_TIME_FORMAT_ZULU_SHORT: String get() = com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU_SHORT
}
