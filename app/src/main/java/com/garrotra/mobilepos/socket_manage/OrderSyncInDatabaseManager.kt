/*
 * Writes the server's copies of orders and tables into the local database and notifies screens
 * with SOCKET_ORDER_UPDATE after each write. storeOrderInDatabase runs storeOrder for each order
 * on an IO coroutine, optionally in one transaction. storeOrder upserts the order and then
 * rebuilds its child rows in a fixed order, so each child can find its parent's local id.
 * deleteOrder removes the same tree of rows. checkMultipleOrderForTable and openOrder decide which
 * order on a table the NewOrder screen opens.
 */
package com.garrotra.mobilepos.socket_manage

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.Table
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.new_order.NewOrder
import com.garrotra.mobilepos.utils.Constants
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stores the orders and tables that arrive from the socket server or a push in the local
 * database, and tells the open screens with SOCKET_ORDER_UPDATE.
 */
class OrderSyncInDatabaseManager {

    /**
     * Upserts each order with its splits, payments, items, addons and ingredients, matched by
     * their server ids. An order not yet uploaded keeps its local data.
     */
    fun storeOrderInDatabase(orders: List<Order?>, myApp: MyApp, passInTransaction: Boolean, done: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val db = myApp.appDatabase
            val store = {
                orders.filterNotNull().forEach { order -> storeOrder(order, myApp) }
            }
            try {
                // In a transaction, a failure in any order rolls back the whole batch, and the
                // exception is only printed. The broadcast and done() follow either way, with
                // done() on the main thread.
                if (passInTransaction) db.runInTransaction(store) else store()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            LocalBroadcastManager.getInstance(myApp).sendBroadcast(Intent(Constants.SOCKET_ORDER_UPDATE))
            withContext(Dispatchers.Main) { done() }
        }
    }

    private fun storeOrder(order: Order, myApp: MyApp) {
        val db = myApp.appDatabase
        val local = db.orderDao().viewByUniqueId(order.unique_id)
        // A local order not yet uploaded keeps its unsent edits, and the incoming copy is dropped.
        if (local != null && !local.i_uploaded_on_server) return
        order.customer?.let { customer ->
            val localCustomer = db.customerDao().view(customer.id)
            if (localCustomer == null) {
                customer._id = db.customerDao().insert(customer).toInt()
            } else {
                customer._id = localCustomer._id
                db.customerDao().update(customer)
            }
            order._customer_id = customer._id
            order.customer_name = customer.name
        }
        // Anything stored from the server counts as uploaded, so later server copies may overwrite
        // it.
        order.i_uploaded_on_server = true
        val orderId = if (local == null) {
            db.orderDao().insert(order).toInt()
        } else {
            order._id = local._id
            db.orderDao().update(order)
            local._id
        }
        // The local id is set on the order so the child rows below can use it.
        order._id = orderId

        val splitIds = ArrayList<String>()
        // Splits go first, so payments and items below can look up their local split ids.
        order.order_splits?.forEach { split ->
            splitIds.add(split.id)
            split._order_id = orderId
            // Matched by server id; 0 marks a new row, which is inserted.
            split._id = db.orderSplitDao().view(split.id)?._id ?: 0
            if (split._id == 0) split._id = db.orderSplitDao().insert(split).toInt() else db.orderSplitDao().update(split)
        }
        // Removes this order's splits that are not in the answer. If the server sends A and B and
        // the table holds A, B and C, then C is deleted.
        db.orderSplitDao().deleteOtherIdsButNotThis(orderId, splitIds)

        val paymentIds = ArrayList<String>()
        order.order_payments?.forEach { payment ->
            paymentIds.add(payment.id)
            payment._order_id = orderId
            db.orderSplitDao().view(payment.order_split_id)?.let { payment._order_split_id = it._id }
            // A payment with a known txn_id takes that row's _id before the insert; otherwise it
            // gets a new row id.
            db.orderPaymentDao().viewByTransactionId(payment.txn_id)?.let { payment._id = it._id }
            payment._id = db.orderPaymentDao().insert(payment).toInt()
        }
        db.orderPaymentDao().deleteOtherIdsButNotThis(orderId, paymentIds)

        order.order_items?.forEach { item ->
            item._order_id = orderId
            db.orderSplitDao().view(item.order_split_id)?.let { item._order_split_id = it._id }
            // Items are matched by item_unique_id, not by server id.
            val localItem = db.orderItemDao().viewByUniqueId(item.item_unique_id)
            if (localItem == null) {
                item._id = db.orderItemDao().insert(item).toInt()
            } else {
                item._id = localItem._id
                db.orderItemDao().update(item)
            }
            val addonIds = ArrayList<String>()
            var addonTotal = 0f
            item.order_item_addons?.forEach { addon ->
                addonIds.add(addon.id ?: "")
                addon._order_item_id = item._id
                // Totals are computed here rather than taken as sent. For example, price 1.5 and
                // quantity 2 give 3.0.
                addon.total = addon.price * addon.quantity
                addonTotal += addon.total
                db.orderItemAddonDao().view(addon.id)?.let { addon._id = it._id }
                if (addon._id == 0) addon._id = db.orderItemAddonDao().insert(addon).toInt() else db.orderItemAddonDao().update(addon)
            }
            db.orderItemAddonDao().deleteOtherIdsButNotThis(item._id, addonIds)
            var ingredientTotal = 0f
            // A null list leaves the item's stored ingredients alone and adds 0 to the total. A
            // present list replaces all of them.
            item.order_item_ingredients?.let { ingredients ->
                db.orderItemIngredientDao().deleteAll(item._id)
                ingredients.forEach { ingredient ->
                    ingredient._order_item_id = item._id
                    ingredient.total = ingredient.price * ingredient.quantity
                    ingredientTotal += ingredient.total
                    ingredient._id = db.orderItemIngredientDao().insert(ingredient).toInt()
                }
            }
            // Per-unit sums are multiplied by the item quantity. Addons summing 3.0 on an item of
            // quantity 2 store 6.0.
            db.orderItemDao().updateOrderItemTotal(item._id, addonTotal * item.quantity, ingredientTotal * item.quantity)
        }
    }

