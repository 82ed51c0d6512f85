/*
 * Collects a reservation's name, date, time, guest count, phone and email in a dialog, and can
 * fill the contact fields from a locally stored customer picked through autocomplete. Save checks
 * the fields in order and, when online, builds a Reservation, writes the customer and the
 * reservation to the local database on the IO dispatcher, then posts the reservation to the
 * booking API through Retrofit. On a successful response the server ids are copied back and the
 * row is written again with uploadable false; the ticket is then printed, the listener is notified
 * and the dialog closes. The `reservation` field carries state across these steps, and each local
 * save replaces it with the row read back from the database. A date must be chosen before a time,
 * so tapping the time first opens the date picker and then moves on to the time picker.
 */
package com.garrotra.mobilepos.ui.reservation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.gson.Gson
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.adapter.CustomerAutoSuggestAdapter
import com.garrotra.mobilepos.data.dao.AppDatabase
import com.garrotra.mobilepos.data.model.Customer
import com.garrotra.mobilepos.data.model.Reservation
import com.garrotra.mobilepos.interface_package.DialogDismissListener
import com.garrotra.mobilepos.model.Printer
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.printer.SunmiPrinter
import com.garrotra.mobilepos.printer.ZoneRichPrinter
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.Constants
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.ToastUtils
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.isNetworkConnected
import com.garrotra.mobilepos.utils.showCustomToast
import com.garrotra.mobilepos.utils.toNonNullString
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shown with the R.style.MyDialog theme. A caller that registers a DialogDismissListener is sent
 * an empty string only after a successful upload and the print step.
 */
class NewReservationFragment : DialogFragment() {

    /**
     * Shared application object that supplies the settings, preferences, database, business logo
     * and the connectivity context used below.
     */
    private val myApp: MyApp = MyApp.ourInstance
    private var etName: MaterialAutoCompleteTextView? = null
    private var etDate: EditText? = null
    private var etTime: EditText? = null
    private var etGuest: EditText? = null
    private var etPhone: EditText? = null
    private var etEmail: EditText? = null
    private var btnClose: ImageView? = null
    private var btnSave: Button? = null
    /**
     * Filled once from the local customer table by fetchCustomerList and passed to the suggestion
     * adapter. A picked suggestion is matched back to an entry here with indexOf.
     */
    private var customers: ArrayList<Customer> = ArrayList()
    private lateinit var customerAutoSuggestAdapter: CustomerAutoSuggestAdapter
    /**
     * Stays null unless a suggestion is picked. saveBooking uses this to decide between reusing
     * this customer and creating a new Customer.
     */
    private var selectedCustomer: Customer? = null
    private var appDatabase: AppDatabase? = null
    /**
     * Date as yyyy-MM-dd, built by updateLabel and empty until a date is picked. saveBooking joins
     * it with the time text to form reservation_date_time.
     */
    private var selectedDate: String = ""
    /**
     * Holds the last picked date and is also the picker's starting date, so reopening the picker
     * shows the previous choice.
     */
    private val myCalendar: Calendar = Calendar.getInstance()
    private var dialogDismissListener: DialogDismissListener? = null
    /**
     * Null until the first save. After each local save it holds the row read back from the
     * database, and a later save reuses it, keeping created_at and the local ids.
     */
    private var reservation: Reservation? = null
    private var progressDialog: AlertDialog? = null
    private var myPreferences: MyPreferences? = null

    private var sunmiPrinter: SunmiPrinter? = null
    private var zoneRichPrinter: ZoneRichPrinter? = null
    private var defaultPrinter: Printer? = null
    /**
     * 0 is the default, 1 is center and 2 is right. It is passed to both printer classes.
     */
    private var headerAlignment: Int = 0
    private var ticketHeaderSetting: SiteSetting? = null
    private var footerASetting: SiteSetting? = null
    private var footerBSetting: SiteSetting? = null

    // Set when the time field is tapped before a date is chosen, so the time picker opens after the date picker
    private var openAutoNext = false

    override fun getTheme(): Int {
        return R.style.MyDialog
    }

