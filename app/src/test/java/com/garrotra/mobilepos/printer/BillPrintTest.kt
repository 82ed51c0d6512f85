package com.garrotra.mobilepos.printer

import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.OrderItem
import com.garrotra.mobilepos.data.model.OrderPayment
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.printer.SignedInTill.rows
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.dashboard.Dashboard
import com.garrotra.mobilepos.ui.dashboard.FetchPrintSettingsCallback
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The bill of a paid collection order, reprinted from order history on each printer model, in
 * the business's print layout ("Bill", or the same sections as a "Custom Bill" sequence).
 */
@RunWith(RobolectricTestRunner::class)
class BillPrintTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
        const val LONG_NAME = "Slow Roasted Pork Belly with Bramley Apple and Cider Sauce"
    }

    @After fun plainRetrofit() { RetrofitClientInstance.retrofit = null }

    private val today = CommonFunctions.convertMsToDesiredFormat(System.currentTimeMillis(), "dd-MM-yyyy")

    /**
     * Signs in with the model and stores a paid collection order of 10768.28 (an item of a long
     * name at 10250.50, two teas, a service charge) for a walk-in with no customer record.
     */
    private fun till(model: String): MainActivity {
        val activity = SignedInTill.start(model)
        val app = MyApp.ourInstance
        app.findSetting("kitchen_total_visible")!!.value = "1"
        val now = CommonFunctions.convertMsToDesiredFormat(System.currentTimeMillis(), PHP_DATE_TIME_FORMAT_ZULU)
        runBlocking(Dispatchers.IO) {
            val db = app.appDatabase
            val id = db.orderDao().insert(Order(unique_id = "big-1", display_order_id = "777", order_status_id = "5", order_status = "Order Completed",
                order_type_id = "2", order_type = "Collection", customer_name = "Hana Kato", sub_total = 10255.5f, service_charge = 512.78f,
                total = 10768.28f, total_paid = 10768.28f, created_at = now, updated_at = now)).toInt()
            db.orderItemDao().insert(OrderItem(_order_id = id, product_id = "90", product_name = LONG_NAME, quantity = 1, price = 10250.5f, total = 10250.5f))
            db.orderItemDao().insert(OrderItem(_order_id = id, product_id = "91", product_name = "Tea", quantity = 2, price = 2.5f, total = 5f))
            db.orderPaymentDao().insert(OrderPayment(id = "p1", _order_id = id, payment_method_name = "Cash", amount = 10768.28f))
        }
        return activity
    }

    /**
     * Fetches the print settings as the dashboard does (the bill's layout named [layout]), then
     * reprints order 777 from order history; returns the paper.
     */
    private fun MainActivity.printBill(layout: String): String {
        val call = RetrofitClientInstance.retrofitInstance!!.create(InterfaceAPI::class.java).fetchPrintSetting()
        val settings = call.execute()
        settings.body()!!.forEach { if (it.name == "Bill") it.name = layout }
        FetchPrintSettingsCallback(Dashboard().apply { myApp = MyApp.ourInstance }).onResponse(call, settings)
        navController.navigate(R.id.orderHistory, bundleOf("isFRomOrderHistory" to true))
        val list = findViewById<RecyclerView>(R.id.rvCurrentTakeaway)
        assertTrue(StandIns.waitFor { list.adapter!!.itemCount > 0 })
        list.rows().first { "#777" in it.second }.first.performClick()
        ShadowLooper.idleMainLooper()
        val detail = SignedInTill.dialog()
        StandIns.waitFor(1_000) { false }
        detail.findViewById<View>(R.id.btnPrint).performClick()
        ShadowLooper.idleMainLooper()
        return SignedInTill.newPaper()
    }

    /**
     * The ticket was cut, holds the item's price and, read as the paper wraps it (spaces and line
     * ends left out, the price taken out of the name it splits), the given parts in this order.
     */
    private fun assertTicket(paper: String, vararg parts: String) {
        assertTrue(paper, paper.contains("== cut ==") && paper.replace(Regex("\\s+"), "").contains("10250.50"))
        val flat = paper.replace(Regex("\\s+"), "").replace("10250.50", "")
        var at = 0
        for (part in parts) {
            val found = flat.indexOf(part.replace(" ", ""), at)
            assertTrue("'$part' missing or out of order in\n$paper", found >= 0)
            at = found + part.replace(" ", "").length
        }
    }

    private val name = LONG_NAME
    private val customBill = arrayOf("777", "Date :$today", "Time :", "Qty Name", name, "2x Tea", "5.00", "SUB TOTAL 10255.50",
        "SERVICE CHARGE 512.78", "TOTAL 10768.28", "Payment Details:", "Cash Payment : 10768.28", "PAID", "Served By: Alice",
        "Receipt Date :$today", "Thank you for dining with us", "See you again soon")

    /** ZoneRich "88 h" through ZQPrinterSDK: the "Bill" layout, then the same as a "Custom Bill" sequence. */
    @Test
    fun zoneRichPrintsBillAndCustomBill() {
        val activity = till("ZQ 88 H")
        assertTicket(activity.printBill("Bill"), "The Garden Kitchen", "Order No: 777", "Date :$today", "Time :", "Order Type: Collection",
            "Qty Name", "1 $name", "2 Tea", "5.00", "Sub Total: 10255.50", "Service Charge: 512.78", "Total: 10768.28", "Payment Details:",
            "Cash Payment : 10768.28", "Served By: Alice", "Cust Name: Hana Kato", "Payment Status: PAID", "Receipt Date :$today",
            "Thank you for dining with us", "See you again soon")
        assertTicket(activity.printBill("Custom Bill"), *customBill, "Order No: 777")
    }

    /** Sunmi T2 through its print service: both layouts, whole and cut for an order with no customer record. */
    @Test
    fun sunmiPrintsBillAndCustomBill() {
        val activity = till("SUNMI T2")
        assertTicket(activity.printBill("Bill"), "The Garden Kitchen", "Hana Kato", "Order No: 777", "Date :$today", "Time :",
            "Order Type: Collection", "Qty Name", "1 $name", "2 Tea", "5.00", "SubTotal :10255.50", "Service charge :512.78",
            "Total : 10768.28", "Payment Details:", "Cash Payment : 10768.28", "Served By: Alice", "Cust Name:Hana Kato",
            "Payment Status: PAID", "Receipt Date :$today", "Thank you for dining with us", "See you again soon")
        assertTicket(activity.printBill("Custom Bill"), "Hana Kato", *customBill)
    }

    /** CS20 "pos-80" terminal printer: its rows follow the layout's sequence. */
    @Test
    fun cs20PrintsBillInSequence() {
        assertTicket(till("POS-80").printBill("Bill"), "Hana Kato", *customBill)
    }
}