    fun storeTableInDatabase(table: Table, myApp: MyApp, done: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            // Only updates a table row; the broadcast is the same one used for orders.
            myApp.appDatabase.tableDao().update(table)
            LocalBroadcastManager.getInstance(myApp).sendBroadcast(Intent(Constants.SOCKET_ORDER_UPDATE))
            withContext(Dispatchers.Main) { done() }
        }
    }

    /** Deletes the order with its payments, splits, items, addons and ingredients. */
    fun deleteOrder(uniqueId: String, myApp: MyApp) {
        CoroutineScope(Dispatchers.IO).launch {
            val db = myApp.appDatabase
            db.orderDao().viewByUniqueId(uniqueId)?.let { order ->
                db.deleteOrderItems(order._id)
                db.orderPaymentDao().deleteAll(order._id)
                db.orderSplitDao().deleteAll(order._id)
                db.orderDao().delete(order)
            }
            LocalBroadcastManager.getInstance(myApp).sendBroadcast(Intent(Constants.SOCKET_ORDER_UPDATE))
        }
    }

    /**
     * Opens the order. When other open orders stand on the same table, the staff member picks
     * which one to open first.
     */
    fun checkMultipleOrderForTable(
        order: Order, activity: FragmentActivity, myApp: MyApp, progress: AlertDialog,
        fm: FragmentManager, destination: String
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            // An order without a table opens at once. The code list and false are passed to
            // getAllOrders as they stand, and the tapped order is excluded by unique_id.
            val others = if (order.table_id.isNullOrEmpty()) emptyList() else
                myApp.appDatabase.orderDao().getAllOrders(arrayListOf("1", "2", "3", "4", "6", "7"), false)
                    .filter { it.table_id == order.table_id && it.unique_id != order.unique_id }
            withContext(Dispatchers.Main) {
                progress.dismiss()
                if (others.isEmpty()) {
                    openOrder(activity, order)
                } else {
                    // The tapped order is listed first. Each row shows display_order_id, or the
                    // local _id when that is null, then the customer name; order 12 with no name
                    // reads "#12  ".
                    val choices = (listOf(order) + others)
                    AlertDialog.Builder(activity)
                        .setTitle("Orders on this table")
                        .setItems(choices.map { "#${it.display_order_id ?: it._id}  ${it.customer_name ?: ""}" }.toTypedArray()) { _, which ->
                            openOrder(activity, choices[which])
                        }
                        .show()
                }
            }
        }
    }

    private fun openOrder(activity: FragmentActivity, order: Order) {
        val intent = Intent(activity, NewOrder::class.java)
        // The whole order is passed to NewOrder as Gson JSON under order_object.
        intent.putExtra("order_object", Gson().toJson(order))
        activity.startActivity(intent)
    }
}
