/*
 * Drives the order screen through Robolectric the way a cashier would, then checks both what is
 * shown and what Room and the printer output end up holding. Before every test, Till.setUp
 * re-seeds preferences, print settings, the catalogue and the merged orders, so each test starts
 * from the same stored orders. Till.open starts NewOrder on a stored order and waits until its
 * title is filled. The tests then click views, fetch whatever dialog is now latest and poll with
 * StandIns.waitFor until asynchronous work settles, reading results back through Till.order.
 * Printer checks record the output length before acting, so that only the new ticket is searched.
 */
package com.garrotra.mobilepos.ui.new_order

import android.app.Activity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.new_order.Till.rows
import com.garrotra.mobilepos.ui.new_order.Till.texts
import com.garrotra.mobilepos.ui.new_order.Till.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J8, J9, J10, J14, J15: the order screen, as a user works it. */
@RunWith(RobolectricTestRunner::class)
class NewOrderTest {
    companion object {
        /**
         * Runs once for the whole class, before any test and before the per-test setUp that relies
         * on it.
         */
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()

        /**
         * Reads a view's text by id, failing with a null pointer if the activity has no such view.
         */
        fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

        /** Cash through the amount dialog; the done dialog's message is returned and closed. */
        fun payCash(screen: NewOrder, received: String): String {
            screen.findViewById<android.view.View>(R.id.btnCash).performClick()
            val ask = Till.dialog()
            ask.view<EditText>(R.id.etEnterPassword).setText(received)
            ask.view<TextView>(R.id.btnConfirm).performClick()
            // The amount dialog is still the latest dialog just after the confirm click. The wait
            // holds only once a different dialog carrying tvMessage is on top, so the message is
            // read from the done dialog.
            assertTrue(StandIns.waitFor { Till.dialog() != ask && Till.dialog().findViewById<TextView>(R.id.tvMessage) != null })
            val done = Till.dialog()
            val message = done.view<TextView>(R.id.tvMessage).text.toString()
            // Closing the done dialog lets a second payCash call on the same screen start from the
            // cash button again.
            done.view<android.view.View>(R.id.ivPaymentClose).performClick()
            return message
        }
    }

    private lateinit var app: MyApp

    @Before fun till() {
        // Re-seeding before each test undoes the orders, payments and statuses changed by the
        // previous test.
        app = Till.setUp()
    }

    @Test
    fun j8OpenOrderShowsItemsTotalsAndPayments() {
        val screen = Till.open("seed-order-102").get()
        // rows() lays the list out first, so the children counted are the rendered rows; texts()
        // joins each row's text views with spaces.
        val items = screen.findViewById<RecyclerView>(R.id.rvCartItems).rows().map { it.texts() }
        assertEquals(2, items.size)
        assertTrue(items[0], items[0].contains("1 x Fish and Chips") && items[0].contains("£13.50"))
        assertEquals("Sub total: £19.45", text(screen, R.id.tvSubTotal))
        assertEquals("Total: £19.45", text(screen, R.id.tvTotal))
        assertEquals("Paid: £19.45", text(screen, R.id.tvPaid))
        val payments = screen.findViewById<RecyclerView>(R.id.rvPayments).rows().map { it.texts() }
        assertEquals(1, payments.size)
        assertTrue(payments[0], payments[0].contains("Cash") && payments[0].contains("£19.45"))
        // No order: a new, empty one.
        val fresh = Till.open(null).get()
        assertEquals("New Order", text(fresh, R.id.tvOrderTitle))
        assertEquals(0, fresh.findViewById<RecyclerView>(R.id.rvCartItems).rows().size)
    }

