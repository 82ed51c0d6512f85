/*
 * Runs a one-shot upload of a locally stored order. onStartCommand loads the order with all its
 * child rows on an IO coroutine and sends it with uploadOrder.
 * updateSplitAndPaymentOrderIdsWithOnlineOrderIds and orderUpdateError are the public entry points
 * for the outcome of that call. Both outcomes can end in publishResult, which broadcasts and stops
 * the service. The two top-level functions are shared with SocketIoForegroundService, which builds
 * orders and writes their server ids back the same way over the socket.
 */
package com.garrotra.mobilepos.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.EPOS_ORDER_UPDATE
import com.garrotra.mobilepos.utils.OnCreateOrderSuccessListeners
import com.garrotra.mobilepos.utils._ORDER_ID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Uploads one order, given by its local "_order_id", over REST. CreateUpdateOrderCallback writes
 * the server's ids back; the result goes out as an EPOS_ORDER_UPDATE broadcast.
 */
class SingleOrderUploaderService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra gives id 0, which goes to the lookup like any other id. When
        // no order comes back, the failure is broadcast and the service stops.
        val orderId = intent?.getIntExtra(_ORDER_ID, 0) ?: 0
        // Database reads run on an IO coroutine, off the main thread that onStartCommand is called
        // on.
        CoroutineScope(Dispatchers.IO).launch {
            val order = loadOrderWithChildren(MyApp.ourInstance, orderId)
            if (order == null) {
                publishResult(false, "Order not found")
                return@launch
            }
            RetrofitClientInstance.retrofitInstance!!.create(InterfaceAPI::class.java)
                .uploadOrder(order_id = order.id ?: "", send_push = "1", order = order)
                .enqueue(CreateUpdateOrderCallback(this@SingleOrderUploaderService, order, orderId,
                    object : OnCreateOrderSuccessListeners {
                        override fun onDialogDismiss(order: Order) {
                            // The follow-up runs on its own IO coroutine with a null argument,
                            // independent of the thread that calls onDialogDismiss.
                            CoroutineScope(Dispatchers.IO).launch { fetchOrderOfflineCompletion(null) }
                        }
                    }))
        }
        // START_NOT_STICKY means that if the process dies mid-upload, the service is not
        // restarted. The order is only sent again when the service is started anew.
        return START_NOT_STICKY
    }

    /**
     * Gives the local splits, payments and items of the order the server's ids (writeServerIds),
     * then stores the order, marked uploaded.
     */
    fun updateSplitAndPaymentOrderIdsWithOnlineOrderIds(orderId: Int, order: Order, response: Order, done: () -> Unit) {
        // Server ids are written to the child rows before the order row is stored. done() runs on
        // the calling thread once both writes return.
        writeServerIds(MyApp.ourInstance, order, response)
        MyApp.ourInstance.appDatabase.orderDao().update(order)
        done()
    }

    fun orderUpdateError(message: String, code: Int, order: Order) {
        // For code 422 and message "Invalid order", the broadcast message reads "422: Invalid
        // order".
        publishResult(false, "$code: $message")
    }

    fun publishResult(success: Boolean, message: String) {
        // Listeners read "result" as a Boolean and "message" as a String under EPOS_ORDER_UPDATE.
        // The service stops after every result, success or not.
        val intent = Intent(EPOS_ORDER_UPDATE)
        intent.putExtra("result", success)
        intent.putExtra("message", message)
        LocalBroadcastManager.getInstance(MyApp.ourInstance).sendBroadcast(intent)
        stopSelf()
    }
}

/** The order with its items (with addons and ingredients), splits and payments, from the database. */
internal fun loadOrderWithChildren(myApp: MyApp, orderId: Int): Order? {
    val db = myApp.appDatabase
    // Returns null when the order row is missing, and then no child list is loaded.
    val order = db.orderDao().view(orderId) ?: return null
    val withItems = db.orderDao().orderWithItems(orderId)
    // Entries without an orderItem are dropped. Null addon or ingredient lists become empty lists,
    // so callers can iterate them.
    order.order_items = ArrayList(withItems?.orderItems?.mapNotNull { child ->
        child.orderItem?.apply {
            order_item_addons = ArrayList(child.orderItemAddons ?: listOf())
            order_item_ingredients = ArrayList(child.orderItemIngredients ?: listOf())
        }
    } ?: listOf())
    // Unlike items, payments stay null when no joined row comes back.
    order.order_payments = withItems?.orderPayments?.toMutableList()
    order.order_splits = ArrayList(db.orderSplitDao().list(orderId))
    // A customer id of 0 means no customer, and the lookup is skipped.
    order.customer = if (order._customer_id != 0) db.customerDao().view(order._customer_id) else null
    return order
}

/**
 * Gives the local rows of the order (splits, payments, items with their addons and ingredients)
 * the ids the server gave them. The server's answer carries each row's local _id back, which
 * pairs the rows.
 */
internal fun writeServerIds(myApp: MyApp, order: Order, response: Order) {
    val db = myApp.appDatabase
    // Rows with no match in the answer keep their current ids and are not written.
    order.order_splits?.forEach { split ->
        response.order_splits?.find { it._id == split._id }?.let { split.id = it.id; db.orderSplitDao().update(split) }
    }
    // Besides its own server id, each payment takes the order's server id and the server's split
    // id, and is written with insert.
    order.order_payments?.forEach { payment ->
        response.order_payments?.find { it._id == payment._id }?.let {
            payment.id = it.id
            payment.order_id = response.id
            payment.order_split_id = it.order_split_id
            db.orderPaymentDao().insert(payment)
        }
    }
    order.order_items?.forEach { item ->
        val sent = response.order_items?.find { it._id == item._id } ?: return@forEach
        item.id = sent.id
        item.order_id = response.id
        item.order_split_id = sent.order_split_id
        db.orderItemDao().update(item)
        item.order_item_addons?.forEach { addon ->
            sent.order_item_addons?.find { it._id == addon._id }?.let { addon.id = it.id; db.orderItemAddonDao().update(addon) }
        }
        // Ingredients also take the order's server id; addons take only their own.
        item.order_item_ingredients?.forEach { ingredient ->
            sent.order_item_ingredients?.find { it._id == ingredient._id }?.let {
                ingredient.id = it.id
                ingredient.order_id = response.id
                db.orderItemIngredientDao().update(ingredient)
            }
        }
    }
}
