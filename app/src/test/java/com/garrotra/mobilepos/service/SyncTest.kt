/*
 * Checks how orders move between the local Room database and the backend. It covers uploads
 * through the socket service and the single-order uploader, orders and deletions arriving from
 * other tills, server errors, and the merge rules for incoming copies. Each test builds its rows
 * straight through the DAOs, starts the service under Robolectric and polls with StandIns.waitFor,
 * since answers arrive on other threads and on the main looper. The Before step routes Retrofit
 * callbacks to the main looper once the app's client exists, and the After step drops that client.
 * Every upload test proves success by comparing local rows with the server's copy fetched by
 * unique id.
 */
package com.garrotra.mobilepos.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.count
import com.garrotra.mobilepos.data.model.Customer
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.OrderItem
import com.garrotra.mobilepos.data.model.OrderItemAddon
import com.garrotra.mobilepos.data.model.OrderItemIngredient
import com.garrotra.mobilepos.data.model.OrderPayment
import com.garrotra.mobilepos.data.model.OrderSplit
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.Constants
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.EPOS_ORDER_UPDATE
import com.garrotra.mobilepos.utils.OnCreateOrderSuccessListeners
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils._ORDER_ID
import com.google.gson.Gson
import io.socket.client.IO
import io.socket.engineio.client.transports.WebSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    companion object {
        /**
         * The backend process must be running before the first test creates the app.
         */
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    /** Once the app's own start-up request has built the Retrofit client, its answers go to the main thread. */
    @Before fun retrofitAnswersOnMainThread() {
        StandIns.waitFor { MyApp.ourInstance.myPreferences.getStripeMode() == "test" }
        StandIns.retrofitOnMainThread()
    }
    @After fun resetRetrofit() { RetrofitClientInstance.retrofit = null }

    /**
     * Getters rather than stored values, so each use sees the app and the Retrofit client current
     * at that moment, which the Before and After steps change.
     */
    private val app get() = MyApp.ourInstance
    private val db get() = app.appDatabase
    private val api get() = RetrofitClientInstance.retrofitInstance!!.create(InterfaceAPI::class.java)

    /** An order taken on this till while offline: a split, an item with an addon and an ingredient, a cash payment on the split. */
    private fun offlineOrder(uid: String): Int {
        // The amounts agree: price 7 plus the addon's 1 gives 8 for the item, split and order, of
        // which 3 is paid in cash; updated_at is now, so this order is newer than the server's
        // seeded ones.
        val orderId = db.orderDao().insert(Order(unique_id = uid, order_status_id = "1", order_type_id = "2", sub_total = 8f, total = 8f, total_paid = 3f,
            updated_at = CommonFunctions.convertMsToDesiredFormat(System.currentTimeMillis(), PHP_DATE_TIME_FORMAT_ZULU))).toInt()
        // Each insert returns the new local row id, which becomes the _order_id, _order_split_id
        // or _order_item_id of the rows after it.
        val splitId = db.orderSplitDao().insert(OrderSplit(_order_id = orderId, group_name = "Split 1", total = 8f)).toInt()
        val itemId = db.orderItemDao().insert(OrderItem(_order_id = orderId, _order_split_id = splitId, item_unique_id = "$uid-item",
            product_id = "4", quantity = 1, price = 7f, sub_total = 7f, total = 8f)).toInt()
        db.orderItemAddonDao().insert(OrderItemAddon(_order_item_id = itemId, addon_id = "2", price = 1f, quantity = 1, total = 1f))
        db.orderItemIngredientDao().insert(OrderItemIngredient(_order_item_id = itemId, ingredient_id = "1", without = true))
        // Tied to both the order and the split, so the write-back has to update its split
        // reference as well as its own id.
        db.orderPaymentDao().insert(OrderPayment(_order_id = orderId, _order_split_id = splitId, payment_method_id = "1", amount = 3f, txn_id = "$uid-txn"))
        return orderId
    }

    /**
     * Reads split ids as strings until the cursor runs out; use closes the cursor afterwards.
     */
    private fun splitIds(orderId: Int) = db.query("SELECT id FROM OrderSplit WHERE _order_id = ?", arrayOf<Any>(orderId))
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /** The local order and each of its rows carry the ids the server gave them. */
    private fun assertServerIdsWrittenBack(orderId: Int) {
        // view works on the local key and fetchOrder on unique_id; local.id is the column that
        // must end up holding the server's id.
        val local = db.orderDao().view(orderId)!!
        val server = api.fetchOrder(local.unique_id).execute().body()!!
        assertTrue(local.i_uploaded_on_server)
        assertEquals(server.id, local.id)
        // Compared as whole lists, so the number of splits has to match as well as the ids.
        assertEquals(server.order_splits!!.map { it.id }, splitIds(orderId))
        val children = db.orderDao().orderWithItems(orderId)!!
        val payment = children.orderPayments!!.single()
        assertEquals(server.order_payments!!.single().id, payment.id)
        // The payment's split reference must be the server's split id, not the local one it was
        // stored with.
        assertEquals(server.order_splits!!.single().id, payment.order_split_id)
        val item = children.orderItems!!.single()
        val serverItem = server.order_items!!.single()
        assertEquals(serverItem.id, item.orderItem!!.id)
        assertEquals(serverItem.order_item_addons!!.single().id, item.orderItemAddons!!.single().id)
        assertEquals(serverItem.order_item_ingredients!!.single().id, item.orderItemIngredients!!.single().id)
    }

    /** J22: the socket service uploads offline orders on connect, takes in other tills' orders and deletions, sends its own. */
    @Test
    fun socketServiceUploadsOfflineOrdersAndSyncsWithOtherTills() {
        val uid = "j22-${System.nanoTime()}"
        val orderId = offlineOrder(uid)
        // create and then startCommand run the service as the system would start it, with flags 0
        // and start id 1.
        val service = Robolectric.buildService(SocketIoForegroundService::class.java).create().startCommand(0, 1)
        // another till, on websocket from the start (no transport upgrade under its first events)
        val other = IO.socket(System.getProperty("mobilepos.socket.url"), IO.Options().apply { transports = arrayOf(WebSocket.NAME) }).connect()
        try {
            // The upload on connect gets 30 seconds rather than the default 15.
            assertTrue(StandIns.waitFor(30_000) { db.orderDao().view(orderId)!!.i_uploaded_on_server })
            assertServerIdsWrittenBack(orderId)
            // stored on the server before the offline order, which is newer
            assertNotNull(db.orderDao().viewByUniqueId("seed-order-101"))

            // The second client has to be connected before it emits its events.
            assertTrue(StandIns.waitFor { other.connected() })
            val theirs = "j22-other-${System.nanoTime()}"
            // Serialised with Gson into the JSON of the app's own Order model: one item, with its
            // own unique ids.
            other.emit(Constants.CREATE_ORDER_TOPIC, JSONObject(Gson().toJson(Order(unique_id = theirs, order_status_id = "1", total = 3f,
                order_items = arrayListOf(OrderItem(item_unique_id = "$theirs-item", product_id = "5", quantity = 1))))))
            // the order row is stored first, then its item
            assertTrue(StandIns.waitFor { db.orderDao().viewByUniqueId(theirs)?.let { db.count("OrderItem", "_order_id", it._id) } == 1 })
            // The deletion names the order only by unique_id.
            other.emit(Constants.DELETE_ORDER, JSONObject().put("unique_id", theirs).put("isDeleteFromRunningOrder", true))
            assertTrue(StandIns.waitFor { db.orderDao().viewByUniqueId(theirs) == null })

            val relayed = mutableListOf<String>()
            // The listener is in place before the app emits, so the relayed deletion cannot be
            // missed.
            other.on(Constants.DELETE_ORDER) { relayed += (it[0] as JSONObject).optString("unique_id") }
            // The offline order, uploaded above, is deleted through the app's socket path; the
            // server relays it to the other client and drops it, so fetchOrder then yields a null
            // body.
            app.emitDataInSocket(uid, Constants.DELETE_ORDER, false, false)
            assertTrue(StandIns.waitFor { uid in relayed })
            assertNull(api.fetchOrder(uid).execute().body())
        } finally {
            other.close()
            service.destroy()
        }
    }

    /** An event the socket server refuses comes back as its error, shown in a dialog; a refused order stays unsent. */
    @Test
    fun socketServerErrorIsShownInADialog() {
        // Left unuploaded, so the service tries to send it after connecting, and the server
        // refuses it.
        val refused = db.orderDao().insert(Order(order_status_id = "1")).toInt() // no unique_id
        // A running activity gives the error dialogs a screen to appear on.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = Robolectric.buildService(SocketIoForegroundService::class.java).create().startCommand(0, 1)
        try {
            // The emit below needs the service's socket to be connected.
            assertTrue(StandIns.waitFor { service.get().socket?.connected() == true })
            // An empty unique id makes the server refuse the deletion and return its error.
            app.emitDataInSocket("", Constants.DELETE_ORDER, false, false)
            assertTrue(StandIns.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
            val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
            assertTrue(message, message.contains("Order not deleted") && message.contains("unique_id is missing"))
            // the upload of the local orders after connecting
            assertTrue(StandIns.waitFor { ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.contains("Order not saved") })
            // Must stay false for the whole two seconds, so this step always takes about that
            // long.
            assertFalse(StandIns.waitFor(2_000) { db.orderDao().view(refused)!!.i_uploaded_on_server })
        } finally {
            service.destroy()
            screen.pause().stop().destroy()
        }
    }

    /** Collects the upload results that the uploader broadcasts, until the receiver is unregistered. */
    private fun uploadResultsInto(results: MutableList<Intent>): BroadcastReceiver = object : BroadcastReceiver() {
        // LocalBroadcastManager delivers on the main looper, which waitFor drives, so the list is
        // filled on that thread.
        override fun onReceive(context: Context, intent: Intent) { results += intent }
    }.also { LocalBroadcastManager.getInstance(app).registerReceiver(it, IntentFilter(EPOS_ORDER_UPDATE)) }

    /** J23: one order is uploaded over REST and the server's ids are written back to its rows. */
    @Test
    fun uploaderSendsOneOrderAndWritesServerIdsBack() {
        val orderId = offlineOrder("j23-${System.nanoTime()}")
        val results = mutableListOf<Intent>()
        val receiver = uploadResultsInto(results)
        // The local order id travels in the intent under _ORDER_ID.
        Robolectric.buildService(SingleOrderUploaderService::class.java, Intent().putExtra(_ORDER_ID, orderId)).create().startCommand(0, 1)
        assertTrue(StandIns.waitFor { results.isNotEmpty() })
        // The message extra is shown as the assertion text if result is false.
        assertTrue(results.single().getStringExtra("message"), results.single().getBooleanExtra("result", false))
        assertServerIdsWrittenBack(orderId)
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
    }

    /** J23: a refusal whose body is not JSON is reported as an error; an order the server saved without a customer gets its server id. */
    @Test
    fun uploaderReportsAnErrorPageAndTakesAnOrderWithoutCustomer() {
        val orderId = offlineOrder("j23-${System.nanoTime()}")
        val results = mutableListOf<Intent>()
        val receiver = uploadResultsInto(results)
        // Every request, the upload included, now gets a 400 with an HTML body that cannot be read
        // as an order.
        val server = StandIns.answerEveryRequest(400, "<html>Bad gateway</html>")
        try {
            Robolectric.buildService(SingleOrderUploaderService::class.java, Intent().putExtra(_ORDER_ID, orderId)).create().startCommand(0, 1)
            assertTrue(StandIns.waitFor { results.isNotEmpty() })
        } finally {
            // Stopped and unregistered in finally, so a failed wait leaves neither behind for
            // later tests.
            server.stop(0)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
        }
        assertFalse(results.single().getBooleanExtra("result", true))
        // The reported message is the status code with a fixed text; nothing from the HTML body
        // appears in it.
        assertEquals("400: Error occurred", results.single().getStringExtra("message"))

        // Second case: the upload callback is driven by hand with a reply that carries an id and
        // unique_id but no customer.
        val order = loadOrderWithChildren(app, orderId)!!
        val saved = mutableListOf<Order>()
        // onResponse gets the Call from uploadOrder together with a ready-made success response as
        // the server's reply.
        CreateUpdateOrderCallback(Robolectric.buildService(SingleOrderUploaderService::class.java).create().get(), order, orderId,
            object : OnCreateOrderSuccessListeners { override fun onDialogDismiss(order: Order) { saved += order } })
            .onResponse(api.uploadOrder(order = order), Response.success(Order(id = "j23-no-customer", unique_id = order.unique_id)))
        assertTrue(StandIns.waitFor { saved.isNotEmpty() })
        // The id from the reply is written to the local order's id column, and the order is marked
        // uploaded.
        assertEquals("j23-no-customer", db.orderDao().view(orderId)!!.id)
        assertTrue(db.orderDao().view(orderId)!!.i_uploaded_on_server)
    }

    /**
     * Orders from the socket: one not yet uploaded keeps its local data; an uploaded one takes the
     * server's copy and its children become the server's, without duplicates; a deleted order
     * goes with all its children.
     */
    @Test
    fun socketMergeAndDeleteRules() {
        // kept has never been uploaded; the second order is uploaded, with server id s1 and one
        // child of every kind.
        val kept = db.orderDao().insert(Order(unique_id = "s-local", total = 10f)).toInt()
        val orderId = db.orderDao().insert(Order(id = "s1", unique_id = "s-uploaded", total = 8f, i_uploaded_on_server = true)).toInt()
        db.orderSplitDao().insert(OrderSplit(id = "s-split-old", _order_id = orderId))
        val itemId = db.orderItemDao().insert(OrderItem(id = "s-item", _order_id = orderId, item_unique_id = "s-item-u", quantity = 1, sub_total = 8f)).toInt()
        db.orderItemAddonDao().insert(OrderItemAddon(id = "s-addon-old", _order_item_id = itemId, price = 2f, quantity = 1))
        db.orderItemIngredientDao().insert(OrderItemIngredient(id = "s-ingr-old", _order_item_id = itemId))
        db.orderPaymentDao().insert(OrderPayment(id = "s-pay", _order_id = orderId, payment_method_id = "1", amount = 8f, txn_id = "s-txn"))

        // Same unique id as kept with a higher total: an order not yet uploaded keeps its local
        // data, so kept stays at 10.
        app.updateOrderInDatabase(Order(id = "s0", unique_id = "s-local", total = 99f, customer = Customer(id = "1", name = "Walk-in customer")))
        // The uploaded order comes back with total 12, a new split and the same payment, and its
        // item at quantity 2 with a new addon and ingredient.
        app.updateOrderInDatabase(Order(id = "s1", unique_id = "s-uploaded", total = 12f, customer = Customer(id = "1", name = "Walk-in customer"),
            order_splits = arrayListOf(OrderSplit(id = "s-split-new")),
            order_payments = mutableListOf(OrderPayment(id = "s-pay", payment_method_id = "1", amount = 8f, txn_id = "s-txn")),
            order_items = arrayListOf(OrderItem(id = "s-item", item_unique_id = "s-item-u", quantity = 2, sub_total = 8f,
                order_item_addons = arrayListOf(OrderItemAddon(id = "s-addon-new", price = 1f, quantity = 1)),
                order_item_ingredients = arrayListOf(OrderItemIngredient(id = "s-ingr-new", price = 0.5f, quantity = 1))))))
        // The merge runs asynchronously; the total reaching 12 shows it has been applied.
        assertTrue(StandIns.waitFor { db.orderDao().view(orderId)!!.total == 12f })
        assertEquals(10f, db.orderDao().view(kept)!!.total)
        // The old split is replaced, not kept beside the new one.
        assertEquals(listOf("s-split-new"), splitIds(orderId))
        val children = db.orderDao().orderWithItems(orderId)!!
        assertEquals(listOf("s-pay"), children.orderPayments!!.map { it.id })
        val item = children.orderItems!!.single()
        // The existing item row is updated in place, so its local _id does not change.
        assertEquals(itemId, item.orderItem!!._id)
        assertEquals(listOf("s-addon-new"), item.orderItemAddons!!.map { it.id })
        assertEquals(listOf("s-ingr-new"), item.orderItemIngredients!!.map { it.id })
        // The item total is rebuilt from the server's figures: sub total 8 + 2 x addon 1 + 2 x
        // ingredient 0.5 = 11.
        assertEquals(8f + 2 * 1f + 2 * 0.5f, item.orderItem!!.total)

        app.deleteOrder("s-uploaded")
        // Deleted by unique id; the order row and every child down to addons and ingredients must
        // go.
        assertTrue(StandIns.waitFor { db.orderDao().view(orderId) == null })
        // Counted with raw SQL on the old keys, since the DAO view of a deleted order returns
        // null.
        assertEquals(0, db.count("OrderItem", "_order_id", orderId) + db.count("OrderPayment", "_order_id", orderId) + db.count("OrderSplit", "_order_id", orderId)
            + db.count("OrderItemAddon", "_order_item_id", itemId) + db.count("OrderItemIngredient", "_order_item_id", itemId))
        // Only the named order is removed.
        assertNotNull(db.orderDao().view(kept))
    }
}