    @Test
    fun j9EditCartLineSavesLineAndOrderTotals() {
        val screen = Till.open("seed-order-101").get()
        screen.findViewById<RecyclerView>(R.id.rvCartItems).rows()[0].performClick()
        val editor = Till.dialog()
        val addons = editor.view<RecyclerView>(R.id.rvEditProducts)
        // The addon list is filled asynchronously after the editor opens, so the test waits for
        // its single group before clicking into it.
        assertTrue(StandIns.waitFor { addons.adapter!!.itemCount == 1 })
        // One of the two burgers is edited: Bacon besides the Cheese, extra onion, no pickles.
        editor.view<android.view.View>(R.id.ivCartMinus).performClick()
        // Clicking the header expands the group, so its CheckBox children exist to be searched by
        // label.
        addons.rows()[0].findViewById<android.view.View>(R.id.llAddonHeader).performClick()
        addons.rows()[0].findViewById<android.view.ViewGroup>(R.id.llAddonChildren).let { children ->
            (0 until children.childCount).map { children.getChildAt(it) as CheckBox }.first { it.text.startsWith("Bacon") }.performClick()
        }
        editor.view<android.view.View>(R.id.llIngredientsSelect).performClick()
        val ingredients = editor.view<RecyclerView>(R.id.rvIngredients).rows()
        // Each plus adds one more of the first ingredient; the price in the comment above counts
        // two of them.
        repeat(2) { ingredients[0].findViewById<android.view.View>(R.id.ivIngredientPlus).performClick() }
        editor.view<RecyclerView>(R.id.rvIngredients).rows()[1].findViewById<CheckBox>(R.id.cbWithout).performClick()
        editor.view<EditText>(R.id.etInstructions).setText("Well done")
        editor.view<android.view.View>(R.id.btnEditCartCheckout).performClick()
        // Checkout closes the editor once its save is done, so the database is only read after the
        // dialog has gone.
        assertTrue(StandIns.waitFor { !editor.isShowing })

        val db = app.appDatabase
        val order = Till.order("seed-order-101")
        val lines = db.orderDao().orderWithItems(order._id)!!.orderItems!!
        assertEquals(3, lines.size)
        val edited = lines.first { it.orderItem!!.special_instruction == "Well done" }
        // 11 + (Cheese 1 + Bacon 1.5) + (onion 2 × 0.3, pickles off at 0)
        assertEquals(1, edited.orderItem!!.quantity)
        assertEquals(14.1f, edited.orderItem!!.total, 0.001f)
        // Only addons with a price above zero are kept, leaving the two chosen paid addons, sorted
        // so their stored order doesn't matter.
        assertEquals(listOf("Bacon", "Cheese"), edited.orderItemAddons!!.filter { it.price > 0 }.map { it.addon_name.orEmpty() }.sorted())
        assertEquals(listOf("Onion" to false, "Pickles" to true), edited.orderItemIngredients!!.sortedBy { it.ingredient_name }.map { it.ingredient_name to it.without })
        // Reference inequality picks the other burger line even though both lines share the
        // product name.
        val rest = lines.first { it.orderItem!!.product_name == "Classic Burger" && it !== edited }
        assertEquals(1, rest.orderItem!!.quantity)
        assertEquals(12f, rest.orderItem!!.total, 0.001f)
        // 14.10 + 12.00 + lemonade 3.20
        assertEquals(29.3f, order.sub_total, 0.001f)
        assertEquals(29.3f, order.total, 0.001f)
        // The screen's total is refreshed after the save, so it is polled rather than read at
        // once.
        assertTrue(StandIns.waitFor { text(screen, R.id.tvTotal) == "Total: £29.30" })
    }

    @Test
    fun j10CashPaymentShowsChangeSavesPaymentAndOpensDrawer() {
        val screen = Till.open("seed-order-101").get()
        val before = StandIns.printerOut.length()
        // The bill totals 27.50, so handing over 30.00 leaves 2.50 change.
        val message = payCash(screen, "30.00")
        assertTrue(message, message.contains("Change due: £2.50"))
        val order = Till.order("seed-order-101")
        val payments = app.appDatabase.orderDao().orderWithItems(order._id)!!.orderPayments!!
        // One payment is stored for 27.50, the order's total, not the 30.00 handed over.
        assertEquals(listOf("1" to 27.5f), payments.map { it.payment_method_id to it.amount })
        assertEquals(27.5f, order.total_paid, 0.001f)
        // Only output written after the recorded length is searched, so earlier tickets can't
        // satisfy the check.
        assertTrue(StandIns.printerOut.readText().substring(before.toInt()).contains("cash drawer opened"))
        // Paid in full with order_complete_mode on: completed and closed.
        assertTrue(StandIns.waitFor { Till.order("seed-order-101").order_status_id == "5" && screen.isFinishing })
    }

