/*
 * Exercises the order history screen on both its tabs, starting each test from a freshly restarted
 * backend and clearing the shared Retrofit instance afterwards. openAndPull opens the screen with
 * the tab flag in its arguments, then invokes the swipe layout's refresh listener and waits for
 * orders to appear. The tests read order numbers and dialog rows from the lists, then act on
 * orders through their detail dialogs. Started services and activities are drained from the
 * Robolectric shadows to see what the screen launched, and uploads are run by hand so their effect
 * shows on the server. Local broadcasts stand for push messages.
 */
package com.garrotra.mobilepos.ui.order_history

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.count
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.service.SingleOrderUploaderService
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.SignedInTill
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.new_order.NewOrder
import com.garrotra.mobilepos.ui.row
import com.garrotra.mobilepos.utils.EPOS_NEW_ORDER
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** J19: order history. Each test starts from the data file's orders on the server. */
@RunWith(RobolectricTestRunner::class)
class OrderHistoryTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()

        /** Opens order history on one tab and pulls the orders from the server, as a swipe does. */
        fun openAndPull(history: Boolean): MainActivity {
            // The bundle key is spelled as the screen reads it; true opens the History tab, false
            // the Current tab.
            val activity = SignedInTill.open(R.id.orderHistory, bundleOf("isFRomOrderHistory" to history))
            val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            // History is checked through the takeaway list and Current through the tables list,
            // because those are the lists each tab fills in the data.
            assertTrue(StandIns.waitFor { activity.numbers(if (history) R.id.rvCurrentTakeaway else R.id.rvCurrentTables).isNotEmpty() })
            return activity
        }

        /**
         * Reads each adapter position's tvOrderNumber, for example "#102".
         */
        fun MainActivity.numbers(list: Int) = findViewById<RecyclerView>(list).let { rv ->
            (0 until rv.adapter!!.itemCount).map { rv.row(it).findViewById<TextView>(R.id.tvOrderNumber).text.toString() }
        }

        /** Taps the first order of a list; returns the latest dialog. */
        fun MainActivity.tapFirst(list: Int): Dialog? {
            // Idling the main looper lets the dialog opened by the tap become the latest before it
            // is returned.
            findViewById<RecyclerView>(list).row(0).performClick()
            ShadowLooper.idleMainLooper()
            return ShadowDialog.getLatestDialog()
        }

        fun Dialog.texts(list: Int, text: Int) = findViewById<RecyclerView>(list).let { rv ->
            (0 until rv.adapter!!.itemCount).map { rv.row(it).findViewById<TextView>(text).text.toString() }
        }
    }

    @After fun plainRetrofit() { RetrofitClientInstance.retrofit = null }

    @Before fun freshBackend() = StandIns.restartBackend()

    /** The uploads the screen started (other started services are printers' bindings). */
    private fun uploads(activity: MainActivity) = generateSequence { shadowOf(activity).nextStartedService }
        .filter { it.component?.className == SingleOrderUploaderService::class.java.name }.toList()

    private fun serverOrder(id: String) =
        RetrofitClientInstance.retrofitInstance!!.create(InterfaceAPI::class.java).fetchOrder(id).execute().body()!!

    /** J19: history listed from the server; an order's detail; reprint; cancel uploaded. */
    @Test
    fun detailReprintAndCancel() {
        val activity = openAndPull(true)
        // In the data, History shows #102 as takeaway and #103 as delivery, with no table orders.
        assertEquals(listOf("#102"), activity.numbers(R.id.rvCurrentTakeaway))
        assertEquals(listOf("#103"), activity.numbers(R.id.rvCurrentDelivery))
        assertEquals(listOf<String>(), activity.numbers(R.id.rvCurrentTables))

        val detail = activity.tapFirst(R.id.rvCurrentTakeaway)!!
        // The detail's items load asynchronously, so the count is polled before the names are
        // read.
        assertTrue(StandIns.waitFor { detail.texts(R.id.rvCartSelectedItems, R.id.tvItemName).size == 2 })
        // Sorted so the check doesn't depend on the order in which items are stored.
        assertEquals(listOf("1 x Fish and Chips", "1 x Soup of the Day"), detail.texts(R.id.rvCartSelectedItems, R.id.tvItemName).sorted())
        assertEquals(listOf("Cash"), detail.texts(R.id.rvPaidVia, R.id.tvPaymentName))
        assertTrue(detail.findViewById<TextView>(R.id.tvCartTotal).text.endsWith("19.45"))
        assertEquals("Order Completed", detail.findViewById<TextView>(R.id.tvOrderStatus).text)

        val printed = StandIns.printerOut.readText().length
        detail.findViewById<View>(R.id.btnPrint).performClick()
        var slip = ""
        assertTrue(StandIns.waitFor { slip = StandIns.printerOut.readText().drop(printed); "== cut ==" in slip })
        // A partial item name is matched, so the check holds whether the slip wraps or cuts the
        // long name.
        assertTrue(slip, slip.contains("Order Type: Collection") && slip.contains("Soup of th") && slip.contains("Cash Payment"))

        detail.findViewById<View>(R.id.btnCancel).performClick()
        // Confirming the dialog that the cancel button opens is what starts the upload.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick()
        var upload = listOf<android.content.Intent>()
        // Since uploads drains the queue, the intents found are captured inside the wait rather
        // than read again afterwards.
        assertTrue(StandIns.waitFor { uploads(activity).also { upload = it }.isNotEmpty() })
        // Robolectric records started services without running them, so the captured intent is run
        // here to send the cancellation.
        Robolectric.buildService(SingleOrderUploaderService::class.java, upload.single()).create().startCommand(0, 1)
        // The server is polled until the upload lands, then its status id is read as "10" and its
        // status text as "Order Rejected".
        assertTrue(StandIns.waitFor { serverOrder("102").order_status_id == "10" })
        assertEquals("Order Rejected", serverOrder("102").order_status)
        assertFalse(detail.isShowing)
    }

    /** With the History tab active, a load for the Current tab that finishes last leaves the history rows. */
    @Test
    fun aLoadForTheTabNoLongerShownLeavesTheActiveTabsRows() {
        val activity = openAndPull(true)
        val history = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as OrderHistory
        // false requests the Current tab's orders while the History tab is the one shown.
        history.getLatestOrdersFromDatabase(false)
        // The wait ends when no child coroutine is left under the fragment's lifecycle scope, so
        // the stale load has finished.
        assertTrue(StandIns.waitFor { history.lifecycleScope.coroutineContext.job.children.none() })
        assertEquals(listOf("#102"), activity.numbers(R.id.rvCurrentTakeaway))
        assertEquals(listOf("#103"), activity.numbers(R.id.rvCurrentDelivery))
        assertEquals(listOf<String>(), activity.numbers(R.id.rvCurrentTables))
    }

    /** A cancelled order's detail only closes: nothing is uploaded. */
    @Test
    fun cancelledOrderOnlyCloses() {
        val activity = openAndPull(true)
        // The first delivery order is #103, which the server already holds with status id "10".
        val detail = activity.tapFirst(R.id.rvCurrentDelivery)!!
        val close = detail.findViewById<TextView>(R.id.btnCancel)
        assertEquals("Close", close.text)
        close.performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(detail.isShowing)
        // No upload service was started by closing the detail.
        assertEquals(listOf<android.content.Intent>(), uploads(activity))
        assertEquals("10", serverOrder("103").order_status_id)
    }

    /** Current orders: a dine-in order opens in NewOrder, unless its table is locked (busy). */
    @Test
    fun currentDineInOrderOpensUnlessItsTableIsBusy() {
        val activity = openAndPull(false)
        assertEquals(listOf("#101"), activity.numbers(R.id.rvCurrentTables))
        activity.tapFirst(R.id.rvCurrentTables)
        var started: android.content.Intent? = null
        // Reading the started activity consumes it, so the later null check sees only what the
        // second tap started.
        assertTrue(StandIns.waitFor { shadowOf(activity).nextStartedActivity?.also { started = it } != null })
        assertEquals(NewOrder::class.java.name, started!!.component!!.className)
        // The extra holds the order as JSON, which includes its unique id.
        assertTrue(started!!.getStringExtra("order_object")!!.contains("seed-order-101"))

        val db = MyApp.ourInstance.appDatabase
        // Room rejects queries on the main thread by default, so the table is locked inside
        // runBlocking on the IO dispatcher.
        runBlocking(Dispatchers.IO) { db.tableDao().update(db.tableDao().view("1")!!.copy(locked = true)) }
        // Keeping the previous dialog lets the wait tell when the busy-table dialog has replaced
        // it.
        val before = ShadowDialog.getLatestDialog()
        activity.tapFirst(R.id.rvCurrentTables)
        assertTrue(StandIns.waitFor { ShadowDialog.getLatestDialog() !== before })
        // The info text starts with table id "1" followed by a space, so a different id such as
        // "10" wouldn't match.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvInfo).text.startsWith("1 "))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /** A delete push removes the order with its items and their addons; the next order push is still heard. */
    @Test
    fun deletePushRemovesTheOrderAndLaterPushesStillArrive() {
        val activity = openAndPull(false)
        val db = MyApp.ourInstance.appDatabase
        val local = db.orderDao().viewByUniqueId("seed-order-101")!!
        val items = db.orderDao().orderWithItems(local._id)!!.orderItems!!.map { it.orderItem!!._id }
        fun push(vararg extras: Pair<String, String>) = LocalBroadcastManager.getInstance(activity).sendBroadcast(
            Intent(EPOS_NEW_ORDER).putExtra("refresh", true).apply { extras.forEach { putExtra(it.first, it.second) } })
        // order_id is the server id "101", while the local row is looked up by its unique id.
        push("notification_section" to "order_delete", "order_id" to "101")
        assertTrue(StandIns.waitFor { activity.numbers(R.id.rvCurrentTables).isEmpty() })
        assertNull(db.orderDao().viewByUniqueId("seed-order-101"))
        // Counts the rows left in the named table for each former item id and sums them over all
        // items.
        val left = { table: String -> items.sumOf { db.count(table, "_order_item_id", it) } }
        assertEquals(listOf(0, 0), listOf(left("OrderItemAddon"), left("OrderItemIngredient")))
        assertEquals(0, db.count("OrderItem", "_order_id", local._id))

        // The new order is created straight on the server, and the id it returns is what the later
        // push refers to.
        val other = RetrofitClientInstance.retrofitInstance!!.create(InterfaceAPI::class.java).uploadOrder(order = Order(unique_id = "pushed-after-delete",
            order_status_id = "1", order_type_id = "1", order_type = "Dine In", table_id = "2")).execute().body()!!
        push("notification_section" to "orders", "order_id" to other.id!!)
        // The pushed order only arrives in Room if the receiver is still listening after the
        // delete push.
        assertTrue(StandIns.waitFor { db.orderDao().viewByUniqueId("pushed-after-delete") != null })
    }
}
