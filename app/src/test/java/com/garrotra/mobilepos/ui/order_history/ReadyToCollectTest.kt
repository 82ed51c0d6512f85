/*
 * Robolectric tests of the ready-to-collect message sent from a closed collection order's detail
 * in the order history. Each test opens the history with openAndPull and opens the first order's
 * detail with tapFirst. It then takes the dialog by its tag and sends through it. Two pieces of
 * global state are shared between tests. RetrofitClientInstance.retrofit is replaced by answer and
 * cleared after every test. The backend URL system property is pointed at a local HttpServer and
 * put back in a finally block. Loading and network work finish off the main thread, so results are
 * polled with StandIns.waitFor.
 */
package com.garrotra.mobilepos.ui.order_history

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.order_history.OrderHistoryTest.Companion.openAndPull
import com.garrotra.mobilepos.ui.order_history.OrderHistoryTest.Companion.tapFirst
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** J20: the ready-to-collect message, from a closed order's detail in the history. */
@RunWith(RobolectricTestRunner::class)
class ReadyToCollectTest {
    companion object {
        /**
         * Starts StandIns once, before any test in the class runs.
         */
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    /**
     * Clears the shared client that answer may have replaced, so that the next test does not reuse
     * a client bound to a stopped local server or to main-thread callbacks.
     */
    @After fun plainRetrofit() { RetrofitClientInstance.retrofit = null }

    /** Opens the detail of the history's collection order and its ready-to-collect dialog. */
    private fun openReadyToCollect(activity: MainActivity): DialogFragment {
        // tapFirst returns a nullable fragment, and the !! makes the test fail at once when the
        // list has no row.
        val detail = activity.tapFirst(R.id.rvCurrentTakeaway)!!
        // the detail (items, customer) is read from Room first
        assertTrue(StandIns.waitFor { detail.findViewById<RecyclerView>(R.id.rvCartSelectedItems).adapter!!.itemCount > 0 })
        // The click only posts the dialog's fragment transaction, and idling the main looper
        // commits it.
        detail.findViewById<View>(R.id.btnReadyToCollect).performClick()
        ShadowLooper.idleMainLooper()
        // Without the idle above, findFragmentByTag would return null here, and the cast would
        // throw.
        return activity.supportFragmentManager.findFragmentByTag("ready_to_collect_mark") as DialogFragment
    }

    /** History again, a new screen with its list read anew from Room. */
    private fun MainActivity.reopenHistory() {
        val host = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
        // The current screen is remembered so the wait below can tell the new screen from the old
        // one. The old list already has rows and would satisfy the wait at once.
        val before = host.primaryNavigationFragment
        // The extra's key is spelled exactly as the history screen reads it.
        navController.navigate(R.id.orderHistory, androidx.core.os.bundleOf("isFRomOrderHistory" to true))
        // the new screen's list shows its rows (takeaways fill on IO before the list is told)
        assertTrue(StandIns.waitFor { host.primaryNavigationFragment.let { it !== before && (it!!.view?.findViewById<RecyclerView>(R.id.rvCurrentTakeaway)?.adapter?.itemCount ?: 0) > 0 } })
    }

    private fun DialogFragment.send() {
        requireView().findViewById<View>(R.id.btnSendReadyMessage).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The message request answered by a local server, the answer read on the main thread as on a device. */
    private fun answer(code: Int, body: String, delayMs: Long = 0): HttpServer {
        // The client is cleared first, so the next use builds a new one under the main-thread
        // setting below.
        RetrofitClientInstance.retrofit = null
        StandIns.retrofitOnMainThread()
        // The backend URL property is set to the chosen port of the returned server, so the
        // message request reaches that server. The server is returned so that the caller can stop
        // it.
        return StandIns.answerEveryRequest(code, body, delayMs)
            .also { System.setProperty("mobilepos.backend.url", "http://127.0.0.1:${it.address.port}/") }
    }

    /** Closes the dialog while its request is out; the answer or failure then comes to a closed dialog. */
    private fun DialogFragment.closeWhileSending(answered: () -> Unit) {
        // Sending then waiting for exactly one request in flight makes sure the close below
        // happens mid-request.
        send()
        assertTrue(StandIns.waitFor { StandIns.requestsInFlight() == 1 })
        requireView().findViewById<View>(R.id.imgClose).performClick()
        ShadowLooper.idleMainLooper()
        // Callers use answered either to do nothing and let a delayed reply arrive, or to stop the
        // server so that the call fails.
        answered()
        // Once nothing is in flight, idling runs the posted reply or failure callback against the
        // already closed dialog.
        assertTrue(StandIns.waitFor { StandIns.requestsInFlight() == 0 })
        ShadowLooper.idleMainLooper()
    }

    /** J20: the message goes out through the server, and its answer is shown. */
    @Test
    fun messageSentByTheServer() {
        val dialog = openReadyToCollect(openAndPull(true))
        // The dialog's text carries the order's display number in brackets.
        assertTrue(dialog.requireView().findViewById<TextView>(R.id.tvDialogMessage).text.contains("(102)"))
        dialog.send()
        assertTrue(StandIns.waitFor { ShadowToast.getTextOfLatestToast() == "Message sent to customer successfully" })
        // The backend log shows that the request reached the server and which text it sent.
        assertTrue(StandIns.backendLog().contains("[sms] to 07700900456: The Garden Kitchen: your order #102 is ready to collect"))
        // A successful send closes the dialog.
        assertFalse(dialog.isAdded)
    }

    /** Sending needs the site setting and a customer mobile; the server's refusal is shown. */
    @Test
    fun needsPermissionAndMobileAndShowsTheServersRefusal() {
        val activity = openAndPull(true)
        val setting = MyApp.ourInstance.findSetting("send_message_ready_to_collect")!!
        // The setting is changed in memory, and the history is reopened so that a new detail
        // screen reads it.
        setting.value = "0"
        activity.reopenHistory()
        var dialog = openReadyToCollect(activity)
        // With the setting off, sending is disabled and the permission notice is shown.
        assertFalse(dialog.requireView().findViewById<View>(R.id.btnSendReadyMessage).isEnabled)
        assertEquals(View.VISIBLE, dialog.requireView().findViewById<View>(R.id.tvPermission).visibility)
        dialog.dismiss()
        // The setting is restored so the later steps test the mobile check and the server's check.
        setting.value = "1"

        // An order made on this till, not yet numbered by the server, for a customer without a mobile.
        val db = MyApp.ourInstance.appDatabase
        // Room queries run on an IO thread through runBlocking, which keeps them off the main
        // thread and lets the test wait for them to finish.
        runBlocking(Dispatchers.IO) {
            val order = db.orderDao().viewByUniqueId("seed-order-102")!!
            db.orderDao().update(order.copy(display_order_id = ""))
            db.customerDao().update(db.customerDao().view(order._customer_id)!!.copy(mobile = ""))
        }
        activity.reopenHistory()
        dialog = openReadyToCollect(activity)
        dialog.send()
        // This is checked without waiting, because the missing mobile is caught on tap before any
        // request goes out.
        assertEquals("Please add mobile number for customer to send message.", ShadowToast.getTextOfLatestToast())
        dialog.dismiss()

        // Only the mobile is restored, and the empty display_order_id is kept. The next refusal
        // therefore comes from the server.
        runBlocking(Dispatchers.IO) {
            val order = db.orderDao().viewByUniqueId("seed-order-102")!!
            db.customerDao().update(db.customerDao().view(order._customer_id)!!.copy(mobile = "07700900456"))
        }
        activity.reopenHistory()
        dialog = openReadyToCollect(activity)
        dialog.send()
        assertTrue(StandIns.waitFor { ShadowToast.getTextOfLatestToast() == "Order number is missing" })
        // After a refusal the dialog stays open.
        assertTrue(dialog.isAdded)
    }

    /** A gateway's error page is shown as the generic error; an answer or a failure after the dialog is closed is dropped. */
    @Test
    fun errorPageAndAnswersAfterClosing() {
        val activity = openAndPull(true)
        // The try/finally puts the backend URL back even when an assertion fails.
        try {
            // A 502 with an HTML body must end in the generic error message.
            var server = answer(502, "<html>Bad gateway</html>")
            var dialog = openReadyToCollect(activity)
            dialog.send()
            assertTrue(StandIns.waitFor { ShadowToast.getTextOfLatestToast() == "Something went wrong." })
            assertTrue(dialog.isAdded)
            dialog.dismiss()
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0)

            // The one-second delay keeps the 400 reply out long enough to close the dialog first.
            // The empty lambda lets the reply arrive on its own.
            server = answer(400, """{"message":"Order number is missing"}""", delayMs = 1000)
            dialog = openReadyToCollect(activity)
            dialog.closeWhileSending {}
            assertFalse(dialog.isAdded)
            server.stop(0)

            // The ten-second delay outlasts the wait. Stopping the server inside answered turns
            // the request into a failure instead of a reply.
            server = answer(200, "", delayMs = 10_000)
            dialog = openReadyToCollect(activity)
            dialog.closeWhileSending { server.stop(0) }
            assertFalse(dialog.isAdded)
        } finally {
            // Points the backend URL back at the shared StandIns backend.
            System.setProperty("mobilepos.backend.url", StandIns.backendUrl)
        }
    }
}
