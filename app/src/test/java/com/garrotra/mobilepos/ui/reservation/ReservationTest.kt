package com.garrotra.mobilepos.ui.reservation

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.printer.SignedInTill
import com.garrotra.mobilepos.printer.SignedInTill.rows
import com.garrotra.mobilepos.printer.SignedInTill.screen
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.base.MyApp
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ReservationTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    @Before fun freshBackend() = StandIns.restartBackend()
    @After fun plainRetrofit() { RetrofitClientInstance.retrofit = null }

    private val api get() = RetrofitClientInstance.retrofitInstance!!.create(InterfaceAPI::class.java)
    private fun day(plus: Int, pattern: String) =
        SimpleDateFormat(pattern, Locale.US).format(Date(System.currentTimeMillis() + plus * 86_400_000L))

    private fun MainActivity.bookings(): List<String> {
        val list = screen().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        return list.rows().map { it.second.first() }
    }

    private fun MainActivity.tap(name: String) {
        screen().requireView().findViewById<RecyclerView>(R.id.recyclerView).rows().first { it.second.first() == name }.first.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun click(id: Int) {
        SignedInTill.dialog().findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun MainActivity.openList(rows: Int): MainActivity {
        navController.navigate(R.id.reservation)
        assertTrue(StandIns.waitFor { bookings().size == rows })
        return this
    }

    /**
     * J26: bookings listed under their dates (pending first); a pending online booking accepted,
     * its ticket printed; an in-house one cancelled, saved in Room and sent; a table for 4 booked
     * at a slot, refused once while a required field is empty, then saved in Room, uploaded and
     * its ticket printed.
     */
    @Test
    fun listAcceptCancelAndBookATable() {
        val activity = SignedInTill.start("ZQ 88 H").openList(7)
        val today = day(0, "dd-MM-yyyy")
        val tomorrow = day(1, "dd-MM-yyyy")
        assertEquals(listOf(today, "Dana Brooks", tomorrow, "Eli Ward", "Tom Evans", today, "Priya Shah"), activity.bookings())
        assertEquals(View.VISIBLE, activity.screen().requireView().findViewById<View>(R.id.txtPendingOrder).visibility)

        activity.tap("Dana Brooks")
        click(R.id.btnAccept)
        click(R.id.btnConfirm)
        assertTrue(StandIns.waitFor { api.fetchOnlineBookingList(restaurant_id = "").execute().body()!!.first { it.id == "301" }.status == "approved" })
        val ticket = SignedInTill.newPaper()
        assertTrue(ticket, ticket.contains("Reservation-301") && ticket.contains("Dana Brooks") && ticket.contains("07700900111") &&
            ticket.contains(day(0, "dd/MM/yyyy")) && ticket.contains("08:00 PM") && ticket.contains("== cut =="))

        activity.tap("Priya Shah")
        assertEquals("Cancel", (SignedInTill.dialog().findViewById<TextView>(R.id.btnReject)).text)
        click(R.id.btnReject)
        click(R.id.btnConfirm)
        assertTrue(StandIns.waitFor { api.fetchBookingList(reservation_status_id = "").execute().body()!!.first { it.id == "201" }.reservation_status_id == "2" })
        assertEquals("2", MyApp.ourInstance.appDatabase.reservationDao().view(1)?.reservation_status_id)

        activity.screen().requireView().findViewById<View>(R.id.tvNewReservation).performClick()
        ShadowLooper.idleMainLooper()
        val form = activity.screen().childFragmentManager.findFragmentByTag("reject_reservation") as DialogFragment
        val v = form.requireView()
        v.findViewById<EditText>(R.id.etName).setText("Gina Lee")
        v.findViewById<EditText>(R.id.etPhone).setText("07700900333")
        v.findViewById<EditText>(R.id.etEmail).setText("gina@example.com")
        v.findViewById<View>(R.id.etTime).performClick()
        ShadowLooper.idleMainLooper()
        val picker = activity.supportFragmentManager.findFragmentByTag("DatePickerDialog") as DatePickerDialog
        val c = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
        picker.onDayOfMonthSelected(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        picker.notifyOnDateListener()
        picker.dismiss()
        ShadowLooper.idleMainLooper()
        val slots = form.childFragmentManager.findFragmentByTag("time_picker") as DialogFragment
        val slotList = slots.requireView().findViewById<RecyclerView>(R.id.rvTimeSlots)
        slotList.rows().first { it.second == listOf("19:00") }.first.findViewById<View>(R.id.cvReason).performClick()
        assertEquals("19:00 selected", slots.requireView().findViewById<TextView>(R.id.tvSelectedTime).text)
        slots.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("19:00", v.findViewById<EditText>(R.id.etTime).text.toString())

        v.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("Please enter no of guest", v.findViewById<EditText>(R.id.etGuest).error)
        v.findViewById<EditText>(R.id.etGuest).setText("4")
        v.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(StandIns.waitFor { !form.isAdded })
        val saved = api.fetchBookingList(reservation_status_id = "").execute().body()!!.single { it.customer_name == "Gina Lee" }
        assertEquals(listOf(day(1, "yyyy-MM-dd") + " 19:00:00", "4"), listOf(saved.reservation_date_time, saved.diners.toString()))
        val local = MyApp.ourInstance.appDatabase.reservationDao().view(2)!!
        assertEquals(listOf(saved.id, "Gina Lee", "false"), listOf(local.id, local.customer_name, local.uploadable.toString()))
        val slip = SignedInTill.newPaper()
        assertTrue(slip, slip.replace(Regex("\\s+"), "").contains("Reservation-${saved.id}") && slip.contains("Customer Name: Gina Lee") &&
            slip.contains("Reservation Time : 07:00 PM") && slip.contains("Diners     : 4"))
    }

    /**
     * Rejecting a pending online booking sends the chosen reason and prints nothing; history
     * lists past bookings under their day.
     */
    @Test
    fun rejectWithReasonAndHistory() {
        api.callBookingApi(com.garrotra.mobilepos.data.model.Reservation(customer_name = "Old Guest", diners = 2,
            reservation_status_id = "1", reservation_date_time = day(-1, "yyyy-MM-dd") + " 12:30:00")).execute()
        val activity = SignedInTill.start("ZQ 88 H").openList(9)
        activity.tap("Dana Brooks")
        click(R.id.btnReject)
        val reasons = (activity.screen().childFragmentManager.findFragmentByTag("reject_reservation") as DialogFragment).dialog
            as androidx.appcompat.app.AlertDialog
        reasons.listView.performItemClick(reasons.listView.getChildAt(1) ?: reasons.listView, 1, 1)
        ShadowLooper.idleMainLooper()
        assertTrue(StandIns.waitFor { api.fetchOnlineBookingList(restaurant_id = "").execute().body()!!.first { it.id == "301" }.status == "Cancel" })
        assertEquals("Fully booked", api.fetchOnlineBookingList(restaurant_id = "").execute().body()!!.first { it.id == "301" }.cancel_reason)
        assertTrue(StandIns.waitFor { activity.bookings().size == 8 })
        assertEquals(listOf(day(1, "dd-MM-yyyy"), "Eli Ward", "Tom Evans", day(0, "dd-MM-yyyy"), "Dana Brooks", "Priya Shah",
            day(-1, "dd-MM-yyyy"), "Old Guest"), activity.bookings())
        assertEquals("", SignedInTill.newPaper())

        activity.screen().requireView().findViewById<View>(R.id.tvNewReservationHistory).performClick()
        val history = { activity.screen().requireView().findViewById<RecyclerView>(R.id.rvReservationHistory).rows().map { it.second.first() } }
        assertTrue(StandIns.waitFor { history() == listOf(day(-1, "dd-MM-yyyy"), "Old Guest") })
    }

    /**
     * Slots run from the start to the end setting by the gap, then "Custom"; a custom time earlier
     * than now is refused, a later one replaces "Custom" and is returned.
     */
    @Test
    fun slotsFromSettingsAndCustomTime() {
        val activity = SignedInTill.start()
        val app = MyApp.ourInstance
        app.findSetting("reservation_start_time")!!.value = "09:00"
        app.findSetting("reservation_end_time")!!.value = "10:00"
        app.findSetting("reservation_slot_gap")!!.value = "20"
        var chosen: Any? = "none"
        val slots = ReservationTimeSelectionFragment()
        slots.setDialogDismissListener(object : com.garrotra.mobilepos.interface_package.DialogDismissListener {
            override fun onDialogDismiss(obj: Any?) { chosen = obj }
        })
        slots.show(activity.supportFragmentManager, "time_picker")
        ShadowLooper.idleMainLooper()
        val list = slots.requireView().findViewById<RecyclerView>(R.id.rvTimeSlots)
        assertEquals(listOf("09:00", "09:20", "09:40", "10:00", "Custom"), list.rows().map { it.second.single() })

        val now = Calendar.getInstance()
        list.rows().last().first.findViewById<View>(R.id.cvReason).performClick()
        if (now[Calendar.HOUR_OF_DAY] > 0) {
            slots.timeSetListener.onTimeSet(null, now[Calendar.HOUR_OF_DAY] - 1, 5)
            assertEquals("Invalid timeslot", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
            assertEquals("Custom", list.rows().last().second.single())
        }
        if (now[Calendar.HOUR_OF_DAY] < 23) {
            slots.timeSetListener.onTimeSet(null, now[Calendar.HOUR_OF_DAY] + 1, 5)
            ShadowLooper.idleMainLooper()
            assertEquals("${now[Calendar.HOUR_OF_DAY] + 1}:05", list.rows().last().second.single())
            slots.requireView().findViewById<View>(R.id.btnConfirm).performClick()
            assertEquals("${now[Calendar.HOUR_OF_DAY] + 1}:05", chosen)
        }
    }
}
