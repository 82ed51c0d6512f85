/*
 * Checks the reservation screen against the backend that StandIns runs. It covers the list of
 * online and in-house bookings under date headers, accepting, cancelling and rejecting bookings,
 * and booking a table through the form and its time-slot picker. It also covers a booking the
 * server refuses and the slot list built from the reservation settings. The tests act through the
 * UI, then read the server's state back through synchronous InterfaceAPI calls, Room through
 * reservationDao, and printed slips through SignedInTill.newPaper. The backend is restarted before
 * each test, StandIns.start runs once per class, and the static retrofit field is cleared after
 * each test.
 */
package com.garrotra.mobilepos.ui.reservation

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.*
import com.garrotra.mobilepos.data.model.OnlineReservation
import com.garrotra.mobilepos.data.model.Reservation as Booking
import com.google.android.material.card.MaterialCardView
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.printer.*
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.base.MyApp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class ReservationTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    // Restarted before every test because the tests change bookings on the server, e.g. approving
    // 301 or adding Gina Lee.
    @Before fun freshBackend() = StandIns.restartBackend()
    @After fun plainRetrofit() { RetrofitClientInstance.retrofit = null }

    // A getter, so each use builds the API from the current Retrofit instance; the !! throws when
    // there is none.
    private val api get() = RetrofitClientInstance.retrofitInstance!!.create(InterfaceAPI::class.java)
    // execute runs the call on the test thread and waits for it. The server's list keeps only
    // bookings whose restaurant_id equals the one sent, and first throws when the id is not among
    // them.
    private fun online(id: String) = api.fetchOnlineBookingList(restaurant_id = "501").execute().body()!!.first { it.id == id }
    // An empty reservation_status_id applies no status filter on the server, so every in-house
    // booking comes back.
    private fun inHouse() = api.fetchBookingList(reservation_status_id = "").execute().body()!!
    // Now plus whole days, e.g. day(1, "dd-MM-yyyy") is tomorrow; Locale.US keeps the digits and
    // format fixed.
    private fun day(plus: Int, pattern: String) = SimpleDateFormat(pattern, Locale.US).format(Date(System.currentTimeMillis() + plus * 86_400_000L))

    // The first text of each row, date headers and guest names alike, as the lists asserted below
    // show.
    private fun MainActivity.bookings() = find<RecyclerView>(R.id.recyclerView).rows().map { it.second.first() }

    // Clicks the row whose first text is the name; first throws when no row has it.
    private fun MainActivity.tap(name: String) = find<RecyclerView>(R.id.recyclerView).rows().first { it.second.first() == name }.first.performClick()

    private fun click(id: Int) = SignedInTill.dialog().findViewById<View>(id).performClick().also { ShadowLooper.idleMainLooper() }

    // rows counts date headers and bookings together.
    private fun MainActivity.openList(rows: Int) = open(R.id.reservation).also { assertTrue(StandIns.waitFor { bookings().size == rows }) }

    /** J26: list by date; accept (ticket printed); cancel in-house; book a table for 4 at a slot, refused once with a field empty. */
    @Test
    fun listAcceptCancelAndBookATable() {
        // Seven rows: three date headers and four bookings.
        val activity = SignedInTill.start("ZQ 88 H").openList(7)
        val (today, tomorrow) = day(0, "dd-MM-yyyy") to day(1, "dd-MM-yyyy")
        assertEquals(listOf(today, "Dana Brooks", tomorrow, "Eli Ward", "Tom Evans", today, "Priya Shah"), activity.bookings())
        assertEquals(View.VISIBLE, activity.find<View>(R.id.txtPendingOrder).visibility)

        activity.tap("Dana Brooks")
        click(R.id.btnAccept)
        click(R.id.btnConfirm)
        // Acceptance is checked on the server, where the booking's status becomes "approved".
        assertTrue(StandIns.waitFor { online("301").status == "approved" })
        val ticket = SignedInTill.newPaper()
        // Every line must appear in the ticket, with the spacing of "Diners     : 3" exact.
        assertTrue(ticket, listOf("Reservation-301", "Customer Name: Dana Brooks", "Customer Number: 07700900111",
            "Reservation Date : " + day(0, "dd/MM/yyyy"), "Reservation Time : 08:00 PM", "Diners     : 3", "== cut ==").all { it in ticket })

        activity.tap("Priya Shah")
        // For an in-house booking the reject button reads "Cancel".
        assertEquals("Cancel", SignedInTill.dialog().findViewById<TextView>(R.id.btnReject).text)
        click(R.id.btnReject)
        click(R.id.btnConfirm)
        assertTrue(StandIns.waitFor { inHouse().first { it.id == "201" }.reservation_status_id == "2" })
        // The local Room copy read by view(1) gets the same status "2" as the server.
        assertEquals("2", MyApp.ourInstance.appDatabase.reservationDao().view(1)?.reservation_status_id)

        activity.tap(R.id.tvNewReservation)
        val form = activity.screen().childFragmentManager.findFragmentByTag("reject_reservation") as DialogFragment
        fun field(id: Int) = form.requireView().findViewById<EditText>(id)
        fun save() = form.requireView().findViewById<View>(R.id.btnSave).performClick()
        field(R.id.etName).setText("Gina Lee")
        field(R.id.etPhone).setText("07700900333")
        field(R.id.etEmail).setText("gina@example.com")
        field(R.id.etTime).performClick()
        // Offset 1 picks tomorrow, which the saved date checked below relies on.
        SignedInTill.pickDate(activity.supportFragmentManager, "DatePickerDialog", 1)
        val slots = (form.childFragmentManager.findFragmentByTag("time_picker") as DialogFragment).requireView()
        // The slot row whose only text is "19:00"; the click goes to its cvReason card.
        slots.findViewById<RecyclerView>(R.id.rvTimeSlots).rows().first { it.second == listOf("19:00") }.first.findViewById<View>(R.id.cvReason).performClick()
        assertEquals("19:00 selected", slots.findViewById<TextView>(R.id.tvSelectedTime).text)
        slots.findViewById<View>(R.id.btnConfirm).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("19:00", field(R.id.etTime).text.toString())

        save()
        // Saving with the guest field empty is refused with this error, and the form stays.
        assertEquals("Please enter no of guest", field(R.id.etGuest).error)
        field(R.id.etGuest).setText("4")
        save()
        // The form leaves once the server has taken the booking.
        assertTrue(StandIns.waitFor { !form.isAdded })
        val saved = inHouse().single { it.customer_name == "Gina Lee" }
        // The date goes to the server as "yyyy-MM-dd HH:mm:ss": tomorrow plus " 19:00:00".
        assertEquals(listOf(day(1, "yyyy-MM-dd") + " 19:00:00", "4"), listOf(saved.reservation_date_time, saved.diners.toString()))
        val local = MyApp.ourInstance.appDatabase.reservationDao().view(2)!!
        // The local copy carries the server's id and uploadable false.
        assertEquals(listOf(saved.id, "Gina Lee", "false"), listOf(local.id, local.customer_name, local.uploadable.toString()))
        val slip = SignedInTill.newPaper()
        // Whitespace is removed before looking for "Reservation-<id>", so padding in the heading
        // does not matter; 19:00 prints as 07:00 PM.
        assertTrue(slip, slip.replace(Regex("\\s+"), "").contains("Reservation-${saved.id}") &&
            listOf("Customer Name: Gina Lee", "Reservation Time : 07:00 PM", "Diners     : 4").all { it in slip })
    }

    /** An online booking without a guest count is approved without a crash and the list refreshed. */
    @Test
    fun approveBookingWithoutGuestCount() {
        val activity = SignedInTill.start("ZQ 88 H").openList(7)
        val screen = activity.screen() as Reservation
        // Only the screen's in-memory copy loses guest_count; single requires exactly one pending
        // online booking.
        screen.pendingReservationList.filterIsInstance<OnlineReservation>().single().guest_count = null
        activity.tap("Dana Brooks")
        click(R.id.btnAccept)
        click(R.id.btnConfirm)
        // An emptied pending list shows the screen refreshed after the approval.
        assertTrue(StandIns.waitFor { screen.pendingReservationList.isEmpty() })
        assertEquals("approved", online("301").status)
    }

    /** A booking the server refuses stays on the form, unsent in Room, unprinted. */
    @Test
    fun bookingRefusedByServerStaysUnsent() {
        val activity = SignedInTill.start("ZQ 88 H").openList(7)
        // From here on, every request, the booking included, gets 500 with an empty body.
        val server = StandIns.answerEveryRequest(500, "")
        activity.tap(R.id.tvNewReservation)
        val form = activity.screen().childFragmentManager.findFragmentByTag("reject_reservation") as DialogFragment
        fun field(id: Int) = form.requireView().findViewById<EditText>(id)
        listOf(R.id.etName to "Gina Lee", R.id.etPhone to "07700900333", R.id.etEmail to "gina@example.com", R.id.etGuest to "4")
            .forEach { (id, text) -> field(id).setText(text) }
        field(R.id.etTime).performClick()
        SignedInTill.pickDate(activity.supportFragmentManager, "DatePickerDialog", 1)
        val slots = (form.childFragmentManager.findFragmentByTag("time_picker") as DialogFragment).requireView()
        slots.findViewById<RecyclerView>(R.id.rvTimeSlots).rows().first { it.second == listOf("19:00") }.first.findViewById<View>(R.id.cvReason).performClick()
        slots.findViewById<View>(R.id.btnConfirm).performClick()
        ShadowLooper.idleMainLooper()
        form.requireView().findViewById<View>(R.id.btnSave).performClick()
        // Waits for either outcome, so the assertion below can tell a form that closed from one
        // that stayed.
        assertTrue(StandIns.waitFor { !form.isAdded || ShadowToast.getTextOfLatestToast() == "Something went wrong" })
        server.stop(0)
        assertTrue(form.isAdded)
        val local = MyApp.ourInstance.appDatabase.reservationDao().view(1)!!
        // Unsent: there is no server id, and uploadable is still true.
        assertEquals(listOf("Gina Lee", null, "true"), listOf(local.customer_name, local.id, local.uploadable.toString()))
        // With a 1 s timeout, an empty string means nothing was printed.
        assertEquals("", SignedInTill.newPaper(timeoutMs = 1_000))
    }

    /** A pending booking rejected with the reason chosen, nothing printed; history lists past bookings by day. */
    @Test
    fun rejectWithReasonAndHistory() {
        // An in-house booking for yesterday, posted to the server before the app starts. It adds a
        // date header and a row, so the list opens with 9 rows instead of 7.
        api.callBookingApi(Booking(customer_name = "Old Guest", diners = 2, reservation_status_id = "1",
            reservation_date_time = day(-1, "yyyy-MM-dd") + " 12:30:00")).execute()
        val activity = SignedInTill.start("ZQ 88 H").openList(9)
        activity.tap("Dana Brooks")
        click(R.id.btnReject)
        val reasons = (activity.screen().childFragmentManager.findFragmentByTag("reject_reservation") as DialogFragment).dialog as AlertDialog
        // Clicks the second reason in the list, which the server then holds as "Fully booked".
        reasons.listView.performItemClick(reasons.listView, 1, 1)
        ShadowLooper.idleMainLooper()
        // The server reads status from the form and cancel_reason from the query string.
        assertTrue(StandIns.waitFor { online("301").status == "Cancel" })
        assertEquals("Fully booked", online("301").cancel_reason)
        assertTrue(StandIns.waitFor { activity.bookings().size == 8 })
        assertEquals(listOf(day(1, "dd-MM-yyyy"), "Eli Ward", "Tom Evans", day(0, "dd-MM-yyyy"), "Dana Brooks", "Priya Shah",
            day(-1, "dd-MM-yyyy"), "Old Guest"), activity.bookings())
        assertEquals("", SignedInTill.newPaper(timeoutMs = 1_000))

        activity.tap(R.id.tvNewReservationHistory)
        // Only yesterday's header and booking appear; today's and tomorrow's are left out.
        assertTrue(StandIns.waitFor {
            activity.find<RecyclerView>(R.id.rvReservationHistory).rows().map { it.second.first() } == listOf(day(-1, "dd-MM-yyyy"), "Old Guest")
        })
    }

    /** Slots from the start to the end setting by the gap, then "Custom"; a custom time before now is refused, a later one shown. */
    @Test
    fun slotsFromSettingsAndCustomTime() {
        val activity = SignedInTill.start()
        // A one-hour window with a 20-minute gap gives 09:00, 09:20, 09:40 and 10:00, both ends
        // included, then Custom.
        listOf("reservation_start_time" to "09:00", "reservation_end_time" to "10:00", "reservation_slot_gap" to "20")
            .forEach { (key, value) -> MyApp.ourInstance.findSetting(key)!!.value = value }
        val slots = ReservationTimeSelectionFragment()
        slots.show(activity.supportFragmentManager, "time_picker")
        ShadowLooper.idleMainLooper()
        val list = slots.requireView().findViewById<RecyclerView>(R.id.rvTimeSlots)
        assertEquals(listOf("09:00", "09:20", "09:40", "10:00", "Custom"), list.rows().map { it.second.single() })
        list.rows()[1].first.findViewById<View>(R.id.cvReason).performClick()
        // A selected card is painted enable_color; only the clicked second row should be.
        val selected = activity.getColor(R.color.enable_color)
        assertEquals(listOf(false, true, false, false, false),
            list.rows().map { it.first.findViewById<MaterialCardView>(R.id.cvReason).cardBackgroundColor.defaultColor == selected })
        // The hour on the clock now; the checks below use the hour before it and the hour after
        // it.
        val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        list.rows().last().first.findViewById<View>(R.id.cvReason).performClick()
        // At hour 0 there is no earlier hour, and at 23 no later one, so the matching check is
        // skipped.
        if (hour > 0) {
            // Calls the listener directly, with no TimePicker, as if the user set that hour and 5
            // minutes.
            slots.timeSetListener.onTimeSet(null, hour - 1, 5)
            assertEquals("Invalid timeslot" to "Custom", ShadowToast.getTextOfLatestToast() to list.rows().last().second.single())
        }
        if (hour < 23) {
            slots.timeSetListener.onTimeSet(null, hour + 1, 5)
            ShadowLooper.idleMainLooper()
            // The hour is not zero-padded: at hour 8 the row reads "9:05".
            assertEquals("${hour + 1}:05", list.rows().last().second.single())
        }
    }
}
