/*
 * Drives the drawer's External Payment screen end to end in Robolectric for the two ways to take a
 * payment with no order: a card reader and a MOTO card form. Each test signs in through
 * PaymentTill and opens the screen. It records where the backend log and printer output end, then
 * clicks through the dialogs. Success is judged only by what came after those marks: a 200 reply
 * to a POST on external-payments, a printed customer copy, the row in OrderExternalPayment and,
 * for MOTO, the amount the payment intent received.
 */
package com.garrotra.mobilepos.ui.external_payment

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.payment_module.PaymentTill
import com.garrotra.mobilepos.ui.payment_module.card_reader.SelectCardReaderDialogFragment
import com.garrotra.mobilepos.ui.payment_module.moto.PaymentViaMotoDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar

/** J16: a payment with no order, from the drawer's External Payment screen. */
@RunWith(RobolectricTestRunner::class)
class ExternalPaymentTest {
    companion object {
        /**
         * Starts StandIns once for the whole class, before any test signs in.
         */
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    /**
     * Each row reads as the amount rounded to two places, a space, then the status. SQLite prints
     * 12.50 as 12.5, so a 12.50 approved payment reads "12.5 Approved".
     */
    private val saved = "SELECT ROUND(amount, 2) || ' ' || payment_status FROM OrderExternalPayment"

    private fun openScreen(): MainActivity {
        val activity = PaymentTill.signedIn()
        activity.navController.navigate(R.id.externalPaymentFragment)
        // The condition is never true, so this always spends the full 500 ms before the screen is
        // used.
        StandIns.waitFor(500) { false }
        return activity
    }

    /**
     * Looks only at the backend log after offset log, so requests from earlier tests never count.
     * The pattern accepts the path with or without a trailing slash and needs a 200 reply.
     */
    private fun serverSaved(log: Int) = Regex("POST \\S*external-payments/? -> 200").containsMatchIn(StandIns.backendLog().substring(log))

    /** The till asks for the reader's permissions first; once they are allowed, the payment goes on. */
    @Test
    fun readerPaymentIsSavedAndBothReceiptsPrinted() {
        val activity = openScreen()
        // Marks where the log and the paper end now; the checks below read only what follows these
        // offsets.
        val log = StandIns.backendLog().length
        val paper = StandIns.printerOut.length()
        activity.findViewById<View>(R.id.txtCardReader).performClick()
        val amount = PaymentTill.dialogWith(R.id.etEnterPassword)
        // The amount is typed in pence: 1250 is saved as 12.5 and printed as 12.50.
        amount.findViewById<EditText>(R.id.etEnterPassword).setText("1250")
        amount.findViewById<View>(R.id.btnConfirm).performClick()

        val picker = PaymentTill.fragment<SelectCardReaderDialogFragment>(activity, "card_readers")
        PaymentTill.clickRow(picker.requireView().findViewById<RecyclerView>(R.id.rvCardReaders), "Counter reader")
        picker.requireView().findViewById<TextView>(R.id.btnConfirm).performClick()
        // Confirming the picker asks for permissions, and the request code must be 99, the code
        // handed back below.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(99, asked.requestCode)
        PaymentTill.allowCardReader()
        // An all-zero result array means every permission is PERMISSION_GRANTED (0), as if the
        // user allowed them all.
        activity.onRequestPermissionsResult(99, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))

        // Both the server save and the customer copy must appear within 30 s. The merchant copy is
        // then checked in the same printout.
        assertTrue("saved and printed", StandIns.waitFor(30_000) {
            serverSaved(log) && PaymentTill.printedSince(paper).contains("Customer Copy")
        })
        assertEquals(listOf("12.5 Approved"), PaymentTill.column(saved))
        val receipts = PaymentTill.printedSince(paper)
        assertTrue(receipts, receipts.contains("Merchant Copy") && receipts.contains("12.50") && receipts.contains("Card Reader"))
    }

    /** The amount typed in the MOTO form is what is charged (in pence), saved and printed. */
    @Test
    fun typedMotoAmountIsChargedSavedAndPrinted() {
        val activity = openScreen()
        val log = StandIns.backendLog().length
        val paper = StandIns.printerOut.length()
        activity.findViewById<View>(R.id.txtMoto).performClick()
        val moto = PaymentTill.fragment<PaymentViaMotoDialogFragment>(activity, ",moto_payment").requireView()
        moto.findViewById<EditText>(R.id.edtAmount).setText("1029")
        // The field formats pence as it is typed, so 1029 reads 10.29.
        assertEquals("10.29", moto.findViewById<EditText>(R.id.edtAmount).text.toString())
        moto.findViewById<EditText>(R.id.etCardNumber).setText("4242424242424242")
        // The expiry is December, three years ahead, as a two-digit year, so it is always in the
        // future.
        moto.findViewById<EditText>(R.id.etExpDate).setText("12/" + (Calendar.getInstance().get(Calendar.YEAR) + 3) % 100)
        moto.findViewById<EditText>(R.id.etCvv).setText("123")
        // Advances the main looper six seconds, so tasks the form posted with a delay have run
        // before Pay is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        moto.findViewById<View>(R.id.btnPay).performClick()

        assertTrue("saved and printed", StandIns.waitFor(30_000) {
            serverSaved(log) && PaymentTill.printedSince(paper).contains("Customer Copy")
        })
        assertEquals(listOf("10.29 Approved"), PaymentTill.column(saved))
        // The receipt's TID holds the payment intent id. The !! fails the test if no pi_ id was
        // printed.
        val intentId = Regex("TID\\s+(pi_\\w+)").find(PaymentTill.printedSince(paper))!!.groupValues[1]
        // The charged amount is in pence, so 10.29 must come back as 1029.
        assertEquals(1029, PaymentTill.stripeIntent(intentId).getInt("amount_received"))
        assertTrue(PaymentTill.printedSince(paper).contains("10.29"))
    }
}
