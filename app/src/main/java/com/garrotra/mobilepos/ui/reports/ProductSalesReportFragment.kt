/*
 * Shows per-product sales totals for a date range, starting with today and changed through the
 * from and to pickers. Every range change stores both ends as yyyy-MM-dd strings, refreshes the
 * labels through setDateText and then calls fetchReport. fetchReport either reads the local
 * database through reportAsync or asks the sales report API. Any API error, lack of network or
 * manual sync mode falls back to reportAsync. Both paths replace the shared reports list that
 * SalesReportAdapter renders, and switch the progress view off and the data view on. The print
 * button sends that list, with the ticket header and footer settings, to a ZoneRich printer.
 */
package com.garrotra.mobilepos.ui.reports

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.sqlite.db.SimpleSQLiteQuery

import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.DaoReportNameTotalValue
import com.garrotra.mobilepos.data.model.SalesReport
import com.garrotra.mobilepos.model.Printer
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.printer.SunmiPrinter
import com.garrotra.mobilepos.printer.ZoneRichPrinter
import com.garrotra.mobilepos.ui.base.BaseFragmentJ
import com.garrotra.mobilepos.ui.base.SalesReportAdapter
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.CommonFunctions.formatMiliToDesireFormat
import com.garrotra.mobilepos.utils.CommonFunctions.formatUnknownDateTime
import com.garrotra.mobilepos.utils.RecyclerviewItemClickListener
import com.garrotra.mobilepos.utils.ToastUtils.makeSnackToast
import com.garrotra.mobilepos.utils.Validators.isNullOrEmpty
import com.garrotra.mobilepos.utils.isNetworkConnected
import com.garrotra.mobilepos.utils.showCustomToast
import com.garrotra.mobilepos.utils.toNonNullString
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener

