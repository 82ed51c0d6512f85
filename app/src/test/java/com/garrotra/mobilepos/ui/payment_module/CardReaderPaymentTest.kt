/*
 * Robolectric tests of card payment on a Bluetooth reader, started from an order's Card button.
 * Each test uses PaymentTill to sign in, grant what the reader needs, store an order and open it
 * in NewOrder. It then walks Card, the reader card, the card_readers picker, the Counter reader
 * row and Confirm. Success is checked through the printer output, Room rows and the Stripe intent
 * read back afterwards. The failure tests replace the shared Retrofit client with one whose
 * interceptor decides the capture reply, and they reset it to null in finally.
 */
package com.garrotra.mobilepos.ui.payment_module

import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.new_order.NewOrder
import com.garrotra.mobilepos.ui.payment_module.card_reader.SelectCardReaderDialogFragment
import com.garrotra.mobilepos.ui.payment_module.card_reader.StripeBluetoothCardReaderPaymentFragment
import com.garrotra.mobilepos.utils.CARD_READER_MESSAGE
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J11: card payment on a Stripe reader, from the order's Card button. */
@RunWith(RobolectricTestRunner::class)
class CardReaderPaymentTest {
    companion object {
        /**
         * Starts StandIns once, before any test in the class runs.
         */
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    @Test
    fun readerPaymentIsCapturedSavedAndPrinted() {
        PaymentTill.signedIn()
        PaymentTill.allowCardReader()
        val screen = PaymentTill.openOrder(12.50f, "J11-ORDER")
        // The printer output's length marks where this test's printing starts, so that
        // printedSince ignores receipts printed earlier.
        val paper = StandIns.printerOut.length()
        screen.findViewById<TextView>(R.id.btnCard).performClick()
        PaymentTill.dialogWith(R.id.cvCardReader).findViewById<android.view.View>(R.id.cvCardReader).performClick()

        val picker = PaymentTill.fragment<SelectCardReaderDialogFragment>(screen, "card_readers")
        PaymentTill.clickRow(picker.requireView().findViewById<RecyclerView>(R.id.rvCardReaders), "Counter reader")
        picker.requireView().findViewById<TextView>(R.id.btnConfirm).performClick()

        // The receipt is taken as finished when a line of equals signs follows "Card Reader". If
        // "Card Reader" has not been printed, substringAfter's empty default makes the check
        // false.
        assertTrue("payment saved and receipt printed", StandIns.waitFor(30_000) {
            // the receipt's job is over and the order is paid
            PaymentTill.printedSince(paper).substringAfter("Card Reader", "").contains("======== ") &&
                PaymentTill.column("SELECT total_paid FROM `Order` WHERE unique_id = 'J11-ORDER'") == listOf("12.5")
        })
        // single() fails unless exactly one payment row with this method id exists.
        val txn = PaymentTill.column("SELECT txn_id FROM OrderPayment WHERE payment_method_id = '9'").single()
        val intent = PaymentTill.stripeIntent(txn)
        assertEquals("succeeded", intent.getString("status"))
        // Stripe counts amounts in the smallest currency unit, so 12.50 becomes 1250.
        assertEquals(1250, intent.getInt("amount_received"))
        assertEquals("manual", intent.getString("capture_method"))
        val receipt = PaymentTill.printedSince(paper)
        // The receipt is passed as the failure message, so that a failing run shows what was
        // printed.
        assertTrue(receipt, receipt.contains(txn) && receipt.contains("4242") && receipt.contains("Approved"))
    }

    /** An order paid on the reader, with the backend's capture reply given by [capture]. */
    private fun payOnReader(uniqueId: String, capture: (Interceptor.Chain) -> Response): NewOrder {
        PaymentTill.signedIn()
        PaymentTill.allowCardReader()
        val screen = PaymentTill.openOrder(12.50f, uniqueId)
        // Building from the current client's OkHttp builder keeps its existing interceptors and
        // settings. The added interceptor hands only requests whose description contains
        // payment-intent-capture to capture, and every other request proceeds unchanged.
        val client = (RetrofitClientInstance.retrofitInstance!!.callFactory() as OkHttpClient).newBuilder().addInterceptor { chain ->
            if (chain.request().toString().contains("payment-intent-capture")) capture(chain) else chain.proceed(chain.request())
        }.build()
        // This replaces the process-wide client, so every caller must reset it to null afterwards.
        RetrofitClientInstance.retrofit = RetrofitClientInstance.retrofitInstance!!.newBuilder().client(client).build()
        screen.findViewById<TextView>(R.id.btnCard).performClick()
        PaymentTill.dialogWith(R.id.cvCardReader).findViewById<android.view.View>(R.id.cvCardReader).performClick()
        val picker = PaymentTill.fragment<SelectCardReaderDialogFragment>(screen, "card_readers")
        PaymentTill.clickRow(picker.requireView().findViewById<RecyclerView>(R.id.rvCardReaders), "Counter reader")
        picker.requireView().findViewById<TextView>(R.id.btnConfirm).performClick()
        return screen
    }

    @Test
    fun captureRefusedIsShownAndNotTakenForAPayment() {
        try {
            // The 500 reply is built locally, so the capture never reaches the backend.
            val screen = payOnReader("J11-CAPTURE-REFUSED") { chain ->
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(500).message("Server Error")
                    .body(ResponseBody.create(null, "")).build()
            }
            val reader = PaymentTill.fragment<StripeBluetoothCardReaderPaymentFragment>(screen, "card_reader")
            val message = reader.requireView().findViewById<TextView>(R.id.tvMessage)
            // The wait also ends if the fragment leaves. A wrongly closed dialog then fails the
            // next assertion at once instead of running into the timeout.
            assertTrue(StandIns.waitFor(30_000) { message.text.startsWith("Something went wrong") || !reader.isAdded })
            assertTrue(reader.isAdded)
        } finally {
            RetrofitClientInstance.retrofit = null
        }
    }

    @Test
    fun paymentThatCannotBeCheckedAfterCaptureIsSaidAndTheDialogsClose() {
        try {
            // The network goes after the capture: the paid intent cannot be read back from Stripe.
            val screen = payOnReader("J11-CHECK-FAILS") { chain ->
                chain.proceed(chain.request()).also { System.setProperty("mobilepos.stripe.url", "http://127.0.0.1:1/stripe/") }
            }
            assertTrue(StandIns.waitFor(30_000) { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Payment could not be checked") })
            assertFalse(screen.orderPaymentManage!!.progressBarDialog!!.isShowing)
            // The closed reader dialog no longer listens for the reader's messages.
            assertTrue(StandIns.waitFor { screen.supportFragmentManager.findFragmentByTag("card_reader") == null })
            // LocalBroadcastManager's private mActions map is read by reflection. A key for
            // CARD_READER_MESSAGE would mean a receiver is still registered for that action.
            val actions = LocalBroadcastManager::class.java.getDeclaredField("mActions").apply { isAccessible = true }
            assertFalse((actions.get(LocalBroadcastManager.getInstance(screen)) as Map<*, *>).containsKey(CARD_READER_MESSAGE))
        } finally {
            // The Stripe URL is restored under the StandIns backend, and the client is cleared,
            // even when an assertion fails.
            System.setProperty("mobilepos.stripe.url", "${StandIns.backendUrl}stripe/")
            RetrofitClientInstance.retrofit = null
        }
    }
}
