/*
 * Owns the one socket to the order server for the life of the service. onStartCommand goes
 * foreground and connects. connect() passes incoming order events to
 * myApp.orderSyncInDatabaseManager and MyApp, and on each connect runs FetchNotUpdatedOrderTask.
 * Screens reach the service only through socketTopicReceiver, which answers state queries, forces
 * reconnects, shows dialogs or forwards data to emitEvent. The acknowledgement of emitEvent writes
 * server ids back through writeServerIds. All database work runs on the service's IO scope, and
 * every path checks the socket field first.
 */
package com.garrotra.mobilepos.service

import android.app.Dialog
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.Constants
import com.garrotra.mobilepos.utils.toNonNullString
import com.google.gson.Gson
import io.socket.client.Ack
import io.socket.client.Socket
import io.socket.emitter.Emitter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Foreground service that keeps the till connected to the socket server: order events from the
 * other tills go into the database, local orders and deletions go out, and the screens ask it
 * for the connection state over LocalBroadcast (SOCKET_BROADCAST_TOPIC).
 */
class SocketIoForegroundService : Service() {
    /**
     * Event on which the server sends a refusal; it is handled like a connect error.
     */
    private val SOCKET_ERROR = "socket_error"
    var socket: Socket? = null
    val deleteOrderQueue: MutableList<JSONObject> = mutableListOf()
    /**
     * Keeps the last dialog so showCustomDialog can dismiss it before showing the next one,
     * leaving at most one on screen.
     */
    var dialogConnectionError: Dialog? = null
    private val myApp: MyApp get() = MyApp.ourInstance
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Registered in onCreate, before the first onStartCommand, so topic broadcasts reach the
        // service as soon as it exists. onDestroy removes it again.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(socketTopicReceiver, IntentFilter(Constants.SOCKET_BROADCAST_TOPIC))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, myApp.CHANNEL_ID)
            .setContentTitle("Order sync")
            .setContentText("Connected to the order server")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build()
        // This must run soon after a foreground start, or the system stops the service. Id 1 is
        // the notification shown while the service runs.
        startForeground(1, notification)
        // Repeated start calls reach connect(), which returns early while a socket exists, so only
        // one connection is open.
        connect()
        // START_STICKY lets the system recreate the service after a kill, and onStartCommand then
        // connects again.
        return START_STICKY
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(socketTopicReceiver)
        socket?.disconnect()
        socket = null
        super.onDestroy()
    }

    private fun socketUrl(): String =
        System.getProperty("mobilepos.socket.url") ?: myApp.myPreferences.getSocketUrl()

    private fun connect() {
        val url = socketUrl()
        // No socket is made while one exists or while the address is empty. The receiver clears
        // socket to allow a new one.
        if (socket != null || url.isEmpty()) return
        socket = myApp.socketManager!!.createSocket(url).apply {
            on(Socket.EVENT_CONNECT) {
                sendConnectionState(false)
                // Runs on every connect, including automatic reconnects.
                scope.launch { FetchNotUpdatedOrderTask(myApp, url, this@SocketIoForegroundService).run() }
            }
            on(Socket.EVENT_DISCONNECT) { sendConnectionState(false) }
            on(Constants.CREATE_ORDER_TOPIC) { args ->
                val order = Gson().fromJson(args[0].toString(), Order::class.java)
                // The first argument is parsed as a single Order and stored in one transaction.
                // The empty callback means nothing waits for the write.
                myApp.orderSyncInDatabaseManager!!.storeOrderInDatabase(listOf(order), myApp, true) {}
            }
            on(Constants.DELETE_ORDER) { args ->
                myApp.deleteOrder((args[0] as JSONObject).optString("unique_id"))
            }
            val showError = Emitter.Listener { args ->
                (args.firstOrNull() as? JSONObject)?.let {
                    scope.launch(Dispatchers.Main) { InitializeSocketErrorTask(it, this@SocketIoForegroundService, myApp).run() }
                }
            }
            on(Socket.EVENT_CONNECT_ERROR) { args ->
                sendConnectionState(false)
                showError.call(*args)
            }
            // The server's answer to an event it refuses: {header, message}.
            on(SOCKET_ERROR, showError)
            // Called after every listener is registered, so no event that arrives early is missed.
            connect()
        }
    }

    private fun sendConnectionState(isMergeOrderDialog: Boolean) {
        val intent = Intent(Constants.SOCKET_CONNECTION_UPDATE)
        // A null socket reads as not connected.
        intent.putExtra(Constants.IS_SOCKET_CONNECTED1, socket?.connected() == true)
        intent.putExtra(Constants.MERGE_ORDER_DIALOG, isMergeOrderDialog)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private val socketTopicReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (val topic = intent.getStringExtra(Constants.SOCKET_TOPIC)) {
                Constants.IS_SOCKET_CONNECTED -> sendConnectionState(false)
                // Only a socket that is not connected is thrown away. Nulling it lets connect()
                // build a new one with the current address.
                Constants.SOCKET_CONNECTION_CHECK_ON_RESTART -> if (socket?.connected() != true) {
                    socket?.disconnect()
                    socket = null
                    connect()
                }
                Constants.IS_SOCKET_ERROR_DIALOG -> if (socket?.connected() != true) {
                    showCustomDialog("Not connected to the order server", myApp, isError = true)
                }
                Constants.DELETE_ORDER -> scope.launch {
                    DeleteOrderTask(intent.getStringExtra(Constants.SOCKET_DATA).toNonNullString(), myApp, this@SocketIoForegroundService).run()
                }
                Constants.CHECK_DISCONNECT_SNACK_BAR -> if (socket?.connected() != true) {
                    // Only sets the flag on MyApp; nothing is shown here.
                    myApp.isDisplayDisconnectDialog = true
                }
                else -> {
                    // Without SOCKET_DATA the broadcast is dropped. The data must be valid JSON,
                    // since the JSONObject constructor throws otherwise.
                    val data = intent.getStringExtra(Constants.SOCKET_DATA) ?: return
                    val jsObj = JSONObject(data)
                    jsObj.put(Constants.SOCKET_UNLOCK_TABLE, intent.getBooleanExtra(Constants.SOCKET_UNLOCK_TABLE, false))
                    // Only CREATE_ORDER_TOPIC asks for the server's answer to be written back. A
                    // null topic with data is dropped.
                    emitEvent(topic ?: return, jsObj, isEmitAll = true, shouldStorePendingToSync = topic == Constants.CREATE_ORDER_TOPIC)
                }
            }
        }
    }

    fun uploadLocalOrder(myApp: MyApp) {
        scope.launch { UploadLocalOrderTask(myApp, this@SocketIoForegroundService).run() }
    }

    fun showCustomDialog(message: String, myApp: MyApp, isError: Boolean) {
        // Nothing is shown while no activity is current.
        val activity = myApp.currentActivity ?: return
        activity.runOnUiThread {
            dialogConnectionError?.dismiss()
            dialogConnectionError = AlertDialog.Builder(activity)
                .setTitle(if (isError) "Error" else "Info")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show()
        }
    }

    /** The order with its items, splits and payments, as the JSON the server takes. */
    fun prepareOrderObj(myApp: MyApp, orderId: Int): JSONObject? =
        loadOrderWithChildren(myApp, orderId)?.let { JSONObject(Gson().toJson(it)) }

    /**
     * Emits the event; with shouldStorePendingToSync the server's answer (the stored order) is
     * written back, which marks the local order uploaded and gives it and its rows the server's ids.
     * A refusal ({header, message}, shown from the socket_error event) leaves the order unsent.
     */
    fun emitEvent(event: String, jsObj: JSONObject, isEmitAll: Boolean, shouldStorePendingToSync: Boolean) {
        // The flag is put into the caller's own object before sending.
        jsObj.put("isEmitAll", isEmitAll)
        // With no socket nothing is sent, and the acknowledgement never runs.
        socket?.emit(event, arrayOf<Any>(jsObj), Ack { args ->
            if (shouldStorePendingToSync && args.isNotEmpty() && args[0] is JSONObject && !(args[0] as JSONObject).has("header")) {
                val stored = Gson().fromJson(args[0].toString(), Order::class.java)
                scope.launch {
                    // The stored order is found by unique_id; without a local match nothing
                    // changes.
                    val local = myApp.appDatabase.orderDao().viewByUniqueId(stored.unique_id) ?: return@launch
                    // Child rows get their server ids before the order row is updated and marked
                    // uploaded. SOCKET_ORDER_UPDATE goes out last, so screens reload only finished
                    // data.
                    loadOrderWithChildren(myApp, local._id)?.let { writeServerIds(myApp, it, stored) }
                    local.id = stored.id
                    local.i_uploaded_on_server = true
                    myApp.appDatabase.orderDao().update(local)
                    LocalBroadcastManager.getInstance(myApp).sendBroadcast(Intent(Constants.SOCKET_ORDER_UPDATE))
                }
            }
        })
    }
}
