/*
 * Checks the tables screen in two modes. Opened with isFromNewOrder, it lists one floor's tables
 * and offers a guest dialog only for a vacant, unlocked table; saving the dialog stores a dine-in
 * order and customer in Room and locks the table. Opened without the flag, it lists all tables: a
 * tap unlocks a locked table in use but not a vacant one, and a "tables" broadcast reloads the
 * list. The tests read Room through io on an IO thread. The first test also starts
 * SocketIoForegroundService to see the order reach the server.
 */
package com.garrotra.mobilepos.ui.table

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.service.SocketIoForegroundService
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.SignedInTill
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.row
import com.garrotra.mobilepos.utils.EPOS_NEW_ORDER
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** J17: tables screen. */
@RunWith(RobolectricTestRunner::class)
class TableFragmentTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    @After fun plainRetrofit() { RetrofitClientInstance.retrofit = null }

    private val db get() = MyApp.ourInstance.appDatabase
    /**
     * Runs the block on an IO thread and blocks until it returns, so DAO calls stay off the main
     * thread the test runs on.
     */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }
    /**
     * The !! throws when no table has that id.
     */
    private fun table(id: String) = io { db.tableDao().view(id)!! }
    private fun MainActivity.tables() = findViewById<RecyclerView>(R.id.rvTableList)
    private fun MainActivity.tap(number: String) {
        val list = tables()
        (0 until list.adapter!!.itemCount).map { list.row(it) }
            .first { it.findViewById<android.widget.TextView>(R.id.tvTableNumber).text == number }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** J17: a vacant table on the chosen floor gets a dine-in order for 3 named guests, sent to the server; the status view unlocks it. */
    @Test
    fun dineInOrderForAVacantTableThenUnlock() {
        val activity = SignedInTill.open(R.id.tableFragment, bundleOf("isFromNewOrder" to true))
        assertTrue(StandIns.waitFor { activity.tables().adapter!!.itemCount == 4 }) // the first floor's tables
        activity.findViewById<RecyclerView>(R.id.rvFloorList).row(1).performClick() // Terrace
        assertTrue(StandIns.waitFor { activity.tables().adapter!!.itemCount == 2 })
        // Table number 10 is the one whose id is "5", as the order's fields below show.
        activity.tap("10")
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etFirstName).setText("Rosa Diaz")
        dialog.findViewById<EditText>(R.id.etPhone).setText("07700900999")
        // The guest count starts at 1, so two taps make 3.
        repeat(2) { dialog.findViewById<View>(R.id.ivCartPlus).performClick() }
        dialog.findViewById<View>(R.id.btnSave).performClick()

        // Waits for the order to be stored, then reads the orders once more to check there is
        // exactly one.
        assertTrue(StandIns.waitFor { io { db.orderDao().getAllOrders(listOf("1"), false) }.isNotEmpty() })
        val order = io { db.orderDao().getAllOrders(listOf("1"), false) }.single()
        assertEquals(listOf("5", "10", "3", "Dine In", "Taking Order"),
            listOf(order.table_id, order.table_number, order.no_guest, order.order_type, order.order_status))
        assertEquals("Rosa Diaz", io { db.customerDao().view(order._customer_id) }?.name)
        // The lock is waited for; the table's status then matches the order's.
        assertTrue(StandIns.waitFor { table("5").locked })
        assertEquals("Taking Order", table("5").status)

        // The status view (the drawer's Tables entry): a tap on the locked table unlocks it.
        activity.openDrawer()
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvNavItems).row(6).performClick()
        assertEquals(R.id.tableFragment, activity.navController.currentDestination?.id)
        // Without isFromNewOrder the screen shows six tables, not the first floor's four.
        assertTrue(StandIns.waitFor { activity.tables().adapter!!.itemCount == 6 })
        activity.tap("10")
        assertTrue(StandIns.waitFor { !table("5").locked })

        // Taken with the socket down, the order is stored on the server once the socket service connects.
        val service = Robolectric.buildService(SocketIoForegroundService::class.java).create().startCommand(0, 1)
        try {
            // Waits up to 30 s, longer than the other waits, for the service to connect and mark
            // the order uploaded.
            assertTrue(StandIns.waitFor(30_000) { io { db.orderDao().view(order._id)!!.i_uploaded_on_server } })
            val stored = RetrofitClientInstance.retrofitInstance!!.create(InterfaceAPI::class.java).fetchOrder(order.unique_id).execute().body()!!
            // The server's id for the order is written back to the local row.
            assertEquals(stored.id, io { db.orderDao().view(order._id)!!.id })
        } finally {
            // In finally, so the service is destroyed even when an assertion above fails.
            service.destroy()
        }
    }

    /** New-order mode opens the guest dialog only for a vacant, unlocked table, and needs a guest. */
    @Test
    fun onlyAVacantUnlockedTableTakesAnOrder() {
        val activity = SignedInTill.open(R.id.tableFragment, bundleOf("isFromNewOrder" to true))
        assertTrue(StandIns.waitFor { activity.tables().adapter!!.itemCount == 4 })
        val before = ShadowDialog.getLatestDialog()
        activity.tap("1") // occupied
        // The same dialog object as before the tap means an occupied table opens none.
        assertTrue(ShadowDialog.getLatestDialog() === before)

        // Locked directly in Room; clicking the first floor again reloads the list so the lock
        // shows, row 1 being table 2's.
        io { db.tableDao().update(table("2").copy(locked = true)) }
        activity.findViewById<RecyclerView>(R.id.rvFloorList).row(0).performClick() // reload the floor
        assertTrue(StandIns.waitFor { activity.tables().row(1).findViewById<View>(R.id.tvTableLocked).visibility == View.VISIBLE })
        activity.tap("2")
        assertEquals("Table 2 is locked", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog() === before)

        activity.tap("3")
        val dialog = ShadowDialog.getLatestDialog()
        assertNotSame(before, dialog)
        val guests = dialog.findViewById<EditText>(R.id.etModifyQty)
        // Minus at 1 keeps the count at 1.
        dialog.findViewById<View>(R.id.ivCartMinus).performClick() // stops at 1
        assertEquals("1", guests.text.toString())
        guests.setText("")
        dialog.findViewById<View>(R.id.btnSave).performClick()
        // An empty count is refused: the error is set and the dialog is still showing.
        assertEquals("No of guest must be greater than 0", guests.error)
        assertTrue(dialog.isShowing)
        ShadowLooper.idleMainLooper()
        assertTrue(io { db.orderDao().getAllOrders(listOf("1"), false) }.isEmpty())
        // The refused save stored no order and did not lock the table.
        assertFalse(table("3").locked)
    }

    /** The status view reloads on a "tables" push; a locked vacant table (status 1) stays locked on a tap. */
    @Test
    fun statusViewReloadsOnATablesPushAndKeepsVacantLocks() {
        val activity = SignedInTill.open(R.id.tableFragment)
        assertTrue(StandIns.waitFor { activity.tables().adapter!!.itemCount == 6 })
        io { db.tableDao().update(table("3").copy(locked = true)) }
        MyApp.ourInstance.shallWeRefreshOrders = true
        // A local EPOS_NEW_ORDER broadcast with refresh true and section "tables". The lock added
        // to Room above only shows if the list reloads.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
            Intent(EPOS_NEW_ORDER).putExtra("refresh", true).putExtra("notification_section", "tables"))
        val list = activity.tables()
        // Row 2 is table 3's; a lambda, so each poll reads the row afresh.
        val locked = { list.row(2).findViewById<View>(R.id.tvTableLocked).visibility == View.VISIBLE }
        assertTrue(StandIns.waitFor { locked() })
        activity.tap("3")
        ShadowLooper.idleMainLooper()
        // Still locked after the tap, unlike the first test's table in use, which unlocked.
        assertTrue(table("3").locked)
    }
}
