/*
 * Exercises the online order list opened in the signed-in till. The list shows section titles and
 * order cards, which are flattened into strings so each test can compare the whole list at once.
 * Each test first restarts the backend and afterwards clears the shared Retrofit instance, so no
 * server state or client setting leaks between tests. Actions are taken by clicking views on the
 * card found by order number, then idling the main looper so click handlers and dialogs run.
 * Results are checked against the list, the printer output and the order as the server now holds
 * it.
 */
package com.garrotra.mobilepos.ui.online_order

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.data.model.SurChargesModel
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.SignedInTill
import com.garrotra.mobilepos.ui.online_order.view_order.SurChargesAdapter
import com.garrotra.mobilepos.ui.row
import com.google.android.material.chip.Chip
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** J18: online orders in four sections. Each test starts from the data file's online orders. */
@RunWith(RobolectricTestRunner::class)
class OnlineOrderTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    /**
     * Clearing the shared instance makes the next test build a new client, so the main-thread and
     * URL changes below don't carry over.
     */
    @After fun plainRetrofit() { RetrofitClientInstance.retrofit = null }

    @Before fun freshBackend() = StandIns.restartBackend()

    private lateinit var list: RecyclerView

    private fun open() {
        list = SignedInTill.open(R.id.onlineOrder).findViewById(R.id.rvOrders)
        // The list fills asynchronously after the first fetch, so tests wait for at least one
        // item.
        assertTrue(StandIns.waitFor { list.adapter!!.itemCount > 0 })
    }

    /** Each row as shown: a section title, or an order's number and chip. */
    private fun rows() = (0 until list.adapter!!.itemCount).map { i ->
        val row = list.row(i)
        // Title rows have a tvTitle and cards don't; a null lookup falls through to the
        // name-and-chip form, such as "#W401 View".
        row.findViewById<TextView>(R.id.tvTitle)?.text?.toString()
            ?: "${row.findViewById<TextView>(R.id.tvName).text} ${row.findViewById<Chip>(R.id.Chip).text}"
    }

    /**
     * The comparison with true lets title rows, which have no tvName, be skipped without a null
     * pointer.
     */
    private fun card(number: String) = (0 until list.adapter!!.itemCount).map { list.row(it) }
        .first { it.findViewById<TextView>(R.id.tvName)?.text?.contains(number) == true }

    private fun click(number: String, view: Int) {
        card(number).findViewById<View>(view).performClick()
        // Runs what the click posted to the main thread, so a dialog it opens is the latest one
        // when the caller reads it.
        ShadowLooper.idleMainLooper()
    }

    /** The order as the server holds it. */
    private fun server(number: String): JsonObject {
        // Reuses the app's own client, so the request goes to the same backend the app uses.
        val client = RetrofitClientInstance.retrofitInstance!!.callFactory() as OkHttpClient
        val body = client.newCall(Request.Builder().url(StandIns.backendUrl + "tiffintom/orders/home/").build()).execute().body()!!.string()
        // The response holds one array per key, which are flattened together; a number matching no
        // order throws.
        return JsonParser.parseString(body).asJsonObject.entrySet().flatMap { it.value.asJsonArray }.map { it.asJsonObject }
            .first { it["order_number"].asString == number }
    }

    /** J18: the sections are filled from the server; a pending order is viewed and accepted; the lists refresh. */
    @Test
    fun acceptAPendingOrder() {
        open()
        // Each section title carries the count of its orders and is followed by those orders'
        // cards.
        assertEquals(listOf("New order (1)", "#W401 View", "Order in progress (1)", "#W402 Mark as picked up",
            "Completed order (1)", "#W403 Served"), rows())
        click("W401", R.id.Chip)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the accept, the new-order section has no orders and shows no title, and the
        // in-progress count rises to 2.
        assertTrue(StandIns.waitFor { rows() == listOf("Order in progress (2)", "#W401 Mark as delivered", "#W402 Mark as picked up",
            "Completed order (1)", "#W403 Served") })
        assertEquals("accepted", server("W401")["status"].asString)
    }

    /** Rejecting asks for a reason and sends it; the order moves to the completed section as rejected. */
    @Test
    fun rejectWithAReason() {
        open()
        // A tap on the card itself opens the order dialog, whose negative button starts the
        // rejection.
        click("W401", R.id.cvOrder)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        val reason = ShadowDialog.getLatestDialog()
        reason.findViewById<View>(R.id.btnConfirm).performClick() // no reason yet: nothing is sent
        // The reason dialog stays open while its field is empty.
        assertTrue(reason.isShowing)
        reason.findViewById<EditText>(R.id.etEnterPassword).setText("Out of fish")
        reason.findViewById<View>(R.id.btnConfirm).performClick()
        assertTrue(StandIns.waitFor { "#W401 Rejected" in rows() })
        // Index 2 is the completed section's title, coming after the in-progress title and its one
        // card, W402.
        assertEquals("Completed order (2)", rows()[2])
        // A rejected order's chip can't be clicked again.
        assertFalse(card("W401").findViewById<View>(R.id.Chip).isEnabled)
        // The server records the rejection as status "failed", with the typed text as the reason.
        assertEquals(listOf("failed", "Out of fish"), server("W401").let { listOf(it["status"].asString, it["failed_reason"].asString) })
    }

    /**
     * An order in progress: its slip is printed; the ready-to-collect chip shows only for a pickup
     * order of a restaurant with rtc "yes" and sends ready_to_collect; the chip marks it picked up.
     */
    @Test
    fun orderInProgressPrintReadyToCollectPickedUp() {
        open()
        click("W401", R.id.Chip)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(StandIns.waitFor { "#W401 Mark as delivered" in rows() })
        assertEquals(View.GONE, card("W401").findViewById<View>(R.id.chipRtc).visibility) // delivery

        // The output length before printing keeps older slips out of the search.
        val printed = StandIns.printerOut.readText().length
        click("W402", R.id.ivPrint)
        assertTrue(StandIns.waitFor { StandIns.printerOut.readText().drop(printed).contains("W402") })

        // W402 is a pickup order, so its ready-to-collect chip shows, unlike W401's.
        assertEquals(View.VISIBLE, card("W402").findViewById<View>(R.id.chipRtc).visibility)
        click("W402", R.id.chipRtc)
        assertTrue(StandIns.waitFor { server("W402")["status"].asString == "ready_to_collect" })
        // Once marked ready to collect, the card's chip reads "View" again.
        assertTrue(StandIns.waitFor { "#W402 View" in rows() })
        click("W402", R.id.Chip)
        assertTrue(StandIns.waitFor { "#W402 Picked up" in rows() })
        // The "Picked up" label shown in the list corresponds to status "delivered" on the server.
        assertEquals("delivered", server("W402")["status"].asString)
    }

    /**
     * The print icon prints the order as the server sent it: items with addons, charges, totals,
     * customer (with the address of a delivery) and payment type; the View shows the items,
     * customer and total.
     */
    @Test
    fun printAndViewTheWholeOrder() {
        open()
        for ((number, slipShows, viewShows) in listOf(
            Triple("W401", listOf("1 Classic Burger 12.00 Cheese", "1 Lemonade 3.50", "SubTotal: 17.20", "Delivery Charge: 2.50",
                "Driver Tip: 1.00", "Total: 20.70", "Cust Name:Fay Green", "Del. address:8 Queen Square, Bristol BS1 4NT", "Payment Type: ONLINE"),
                listOf("1 x Classic Burger  12.00\n    Cheese\n1 x Lemonade  3.50", "Customer: Fay Green", "Total: £20.70")),
            Triple("W402", listOf("1 Fish and Chips 13.50 Mushy Peas", "SubTotal: 13.50", "Total: 13.50", "Cust Name:Gus Hill", "Payment Type: COD"),
                listOf("1 x Fish and Chips  13.50\n    Mushy Peas", "Customer: Gus Hill", "Total: £13.50"))
        )) {
            val printed = StandIns.printerOut.readText().length
            click(number, R.id.ivPrint)
            // Waiting for the cut marker makes sure the whole slip has been written before it is
            // searched.
            assertTrue(StandIns.waitFor { StandIns.printerOut.readText().drop(printed).contains("cut") })
            // The printer stand-in wraps its lines at the slip's width: compared without white space.
            val slip = StandIns.printerOut.readText().drop(printed).filterNot { it.isWhitespace() }
            // Spaces are removed from the expected text too, so both sides are compared in the
            // same form.
            slipShows.forEach { assertTrue("$number: $it", slip.contains(it.replace(" ", ""))) }
            // Only W401, the delivery order, prints the address line.
            assertEquals(number == "W401", slip.contains("Del.address"))

            click(number, R.id.cvOrder)
            val view = ShadowDialog.getLatestDialog() as AlertDialog
            // The platform message id is the text view of an AlertDialog's message.
            val text = view.findViewById<TextView>(android.R.id.message)!!.text.toString()
            viewShows.forEach { assertTrue("$number: $it", text.contains(it)) }
            // Dismissing the dialog makes the next iteration's latest dialog a new one.
            view.dismiss()
        }
    }

    /** A refresh that fails, with no network or on a server error, stops both spinners and says why. */
    @Test
    fun failedRefreshStopsAndSaysWhy() {
        val activity = SignedInTill.open(R.id.onlineOrder)
        val screen = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as OnlineOrder
        // Waits for the first fetch to finish, so the fetches below are not refused as already
        // running.
        assertTrue(StandIns.waitFor { !screen.isRequestOnGoing })
        StandIns.retrofitOnMainThread()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val loading = activity.findViewById<View>(R.id.llLoading)

        val network = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // The connected state is kept so it can be restored after the no-network case.
        val connected = activity.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // Null network info reads as no connection to the screen's check.
        network.setActiveNetworkInfo(null)
        // Set by hand to show that the failure path turns the refresh indicator off.
        swipe.isRefreshing = true // a pull to refresh
        screen.fetchOrders()
        assertTrue(StandIns.waitFor { ShadowToast.getTextOfLatestToast() == "No internet connection" })
        assertFalse(swipe.isRefreshing)
        assertFalse(screen.isRequestOnGoing)
        network.setActiveNetworkInfo(connected)

        // A local server answers every request with status 500 and an HTML body.
        val server = StandIns.answerEveryRequest(500, "<html>Server error</html>")
        // The backend URL is read from this property, so requests now go to the failing server;
        // the finally block restores it and stops the server even if an assertion fails.
        System.setProperty("mobilepos.backend.url", "http://127.0.0.1:${server.address.port}/")
        try {
            screen.fetchOrders()
            // The loading view shows straight away on the call, before any answer arrives.
            assertEquals(View.VISIBLE, loading.visibility)
            assertTrue(StandIns.waitFor { ShadowToast.getTextOfLatestToast() == "Internal Server Error" })
            assertEquals(View.GONE, loading.visibility)
            assertFalse(screen.isRequestOnGoing)
        } finally {
            System.setProperty("mobilepos.backend.url", StandIns.backendUrl)
            server.stop(0)
        }
    }

    /** A recycled charge row bound to a charge of zero shows no amount of the charge it showed before. */
    @Test
    fun recycledChargeRowKeepsNoOldAmount() {
        val context = RuntimeEnvironment.getApplication()
        // The second charge is zero, so binding it after the first must not leave 2.5 behind.
        val adapter = SurChargesAdapter(context, arrayListOf(SurChargesModel("Service charge", 2.5f), SurChargesModel("Bag charge", 0f)))
        // A FrameLayout serves only as the parent for inflating the row.
        val row = adapter.onCreateViewHolder(FrameLayout(context), 0)
        adapter.onBindViewHolder(row, 0)
        // The same holder is rebound, as a recycled row is, from the non-zero charge to the zero
        // one.
        adapter.onBindViewHolder(row, 1)
        assertEquals("", row.tvChargeValue.text.toString())
    }
}
