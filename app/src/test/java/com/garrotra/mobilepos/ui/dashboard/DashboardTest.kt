/*
 * Tests the dashboard and the order flows around it against the StandIns backend. The flows
 * covered are merging server orders into Room, building an order in NewOrder and uploading it,
 * push messages, and the rules for refreshing, deleting and merging orders. openDashboard signs a
 * till in through the API calls the screens make, records every activity controller in
 * openScreens, and returns the resumed Dashboard fragment. closeScreens tears those controllers
 * down after each test and clears the cached Retrofit client. localOrder seeds orders into Room,
 * and count counts child rows by their parent key.
 */
package com.garrotra.mobilepos.ui.dashboard

import android.os.Bundle
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.ui.new_order.NewOrder
import com.garrotra.mobilepos.ui.new_order.Till.rows
import com.garrotra.mobilepos.ui.new_order.Till.texts
import com.garrotra.mobilepos.ui.payment_module.PaymentTill
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import android.provider.Settings
import com.garrotra.mobilepos.R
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
import com.garrotra.mobilepos.service.MyOnlineFirebaseMessagingService
import com.garrotra.mobilepos.service.SingleOrderUploaderService
import com.garrotra.mobilepos.service.SocketIoForegroundService
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.format2Digit
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * This updated_at is shared by every seeded order. A server copy that keeps it is treated as
 * unchanged, while one with a later stamp counts as changed.
 */
const val OLD_STAMP = "2020-01-01T10:00:00.000000Z"

/**
 * Signs the till in the way the sign-in screens do (admin by one-time code, business, device
 * approval from the data file, data pull on the splash the till starts at, staff PIN) and opens
 * the dashboard.
 */
fun openDashboard(): Dashboard {
    val app = MyApp.ourInstance
    val prefs = app.myPreferences
    val api = RetrofitClientInstance.retrofitInstance!!.create(InterfaceAPI::class.java)
    val phone = "07700900123"
    // The first call, with the phone number only, makes the backend log a code. The second call,
    // with that code, returns the admin.
    api.checkSignIn(hashMap = hashMapOf<String, Any>("phone_number" to phone)).execute()
    val code = Regex("to $phone: your sign-in code is (\\d+)").findAll(StandIns.backendLog()).last().groupValues[1]
    val admin = api.checkSignIn(hashMap = hashMapOf<String, Any>("phone_number" to phone, "otp" to code)).execute().body()!!
    prefs.saveLoggedInAdmin(admin)
    // first throws NoSuchElementException when the list has no business with id "1".
    val business = api.fetchBusinessList().execute().body()!!.first { it.id == "1" }
    prefs.saveBusinessId(business.id)
    // The admin is saved again so that the stored copy carries the chosen business.
    prefs.saveLoggedInAdmin(admin.apply { selected_business = business })
    // ANDROID_ID is set before app.deviceId is read, so the device looked up is the approved one
    // from the data file.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "till-counter-01")
    prefs.saveRegisteredDevice(api.fetchAndValidateDevice(app.deviceId!!).execute().body())
    // The activity is launched only after the device is saved, so it starts at the staff login.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { openScreens += it }.get()
    assertTrue(StandIns.waitFor { activity.navController.currentDestination?.id == R.id.userLogin })
    val user = api.checkUserLogin(hashMapOf("username" to "Alice", "password" to "123", "mode" to "manual")).execute().body()!!
    // The permissions are stored as JSON in their own preference and then cleared from the user
    // before the user is saved.
    prefs.saveEposUserPermission(Gson().toJson(user.permissions))
    prefs.saveLoggedInUser(user.apply { permissions = null })
    prefs.saveOrderSyncMode("auto")
    // The dashboard is opened by navigation, and the staff login screen is not driven.
    activity.navController.navigate(R.id.dashboard)
    val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
    // The dashboard is the nav host's primary navigation fragment. It is polled until resumed, so
    // its start-up work has begun before the test goes on.
    assertTrue(StandIns.waitFor { (host.primaryNavigationFragment as? Dashboard)?.isResumed == true })
    return host.primaryNavigationFragment as Dashboard
}