    @Test
    fun j14SplitByCountShowsGroupsAndRemainingBalanceAndPaysThem() {
        val screen = Till.open("seed-order-101").get()
        screen.findViewById<android.view.View>(R.id.btnSplit).performClick()
        (Till.dialog() as AlertDialog).listView.let { it.performItemClick(null, 1, 1) }
        StandIns.waitFor { true }
        val ask = Till.dialog()
        // The count field starts at 2, so confirming divides 27.50 into two groups of 13.75.
        assertEquals("2", ask.view<EditText>(R.id.etAmount).text.toString())
        ask.view<TextView>(R.id.btnConfirm).performClick()
        val guests = screen.findViewById<RecyclerView>(R.id.rvGuest)
        assertTrue(StandIns.waitFor { guests.adapter!!.itemCount == 2 })
        assertEquals("13.75", text(screen, R.id.tvSplitGroupTotalValue))
        assertEquals("Bill Split: Split 1", text(screen, R.id.tvSplitGroupTotal))

        // Paying exactly 13.75 settles the first group with no change.
        payCash(screen, "13.75")
        assertTrue(StandIns.waitFor { text(screen, R.id.tvRemainningAmount) == "Unpaid Amount Remaining: £13.75" })
        // The paid split is passed over: Split 2 is the one now paid.
        assertEquals("Bill Split: Split 2", text(screen, R.id.tvSplitGroupTotal))
        assertTrue(guests.rows()[0].texts(), guests.rows()[0].texts().contains("Paid"))
        // The second group is 13.75, so 20.00 leaves 20.00 − 13.75 = 6.25 change.
        payCash(screen, "20.00").let { assertTrue(it, it.contains("Change due: £6.25")) }

        val order = Till.order("seed-order-101")
        val stored = app.appDatabase.orderDao().orderWithItems(order._id)!!
        assertEquals(listOf(13.75f, 13.75f), stored.orderPayments!!.map { it.amount })
        // Both payments carry a split id above zero, and the two ids differ, so each group got its
        // own payment.
        assertEquals(2, stored.orderPayments!!.map { it._order_split_id }.distinct().filter { it > 0 }.size)
        assertEquals(27.5f, order.total_paid, 0.001f)
    }

    @Test
    fun j15PrintBillInPrintSettingsLayout() {
        val screen = Till.open("seed-order-101").get()
        val before = StandIns.printerOut.length().toInt()
        screen.findViewById<android.view.View>(R.id.ivPrint).performClick()
        var ticket = ""
        // The ticket is reassigned on every poll, so after the wait it holds the output up to and
        // including the cut marker.
        assertTrue(StandIns.waitFor { ticket = StandIns.printerOut.readText().substring(before); "== cut ==" in ticket })
        assertTrue(ticket, ticket.contains("ZoneRich printer 127.0.0.1:9100"))
        // Laid out by the "Bill" print setting.
        val printed = ticket.replace(Regex("\\s+"), "")
        listOf("TheGardenKitchen", "OrderNo:101", "TableNo:1", "2ClassicBurger24.00", "1Cheese1.00", "1Lemonade3.20", "SubTotal:27.50Total:27.50", "ServedBy:Alice", "PaymentStatus:NOTPAID")
            .forEach { assertTrue("$it in\n$ticket", printed.contains(it)) }
        // A delivery order's bill carries its customer, read from Room, to the address.
        val delivery = Till.open("seed-order-103").get()
        // A fresh mark keeps the first ticket out of the second search.
        val mark = StandIns.printerOut.length().toInt()
        delivery.findViewById<android.view.View>(R.id.ivPrint).performClick()
        assertTrue(StandIns.waitFor { ticket = StandIns.printerOut.readText().substring(mark); "== cut ==" in ticket })
        assertTrue(ticket, ticket.replace(Regex("\\s+"), "").contains("CustName:TomEvansCustNo:07700900789Address:"))
    }
}
