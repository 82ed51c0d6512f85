/*
 * Checks in Robolectric the money and printing rules of the order screen, using the seeded order
 * seed-order-101 set up by Till.setUp before each test. Each test drives the NewOrder screen
 * through its dialogs and then reads back Room through stored or Till.order. A rule therefore
 * counts only if it reached the database, not just the screen. Covered are per-unit pricing of
 * extras, reopening a line's choices, and a required addon refusing a save after a quantity
 * change. Also covered are cash part, over and change payments, splits by amount and count paid by
 * cheque and manual card, and the ticket layout for each default printer model.
 */
package com.garrotra.mobilepos.ui.new_order

import android.app.Dialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.data.model.PaymentMethod
import com.garrotra.mobilepos.model.Admin
import com.garrotra.mobilepos.printer.AidlUtil
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.new_order.NewOrderTest.Companion.payCash
import com.garrotra.mobilepos.ui.new_order.NewOrderTest.Companion.text
import com.garrotra.mobilepos.ui.new_order.Till.rows
import com.garrotra.mobilepos.ui.new_order.Till.texts
import com.garrotra.mobilepos.ui.new_order.Till.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

/** The rules the order screen's jobs rest on: line totals, payments, change, splits, printers. */
@RunWith(RobolectricTestRunner::class)
class NewOrderRulesTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    private lateinit var app: MyApp

    @Before fun till() {
        // Runs before every test and keeps the MyApp it returns for the database reads below.
        app = Till.setUp()
    }

    /**
     * Looks the order up by unique id to get its local _id, then loads it with its lines and
     * payments. The !! fails the test if it isn't stored.
     */
    private fun stored(uniqueId: String) = app.appDatabase.orderDao().orderWithItems(Till.order(uniqueId)._id)!!

    /** Opens the first cart line in the editor, lets it load, applies the change and saves. */
    private fun editFirstLine(screen: NewOrder, change: (Dialog, RecyclerView) -> Unit) {
        screen.findViewById<RecyclerView>(R.id.rvCartItems).rows()[0].performClick()
        val editor = Till.dialog()
        val addons = editor.view<RecyclerView>(R.id.rvEditProducts)
        // The editor fills its addon list after opening. The burger has one group, so one row
        // means it has loaded.
        assertTrue(StandIns.waitFor { addons.adapter!!.itemCount == 1 })
        // Clicks the group header before the change, so the group's checkboxes are shown.
        addons.rows()[0].findViewById<View>(R.id.llAddonHeader).performClick()
        change(editor, addons)
        editor.view<View>(R.id.btnEditCartCheckout).performClick()
        // Waiting for the editor to close means the save is done before the caller reads Room.
        assertTrue(StandIns.waitFor { !editor.isShowing })
    }

    /**
     * Casts every child of the first group's children layout to CheckBox, in display order.
     */
    private fun addonBoxes(addons: RecyclerView) = addons.rows()[0].findViewById<android.view.ViewGroup>(R.id.llAddonChildren)
        .let { children -> (0 until children.childCount).map { children.getChildAt(it) as CheckBox } }

    @Test
    fun lineExtrasCountPerUnitAndReopeningKeepsTheChoices() {
        val screen = Till.open("seed-order-101").get()
        // The line's _id is kept, to prove the edit updates this row in place instead of replacing
        // it.
        val burgerId = stored("seed-order-101").orderItems!!.first { it.orderItem!!.product_name == "Classic Burger" }.orderItem!!._id
        // Both burgers (quantity unchanged): Bacon besides the Cheese, no onion, two pickles.
        editFirstLine(screen) { editor, addons ->
            addonBoxes(addons).first { it.text.startsWith("Bacon") }.performClick()
            editor.view<View>(R.id.llIngredientsSelect).performClick()
            // Ingredient row 0 is marked without; row 1's plus is pressed twice for a quantity of
            // 2.
            editor.view<RecyclerView>(R.id.rvIngredients).rows()[0].findViewById<CheckBox>(R.id.cbWithout).performClick()
            repeat(2) { editor.view<RecyclerView>(R.id.rvIngredients).rows()[1].findViewById<View>(R.id.ivIngredientPlus).performClick() }
        }
        fun burger() = stored("seed-order-101").orderItems!!.single { it.orderItem!!.product_name == "Classic Burger" }
        // 2 × 11 + 2 × (Cheese 1 + Bacon 1.5) + 2 × (pickles 2 × 0.3)
        assertEquals(burgerId, burger().orderItem!!._id)
        assertEquals(28.2f, burger().orderItem!!.total, 0.001f)
        // The order total is the burger line's 28.2 plus the lemonade's 3.20.
        assertEquals(31.4f, Till.order("seed-order-101").total, 0.001f)
        // Counts of addon and ingredient rows, kept to check that saving again adds no duplicates.
        val rowsBefore = burger().orderItemAddons!!.size to burger().orderItemIngredients!!.size

        // Reopened, the saved choices are shown again, and saving them changes nothing.
        editFirstLine(screen) { editor, addons ->
            assertEquals(listOf(true, true), addonBoxes(addons).map { it.isChecked })
            editor.view<View>(R.id.llIngredientsSelect).performClick()
            val ingredients = editor.view<RecyclerView>(R.id.rvIngredients).rows()
            assertTrue(ingredients[0].findViewById<CheckBox>(R.id.cbWithout).isChecked)
            assertEquals("2", ingredients[1].findViewById<TextView>(R.id.tvIngredientQty).text.toString())
        }
        assertEquals(28.2f, burger().orderItem!!.total, 0.001f)
        assertEquals(rowsBefore, burger().orderItemAddons!!.size to burger().orderItemIngredients!!.size)
        assertEquals(31.4f, Till.order("seed-order-101").total, 0.001f)
    }

    @Test
    fun refusedSaveOfAPartOfALineThenSavedKeepsTheQuantity() {
        // The burger's extras are a required choice.
        app.appDatabase.productAddonDao().let { dao -> dao.insertAll(dao.getProductParentAddon("4").map { it.copy(min_quantity = 1) }) }
        val screen = Till.open("seed-order-101").get()
        screen.findViewById<RecyclerView>(R.id.rvCartItems).rows()[0].performClick()
        val editor = Till.dialog()
        val addons = editor.view<RecyclerView>(R.id.rvEditProducts)
        assertTrue(StandIns.waitFor { addons.adapter!!.itemCount == 1 })
        // One of the two burgers, its Cheese taken off: the save is refused; Cheese again, saved.
        editor.view<View>(R.id.ivCartMinus).performClick()
        addonBoxes(addons).first { it.text.startsWith("Cheese") }.performClick()
        editor.view<View>(R.id.btnEditCartCheckout).performClick()
        // The refusal is a dialog titled Addon required, and the editor stays open for the retry.
        assertEquals("Addon required", Till.dialog().findViewById<TextView>(R.id.tvTitle)?.text)
        addonBoxes(addons).first { it.text.startsWith("Cheese") }.performClick()
        // Advances the main looper a second, so work queued by the refusal runs before the second
        // save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        editor.view<View>(R.id.btnEditCartCheckout).performClick()
        assertTrue(StandIns.waitFor { !editor.isShowing })
        val burgers = stored("seed-order-101").orderItems!!.filter { it.orderItem!!.product_name == "Classic Burger" }
        // The two-burger line is now two lines of one burger each.
        assertEquals(listOf(1, 1), burgers.map { it.orderItem!!.quantity })
        // 2 × (11 + Cheese 1) + lemonade 3.20
        assertEquals(27.2f, Till.order("seed-order-101").total, 0.001f)
    }

    @Test
    fun cashPartPaymentOverPaymentAndChange() {
        val screen = Till.open("seed-order-101").get()
        // Part payment: no change, the order stays open with the rest due.
        assertFalse(payCash(screen, "10.00").contains("Change"))
        assertTrue(StandIns.waitFor { text(screen, R.id.tvPaid) == "Paid: £10.00" })
        // 17.50 is the 27.50 total less the 10.00 paid.
        assertEquals("Unpaid Amount Remaining: £17.50", text(screen, R.id.tvRemainningAmount))
        // The status stays at 2 and the screen stays open while money is still due.
        assertEquals("2", Till.order("seed-order-101").order_status_id)
        assertFalse(screen.isFinishing)

        // More than is due is refused.
        val order = screen.order
        // Calls initPayment directly with 20, more than the 17.50 still due, to reach the
        // over-payment check without the cash dialog.
        screen.orderPaymentManage!!.initPayment(
            order, PaymentMethod("1", "Cash"), 20f, order.id!!, "", 0, order.unique_id, order._id, onDismissClickListener = { _, _ -> }
        )
        assertTrue(StandIns.waitFor { Till.dialog().findViewById<TextView>(R.id.tvTitle)?.text == "Over payment" })
        // Only the first 10.00 is stored; the refused payment adds no row.
        assertEquals(1, stored("seed-order-101").orderPayments!!.size)

        // The rest from a £50 note: £32.50 change, and the order is complete.
        assertTrue(payCash(screen, "50.00").contains("Change due: £32.50"))
        // The payment stored from the 50 note is the 17.50 due, not the note itself; 50.00 − 17.50
        // = 32.50 is given as change.
        assertEquals(listOf(10f, 17.5f), stored("seed-order-101").orderPayments!!.map { it.amount })
        assertTrue(StandIns.waitFor { Till.order("seed-order-101").order_status_id == "5" })
        // 10 + 17.5 = 27.5 paid in all.
        assertEquals(27.5f, Till.order("seed-order-101").total_paid, 0.001f)
    }

    @Test
    fun splitsByAmountAndCountThenChequeAndManualCard() {
        var screen = Till.open("seed-order-101").get()
        // Opens the split dialog, picks by amount (item 0) or by count (item 1), then types the
        // value and confirms. The prompt is returned so a refused value can be checked.
        fun split(byCount: Boolean, value: String): Dialog {
            screen.findViewById<View>(R.id.btnSplit).performClick()
            (Till.dialog() as AlertDialog).listView.performItemClick(null, if (byCount) 1 else 0, 0)
            // The condition is already true, so this returns on its first check.
            StandIns.waitFor { true }
            val ask = Till.dialog()
            ask.view<EditText>(R.id.etAmount).setText(value)
            ask.view<TextView>(R.id.btnConfirm).performClick()
            return ask
        }
        // No more than the bill can be split off.
        val refused = split(false, "30.00")
        // 30.00 is over the 27.50 bill, so the field gets an error and the prompt stays open.
        assertNotNull(refused.view<EditText>(R.id.etAmount).error)
        assertTrue(refused.isShowing)
        refused.view<TextView>(R.id.btnCancel).performClick()
        split(false, "9.20")
        assertTrue(StandIns.waitFor { screen.splits.size == 1 })
        // The £18.30 left is shared by three in whole pence.
        split(true, "3")
        // 27.50 − 9.20 = 18.30, and split three ways that is 6.10 each, giving four splits in all.
        assertTrue(StandIns.waitFor { screen.splits.size == 4 })
        assertEquals(listOf(9.2f, 6.1f, 6.1f, 6.1f), screen.splits.map { it.total })
        // The same totals must be in Room, not only on screen.
        assertEquals(listOf(9.2f, 6.1f, 6.1f, 6.1f), screen.splits.map { app.appDatabase.orderSplitDao().view(it._id)!!.total })
        // After splitting, Split 2 is the one selected for payment.
        assertEquals("Bill Split: Split 2", text(screen, R.id.tvSplitGroupTotal))

        // Opens the payment options and waits for them, picks one, and types the cheque number
        // into the prompt when one is given. It then closes the payment dialog once its close icon
        // appears.
        fun card(option: Int, chequeNumber: String? = null) {
            screen.findViewById<View>(R.id.btnCard).performClick()
            assertTrue(StandIns.waitFor { Till.dialog().findViewById<View>(R.id.cvCheque) != null })
            Till.dialog().view<View>(option).performClick()
            chequeNumber?.let {
                val ask = Till.dialog()
                ask.view<EditText>(R.id.etEnterPassword).setText(it)
                ask.view<TextView>(R.id.btnConfirm).performClick()
            }
            assertTrue(StandIns.waitFor { Till.dialog().findViewById<View>(R.id.ivPaymentClose) != null })
            Till.dialog().view<View>(R.id.ivPaymentClose).performClick()
        }
        // Split 2 by cheque: it is paid, and Split 1 is the next one due.
        card(R.id.cvCheque, "CHQ 7")
        assertTrue(StandIns.waitFor { text(screen, R.id.tvSplitGroupTotal) == "Bill Split: Split 1" })
        // 27.50 − 6.10 = 21.40 is left on the order.
        assertEquals("Unpaid Amount Remaining: £21.40", text(screen, R.id.tvRemainningAmount))
        assertEquals(6.1f, app.appDatabase.orderSplitDao().view(screen.splits[1]._id)!!.paid_amount, 0.001f)
        // Closed and opened again from Room, the order keeps its splits.
        screen.finish()
        screen = Till.open("seed-order-101").get()
        // Each split is shown as total to paid amount, and only Split 2 is paid.
        assertEquals(listOf(9.2f to 0f, 6.1f to 6.1f, 6.1f to 0f, 6.1f to 0f), screen.splits.map { it.total to it.paid_amount })
        // The rest of the bill, not by split, by card entered by hand.
        screen.findViewById<RadioButton>(R.id.rbNotSplittedItem).performClick()
        // With the not-split option, the amount due is everything still unpaid.
        assertEquals("£21.40", text(screen, R.id.tvSplitGroupTotalValue))
        card(R.id.cvManual)

        // Each payment is read as method id, amount, cheque number and split id.
        val payments = stored("seed-order-101").orderPayments!!.map { listOf(it.payment_method_id, it.amount, it.cheque_number, it._order_split_id) }
        // The cheque payment carries its number and Split 2's id. The manual card payment has no
        // cheque number and split id 0.
        assertEquals(listOf(listOf("3", 6.1f, "CHQ 7", screen.splits[1]._id), listOf("2", 21.4f, null, 0)), payments)
        assertTrue(StandIns.waitFor { Till.order("seed-order-101").order_status_id == "5" })
        // 6.10 + 21.40 = 27.50, the whole bill.
        assertEquals(27.5f, Till.order("seed-order-101").total_paid, 0.001f)
    }

    @Test
    fun billGoesToTheDefaultPrintersModel() {
        val prefs = app.myPreferences
        // Rewrites the logged-in admin so the business's only printer is a copy of its first
        // printer with the given model. It then opens the order, prints it and returns only the
        // new output.
        fun printOn(model: String): String {
            val business = prefs.getLoggedInAdmin()!!.selected_business!!
            val printer = business.printers!![0].copy(printer_model_name = model)
            // Admin is built with just the business, so every other admin field takes its default.
            prefs.saveLoggedInAdmin(Admin(selected_business = business.copy(printers = listOf(printer))))
            val screen = Till.open("seed-order-101").get()
            // The dashboard binds the Sunmi print service for a Sunmi default printer.
            AidlUtil.getInstance().connectPrinterService(screen)
            StandIns.waitFor { AidlUtil.getInstance().isConnect }
            // Marks where the output ends, so only this ticket is returned.
            val before = StandIns.printerOut.length().toInt()
            screen.findViewById<View>(R.id.ivPrint).performClick()
            // Waits until the output has grown and ends with the closing rule, so the whole ticket
            // has been written.
            assertTrue(StandIns.waitFor { StandIns.printerOut.length() > before && StandIns.printerOut.readText().endsWith("========\n\n") })
            return StandIns.printerOut.readText().substring(before)
        }
        printOn("Sunmi T2").let { ticket ->
            assertTrue(ticket, ticket.startsWith("======== Sunmi"))
            // Whitespace is removed, so the check does not depend on column padding.
            assertTrue(ticket, ticket.replace(Regex("\\s+"), "").contains("ClassicBurger"))
        }
        // The CS20 prints the blocks in the print setting's order.
        printOn("POS-80").let { ticket ->
            assertTrue(ticket, ticket.startsWith("======== CS20"))
            val printed = ticket.replace(Regex("\\s+"), "")
            // Finds each block in the stripped ticket. Every one must be found and in ascending
            // order.
            val order = listOf("TableNo:1", "2xClassicBurger24.00", "1xLemonade3.20", "Walk-incustomer", "ServedBy:Alice").map { printed.indexOf(it) }
            assertTrue(ticket, order.all { it >= 0 } && order == order.sorted())
        }
    }
}
