/*
 * Robolectric test of payment by link. A link is sent to a phone number from the order's Pay by
 * link button, then resent from its row in the list. The URL is taken from the backend log, and
 * reading it returns the push payload, which is handed to the messaging service as a push would
 * arrive. The order must then be paid in Room, the dialog must close and the order uploader
 * service must start.
 */
package com.garrotra.mobilepos.ui.payment_module

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.service.MyOnlineFirebaseMessagingService
import com.garrotra.mobilepos.service.SingleOrderUploaderService
import com.garrotra.mobilepos.ui.payment_module.payment_link.PaymentLinkFragment
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** J13: payment by link from the order's Pay by link button; the paid link's push completes the order. */
@RunWith(RobolectricTestRunner::class)
class PaymentLinkTest {
    companion object {
        /**
         * Starts StandIns once, before any test in the class runs.
         */
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    @Test
    fun linkIsSentResentListedAndItsPushMarksTheOrderPaid() {
        PaymentTill.signedIn()
        val screen = PaymentTill.openOrder(12.50f, "J13-ORDER")
        screen.findViewById<TextView>(R.id.btnPayByLink).performClick()
        // The link dialog is looked up under the same tag that the MOTO dialog uses.
        val dialog = PaymentTill.fragment<PaymentLinkFragment>(screen, ",moto_payment")
        val view = dialog.requireView()
        // The amount is prefilled from the order's total with two decimals.
        assertEquals("12.50", view.findViewById<EditText>(R.id.etAmount).text.toString())
        view.findViewById<EditText>(R.id.etPhone).setText("07700900123")
        // The log's length marks where this test's messages start, so the URL below comes from
        // this link.
        val log = StandIns.backendLog().length
        view.findViewById<TextView>(R.id.btnSend).performClick()

        // Sent, and listed with its resend button.
        val links = view.findViewById<RecyclerView>(R.id.rvPaymentLinks)
        // clickRow also waits for the sent link's row to appear.
        PaymentTill.clickRow(links, "07700900123")
        assertTrue(StandIns.waitFor { links.adapter!!.itemCount == 1 })
        // The link is the first non-space run after "pay 12.50 at" in the message text, and !!
        // fails the test if no such message was sent.
        val url = Regex("pay 12.50 at (\\S+)").find(StandIns.backendLog().substring(log))!!.groupValues[1]
        links.getChildAt(0).findViewById<TextView>(R.id.btnResend).performClick()
        assertTrue(StandIns.waitFor { ShadowToast.getTextOfLatestToast() == "Payment link resent" })

        // The customer pays; the push the server sends reaches the till's messaging service.
        val push = URL(url).readText()
        val service = Robolectric.setupService(MyOnlineFirebaseMessagingService::class.java)
        // The payload goes in the message's "data" entry, where the service reads it.
        service.onMessageReceived(RemoteMessage.Builder("till@fcm").addData("data", push).build())

        assertTrue("order paid", StandIns.waitFor {
            PaymentTill.column("SELECT order_status_id FROM `Order` WHERE unique_id = 'J13-ORDER'") == listOf("5")
        })
        assertEquals(listOf("12.5"), PaymentTill.column("SELECT total_paid FROM `Order` WHERE unique_id = 'J13-ORDER'"))
        assertEquals(listOf("12.5"), PaymentTill.column("SELECT amount FROM OrderPayment WHERE payment_method_id = '11'"))
        assertTrue(StandIns.waitFor { !dialog.isAdded })
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // The queue of started services is drained until it returns null, looking for the uploader
        // among the services started.
        assertTrue(StandIns.waitFor { generateSequence { started.nextStartedService }.any { it.component?.className == SingleOrderUploaderService::class.java.name } })
    }
}
