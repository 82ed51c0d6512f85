package com.garrotra.mobilepos.ui.payment_module

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.ui.payment_module.card_reader.SelectCardReaderDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J11: card payment on a Stripe reader, from the order's Card button. */
@RunWith(RobolectricTestRunner::class)
class CardReaderPaymentTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    @Test
    fun readerPaymentIsCapturedSavedAndPrinted() {
        PaymentTill.signedIn()
        PaymentTill.allowCardReader()
        val screen = PaymentTill.openOrder(12.50f, "J11-ORDER")
        val paper = StandIns.printerOut.length()
        screen.findViewById<TextView>(R.id.btnCard).performClick()
        PaymentTill.dialogWith(R.id.cvCardReader).findViewById<android.view.View>(R.id.cvCardReader).performClick()

        val picker = PaymentTill.fragment<SelectCardReaderDialogFragment>(screen, "card_readers")
        PaymentTill.clickRow(picker.requireView().findViewById<RecyclerView>(R.id.rvCardReaders), "Counter reader")
        picker.requireView().findViewById<TextView>(R.id.btnConfirm).performClick()

        assertTrue("payment saved and receipt printed", StandIns.waitFor(30_000) {
            // the receipt's job is over and the order is paid
            PaymentTill.printedSince(paper).substringAfter("Card Reader", "").contains("======== ") &&
                PaymentTill.column("SELECT total_paid FROM `Order` WHERE unique_id = 'J11-ORDER'") == listOf("12.5")
        })
        val txn = PaymentTill.column("SELECT txn_id FROM OrderPayment WHERE payment_method_id = '9'").single()
        val intent = PaymentTill.stripeIntent(txn)
        assertEquals("succeeded", intent.getString("status"))
        assertEquals(1250, intent.getInt("amount_received"))
        assertEquals("manual", intent.getString("capture_method"))
        val receipt = PaymentTill.printedSince(paper)
        assertTrue(receipt, receipt.contains(txn) && receipt.contains("4242") && receipt.contains("Approved"))
    }
}