/** Closed after each test, so that their receivers don't answer the next test's broadcasts. */
val openScreens = mutableListOf<ActivityController<*>>()

/**
 * RemoteMessage takes the bundle as its data, so the JSON string arrives under the key data.
 */
fun push(data: String) = RemoteMessage(Bundle().apply { putString("data", data) })

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    /** Once the app's own start-up request has built the Retrofit client, its answers go to the main thread. */
    @Before fun retrofitAnswersOnMainThread() {
        StandIns.waitFor { MyApp.ourInstance.myPreferences.getStripeMode() == "test" }
        StandIns.retrofitOnMainThread()
    }
    @After fun closeScreens() {
        // Each controller goes through pause, stop and destroy in lifecycle order before the list
        // is emptied.
        openScreens.forEach { it.pause().stop().destroy() }
        openScreens.clear()
        RetrofitClientInstance.retrofit = null
    }

    // These are getters, not stored values, so each use sees the current app and the current
    // Retrofit client, which closeScreens resets.
    private val app get() = MyApp.ourInstance
    private val db get() = app.appDatabase
    private val api get() = RetrofitClientInstance.retrofitInstance!!.create(InterfaceAPI::class.java)
    // These status ids are given to getLast5Orders to work out how many rows the dashboard's list
    // should hold.
    private val current = arrayListOf("1", "2", "3", "4", "6", "7")

    /** Rows of a child table that point at this parent row (_order_id or _order_item_id). */
    private fun count(table: String, parentId: Int): Int {
        // Addons and ingredients hang off an order item, while items, payments and splits hang off
        // an order. For example, count("OrderItemAddon", 7) counts the addons of item 7, and
        // count("OrderItem", 7) counts the items of order 7.
        val column = if (table.startsWith("OrderItem") && table != "OrderItem") "_order_item_id" else "_order_id"
        return db.count(table, column, parentId)
    }

    // The order is inserted into Room and the returned row id is kept in _id. paid defaults to
    // total, so a seeded order is fully paid unless told otherwise.
    private fun localOrder(uid: String, uploaded: Boolean = false, total: Float = 6.5f, paid: Float = total) =
        Order(unique_id = uid, order_status_id = "1", order_type_id = "2", sub_total = total, total = total,
            total_paid = paid, i_uploaded_on_server = uploaded, updated_at = OLD_STAMP, comment = "local")
            .also { it._id = db.orderDao().insert(it).toInt() }

    /** J7: the dashboard merges the server's orders with the local ones, lists them, shows totals, starts the socket. */
    @Test
    fun dashboardMergesServerOrdersListsThemAndStartsSocketService() {
        val offline = localOrder("j7-offline")
        // This payment of 6.5 uses method id "1", so the cash total below includes it.
        db.orderPaymentDao().insert(OrderPayment(_order_id = offline._id, payment_method_id = "1", amount = 6.5f, txn_id = "j7-cash"))
        val dashboard = openDashboard()
        // Fetched directly with an empty lastSyncTime, so the test knows which server orders to
        // expect in Room.
        val server = api.callUnSyncOrderApi("${StandIns.backendUrl}v1/orders/unsyncedOrders?businessId=1&lastSyncTime=&timezone=UTC").execute().body()!!
        // The merge runs in the background, so the test polls until every server order is stored
        // by its unique_id.
        assertTrue(StandIns.waitFor { server.all { db.orderDao().viewByUniqueId(it.unique_id) != null } })
        server.forEach {
            val local = db.orderDao().viewByUniqueId(it.unique_id)!!
            // A server order with no order_items list counts as having zero items.
            assertEquals(it.order_items?.size ?: 0, db.orderDao().orderWithItems(local._id)!!.orderItems!!.size)
        }
        assertEquals("local", db.orderDao().viewByUniqueId("j7-offline")!!.comment)
        val binding = dashboard.viewDataBinding!!
        assertTrue(StandIns.waitFor {
            // The expected row count comes from getLast5Orders for the same statuses, not from a
            // fixed number.
            binding.rvOrders.adapter!!.itemCount == db.orderDao().getLast5Orders(current, false).size
        })
        binding.constCash.performClick()
        // The cash total is the local 6.5 plus every server payment with method id "1". For
        // example, server payments of 3.0 and 2.5 on that method give 12.0, shown with the
        // currency symbol as format2Digit writes it.
        val cash = 6.5f + server.flatMap { it.order_payments ?: mutableListOf() }.filter { it.payment_method_id == "1" }.sumOf { it.amount.toDouble() }
        assertEquals(MyApp.currencySymbol + format2Digit(cash.toFloat()), binding.tvPound.text.toString())
        // nextStartedService hands out the earliest start not yet taken, so the socket service
        // must be the first service the app started here.
        assertEquals(SocketIoForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(StandIns.waitFor { app.printerStatus == 1 }) // the network printer answers, so it prints
    }

    /** J8: the New Order card opens NewOrder; products of a category and a sub-category make a new order, stored and uploaded. */
    @Test
    fun newOrderCardAddsProductsFromTheMenuAndUploadsTheOrder() {
        StandIns.registerSunmiPrintService()
        val dashboard = openDashboard()
        // The socket service is created and started by hand, and the test waits until its socket
        // reports connected.
        val socket = Robolectric.buildService(SocketIoForegroundService::class.java).create().startCommand(0, 1)
        assertTrue(StandIns.waitFor { socket.get().socket?.connected() == true })
        dashboard.viewDataBinding!!.cardView1.performClick()
        var started: Intent? = null
        // Each poll moves the main looper on by 600 ms of clock time, so an activity start posted
        // with a delay is reached too.
        assertTrue(StandIns.waitFor { ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); shadowOf(dashboard.requireActivity()).nextStartedActivity?.also { started = it } != null })
        // The activity is built from the captured intent, so NewOrder gets the extras the
        // dashboard put in it.
        val screen = Robolectric.buildActivity(NewOrder::class.java, started).setup().also { openScreens += it }.get()
        val products = screen.findViewById<RecyclerView>(R.id.rvProducts)
        // The sub-category name is matched with its two leading spaces. Product rows read "0 x"
        // before a tap and "1 x" after it.
        for ((category, product) in listOf("Starters" to "Garlic Bread  £4.50", "  Burgers" to "Classic Burger  £11.00")) {
            PaymentTill.clickRow(screen.findViewById(R.id.rvCategories), category)
            PaymentTill.clickRow(products, "0 x $product")
            assertTrue(StandIns.waitFor { "1 x $product" in products.rows().map { it.texts() } })
        }
        // The two prices add up: 4.50 + 11.00 = 15.50.
        assertTrue(StandIns.waitFor { screen.findViewById<TextView>(R.id.tvTotal).text == "Total: £15.50" })
        val order = db.orderDao().viewByUniqueId(screen.order.unique_id)!!
        assertEquals(listOf("Garlic Bread" to 4.5f, "Classic Burger" to 11f), db.orderDao().orderWithItems(order._id)!!.orderItems!!.map { it.orderItem!!.product_name to it.orderItem!!.total })
        // This takes every recorded service start and keeps only the uploader's. Exactly two are
        // expected, both for this order.
        val uploads = generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == SingleOrderUploaderService::class.java.name }.toList()
        assertEquals(listOf(order._id, order._id), uploads.map { it.getIntExtra("_order_id", 0) })
        // Only the last start is run. Its upload is done once every item has a server id.
        Robolectric.buildService(SingleOrderUploaderService::class.java, uploads.last()).create().startCommand(0, 1)
        assertTrue(StandIns.waitFor { db.orderDao().orderWithItems(order._id)!!.orderItems!!.all { it.orderItem!!.id != null } })
        // The order is read back from the backend to check the item names, in order, and the 15.5
        // total.
        val server = api.fetchOrder(order.unique_id).execute().body()!!
        assertEquals(listOf("Garlic Bread", "Classic Burger"), server.order_items!!.map { it.product_name })
        assertEquals(15.5f, server.total)
        socket.destroy()
    }

    /** J21: order, pay-by-link and message pushes reach the open dashboard, update the order and sound. */
    @Test
    fun pushesReachTheOpenDashboard() {
        // A local order with a total of 12 and nothing paid, for the pay-by-link push to settle.
        localOrder("j21-link", total = 12f, paid = 0f)
        openDashboard()
        // The order is uploaded straight to the backend, so the till only learns of it through the
        // push below. nanoTime keeps the unique ids new on every run.
        val other = api.uploadOrder(order = Order(unique_id = "j21-${System.nanoTime()}", order_status_id = "1", order_type_id = "2",
            total = 4f, order_items = arrayListOf(OrderItem(item_unique_id = "j21-item-${System.nanoTime()}", product_id = "5", quantity = 1)))).execute().body()!!
        val service = Robolectric.buildService(MyOnlineFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(push("""{"notification_for":"epos","notification_section":"orders","print":false,"order_id":${other.id}}"""))
        assertTrue(StandIns.waitFor { db.orderDao().viewByUniqueId(other.unique_id) != null })

        // Every media source gets empty media info, so the shadow MediaPlayer can prepare and
        // play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // initOrderSoundMP and mp are reached through reflection with isAccessible set to true.
        // The player is read afresh on each check.
        MyApp::class.java.getDeclaredMethod("initOrderSoundMP").apply { isAccessible = true }.invoke(app)
        val sound = { MyApp::class.java.getDeclaredField("mp").apply { isAccessible = true }.get(app) as MediaPlayer }
        // This push carries the local unique_id as order_id, not a server id.
        service.onMessageReceived(push("""{"order_id":"j21-link","amount":"12.00","status":"paid","transaction_id":"pi_j21","email":"","phone":"07700900456"}"""))
        // The pushed payment moves the order's status to "5" and its total_paid to 12.
        assertTrue(StandIns.waitFor { db.orderDao().viewByUniqueId("j21-link")!!.order_status_id == "5" })
        val paid = db.orderDao().viewByUniqueId("j21-link")!!
        assertEquals(12f, paid.total_paid)
        assertEquals("Pay By Link", db.orderDao().orderWithItems(paid._id)!!.orderPayments!!.single().payment_method_name)
        // The sequence ends at the first null, so this looks through every service started since
        // the last read.
        assertTrue(StandIns.waitFor { generateSequence { shadowOf(app).nextStartedService }.any { it.component!!.className == SingleOrderUploaderService::class.java.name } })
        assertTrue(sound().isPlaying)
        // The sound is stopped so the next check sees the message push start it again.
        app.stopOrderSound()
        service.onMessageReceived(push("""{"title":"Message","message":"Table 4 needs help","timestamp":"2025-01-01 12:00:00"}"""))
        assertTrue(sound().isPlaying)
        // Title and text of every dialog that is still showing, joined as "title: text".
        val shown = { ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.findViewById<TextView>(R.id.tvTitle)?.text.toString() + ": " + it.findViewById<TextView>(R.id.tvInfo)?.text } }
        assertTrue(StandIns.waitFor { "Message: Table 4 needs help" in shown() })
        service.onMessageReceived(push("""{"title":"Message","message":"No time stamp"}"""))
        // The condition never holds, so this only lets the given time pass before the next check.
        StandIns.waitFor(500) { false }
        // A message without a timestamp must not show a dialog.
        assertTrue(shown().none { it.endsWith("No time stamp") })
    }

    /** A push by the signed-in user is skipped; every other order push refreshes, one after another; a delete push removes the order with its children. */
    @Test
    fun orderPushRules() {
        openDashboard()
        // The seeded order appearing shows the dashboard's first merge is done before any push is
        // sent.
        assertTrue(StandIns.waitFor { db.orderDao().viewByUniqueId("seed-order-101") != null })
        // orders another till stores on the server
        fun upload(uid: String) = api.uploadOrder(order = Order(unique_id = uid, order_status_id = "1", total = 8f,
            order_splits = arrayListOf(OrderSplit(group_name = "A", total = 8f)),
            order_payments = mutableListOf(OrderPayment(payment_method_id = "1", amount = 8f, txn_id = "$uid-txn")),
            order_items = arrayListOf(OrderItem(item_unique_id = "$uid-item", product_id = "4", quantity = 1,
                order_item_addons = arrayListOf(OrderItemAddon(addon_id = "2", price = 1f, quantity = 1)),
                order_item_ingredients = arrayListOf(OrderItemIngredient(ingredient_id = "1", without = true)))))).execute().body()!!
        val service = Robolectric.buildService(MyOnlineFirebaseMessagingService::class.java).create().get()
        // Each uploaded order has one split, one payment and one item, and that item has one addon
        // and one ingredient. So every child table should hold exactly one row per parent.
        val x = upload("rule-x-${System.nanoTime()}")
        val y = upload("rule-y-${System.nanoTime()}")
        // x's push carries updater "1" and is skipped. y's push carries updater "2" and is stored.
        service.onMessageReceived(push("""{"notification_for":"epos","notification_section":"orders","print":false,"order_id":${x.id},"updater_id":"1"}"""))
        service.onMessageReceived(push("""{"notification_for":"epos","notification_section":"orders","print":false,"order_id":${y.id},"updater_id":"2"}"""))
        // The test waits for y's single item to carry its addon, since the children are written
        // after the order row.
        assertTrue(StandIns.waitFor { db.orderDao().viewByUniqueId(y.unique_id)?.let { db.orderDao().orderWithItems(it._id)!!.orderItems!!.singleOrNull()?.orderItemAddons?.size } == 1 })
        assertNull(db.orderDao().viewByUniqueId(x.unique_id))
        // pushes that come while a refresh runs are dropped; once it is over, the next one refreshes
        assertTrue(StandIns.waitFor { app.shallWeRefreshOrders })
        service.onMessageReceived(push("""{"notification_for":"epos","notification_section":"orders","print":false,"order_id":${x.id}}"""))
        // the order row is written first, then its children
        assertTrue(StandIns.waitFor { db.orderDao().viewByUniqueId(x.unique_id)?.let { count("OrderItemIngredient", db.orderDao().orderWithItems(it._id)!!.orderItems!!.singleOrNull()?.orderItem?._id ?: 0) } == 1 })

        val local = db.orderDao().viewByUniqueId(x.unique_id)!!
        val itemId = db.orderDao().orderWithItems(local._id)!!.orderItems!!.single().orderItem!!._id
        val children = listOf("OrderItem" to local._id, "OrderPayment" to local._id, "OrderSplit" to local._id,
            "OrderItemAddon" to itemId, "OrderItemIngredient" to itemId)
        // The table name is the assertion message, so a failing check says which child table is
        // wrong.
        children.forEach { (table, id) -> assertEquals(table, 1, count(table, id)) }
        assertTrue(StandIns.waitFor { app.shallWeRefreshOrders })
        // The delete push gives order_id as a string, unlike the order pushes above.
        service.onMessageReceived(push("""{"notification_for":"epos","notification_section":"order_delete","order_id":"${x.id}"}"""))
        assertTrue(StandIns.waitFor { db.orderDao().viewByUniqueId(x.unique_id) == null })
        // Every child row under x's order and x's item is gone as well.
        children.forEach { (table, id) -> assertEquals(table, 0, count(table, id)) }
        // the other order and its children stay
        val kept = db.orderDao().viewByUniqueId(y.unique_id)!!
        // y's order still has its one item, and that item still has its addon.
        assertEquals(1, db.orderDao().orderWithItems(kept._id)!!.orderItems!!.single().orderItemAddons!!.size)
    }

    /**
     * Merging server orders: a local order not yet uploaded keeps its data, an unchanged one is
     * skipped, a changed one is overwritten and its children become the server's.
     */
    @Test
    fun mergeRules() {
        val dashboard = openDashboard()
        assertTrue(StandIns.waitFor { db.orderDao().viewByUniqueId("seed-order-101") != null })
        // There are three local orders: one not uploaded, one uploaded that will come back
        // unchanged, and one uploaded that will come back changed. All of them carry OLD_STAMP and
        // the comment local.
        val notUploaded = localOrder("m-local", total = 10f)
        val unchanged = localOrder("m-same", uploaded = true, total = 5f)
        val changed = localOrder("m-changed", uploaded = true, total = 9f)
        // The changed order gets an old split and one item. The item has an addon the server
        // drops, an addon it keeps, and an ingredient it replaces.
        db.orderSplitDao().insert(OrderSplit(id = "m-split-old", _order_id = changed._id))
        val itemId = db.orderItemDao().insert(OrderItem(_order_id = changed._id, item_unique_id = "m-item", quantity = 1, sub_total = 9f)).toInt()
        db.orderItemAddonDao().insert(OrderItemAddon(id = "m-addon-old", _order_item_id = itemId, addon_id = "1", price = 2f, quantity = 1))
        db.orderItemAddonDao().insert(OrderItemAddon(id = "m-addon-keep", _order_item_id = itemId, addon_id = "2", price = 1f, quantity = 1))
        db.orderItemIngredientDao().insert(OrderItemIngredient(id = "m-ingr-old", _order_item_id = itemId, ingredient_id = "1"))

        // This builds the server's copy with _id 0, so it is not taken for a stored row. Its id is
        // "9" followed by the local _id, so _id 3 gives "93". It also sets the new total and paid
        // amount, a later updated_at unless one is given, and the comment server.
        fun copy(o: Order, total: Float, updatedAt: String = "2020-02-01T10:00:00.000000Z") = o.copy(_id = 0, id = "9${o._id}",
            total = total, total_paid = total, updated_at = updatedAt, comment = "server").apply { customer = Customer(id = "1", name = "Walk-in customer") }
        val serverChanged = copy(changed, 11f).apply {
            order_splits = arrayListOf(OrderSplit(id = "m-split-new", total = 11f))
            order_items = arrayListOf(OrderItem(id = "m-item-id", item_unique_id = "m-item", quantity = 2, sub_total = 9f,
                order_item_addons = arrayListOf(OrderItemAddon(id = "m-addon-keep", addon_id = "2", price = 1f, quantity = 1)),
                order_item_ingredients = arrayListOf(OrderItemIngredient(id = "m-ingr-new", ingredient_id = "3", price = 0.5f, quantity = 1))))
        }
        // m-local is not uploaded, so the server's 99 is ignored. m-same keeps OLD_STAMP, so it is
        // skipped. m-changed has a later stamp, so it is overwritten together with its children.
        dashboard.getLatestOrdersFromDatabase(listOf(copy(notUploaded, 99f), copy(unchanged, 5f, OLD_STAMP), serverChanged))
        // The order row is written first, its item's total last.
        assertTrue(StandIns.waitFor { db.orderDao().viewByUniqueId("m-changed")!!.let { db.orderDao().orderWithItems(it._id)!!.orderItems!!.singleOrNull()?.orderItem?.total == 12f } })

        assertEquals(10f, db.orderDao().viewByUniqueId("m-local")!!.total)
        assertEquals("local", db.orderDao().viewByUniqueId("m-local")!!.comment)
        assertEquals("local", db.orderDao().viewByUniqueId("m-same")!!.comment)
        val merged = db.orderDao().viewByUniqueId("m-changed")!!
        assertEquals("server", merged.comment)
        assertNull(db.orderSplitDao().view("m-split-old"))
        assertEquals(merged._id, db.orderSplitDao().view("m-split-new")!!._order_id)
        val item = db.orderDao().orderWithItems(merged._id)!!.orderItems!!.single()
        assertEquals(listOf("m-addon-keep"), item.orderItemAddons!!.map { it.id })
        assertEquals(listOf("m-ingr-new"), item.orderItemIngredients!!.map { it.id })
        assertEquals(2, item.orderItem!!.quantity)
        // The item total is recomputed from sub_total 9, plus quantity 2 times addon price 1, plus
        // quantity 2 times ingredient price 0.5, which is 12 in all.
        assertEquals(9f + 2 * 1f + 2 * 0.5f, item.orderItem!!.total)
    }
}
