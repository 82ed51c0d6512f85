/*
 * Reprints one large order from order history and checks the printer output file. till() signs in
 * with a printer model and writes the order straight into Room. printBill() fetches the print
 * settings, can rename the Bill layout or force every print style to one size, and feeds them
 * through the dashboard's callback. It then taps through history and the detail dialog's print
 * button. assertTicket checks the order of fragments with whitespace removed, while assertLines
 * checks whole padded lines built by row.
 */
package com.garrotra.mobilepos.printer

import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.*
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.OrderItem
import com.garrotra.mobilepos.data.model.OrderPayment
import com.garrotra.mobilepos.model.PrintStructure
import com.garrotra.mobilepos.model.PrintStyle
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.dashboard.Dashboard
import com.garrotra.mobilepos.ui.dashboard.FetchPrintSettingsCallback
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.*

/** A bill above 10000.00 with a long item name, reprinted from order history on each printer model. */
@RunWith(RobolectricTestRunner::class)
class BillPrintTest {
    companion object {
        /**
         * The backend must be running before Robolectric creates the app for the first test.
         */
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
        const val LONG_NAME = "Slow Roasted Pork Belly with Bramley Apple and Cider Sauce"
    }

    // SignedInTill.start swaps in a main-thread Retrofit client; clearing it gives the next test
    // the app's own.
    @After fun plainRetrofit() { RetrofitClientInstance.retrofit = null }

    private val today = CommonFunctions.convertMsToDesiredFormat(System.currentTimeMillis(), "dd-MM-yyyy")

    /** Signed in with the model; a paid collection order of 10768.28 in Room, for a walk-in with no customer record. */
    private fun till(model: String): MainActivity {
        val activity = SignedInTill.start(model)
        val app = MyApp.ourInstance
        // Changed on the in-memory setting object; !! fails the test at once if the backend's
        // settings lack this key.
        app.findSetting("kitchen_total_visible")!!.value = "1"
        val now = CommonFunctions.convertMsToDesiredFormat(System.currentTimeMillis(), PHP_DATE_TIME_FORMAT_ZULU)
        runBlocking(Dispatchers.IO) {
            val db = app.appDatabase
            // The figures agree: 10250.50 + 2 x 2.50 = 10255.50 sub total, plus 512.78 service
            // charge = 10768.28, paid in full by the one cash payment; insert returns the row id
            // as a Long, used as _order_id below.
            val id = db.orderDao().insert(Order(unique_id = "big-1", display_order_id = "777", order_status_id = "5", order_status = "Order Completed",
                order_type_id = "2", order_type = "Collection", customer_name = "Hana Kato", sub_total = 10255.5f, service_charge = 512.78f,
                total = 10768.28f, total_paid = 10768.28f, created_at = now, updated_at = now)).toInt()
            // The name is longer than the 48 and 38 columns the layouts use, so it must wrap or be
            // cut, and the eight-character price leaves little room beside it.
            db.orderItemDao().insert(OrderItem(_order_id = id, product_id = "90", product_name = LONG_NAME, quantity = 1, price = 10250.5f, total = 10250.5f))
            db.orderItemDao().insert(OrderItem(_order_id = id, product_id = "91", product_name = "Tea", quantity = 2, price = 2.5f, total = 5f))
            db.orderPaymentDao().insert(OrderPayment(id = "p1", _order_id = id, payment_method_name = "Cash", amount = 10768.28f))
        }
        return activity
    }

    /** Print settings fetched as the dashboard does (the bill named [layout]); order 777 reprinted from history. */
    private fun MainActivity.printBill(layout: String, size: String? = null): String {
        val call = RetrofitClientInstance.retrofitInstance!!.create(InterfaceAPI::class.java).fetchPrintSetting()
        val settings = call.execute()
        // The backend's "Bill" entry is renamed, so passing "Custom Bill" delivers the same layout
        // data under that name.
        settings.body()!!.forEach { if (it.name == "Bill") it.name = layout }
        // With a size, reflection opens every PrintStructure field and sets size on each one that
        // holds a PrintStyle, in every fetched setting; fields of other types give null from the
        // as? cast and are skipped.
        if (size != null) PrintStructure::class.java.declaredFields.forEach { f ->
            f.isAccessible = true
            settings.body()!!.forEach { (f.get(it.print_structure) as? PrintStyle)?.size = size }
        }
        FetchPrintSettingsCallback(Dashboard().apply { myApp = MyApp.ourInstance }).onResponse(call, settings)
        navController.navigate(R.id.orderHistory, bundleOf("isFRomOrderHistory" to true))
        ShadowLooper.idleMainLooper()
        val list = screen().requireView().findViewById<RecyclerView>(R.id.rvCurrentTakeaway)
        // Orders load asynchronously; waitFor pumps the main looper until the list has rows.
        assertTrue(StandIns.waitFor { list.adapter!!.itemCount > 0 })
        // The row showing #777, the display order id, is tapped to open that order's detail
        // dialog.
        list.rows().first { "#777" in it.second }.first.performClick()
        ShadowLooper.idleMainLooper()
        val detail = SignedInTill.dialog()
        StandIns.waitFor(1_000) { false }
        detail.findViewById<View>(R.id.btnPrint).performClick()
        ShadowLooper.idleMainLooper()
        // Only text printed since the previous newPaper is returned, so each printBill in one test
        // sees just its own ticket.
        return SignedInTill.newPaper()
    }

