/*
 * Robolectric tests of MOTO card payment, where the card number, expiry and CVC are typed into a
 * dialog opened from an order's Card button. openMoto walks Card, the MOTO card and the dialog
 * shown under its tag. pay fills the fields, moves the clock past the tap guard and taps Pay.
 * Outcomes are read from toasts, from Room through PaymentTill.column, from the Stripe intent and
 * from the backend log. One test swaps the signed-in admin and the shared Retrofit client, and it
 * restores both.
 */
package com.garrotra.mobilepos.ui.payment_module

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.new_order.NewOrder
import com.garrotra.mobilepos.ui.payment_module.moto.PaymentViaMotoDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

/** J12: MOTO card payment from the order's Card button, and the card checks it rests on. */
@RunWith(RobolectricTestRunner::class)
class MotoPaymentTest {
    companion object {
        /**
         * Starts StandIns once, before any test in the class runs.
         */
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    /**
     * The expiry is three years past the current year, so it stays in the future. % 100 keeps the
     * last two digits, and a result below 10 gets no leading zero.
     */
    private val expiry = "12/" + (Calendar.getInstance().get(Calendar.YEAR) + 3) % 100
    /**
     * This query lists the payments that the MOTO tests record, and it is shared by their checks.
     */
    private val motoPayments = "SELECT txn_id FROM OrderPayment WHERE payment_method_id = '10'"

    private fun openMoto(screen: NewOrder): PaymentViaMotoDialogFragment {
        screen.findViewById<TextView>(R.id.btnCard).performClick()
        PaymentTill.dialogWith(R.id.cvMoto).findViewById<View>(R.id.cvMoto).performClick()
        // The tag includes its leading comma, exactly as the dialog is shown with it.
        return PaymentTill.fragment(screen, ",moto_payment")
    }

    private fun pay(moto: PaymentViaMotoDialogFragment, number: String, expiry: String = this.expiry, cvc: String = "123") {
        val view = moto.requireView()
        view.findViewById<EditText>(R.id.etCardNumber).setText(number)
        view.findViewById<EditText>(R.id.etExpDate).setText(expiry)
        view.findViewById<EditText>(R.id.etCvv).setText(cvc)
        // The user takes a while to type; Pay takes one tap in five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        view.findViewById<View>(R.id.btnPay).performClick()
    }

    @Test
    fun motoPaymentIsConfirmedSavedAndPrinted() {
        PaymentTill.signedIn()
        val screen = PaymentTill.openOrder(12.50f, "J12-ORDER")
        val paper = StandIns.printerOut.length()
        val moto = openMoto(screen)
        pay(moto, "4242424242424242")

        // The receipt is taken as finished when a line of equals signs follows "MOTO", and the
        // order's total_paid must also read 12.5.
        assertTrue("payment saved and printed", StandIns.waitFor(20_000) {
            // the receipt's job is over and the order is paid
            PaymentTill.printedSince(paper).substringAfter("MOTO", "").contains("======== ") &&
                PaymentTill.column("SELECT total_paid FROM `Order` WHERE unique_id = 'J12-ORDER'") == listOf("12.5")
        })
        val txn = PaymentTill.column(motoPayments).single()
        val intent = PaymentTill.stripeIntent(txn)
        assertEquals("succeeded", intent.getString("status"))
        assertEquals(1250, intent.getInt("amount_received"))
        assertTrue(PaymentTill.printedSince(paper).contains(txn))
        // Dismissal may still be in progress when this runs, so a fragment that is being removed
        // also passes.
        assertTrue(moto.isRemoving || !moto.isAdded)
    }

    @Test
    fun cardIsCheckedAndADeclineSavesNothing() {
        PaymentTill.signedIn()
        val screen = PaymentTill.openOrder(8.00f, "J12-DECLINE")
        val moto = openMoto(screen)
        // The log's length marks where this test's requests start.
        val log = StandIns.backendLog().length

        // A number failing its check, and an expiry without a year, are refused before any intent.
        pay(moto, "4242424242424241")
        assertTrue(StandIns.waitFor { ShadowToast.getTextOfLatestToast() == "Your card number is incorrect." })
        pay(moto, "4242424242424242", expiry = "12/")
        // This is checked without waiting, because the missing year is refused on tap.
        assertEquals("Please enter expiry year", ShadowToast.getTextOfLatestToast())
        // Neither local refusal reached the server's payment-intent endpoints.
        assertTrue(!StandIns.backendLog().substring(log).contains("payment-intent"))

        // A card that Stripe declines: the intent is left unpaid and nothing is recorded.
        pay(moto, "4000000000000002")
        assertTrue(StandIns.waitFor { ShadowToast.getTextOfLatestToast().orEmpty().contains("declined") })
        assertEquals(emptyList<String>(), PaymentTill.column(motoPayments))
        assertEquals(listOf("0"), PaymentTill.column("SELECT total_paid FROM `Order` WHERE unique_id = 'J12-DECLINE'"))
        // After a decline the dialog stays open for another card.
        assertTrue(moto.isAdded)
    }

    @Test
    fun payRefusedByTheSetUpOrTheServerIsSaidAndTheFormStaysUsable() {
        PaymentTill.signedIn()
        val screen = PaymentTill.openOrder(8.00f, "J12-REFUSED")
        // Any AlertDialog still showing counts as the progress dialog.
        fun progressShown() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().any { it.isShowing }
        // A business with no Stripe account of its own.
        val prefs = MyApp.ourInstance.myPreferences
        val admin = prefs.getLoggedInAdmin()!!
        // The admin is saved with a copied business that has no s_account_id. The original admin
        // is kept so that it can be restored.
        prefs.saveLoggedInAdmin(admin.copy(selected_business = admin.selected_business!!.copy(s_account_id = null)))
        var moto = openMoto(screen)
        pay(moto, "4242424242424242")
        // This is checked at once, because the missing account is refused before any request.
        assertEquals("Card payments are not set up for this business", ShadowToast.getTextOfLatestToast())
        assertTrue(!progressShown() && moto.requireView().findViewById<View>(R.id.btnPay).isEnabled)
        moto.requireView().findViewById<View>(R.id.chipBack).performClick()
        // chipBack closes the dialog, and the next part opens a fresh one.
        assertTrue(StandIns.waitFor { !moto.isAdded })

        // The business's own account, and a gateway's error page instead of the server's reply.
        prefs.saveLoggedInAdmin(admin)
        moto = openMoto(screen)
        // The main-thread client is set before the server, so that the 502 reply is handled on the
        // main thread as on a device.
        StandIns.retrofitOnMainThread()
        val gateway = StandIns.answerEveryRequest(502, "<html>Bad gateway</html>")
        try {
            pay(moto, "4242424242424242")
            // The gateway's HTML page ends in the generic message with its ":-" suffix.
            assertTrue(StandIns.waitFor { ShadowToast.getTextOfLatestToast() == "Something went wrong:-" })
            assertTrue(!progressShown() && moto.requireView().findViewById<View>(R.id.btnPay).isEnabled)
        } finally {
            // Clears the client and stops the server even when an assertion fails.
            RetrofitClientInstance.retrofit = null
            gateway.stop(0)
        }
        // Neither refusal recorded a payment.
        assertEquals(emptyList<String>(), PaymentTill.column(motoPayments))
    }
}