import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProductSalesReportFragment : BaseFragmentJ() {
    private var rvReports: RecyclerView? = null
    /**
     * Snapshot taken when the fragment is built; initViews copies its day, month and year into the
     * from and to fields, so they describe that moment rather than the moment the view appears.
     */
    private val today = Calendar.getInstance()
    private var tvFromDate: TextView? = null
    private var tvToDate: TextView? = null
    private var tvToday: TextView? = null
    /**
     * Backs the from picker: it sets the picker's initial date, is overwritten with each chosen
     * date, and becomes the to picker's minimum once a from date string exists.
     */
    private val fromCalender = Calendar.getInstance()
    private val toCalender = Calendar.getInstance()
    var moveNext = false
    private var llItemTitle: LinearLayout? = null
    private var tvSelectedDate: TextView? = null
    private var llData: LinearLayout? = null
    private var llProgress: LinearLayout? = null
    private var startDate: Date? = null
    private var endDate: Date? = null
    private var defaultPrinter: Printer? = null
    /**
     * Lower bound of the report range as yyyy-MM-dd, used both as the SQL parameter and as the API
     * from_date; setDateText parses it back for the labels.
     */
    private var fromDateString: String? = null
    private var toDateString: String? = null

    private var sunmiPrinter: SunmiPrinter? = null
    private var zoneRichPrinter: ZoneRichPrinter? = null
    /**
     * Header alignment passed to the printer: 0 by default, 1 when the ticket_header_type setting
     * is center, 2 when it is right.
     */
    private var headerAlignment = 0
    private var ticketHeaderSetting: SiteSetting? = null
    private var footerASetting: SiteSetting? = null
    private var footerBSetting: SiteSetting? = null
    private var btnBack: Button? = null
    var btnPrint: Button? = null

    /**
     * Shared by both data sources and read by the adapter; each load clears it and refills it, so
     * it never mixes rows from two loads.
     */
    val reports = ArrayList<Any>()
    var reportAdapter: SalesReportAdapter? = null
    private var llFromDate: LinearLayout? = null
    private var llToDate: LinearLayout? = null

    var fromDay = 0
    var toDay = 0
    var fromMonth = 0
    var toMonth = 0
    var fromYear = 0
    var toYear = 0
    var selectedButton = 0
    var customeButton = 0
    /**
     * Only getCurrentMonth reads c, year, month and day, and it moves c forward, so c does not
     * keep the construction time after that call.
     */
    var c: Calendar = Calendar.getInstance()
    var year: Int = c.get(Calendar.YEAR)
    var month: Int = c.get(Calendar.MONTH)
    var day: Int = 1
    private var ivBack: ImageView? = null
    private var cvCustom: CardView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The sales report layout is reused here; initViews looks up every view this screen needs
        // by id.
        return inflater.inflate(R.layout.fragment_sales_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters: initViews finds the views the listeners attach to, and getToday
        // writes labels and starts a fetch that needs those views, so it must run last.
        try {
            initViews(view)
            setListeners()
            getToday()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }


    private fun setListeners() {
        try {
            llFromDate?.setOnClickListener {
                try {
                    // The listener receives a zero-based monthOfYear, so monthOfYear 2 and
                    // dayOfMonth 5 build the string year-03-05 and set fromCalender to the same
                    // day.
                    val fromDatePickerDialog = DatePickerDialog.newInstance(
                        OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                            fromDay = dayOfMonth
                            fromMonth = monthOfYear
                            fromYear = year
                            val month = String.format("%02d", monthOfYear + 1)
                            val day = String.format("%02d", dayOfMonth)
                            fromDateString = "$year-$month-$day"
                            fromCalender[year, monthOfYear] = dayOfMonth
                            // setDateText runs right after and replaces this label with the From:
                            // prefixed form taken from fromDateString.
                            tvFromDate!!.text = CommonFunctions.formatMiliToDesireFormat(
                                fromCalender.timeInMillis,
                                "dd/MM/yyyy"
                            )
                            setDateText()
                            fetchReport()
                        },
                        fromCalender[Calendar.YEAR],
                        fromCalender[Calendar.MONTH],
                        fromCalender[Calendar.DAY_OF_MONTH]
                    )
                    fromDatePickerDialog.setThemeDark(false)
                    fromDatePickerDialog.showYearPickerFirst(false)
                    fromDatePickerDialog.show(
                        requireActivity().supportFragmentManager,
                        "FromPickerDialog"
                    )

                    // Once a to date exists, the from picker cannot go past it, which keeps the
                    // range ordered for the SQL and API bounds.
                    if (!isNullOrEmpty(toDateString)) {
                        fromDatePickerDialog.maxDate = toCalender
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            llToDate?.setOnClickListener {
                try {
                    // Mirrors the from picker: the chosen day becomes toDateString and toCalender,
                    // then the labels refresh and the report reloads.
                    val toDatePickerDialog = DatePickerDialog.newInstance(
                        OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                            toDay = dayOfMonth
                            toMonth = monthOfYear
                            toYear = year
                            val month = String.format("%02d", monthOfYear + 1)
                            val day = String.format("%02d", dayOfMonth)
                            toDateString = "$year-$month-$day"
                            toCalender[year, monthOfYear] = dayOfMonth
                            tvToDate!!.text = "To: " + CommonFunctions.formatMiliToDesireFormat(
                                toCalender.timeInMillis,
                                "dd/MM/yyyy"
                            )
                            setDateText()
                            fetchReport()
                        },
                        toCalender[Calendar.YEAR],
                        toCalender[Calendar.MONTH],
                        toCalender[Calendar.DAY_OF_MONTH]
                    )
                    toDatePickerDialog.setThemeDark(false)
                    toDatePickerDialog.showYearPickerFirst(false)
                    toDatePickerDialog.show(requireActivity().supportFragmentManager, "ToPickerDialog")

                    // Once a from date exists, the to picker cannot go before it.
                    if (!isNullOrEmpty(fromDateString)) {
                        toDatePickerDialog.minDate = fromCalender
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            btnBack?.setOnClickListener {
                requireActivity().onBackPressed()
            }
            btnPrint?.setOnClickListener {
                createPrint()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Sets c to day 1 of the stored month and year, then adds one less than that month's length,
     * so a 30-day month gives day 1 to day 30; both ends are formatted and the report reloads.
     */
    private fun getCurrentMonth() {
        try {
            c[year, month] = day

            startDate = c.time
            val numDays = c.getActualMaximum(Calendar.DAY_OF_MONTH)
            c.add(Calendar.DATE, numDays - 1)

            endDate = c.time
            fromDateString = formatMiliToDesireFormat(startDate!!.time, "yyyy-MM-dd")
            toDateString = formatMiliToDesireFormat(endDate!!.time, "yyyy-MM-dd")
            setDateText()
            fetchReport()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Moves to this week's Monday, with Monday set as the first weekday so a Sunday does not jump
     * forward, then adds six days for the Sunday end of the range.
     */
    private fun getWeek() {
        try {
            val cal = Calendar.getInstance()
            cal.firstDayOfWeek = Calendar.MONDAY
            cal[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
            startDate = cal.time
            cal.add(Calendar.DATE, 6)
            endDate = cal.time
            fromDateString = formatMiliToDesireFormat(startDate!!.time, "yyyy-MM-dd")
            toDateString = formatMiliToDesireFormat(endDate!!.time, "yyyy-MM-dd")
            setDateText()
            fetchReport()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Both ends are today's date, so setDateText shows a single date and the query covers only
     * today.
     */
    private fun getToday() {
        try {
            fromDateString =
                formatMiliToDesireFormat(System.currentTimeMillis(), "yyyy-MM-dd")
            toDateString = formatMiliToDesireFormat(System.currentTimeMillis(), "yyyy-MM-dd")
            setDateText()
            fetchReport()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun setDateText() {
        try {
            // Equal strings mean a single day, shown as dd MMM yyyy; otherwise the label shows
            // both ends joined by " to ".
            if (fromDateString.equals(toDateString, ignoreCase = true)) {
                tvSelectedDate!!.text = formatUnknownDateTime(
                    fromDateString, "yyyy-MM-dd",
                    "dd MMM yyyy"
                )
            } else {
                tvSelectedDate!!.text = formatUnknownDateTime(
                    fromDateString,
                    "yyyy-MM-dd",
                    "dd MMM yyyy"
                ) + " to " + formatUnknownDateTime(
                    toDateString, "yyyy-MM-dd",
                    "dd MMM yyyy"
                )
            }
            // The from and to labels use dd/MM/yyyy with a prefix, while tvSelectedDate uses the
            // longer month-name form.
            if (tvFromDate != null) tvFromDate?.text = "From: " + formatUnknownDateTime(
                fromDateString, "yyyy-MM-dd",
                "dd/MM/yyyy"
            )
            if (tvToDate != null) tvToDate?.text = "To: " + formatUnknownDateTime(
                toDateString,
                "yyyy-MM-dd",
                "dd/MM/yyyy"
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun initViews(view: View) {
        try {
            // Settings load first so the print header and footers are ready before any print
            // request.
            loadSettings()
            zoneRichPrinter = ZoneRichPrinter(activity)
            defaultPrinter = myPreferences.defaultPrinter
            sunmiPrinter = SunmiPrinter(requireActivity())
            rvReports = view.findViewById(R.id.rvReports)
            btnBack = view.findViewById(R.id.btnBack)
            btnPrint = view.findViewById(R.id.btnPrint)
            llProgress = view.findViewById(R.id.llProgress)
            llData = view.findViewById(R.id.llData)
            tvSelectedDate = view.findViewById(R.id.tvSelectedDate)
            llItemTitle = view.findViewById(R.id.llItemTitle)
            ivBack = view.findViewById(R.id.ivBack)
            llFromDate = view.findViewById(R.id.llFromDate)
            llToDate = view.findViewById(R.id.llToDate)
            tvFromDate = view.findViewById(R.id.tvFromDate)
            tvToDate = view.findViewById(R.id.tvToDate)
            // The from and to day, month and year start from today, matching the range that
            // getToday loads.
            fromMonth = today[Calendar.MONTH]
            fromDay = today[Calendar.DAY_OF_MONTH]
            fromYear = today[Calendar.YEAR]
            toMonth = today[Calendar.MONTH]
            toDay = today[Calendar.DAY_OF_MONTH]
            toYear = today[Calendar.YEAR]
            tvToday = view.findViewById(R.id.tvToday)
            cvCustom?.visibility = View.GONE
            ivBack?.setOnClickListener {
                findNavController().popBackStack()
            }
            // Row clicks do nothing; the adapter is bound once to reports, so every later load
            // only mutates that list and notifies.
            reportAdapter = SalesReportAdapter(reports, RecyclerviewItemClickListener { _, _ ->

            })
            rvReports!!.layoutManager = LinearLayoutManager(
                getActivity(), LinearLayoutManager.VERTICAL, false
            )
            rvReports!!.adapter = reportAdapter

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * A null ticket_header_type setting, or one that is neither right nor center, leaves
     * headerAlignment at 0.
     */
    private fun loadSettings() {
        try {
            val tempSetting: SiteSetting? = myApp.findSetting(
                "ticket_header_type"
            )
            if (tempSetting != null && tempSetting.value
                    .equals("right", ignoreCase = true)
            ) {
                headerAlignment = 2
            }
            if (tempSetting != null && tempSetting.value
                    .equals("center", ignoreCase = true)
            ) {
                headerAlignment = 1
            }
            ticketHeaderSetting =
                myApp.findSetting("ticket_header")
            footerASetting =
                myApp.findSetting("footer_a")
            footerBSetting =
                myApp.findSetting("footer_b")
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Loads the totals from the local database on an IO coroutine and publishes them on the main
     * thread; every API error path and manual sync mode end here.
     */
    fun reportAsync() {
        btnPrint?.isEnabled = true
        lifecycleScope.launch(Dispatchers.IO) {
            val newRows = ArrayList<Any>()
            // The lock is held only around the query, and the finally block releases it even when
            // the query or mapping throws.
            myApp.lockThread()
            try {
                // Groups order items by product_id over orders whose created_at date lies
                // inclusively between the two yyyy-MM-dd bounds, skipping rows where i_delete is
                // not 0, and returns summed quantity as total, summed line totals as value and the
                // product name.
                val productTotals: List<DaoReportNameTotalValue?>? =
                    appDatabase.reportDao().getReport(
                        SimpleSQLiteQuery(
                            "SELECT SUM(OrderItem.quantity) as total, SUM(OrderItem.total) as value, OrderItem.product_name as name FROM OrderItem " +
                                    "LEFT JOIN 'Order' ON 'Order'._id= OrderItem._order_id " +
                                    "LEFT JOIN Product ON Product.id= OrderItem.product_id " +
                                    "WHERE date('Order'.created_at) >= ?  AND date('Order'.created_at) <= ? " +
                                    "AND i_delete=0 " +
                                    "GROUP BY OrderItem.product_id",
                            arrayOf(fromDateString, toDateString)
                        )
                    )

                // Whatever reports held before, including API rows, is replaced by the local
                // result on the main thread, where the adapter reads that list.
                for (record in productTotals!!) {
                    // Local rows are mapped into SalesReport so the adapter and printer take the
                    // same type as the API rows: the name goes in category_name, the quantity sum
                    // in count and the money sum in total.
                    val salesReport = SalesReport()
                    salesReport.category_name = record!!.name
                    salesReport.count = record.total
                    salesReport.total = record.value
                    newRows.add(salesReport)
                }
            } catch (ex: java.lang.Exception) {
                // If the query fails or returns null, newRows stays empty, so the main-thread step
                // still clears reports and hides the item title.
                ex.printStackTrace()
            } finally {
                myApp.releaseThread()
            }

            withContext(Dispatchers.Main) {
                reports.clear()
                reports.addAll(newRows)
                llProgress?.visibility = View.GONE
                llData?.visibility = View.VISIBLE
                // The column title row shows only when at least one row exists.
                if (reports.size > 0) {
                    llItemTitle?.visibility = View.VISIBLE
                } else {
                    llItemTitle?.visibility = View.GONE
                }
                reportAdapter?.notifyDataSetChanged()
            }
        }
    }

    private fun fetchReport() {
        try {
            // A manual order sync mode, compared without regard to case, skips the API and reads
            // the local database at once.
            if ("manual".equals(
                    myPreferences.orderSyncMode,
                    ignoreCase = true
                )
            ) {
                reportAsync()
            } else {
                if (activity != null) {
                    // The progress view replaces the data view until one of the paths below
                    // finishes and swaps them back.
                    requireActivity().runOnUiThread {
                        llProgress!!.visibility = View.VISIBLE
                        llData!!.visibility = View.GONE
                    }
                }
                if (isNetworkConnected(requireContext())) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        // Builds the report call from the current bounds; a null string bound is
                        // turned into a non-null string before the request.
                        val call = RetrofitClientInstance.getRetrofitInstance()
                            ?.create(InterfaceAPI::class.java)?.fetchSalesReport(
                                from_date = fromDateString.toNonNullString(),
                                to_date = toDateString.toNonNullString()
                            )
                        call?.enqueue(object : Callback<MutableList<SalesReport>> {
                            override fun onResponse(
                                call: Call<MutableList<SalesReport>>,
                                response: Response<MutableList<SalesReport>>,
                            ) {
                                // The screen may have been left before the answer came.
                                if (!isAdded) return
                                // Error paths end in reportAsync, which fills reports from the local
                                // database instead.
                                if (response.isSuccessful) {
                                    if (response.body() != null) {
                                        // Only a 200 answer with a body is shown as the report;
                                        // another success code falls back to local data and toasts
                                        // the response message.
                                        if (response.code() == 200 && response.body() != null) {
                                            try {
                                                btnPrint?.isEnabled = true
                                                // The API list replaces reports directly, and the
                                                // view switch and adapter notify are posted to the
                                                // UI thread.
                                                reports.clear()
                                                reports.addAll(response.body()!!)
                                                if (activity != null) {
                                                    requireActivity().runOnUiThread {
                                                        llProgress!!.visibility = View.GONE
                                                        llData!!.visibility = View.VISIBLE
                                                        if (reports.size > 0) {
                                                            llItemTitle!!.visibility = View.VISIBLE
                                                        } else {
                                                            llItemTitle!!.visibility = View.GONE
                                                        }
                                                        reportAdapter!!.notifyDataSetChanged()
                                                    }
                                                }
                                            } catch (ex: Exception) {
                                                ex.printStackTrace()
                                            }
                                        } else {
                                            reportAsync()
                                            showCustomToast(
                                                requireContext(),
                                                response.message()
                                            )
                                        }
                                    } else {
                                        // A successful answer with no body is treated like an
                                        // error and falls back to local data.
                                        reportAsync()
                                    }
                                } else {
                                    reportAsync()
                                    // A 400 response is expected to carry a JSON body with a
                                    // "message" field, which is shown as the toast. A body that is
                                    // not JSON or lacks that field, and any other error code, show
                                    // a generic message.
                                    if (response.code() == 400 && response.errorBody() != null) {
                                        try {
                                            val errorJson =
                                                JSONObject(response.errorBody()!!.string())
                                            showCustomToast(
                                                requireContext(), errorJson.getString(
                                                    "message"
                                                )
                                            )
                                        } catch (ex: JSONException) {
                                            showCustomToast(
                                                requireContext(),
                                                "Something went wrong"
                                            )
                                        }
                                    } else if (response.code() >= 500) {
                                        showCustomToast(
                                            requireContext(),
                                            "Something went wrong"
                                        )
                                    } else {
                                        showCustomToast(
                                            requireContext(),
                                            "Something went wrong"
                                        )
                                    }
                                }
                            }

                            // Transport failures such as timeouts also fall back to local data and
                            // show the throwable's message.
                            override fun onFailure(
                                call: Call<MutableList<SalesReport>>,
                                t: Throwable,
                            ) {
                                if (!isAdded) return
                                reportAsync()
                                showCustomToast(
                                    requireContext(),
                                    t.message.toNonNullString()
                                )
                            }
                        })
                    }
                } else {
                    // With no network the local database is used and a no-connection toast is
                    // shown.
                    reportAsync()
                    showCustomToast(
                        getString(R.string.no_internet_connection),
                        requireContext()
                    )
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }


    }

    private fun createPrint() {
        try {
            Log.e("defaultPrinter", "defaultPrintercreatePrint " + defaultPrinter?.name)
            // Printing needs a default printer with a model name; without one a snackbar says no
            // printer model was found.
            if (defaultPrinter != null && defaultPrinter!!.printer_model_name != null) {
                val modelName =
                    defaultPrinter!!.printer_model_name!!.lowercase(Locale.getDefault())
                // The model name is lowercased and matched on the substring 88 h; only that model
                // connects by the printer's IP and prints, and any other model does nothing.
                if (modelName.contains("88 h")) {
                    zoneRichPrinter!!.connectPrinter(defaultPrinter!!.ip!!)
                    // The current reports list and the range label text go to the printer, so the
                    // printout matches what the screen last loaded.
                    zoneRichPrinter?.printFoodHubFullReport(
                        myApp.businessLogo,
                        ticketHeaderSetting?.value.toNonNullString(),
                        headerAlignment,
                        "Product Sale Report",
                        tvSelectedDate?.text.toString(),
                        "",
                        reports,
                        footerASetting?.value.toNonNullString(),
                        footerBSetting?.value.toNonNullString(),
                        myApp.myPreferences
                    )

                    // After the print is sent, the screen closes as if the user pressed back.
                    requireActivity().onBackPressed()
                }
            } else {
                makeSnackToast(
                    activity,
                    "No printer model found"
                )
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