    /** Cut, with the item's price, and the parts in this order as the paper wraps them (blanks and the splitting price left out). */
    private fun assertTicket(paper: String, vararg parts: String) {
        assertTrue(paper, paper.contains("== cut ==") && paper.replace(Regex("\\s+"), "").contains("10250.50"))
        // Whitespace is removed because the layouts pad and wrap differently; the price is checked
        // first and then removed, because it may sit between the wrapped halves of the name.
        val flat = paper.replace(Regex("\\s+"), "").replace("10250.50", "")
        var at = 0
        for (part in parts) {
            // Each part, stripped of spaces, is searched from the end of the previous match, so
            // "SUB TOTAL 10255.50" must come before "TOTAL 10768.28", and a part found only
            // earlier fails.
            val found = flat.indexOf(part.replace(" ", ""), at)
            assertTrue("'$part' missing or out of order in\n$paper", found >= 0)
            at = found + part.replace(" ", "").length
        }
    }

    /** CS20 "pos-80" terminal printer: its rows follow the layout's sequence. */
    @Test
    fun cs20PrintsBillInSequence() = assertTicket(till("POS-80").printBill("Bill"), "777", "Date :$today", "Qty Name", LONG_NAME, "2x Tea", "5.00", "SUB TOTAL 10255.50",
        "SERVICE CHARGE 512.78", "TOTAL 10768.28", "Cash Payment : 10768.28", "PAID", "Served By: Alice", "See you again soon")

    // Pads to exactly width columns: row("2x  Tea", "5.00", 48) is 7 characters, 37 spaces and 4
    // characters; a negative gap makes repeat throw.
    private fun row(left: String, right: String, width: Int) = left + " ".repeat(width - left.length - right.length) + right

    // Each expected line must equal a whole printed line, so padding and width matter here, unlike
    // in assertTicket.
    private fun assertLines(paper: String, vararg lines: String) = lines.forEach { assertTrue("'$it' in\n$paper", it in paper.lines()) }

    /** ZoneRich "88 h": the "Bill" layout; at normal size (48 columns) rows end at the edge, a long name goes on under itself. */
    @Test
    fun zoneRichPrintsBill() {
        val activity = till("ZQ 88 H")
        assertTicket(activity.printBill("Bill"), "The Garden Kitchen", "Order No: 777", "Order Type: Collection", "1 $LONG_NAME", "2 Tea",
            "5.00", "Sub Total: 10255.50", "Service Charge: 512.78", "Total: 10768.28", "Cash Payment : 10768.28", "Payment Status: PAID")
        assertLines(activity.printBill("Custom Bill", "normal"), row("1x  Slow Roasted Pork Belly with", "10250.50", 48),
            "    Bramley Apple and Cider Sauce", row("2x  Tea", "5.00", 48), row("SUB TOTAL", "10255.50", 48),
            row("SERVICE CHARGE", "512.78", 48), row("TOTAL", "10768.28", 48))
        // This layout prints each total as one label-and-amount text at the right edge, so row
        // gets an empty left side.
        assertLines(activity.printBill("Bill", "normal"), row("1 Slow Roasted Pork Belly with Bramley", "10250.50", 48),
            "   Apple and Cider Sauce", row("2 Tea", "5.00", 48), row("", "Sub Total: 10255.50", 48), row("", "Total: 10768.28", 48))
    }

    /** Sunmi T2: whole and cut with no customer record; at normal size (38 columns) no amount is split. */
    @Test
    fun sunmiPrintsBill() {
        val activity = till("SUNMI T2")
        assertTicket(activity.printBill("Bill"), "The Garden Kitchen", "Order No: 777", "Order Type: Collection", "1 $LONG_NAME", "2 Tea",
            "5.00", "SubTotal :10255.50", "Service charge :512.78", "Total : 10768.28", "Cash Payment : 10768.28", "Cust Name:Hana Kato",
            "Payment Status: PAID", "See you again soon")
        assertLines(activity.printBill("Custom Bill", "normal"), row(" 1x  Slow Roasted Pork", "10250.50", 38),
            "     Belly with Bramley", row(" 2x  Tea", "5.00", 38), row("SUB TOTAL", "10255.50", 38), row("TOTAL", "10768.28", 38))
        // Here the long name is cut to share a line with its price rather than wrapped; both rows
        // are 31 columns wide.
        assertLines(activity.printBill("Bill", "normal"), " 1 Slow Roasted Pork B 10250.50", row(" 2 Tea", "5.00", 31))
    }
}
