/*
 * Shows reservations in one scrolling list, with online bookings that are Pending in their own
 * section above the rest. A refresh first fetches online bookings and splits off the pending ones.
 * It then fetches EPOS reservations and merges both sources into one list, grouped by date and
 * sorted by booking time. A picked date narrows both fetches to that day through filterDate and
 * myCalendar. Status changes are sent to the server and followed by a refetch. Approving an online
 * booking also prints it, when the default printer's model name matches a known driver.
 */
package com.garrotra.mobilepos.ui.reservation

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.Customer
import com.garrotra.mobilepos.data.model.OnlineReservation
import com.garrotra.mobilepos.databinding.FragmentReservationBinding
import com.garrotra.mobilepos.interface_package.DialogDismissListener
import com.garrotra.mobilepos.model.Printer
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.printer.SunmiPrinter
import com.garrotra.mobilepos.printer.ZoneRichPrinter
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.base.BaseFragment
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.ToastUtils
import com.garrotra.mobilepos.utils.getDateLabel
import com.garrotra.mobilepos.utils.groupItemsByDate
import com.garrotra.mobilepos.utils.showBookingDetail
import com.garrotra.mobilepos.utils.toNonNullString
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Serves as the click listener for every view wired in setupUI; onClick dispatches by view id.
 */
class Reservation : BaseFragment<FragmentReservationBinding>(), View.OnClickListener {

    override fun getLayoutId(): Int {
        return R.layout.fragment_reservation
    }

    /**
     * Receipt header and footer settings are read once by loadSettings and passed to the printers
     * as text; a missing setting prints as an empty string.
     */
    private var footerASetting: SiteSetting? = null
    private var footerBSetting: SiteSetting? = null
    private var ticketHeaderSetting: SiteSetting? = null
    /**
     * Stays 0 unless ticket_header_type is center (1) or right (2), matched ignoring case; for
     * example "Right" gives 2.
     */
    private var headerAlignment = 0
    private var sunmiPrinter: SunmiPrinter? = null
    private var zoneRichPrinter: ZoneRichPrinter? = null
    /**
     * Read once in setupUI; printReservation picks the printer driver from its model name.
     */
    private var defaultPrinter : Printer? = null
    /**
     * Holds the day chosen in the date picker; it also seeds the picker and supplies the
     * yyyy-MM-dd string sent by both fetches.
     */
    private val myCalendar: Calendar = Calendar.getInstance()
    var myPreferences: MyPreferences? = null
    /**
     * Scratch list that sortReservations clears and refills with online and EPOS bookings on every
     * call.
     */
    private val objects = arrayListOf<Any>()
    /**
     * Online bookings whose status is not Pending; replaced on each successful online fetch.
     */
    val onlineBookingList = arrayListOf<Any>()
    /**
     * EPOS reservations from fetchBookingList, cleared and refilled on each successful response.
     */
    val reservationList = arrayListOf<Any>()
    /**
     * Online bookings with status Pending in any case; they are shown by pendingAdapter above the
     * main list.
     */
    val pendingReservationList = arrayListOf<Any>()

    /**
     * adapter shows the merged, date-grouped list; pendingAdapter shows the pending online
     * bookings.
     */
    private var adapter: StickyReservationHeaderAdapter? = null
    var pendingAdapter: StickyReservationHeaderAdapter? = null

    /**
     * Null means no date filter, so both fetches send null from and to dates; the date picker sets
     * it and imgDropDown clears it.
     */
    private var filterDate: Date? = null
    /**
     * Order matters here. Settings and printers are loaded, and the adapters attached, before any
     * fetch can deliver data. The progress dialog shown below is hidden by the fetch callbacks.
     */
    override fun setupUI() {
        loadSettings()
        // printReservation and changeStatusEposReservation read preferences through this field.
        myPreferences = MyApp.ourInstance.myPreferences
        zoneRichPrinter = ZoneRichPrinter(requireActivity())
        sunmiPrinter = SunmiPrinter(requireContext())
        defaultPrinter = MyApp.ourInstance.myPreferences.getDefaultPrinter(false)
            viewDataBinding!!.ivMenu.setOnClickListener(this)
            viewDataBinding!!.tvNewReservation.setOnClickListener(this)
            viewDataBinding!!.cardBooking.setOnClickListener(this)
            viewDataBinding!!.cardBookingHistory.setOnClickListener(this)
            viewDataBinding!!.tvNewReservationHistory.setOnClickListener(this)
            viewDataBinding!!.imgDropDown.setOnClickListener(this)
            viewDataBinding!!.cardFilter.setOnClickListener(this)
            initAdapter()
            progressDialog?.show()
            viewDataBinding!!.swipeRefreshLayout.setOnRefreshListener {
                fetchOnlineBookingList()
            }
        // Starts the chain: online bookings first, then EPOS reservations, then the merged sort.
        fetchOnlineBookingList()
    }