    override fun onStart() {
        super.onStart()
        // With this off, back presses and outside touches do not close the dialog. Only the close
        // button or a successful save does.
        dialog!!.setCancelable(false)
        val width = LinearLayout.LayoutParams.MATCH_PARENT
        val height = LinearLayout.LayoutParams.WRAP_CONTENT
        // Window sizing is applied in onStart, where the dialog window exists: full width, with
        // the height wrapping the form.
        dialog!!.window!!.setLayout(width, height)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_reservation, container, false)
    }

    private fun loadSettings() {
        try {
            // The match is case-insensitive, so "Center" gives 1 and "RIGHT" gives 2. Any other
            // value, or a missing setting, leaves headerAlignment at 0.
            var setting = myApp.findSetting("ticket_header_type")
            if (setting != null)
                if (setting.value.equals("right", true)) headerAlignment = 2
            if (setting != null)
                if (setting.value.equals("center", true)) headerAlignment = 1

            // Any of these may be null. printBooking turns their values into strings with
            // toNonNullString.
            ticketHeaderSetting = myApp.findSetting("ticket_header")
            footerASetting = myApp.findSetting("footer_a")
            footerBSetting = myApp.findSetting("footer_b")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Settings are read before the views are set up, so the header and footer values are ready
        // before any print can happen.
        loadSettings()
        initViews(view)
    }

    /**
     * Set only by the date picker callback. While it is null, a tap on the time field opens the
     * date picker instead.
     */
    private var reservationDate: Date? = null
    fun setDialogDismissListener(dialogDismissListener: DialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener
    }

    private fun initViews(view: View) {
        zoneRichPrinter = ZoneRichPrinter(requireActivity())
        sunmiPrinter = SunmiPrinter(requireContext())
        defaultPrinter = myApp.myPreferences.getDefaultPrinter(false)
        progressDialog = CommonFunctions.customProgressDialog(activity as Context)
        myPreferences = myApp.myPreferences
        appDatabase = myApp.appDatabase
        btnClose = view.findViewById(R.id.btnClose)
        etName = view.findViewById(R.id.etName)
        etDate = view.findViewById(R.id.etDate)
        etTime = view.findViewById(R.id.etTime)
        etGuest = view.findViewById(R.id.etGuest)
        etPhone = view.findViewById(R.id.etPhone)
        etEmail = view.findViewById(R.id.etEmail)
        btnSave = view.findViewById(R.id.btnSave)
        setAdapterForSearchName(etName!!)


        setListener()
    }


    private fun setListener() {
        btnSave?.setOnClickListener {

            // Errors from an earlier attempt are cleared, so only the first failing field shows a
            // message.
            etName!!.error = null
            etDate!!.error = null
            etTime!!.error = null
            etGuest!!.error = null
            etPhone!!.error = null
            etEmail!!.error = null

            // Fields are checked in form order and the first empty one stops the save. Date and
            // time have no inline error and show a toast instead.
            if (etName!!.text.isEmpty()) {
                etName!!.error = "Please enter name"
                etName!!.requestFocus()
                return@setOnClickListener
            }

            if (etDate!!.text.isEmpty()) {
                requireContext().showCustomToast("Please select date")
                return@setOnClickListener
            }
            if (etTime!!.text.isEmpty()) {
                requireContext().showCustomToast("Please select time")

                return@setOnClickListener
            }

            if (etGuest!!.text.isEmpty()) {
                etGuest!!.error = "Please enter no of guest"
                etGuest!!.requestFocus()
                return@setOnClickListener
            }

            if (etPhone!!.text.isEmpty()) {
                etPhone!!.error = "Please enter phone number"
                etPhone!!.requestFocus()
                return@setOnClickListener
            }

            if (etEmail!!.text.isEmpty()) {
                etEmail!!.error = "Please enter email"
                etEmail!!.requestFocus()
                return@setOnClickListener
            }

            // Connectivity is checked before anything is built or saved, so without a connection
            // nothing is written locally either.
            if (isNetworkConnected(myApp)) {
                saveBooking()
            } else
                requireContext().showCustomToast("Please check your internet connection")

        }
        // The picker's month is zero-based, like Calendar.MONTH, so it is stored unchanged. The
        // field shows dd/MM/yyyy, and updateLabel derives the yyyy-MM-dd form from the same
        // calendar.
        val date =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                try {
                    myCalendar[Calendar.YEAR] = year
                    myCalendar[Calendar.MONTH] = monthOfYear
                    myCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                    reservationDate = myCalendar.time
                    etDate!!.setText(
                        CommonFunctions.convertMsToDesiredFormat(
                            myCalendar.timeInMillis,
                            "dd/MM/yyyy"
                        )
                    )
                    updateLabel()
                    // Set when the time field was tapped first. The time click handler runs again
                    // and, now that reservationDate is set, opens the time picker.
                    if (openAutoNext)
                        etTime!!.performClick()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        etDate!!.setOnClickListener {
            try {
                val datePickerDialog =
                    DatePickerDialog.newInstance(
                        date,
                        myCalendar[Calendar.YEAR],
                        myCalendar[Calendar.MONTH],
                        myCalendar[Calendar.DAY_OF_MONTH]
                    )
                datePickerDialog.setThemeDark(false)
                datePickerDialog.showYearPickerFirst(false)
                datePickerDialog.setOnCancelListener {

                }
                datePickerDialog.show(requireActivity().supportFragmentManager, "DatePickerDialog")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        etTime!!.setOnClickListener {
            try {

                // Time tapped before any date: the flag is raised and the date picker opens. Its
                // callback then chains back into this handler.
                if (reservationDate == null) {
                    openAutoNext = true
                    etDate!!.performClick()
                } else {
                    openAutoNext = false

                    // The current time text is passed in so the picker can start from it. A
                    // non-null result replaces the field text, and a null result leaves it
                    // unchanged.
                    val reservationTimeSelectionFragment = getInstanceReservationTimeSelection(
                        etTime!!.text.toString()
                    )
                    reservationTimeSelectionFragment.show(childFragmentManager, "time_picker")
                    reservationTimeSelectionFragment.setDialogDismissListener(
                        object : DialogDismissListener {
                            override fun onDialogDismiss(data: Any?) {
                                if (data != null)
                                    etTime?.setText(data.toString())
                            }
                        }
                    )

                }

            } catch (e: Exception) {
                e.printStackTrace()

            }
        }
        btnClose?.setOnClickListener {
            dismiss()
        }
    }

    private fun updateLabel() {
        try {
            // Locale.US keeps the digits and separators fixed whatever the device locale, since
            // the result is sent to the API and stored.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDate = sdf.format(myCalendar.time)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun setAdapterForSearchName(etFirstName: MaterialAutoCompleteTextView) {
        etFirstName.onItemClickListener =
            AdapterView.OnItemClickListener { adapterView, view, i, l ->
                try {
                    // The dropdown may be filtered, so i is a position in the filtered list, not
                    // in customers. indexOf maps the item back by equality, and -1 is ignored.
                    val position: Int =
                        customers.indexOf(adapterView.getItemAtPosition(i))
                    if (position != -1) {
                        selectedCustomer = customers[position]
                        displayCustomerDetails()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        // Suggestions appear only after three characters have been typed.
        etFirstName.threshold = 3
        fetchCustomerList(etFirstName)
    }

    /**
     * The customer list is read on IO, and the adapter is attached on Main only when the list is
     * non-null. Until then, typing shows no suggestions.
     */
    private fun fetchCustomerList(etFirstName: MaterialAutoCompleteTextView) {
        lifecycleScope.launch(Dispatchers.IO) {
            val list = appDatabase!!.customerDao().list()
            if (list != null) {
                customers.addAll(list)
                withContext(Dispatchers.Main) {
                    customerAutoSuggestAdapter =
                        CustomerAutoSuggestAdapter(
                            requireActivity(),
                            customers
                        )
                    etFirstName.setAdapter(customerAutoSuggestAdapter)
                }
            }
        }
    }

    /**
     * Fills the phone, email and guest count from the picked customer. A stored no_guest of 0 is
     * shown as 1, so the guest field does not start empty or at zero.
     */
    private fun displayCustomerDetails() {
        try {
            if (selectedCustomer != null)
                try {
                    etEmail!!.setText(selectedCustomer!!.name)
                    etEmail!!.setSelection(etEmail!!.text.toString().length)
                    etPhone?.setText(selectedCustomer!!.mobile)
                    etPhone?.setSelection(etPhone?.text.toString().length)
                    Log.e("selectedCustomer", "selectedCustomer " + Gson().toJson(selectedCustomer))
                    etEmail?.setText(selectedCustomer!!.email)
                    if (selectedCustomer!!.no_guest == 0)
                        etGuest?.setText("1")
                    else
                        etGuest?.setText(selectedCustomer!!.no_guest.toString())
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }


    private fun saveBooking() {

        progressDialog?.show()
        // A first save starts from a fresh Reservation. On a repeat save, the server id is looked
        // up again by the local _id in the background.
        if (reservation == null)
            reservation = Reservation()
        else
            lifecycleScope.launch(Dispatchers.IO) {
                reservation?.id = appDatabase!!.reservationDao().view(reservation!!._id)?.id
            }

        // Without a picked customer a new Customer is used. Its _customer_id stays 0, so
        // saveBookingInLocal inserts it as a new customer row.
        if (selectedCustomer == null)
            reservation?.customer = Customer()
        else {
            reservation?.customer = selectedCustomer
            reservation?.customer_id = selectedCustomer!!.id
            reservation?._customer_id = selectedCustomer!!._id
        }

        reservation?.customer?.name = etName!!.text.toString()

        reservation?.customer?.mobile = etPhone?.text.toString()
        reservation?.telephone = reservation?.customer?.mobile

        reservation?.updater_id = myPreferences?.loggedInUser?.id

        // Every reservation saved here is given status id "1" with the label "Confirm".
        reservation?.reservation_status_id = "1"
        reservation?.reservation_status = "Confirm"

        // Empty email text leaves the customer's existing email untouched.
        if (!etEmail!!.text.toString().equals("", true))
            reservation?.customer?.email = etEmail?.text.toString()
        reservation?.customer_name = reservation?.customer?.name

        // The guest text is parsed with toInt(), so it must hold an integer at this point.
        reservation?.diners = etGuest?.text.toString().toInt()
        // Table fields are cleared, so a saved reservation carries no table assignment.
        reservation?.table_number = null
        reservation?.table_id = null
        // With selectedDate in yyyy-MM-dd and a time text of 19:30, this gives selectedDate
        // followed by " 19:30:00".
        reservation?.reservation_date_time = "$selectedDate " + etTime?.text + ":00"
        // Marks the row as not yet sent to the server. Only a successful API response sets this
        // back to false.
        reservation?.uploadable = true

        // Set only when empty, so a repeat save keeps the original creation time.
        if (Validators.isNullOrEmpty(reservation?.created_at)) {
            reservation?.created_at =
                CommonFunctions.convertMsToDesiredFormat(
                    System.currentTimeMillis(),
                    Constants.PHP_DATE_TIME_FORMAT_ZULU_SHORT
                )
        }

        // The local write happens first, and the upload starts only from its callback, once the
        // row and the customer ids exist.
        saveBookingInLocal(reservation!!) {
            saveBookingApi(reservation!!)
        }

    }

    /**
     * A _customer_id of 0 means the customer has no local row yet, so it is inserted and the new
     * row id is kept; otherwise the customer is updated. A reservation with _id above 0 is passed
     * to insert again, and one without takes the returned id. The callback runs on Main only if
     * every step succeeds. On an exception the trace is printed and the callback never runs.
     */
    internal fun saveBookingInLocal(
        reservation: Reservation,
        onSaveCallBack: () -> Unit
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                if (reservation._customer_id == 0) {
                    reservation._customer_id =
                        appDatabase!!.customerDao().insert(reservation.customer).toInt()
                } else {
                    appDatabase!!.customerDao().update(reservation.customer)
                }

                if (reservation._id > 0)
                    appDatabase!!.reservationDao().insert(reservation)
                else
                    reservation._id = appDatabase!!.reservationDao().insert(reservation).toInt()


                // The field is replaced with the stored row, and the customer is then loaded
                // separately by _customer_id and attached to it.
                this@NewReservationFragment.reservation =
                    appDatabase!!.reservationDao().view(reservation._id)
                this@NewReservationFragment.reservation!!.customer =
                    appDatabase!!.customerDao().view(reservation._customer_id)

                LogUtils.e("Saving Reservation: " + Gson().toJson(this@NewReservationFragment.reservation))
                withContext(Dispatchers.Main) {
                    onSaveCallBack()
                }


            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The request is enqueued, and the result arrives in the callback. A success leads to a second
     * local save with server ids, then the print, listener and dismiss steps. A failure shows a
     * toast and leaves the dialog open with the local row still uploadable.
     */
    private fun saveBookingApi(reservation: Reservation) {
        try {
            lifecycleScope.launch(Dispatchers.IO) {
                val api = RetrofitClientInstance.getRetrofitInstance()?.create(InterfaceAPI::class.java)
                val call = api?.callBookingApi(reservation)
                call?.enqueue(object : Callback<Reservation> {

                    override fun onResponse(call: Call<Reservation>, response: Response<Reservation>) {
                        try {
                            // The progress dialog is hidden before the body is checked. An error
                            // status (no body) is handled as a failure: the local row keeps
                            // uploadable = true and the dialog stays open.
                            val res = response.body()

                            progressDialog?.hide()
                            if (!response.isSuccessful || res == null) {
                                context?.showCustomToast("Something went wrong")
                                return
                            }

                            // The server's reservation id, customer id and nested customer id are
                            // copied onto the local object so that the second local save stores
                            // them.
                            reservation.id = res.id
                            reservation.uploadable = false
                            reservation.customer_id = res.customer_id
                            // customer is set by saveBookingInLocal from the local customer table
                            // before the upload starts.
                            reservation.customer!!.id = res.customer?.id

                            // Writing again records uploadable = false and the server ids.
                            // Printing and closing happen only after this write succeeds.
                            saveBookingInLocal(reservation){
                                printBooking(reservation)
                                dialogDismissListener?.onDialogDismiss("")
                                progressDialog?.dismiss()
                                dismiss()
                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                    // Covers transport errors. The throwable's message, or an empty string, is
                    // shown, and the reservation stays uploadable locally.
                    override fun onFailure(call: Call<Reservation>, t: Throwable) {
                        progressDialog?.hide()
                        context?.showCustomToast(t.message.toNonNullString())
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * The choice depends on the default printer's model name in lower case. A name containing "88
     * h" goes to the ZoneRich printer; one containing "sunmi" or "t2", such as "SUNMI T2"
     * lowercased to "sunmi t2", goes to the Sunmi printer. Any other name prints nothing and shows
     * no message. A missing printer or model name shows a toast. Nothing happens once the fragment
     * is detached.
     */
    internal fun printBooking(reservation: Reservation) {
        if (activity != null)
            if(defaultPrinter != null) {
                if (defaultPrinter!!.printer_model_name != null) {
                    if(defaultPrinter!!.printer_model_name.toNonNullString().lowercase(Locale.ROOT).contains("88 h")) {

                            // The ZoneRich printer is connected by the stored IP before each
                            // print. A missing IP becomes an empty string.
                            zoneRichPrinter?.connectPrinter(defaultPrinter?.ip.toNonNullString())

                        // Both print calls take the same arguments: the business logo, a
                        // "Reservation-" title with the server id, the header text and its
                        // alignment, the reservation, both footers and the preferences.
                        zoneRichPrinter?.printReservation(
                            myApp.businessLogo,
                            "Reservation-" + reservation.id,
                            ticketHeaderSetting?.value.toNonNullString(),
                            headerAlignment,
                            reservation,
                            footerASetting?.value.toNonNullString(),
                            footerBSetting?.value.toNonNullString(),
                            myPreferences!!
                        )
                    } else  if (defaultPrinter?.printer_model_name.toNonNullString()
                            .lowercase(Locale.ROOT).contains("sunmi") || defaultPrinter?.printer_model_name.toNonNullString()
                            .lowercase(Locale.ROOT).contains("t2")
                    ) {

                        if (sunmiPrinter != null) {

                            sunmiPrinter!!.printReservation(
                                myApp.businessLogo,
                                "Reservation-" + reservation.id,
                                ticketHeaderSetting?.value.toNonNullString(),
                                headerAlignment,
                                reservation,
                                footerASetting?.value.toNonNullString(),
                                footerBSetting?.value.toNonNullString(),
                                myPreferences
                            )
                        }
                    }
                }else {
                    ToastUtils.makeLongToast(activity as Activity, "No printer model found")
                }
            }else {
                ToastUtils.makeLongToast(activity as Activity, "No printer model found")
            }
    }

    /**
     * Creates the time picker and passes the current time text under the key "selected_time".
     */
    private fun getInstanceReservationTimeSelection(
        selectedTimeSlot: String?,
    ): ReservationTimeSelectionFragment {
        val timeSelectionFragment = ReservationTimeSelectionFragment()
        val selectedTimeData = Bundle()
        selectedTimeData.putString("selected_time", selectedTimeSlot)
        timeSelectionFragment.arguments = selectedTimeData

        return timeSelectionFragment
    }
}