    private fun loadSettings() {
        try {
            // When findSetting returns null, headerAlignment stays 0.
            MyApp.ourInstance.findSetting("ticket_header_type")?.let {
                if (it.value.equals("right", ignoreCase = true)) {
                    headerAlignment = 2
                }
                if (it.value.equals("center", ignoreCase = true)) {
                    headerAlignment = 1
                }
            }
            ticketHeaderSetting = MyApp.ourInstance.findSetting("ticket_header")
            footerASetting = MyApp.ourInstance.findSetting("footer_a")
            footerBSetting = MyApp.ourInstance.findSetting("footer_b")

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initAdapter() {
        // The pending section reacts only to OnlineReservation items; taps on any other item type
        // are ignored.
        pendingAdapter = StickyReservationHeaderAdapter(
            reservationList
        ) {
            if (it is OnlineReservation) {
                showBookingDetail(
                    it,
                    MyApp.ourInstance,
                    lifecycleScope,
                    PendingDismissListener(it, this),
                    PendingDetailListener(it, this)
                )
            }
        }
        // The main section passes every tapped item to showBookingDetail, with listeners that hold
        // this fragment so they can call back into it.
        adapter = StickyReservationHeaderAdapter(
            reservationList
        ) {
            showBookingDetail(
                it,
                MyApp.ourInstance,
                lifecycleScope,
                DismissListener(it, this),
                DetailListener(it, this)
            )
        }
        val manager = LinearLayoutManager(requireContext())
        viewDataBinding!!.recyclerView.layoutManager = manager
        // ConcatAdapter stacks the pending section above the main list in one RecyclerView, so
        // pending bookings always come first.
        viewDataBinding!!.recyclerView.adapter = ConcatAdapter(pendingAdapter!!, adapter!!)
        viewDataBinding!!.recyclerView.addOnScrollListener(
            ReservationScrollListener(manager, this)
        )
    }

    /**
     * Fetches EPOS reservations for the filter day, or with no dates when filterDate is null. It
     * ends in sortReservations on both success and failure, so the merged list is rebuilt with
     * whatever online bookings are held.
     */
    fun fetchBookingList() {
        viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
        // The coroutine only builds and enqueues the call. Retrofit runs the request and, on
        // Android, delivers the callbacks on the main thread, which is why they touch views
        // directly.
        lifecycleScope.launch(Dispatchers.IO) {
            val staticAPI = RetrofitClientInstance.retrofitInstance?.create(
                InterfaceAPI::class.java
            )

            val date: String?
            if (filterDate == null) date = null else {
                // myCalendar is formatted rather than filterDate; both hold the same day because
                // the date picker sets them together. The same day is sent as both from and to,
                // giving a one-day range.
                date = CommonFunctions.convertMsToDesiredFormat(
                    myCalendar.timeInMillis,
                    "yyyy-MM-dd"
                )
            }
            staticAPI?.fetchBookingList(
                from_date = date, to_date = date
            )?.enqueue(object : Callback<ArrayList<com.garrotra.mobilepos.data.model.Reservation>> {
                override fun onResponse(
                    call: Call<ArrayList<com.garrotra.mobilepos.data.model.Reservation>>,
                    response: Response<ArrayList<com.garrotra.mobilepos.data.model.Reservation>>
                ) {
                    // The spinner and progress dialog end whether or not the body is present.
                    viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                    progressDialog?.hide()
                    // The list is cleared before refilling, so a refresh replaces entries rather
                    // than appending them; a null body leaves it empty.
                    reservationList.clear()
                    response.body()?.let {
                        reservationList.addAll(it)
                    }
                    sortReservations()

                }

                override fun onFailure(
                    call: Call<ArrayList<com.garrotra.mobilepos.data.model.Reservation>>,
                    t: Throwable
                ) {
                    viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                    progressDialog?.hide()
                    // On failure, reservationList keeps its previous contents and is merged again
                    // with the current online list.
                    sortReservations()
                }
            })
        }

    }

    /**
     * Fetches the restaurant's online bookings and splits them by Pending status into the two
     * sections. It then goes on to fetchBookingList by default, or with false only re-sorts.
     */
    fun fetchOnlineBookingList(isFetchEposBooking: Boolean = true) {
        lifecycleScope.launch(Dispatchers.IO) {
            val staticAPI = RetrofitClientInstance.retrofitInstance?.create(
                InterfaceAPI::class.java
            )
            val date: String?
            if (filterDate == null) date = null else {
                date = CommonFunctions.convertMsToDesiredFormat(
                    myCalendar.timeInMillis,
                    "yyyy-MM-dd"
                )
            }
            staticAPI?.fetchOnlineBookingList(
                from_date = date, to_date = date, restaurant_id = toNonNullString(
                    MyApp.ourInstance.restaurant_id
                )
            )?.enqueue(object : Callback<ArrayList<OnlineReservation>> {
                override fun onResponse(
                    call: Call<ArrayList<OnlineReservation>>,
                    response: Response<ArrayList<OnlineReservation>>
                ) {
                    val pendingBookings = arrayListOf<Any>()
                    var reservations = arrayListOf<OnlineReservation>()
                    response.body()?.let {
                        reservations.addAll(it)
                    }
                    pendingBookings.clear()
                    // Status is compared ignoring case, so "pending" also counts as pending; a
                    // null status is not pending and lands in onlineBookingList.
                    pendingBookings.addAll(reservations.filter {
                        it.status.equals(
                            "Pending", true
                        )
                    })
                    // pendingReservationList is replaced, not appended.
                    pendingReservationList.clear()
                    pendingReservationList.addAll(pendingBookings)
                    // The pending section is regrouped by date and pushed on every response, even
                    // when it is empty, which clears the section.
                    pendingAdapter?.notifyBookingList(groupItemsByDate(pendingReservationList))
                    // The Pending label shows only while at least one pending booking exists.
                    if (pendingReservationList.isNotEmpty()) {
                        viewDataBinding!!.txtPendingOrder.visibility = View.VISIBLE
                    } else {
                        viewDataBinding!!.txtPendingOrder.visibility = View.GONE
                    }
                    // The online list is cleared before refilling so that repeated refreshes do not
                    // duplicate entries; fetchBookingList clears and refills reservationList.
                    onlineBookingList.clear()
                    onlineBookingList.addAll(reservations.filter {
                        !it.status.equals(
                            "Pending", true
                        )
                    })

                    viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                    // With false, the EPOS reservations already held are sorted in again.
                    if (isFetchEposBooking) fetchBookingList() else {
                        sortReservations()
                    }
                }

                override fun onFailure(
                    call: Call<ArrayList<OnlineReservation>>,
                    t: Throwable
                ) {
                    viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                    progressDialog?.hide()
                    // On failure, both online lists keep their previous contents, and the EPOS
                    // fetch or re-sort still runs so the screen finishes refreshing.
                    if (isFetchEposBooking) fetchBookingList() else {
                        sortReservations()
                    }
                }
            })
        }
    }

    /**
     * The list is rebuilt from scratch each time: every booking but the pending ones (which
     * pendingAdapter shows above) grouped by date. A parse failure inside the comparator is caught here
     * and leaves the adapter showing its previous list.
     */
    fun sortReservations() {
        try {
            objects.clear()
            objects.addAll(onlineBookingList)
            objects.addAll(reservationList)
            // The comparator turns each item into epoch millis. Online bookings go through
            // bookingMillis, EPOS reservations parse reservation_date_time as yyyy-MM-dd HH:mm:ss,
            // and any other type counts as 0.
            objects.sortWith { o1, o2 ->
                val cal1 = (when (o1) {
                    is OnlineReservation -> (bookingMillis(o1))
                    is com.garrotra.mobilepos.data.model.Reservation -> CommonFunctions.convertStringDateToDate(
                        o1.reservation_date_time,
                        "yyyy-MM-dd HH:mm:ss"
                    ).time
                    else -> 0L
                })
                val cal2 = (when (o2) {
                    is OnlineReservation -> (bookingMillis(o2))
                    is com.garrotra.mobilepos.data.model.Reservation -> CommonFunctions.convertStringDateToDate(
                        o2.reservation_date_time,
                        "yyyy-MM-dd HH:mm:ss"
                    ).time
                    else -> 0L
                })
                // Comparing cal2 to cal1 sorts newest first; for example, items at 10:00 and 12:00
                // on one day come out as 12:00, then 10:00.
                cal2!!.compareTo(cal1!!)
            }
            objects.reversed()
            val list = arrayListOf<Any>()
            // A fresh list built by groupItemsByDate from the sorted items is handed to the
            // adapter each time.
            list.addAll(
                groupItemsByDate(
                    (objects)
                )
            )
            adapter?.notifyBookingList(list)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Online booking times may carry a weekday prefix, which needs a different date pattern
    private fun bookingMillis(reservation: OnlineReservation): Long {
        // Any of the seven three-letter day abbreviations anywhere in booking_time counts,
        // ignoring case. For example, "Fri 07:30 PM" selects the EEE pattern and "07:30 PM" the
        // plain one; a null booking_time counts as having no day.
        val hasDay = reservation.booking_time != null &&
                listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun").any {
                    toNonNullString(reservation.booking_time).lowercase(Locale.ROOT).contains(it)
                }
        // hh with a means a 12-hour clock with an AM/PM marker; booking_date and booking_time are
        // joined with one space to fit the pattern.
        val pattern = if (hasDay) "yyyy-MM-dd EEE hh:mm a" else "yyyy-MM-dd hh:mm a"
        return CommonFunctions.convertStringDateToDate(
            "${reservation.booking_date} ${reservation.booking_time}",
            pattern
        ).time
    }

    /**
     * Applies the picked day and swaps the drop-down icon for a close icon, so the next tap on it
     * clears the filter. It then shows the day label and refetches both lists for that day.
     */
    private val datePicker =
        DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            try {
                // Only the date fields are set; the time of day stays whatever myCalendar held,
                // which the yyyy-MM-dd strings ignore.
                myCalendar.set(Calendar.YEAR, year)
                myCalendar.set(Calendar.MONTH, monthOfYear)
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                viewDataBinding!!.imgDropDown.setImageResource(R.drawable.baseline_close_24)
                filterDate = myCalendar.time
                viewDataBinding!!.txtDate.text = filterDate?.getDateLabel()
                CommonFunctions.convertMsToDesiredFormat(
                    myCalendar.timeInMillis,
                    "dd/MM/yyyy"
                )
                fetchOnlineBookingList()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    override fun onClick(view: View?) {
        // The menu button is handled on its own and returns early; the host activity is cast to
        // MainActivity, so this fragment must live in it.
        when (view?.id) {
            R.id.ivMenu -> {
                activity?.let {
                    (it as MainActivity).openDrawer()
                }
                return
            }
        }
        when (view?.id) {
            // Tapping the icon clears the date filter: the arrow icon and empty label come back,
            // and an unfiltered refetch starts.
            R.id.imgDropDown -> {
                viewDataBinding!!.imgDropDown.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24)
                viewDataBinding!!.txtDate.text = ""
                filterDate = null
                fetchOnlineBookingList()
                return
            }
            // The history text and the history card both navigate to the reservation history
            // screen.
            R.id.tvNewReservationHistory -> {
                findNavController().navigate(
                    ReservationDirections.actionReservationToReservationHistory()
                )
                return
            }

            R.id.cardFilter -> {
                try {
                    // The picker opens on myCalendar's day: the last picked day, or the current
                    // day if none has been picked.
                    val datePickerDialog =
                        DatePickerDialog.newInstance(
                            datePicker,
                            myCalendar.get(Calendar.YEAR),
                            myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)
                        )
                    datePickerDialog.isThemeDark = false
                    datePickerDialog.showYearPickerFirst(false)
                    datePickerDialog.setOnCancelListener { dialog -> }
                    datePickerDialog.show(requireActivity().supportFragmentManager, "DatePickerDialog")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return
            }
            R.id.cardBookingHistory -> {
                findNavController().navigate(
                    ReservationDirections.actionReservationToReservationHistory()
                )
                return
            }
            // The new-reservation text and the booking card both open the add-booking dialog.
            R.id.tvNewReservation -> {
                showAddBookingDialog()
            }
            R.id.cardBooking -> {
                showAddBookingDialog()
            }
        }
    }

    private fun showAddBookingDialog() {
        // Whatever status the dialog reports on dismiss, both lists are refetched, so a newly
        // added booking appears.
        val addBookingDialog = getInstanceNewBooking()
        addBookingDialog.show(childFragmentManager, "reject_reservation")
        addBookingDialog.setDialogDismissListener(object : DialogDismissListener {
            override fun onDialogDismiss(status: Any?) {
                fetchOnlineBookingList()
            }
        })
    }

    private fun getInstanceNewBooking(): NewReservationFragment {
        val fragment = NewReservationFragment()
        val bundle = Bundle()
        bundle.putString("reasons", "")
        fragment.arguments = bundle
        return fragment
    }

    /**
     * Gives an EPOS reservation status id "2" and saves it to the local database, then sends it to
     * the server. On success only the EPOS list is refetched, which re-sorts it with the online
     * bookings already held.
     */
    fun changeStatusEposReservation(reservation: com.garrotra.mobilepos.data.model.Reservation) {
        try {
            if (activity != null) {
                // Posted through runOnUiThread so the refresh spinner is set on the main thread
                // whichever thread calls this.
                activity?.runOnUiThread {
                    viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
                }
            }
            lifecycleScope.launch(Dispatchers.IO) {
                // The status, uploadable flag and updater id are written into the same object that
                // is stored locally and sent.
                reservation.reservation_status_id = "2"
                reservation.uploadable = false
                reservation.updater_id = myPreferences?.loggedInUser?.id
                // The local insert happens before the request, so if the request fails the stored
                // row keeps the new status.
                MyApp.ourInstance.appDatabase.reservationDao().insert(reservation)

                val staticAPI =
                    RetrofitClientInstance.retrofitInstance?.create(
                        InterfaceAPI::class.java
                    )
                staticAPI?.changeStatusEposBooking(
                    reservation.id.toString(),
                    reservation
                )
                    ?.enqueue(object : Callback<com.garrotra.mobilepos.data.model.Reservation> {
                        override fun onResponse(
                            call: Call<com.garrotra.mobilepos.data.model.Reservation>,
                            response: Response<com.garrotra.mobilepos.data.model.Reservation>
                        ) {
                            try {
                                activity?.runOnUiThread {
                                    viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                                }
                                // Runs on any response, error status codes included, because
                                // Retrofit calls onFailure only for network or conversion errors.
                                fetchBookingList()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }

                        override fun onFailure(
                            call: Call<com.garrotra.mobilepos.data.model.Reservation>,
                            t: Throwable
                        ) {
                            // On failure nothing is refetched, so the list still shows the old
                            // status.
                            progressDialog?.hide()
                            activity?.runOnUiThread {
                                viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                            }
                        }
                    })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the status and cancel_reason already set on the online booking to the server. On
     * success an approved booking is printed, and the online lists are refetched with false, so
     * EPOS reservations are only re-sorted, not fetched again.
     */
    fun changeStatusOnlineReservation(reservation: OnlineReservation) {
        try {
            if (activity != null) {
                activity?.runOnUiThread {
                    viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
                }
            }
            lifecycleScope.launch(Dispatchers.IO) {
                val staticAPI = RetrofitClientInstance.retrofitInstance?.create(
                    InterfaceAPI::class.java
                )
                staticAPI?.cancelBookingOnline(
                    reservation.id.toString(),
                    toNonNullString(reservation.status),
                    reservation.cancel_reason
                )?.enqueue(object : Callback<OnlineReservation> {
                    override fun onResponse(
                        call: Call<OnlineReservation>,
                        response: Response<OnlineReservation>
                    ) {
                        try {
                            activity?.runOnUiThread {
                                viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                            }
                            // Only status approved, in any case, triggers printing; this runs for
                            // any HTTP response, not only success codes.
                            if (reservation.status.equals("approved", ignoreCase = true)) {
                                printReservation(reservation)
                            }
                            // false skips the EPOS fetch; sortReservations merges the refreshed
                            // online list with the EPOS reservations already held.
                            fetchOnlineBookingList(false)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                    override fun onFailure(call: Call<OnlineReservation>, t: Throwable) {
                        progressDialog?.hide()
                        activity?.runOnUiThread {
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                        }
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

	/**
	 * Copies the online booking into an EPOS Reservation the printer drivers accept, then chooses
	 * a driver by the default printer's model name.
	 */
	fun printReservation(reservation: OnlineReservation) {
		try {
			val ourInstance = MyApp.ourInstance
			val obj = com.garrotra.mobilepos.data.model.Reservation()
			obj.customer = Customer()
			// Name and phone are set both on a new Customer and on the reservation itself.
			obj.id = reservation.id.toString()
			obj.customer?.name = reservation.customer_name
			obj.customer?.mobile = reservation.booking_phone
			obj.customer_name = reservation.customer_name
			obj.telephone = reservation.booking_phone
			obj.reservation_status = reservation.status
			// formatUnknownDateTime gets the booking time with EEE hh:mm a and HH:mm. ":00" is
			// appended so that, with booking_date, the string follows the yyyy-MM-dd HH:mm:ss
			// layout sortReservations parses.
			obj.reservation_date_time =
				"${reservation.booking_date} ${
					CommonFunctions.formatUnknownDateTime(reservation.booking_time, "EEE hh:mm a", "HH:mm")
				}:00"
			obj.online_reservation = true
			// A missing or non-numeric guest count throws NumberFormatException (parseInt of null
			// does too), which the catch below handles, so nothing is printed.
			obj.diners = Integer.parseInt(reservation.guest_count)
			obj.special_instruction = reservation.booking_instruction
			// Nothing prints while the fragment has no activity.
			activity?.let {
				// With no default printer or no model name, only a toast is shown.
				if (defaultPrinter != null && defaultPrinter!!.printer_model_name != null) {
					// A model name containing "88 h", ignoring case, selects the ZoneRich driver,
					// which is first connected to the printer's IP.
					if (toNonNullString(
                            defaultPrinter!!.printer_model_name
                        ).lowercase(
                            Locale.ROOT
                        ).contains("88 h")
					) {
						zoneRichPrinter?.connectPrinter(
                            toNonNullString(
                                defaultPrinter?.ip
                            )
                        )
						// Missing header and footer settings print as empty text.
						zoneRichPrinter?.printReservation(
							ourInstance.businessLogo,
							"Reservation-${reservation.id}",
							ticketHeaderSetting?.let { toNonNullString(it.value) }.orEmpty(),
							headerAlignment,
							obj,
							footerASetting?.let { toNonNullString(it.value) }.orEmpty(),
							footerBSetting?.let { toNonNullString(it.value) }.orEmpty(),
							myPreferences!!,
						)
					} else if (toNonNullString(defaultPrinter?.printer_model_name)
							.lowercase(Locale.ROOT)
							.contains("sunmi") || toNonNullString(defaultPrinter?.printer_model_name)
							.lowercase(Locale.ROOT)
							.contains("t2")
					) {
						// Otherwise "sunmi" or "t2" in the model name selects the Sunmi driver,
						// which takes no IP. Any other model prints nothing and shows no message.
						sunmiPrinter?.printReservation(
							ourInstance.businessLogo,
							"Reservation-${reservation.id}",
							ticketHeaderSetting?.let { toNonNullString(it.value) }.orEmpty(),
							headerAlignment,
							obj,
							footerASetting?.let { toNonNullString(it.value) }.orEmpty(),
							footerBSetting?.let { toNonNullString(it.value) }.orEmpty(),
							myPreferences
						)
					}
				} else {
					ToastUtils.makeLongToast(it, "No printer model found")
				}
			}
		} catch (e: NumberFormatException) {
			// Only NumberFormatException is caught here; other exceptions from building or
			// printing propagate to the caller.
			e.printStackTrace()
		}
	}
}
