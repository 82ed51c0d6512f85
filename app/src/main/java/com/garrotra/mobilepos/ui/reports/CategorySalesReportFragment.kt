/*
 * Shows sales totals per product category for a chosen date range and can send them to a receipt
 * printer. On view creation the fragment binds its views, installs the date-picker listeners and
 * loads today's range. Each date change writes the yyyy-MM-dd strings fromDateString and
 * toDateString, then calls setDateText and fetchReport. fetchReport asks the server, or falls back
 * to reportAsync, which builds the same figures from the local Room database; this happens in
 * manual sync mode, when offline or on any server error. Both paths clear and refill the one
 * reports list the adapter was built with, and createPrint prints that same list.
 */
package com.garrotra.mobilepos.ui.reports

import android.os.Bundle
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
import com.garrotra.mobilepos.utils.RecyclerviewItemClickListener
import com.garrotra.mobilepos.utils.ToastUtils
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.isNetworkConnected
import com.garrotra.mobilepos.utils.showCustomToast
import com.garrotra.mobilepos.utils.toNonNullString
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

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

/**
 * View and printer fields are nullable and set in initViews, so the methods that use them with !!
 * depend on initViews having run first. Exceptions are caught and only printed, which leaves the
 * screen as it was.
 */
class CategorySalesReportFragment : BaseFragmentJ() {
    private var rvReports: RecyclerView? = null
    private var btnBack: Button? = null
    private var btnPrint: Button? = null
    private var tvTitle1: TextView? = null
    private var tvHeading: TextView? = null
    /**
     * Built over reports. That list is never reassigned, only cleared and refilled, so
     * notifyDataSetChanged is enough to refresh the rows.
     */
    private var reportAdapter: SalesReportAdapter? = null

    private var cvCustom: CardView? = null

    private var startDate: Date? = null
    private var endDate: Date? = null
    private var fromDateString: String? = null
    private var toDateString: String? = null
    private var zoneRichPrinter: ZoneRichPrinter? = null
    private var sunmiPrinter: SunmiPrinter? = null
    private var defaultPrinter: Printer? = null
    /**
     * Read once in initViews to seed the from and to day, month and year fields; it holds the
     * moment the fragment was created and is not refreshed.
     */
    private val today = Calendar.getInstance()
    /**
     * fromCalender and toCalender start at the current time and are moved by the pickers, keeping
     * their time of day. Each one sets the opening date of its own picker and bounds the other
     * picker.
     */
    private val fromCalender = Calendar.getInstance()
    private val toCalender = Calendar.getInstance()
    /**
     * Typed as Any so the adapter can receive SalesReport objects from both the server response
     * and the local query.
     */
    private val reports: ArrayList<Any> = ArrayList()

    /**
     * These hold the parts of the last picked dates; months are zero-based, as in Calendar.
     */
    var fromYear: Int = 0
    var fromMonth: Int = 0
    var fromDay: Int = 0
    var toYear: Int = 0
    var toMonth: Int = 0
    var toDay: Int = 0
    var selectedButton: Int = 0
    private var tvToday: TextView? = null

    var c: Calendar = Calendar.getInstance()
    var year: Int = c[Calendar.YEAR]
    var month: Int = c[Calendar.MONTH]
    var day: Int = 1
    private var llFromDate: LinearLayout? = null
    private var llToDate: LinearLayout? = null
    private var llData: LinearLayout? = null
    private var tvFromDate: TextView? = null
    private var tvToDate: TextView? = null
    private var tvSelectedDate: TextView? = null
    private var ivBack: ImageView? = null
    /**
     * 0 by default, 1 for center and 2 for right, as set by loadSettings. It is passed to the
     * printer together with the ticket header.
     */
    private var headerAlignment: Int = 0
    private var footerASetting: SiteSetting? = null
    private var footerBSetting: SiteSetting? = null
    private var ticketHeaderSetting: SiteSetting? = null
    private var llProgress: LinearLayout? = null
    private var llItemTitle: LinearLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates the shared sales report layout; initViews later replaces the titles with the
        // category wording.
        return inflater.inflate(R.layout.fragment_sales_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters. initViews finds the views and creates the adapter, and setListeners
        // needs the date rows. getToday comes last because it sets the date strings that
        // fetchReport and reportAsync read, and reportAsync dereferences them with !!.
        try {
            initViews(view)
            setListeners()
            getToday()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getToday() {
        try {
            // Both ends are today, so the first load covers a single day and setDateText shows a
            // single date.
            fromDateString = CommonFunctions.formatMiliToDesireFormat(
                System.currentTimeMillis(),
                "yyyy-MM-dd"
            )
            toDateString = CommonFunctions.formatMiliToDesireFormat(
                System.currentTimeMillis(),
                "yyyy-MM-dd"
            )
            setDateText()
            fetchReport()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initViews(view: View) {
        try {
            // loadSettings fills only the header and footer fields that createPrint uses; the
            // printer helpers are created here once per view.
            loadSettings()
            zoneRichPrinter = ZoneRichPrinter(activity)
            defaultPrinter = myPreferences.defaultPrinter
            sunmiPrinter = SunmiPrinter(requireActivity())

            rvReports = view.findViewById(R.id.rvReports)
            btnBack = view.findViewById(R.id.btnBack)
            btnPrint = view.findViewById(R.id.btnPrint)
            tvTitle1 = view.findViewById(R.id.tvTitle1)
            tvHeading = view.findViewById(R.id.tvHeading)
            llProgress = view.findViewById(R.id.llProgress)
            llData = view.findViewById(R.id.llData)
            tvSelectedDate = view.findViewById(R.id.tvSelectedDate)
            llItemTitle = view.findViewById(R.id.llItemTitle)
            ivBack = view.findViewById(R.id.ivBack)
            llFromDate = view.findViewById(R.id.llFromDate)
            llToDate = view.findViewById(R.id.llToDate)
            tvFromDate = view.findViewById(R.id.tvFromDate)
            tvToDate = view.findViewById(R.id.tvToDate)

            // Seeds the from and to parts with today's date, so they agree with the strings that
            // getToday writes right after.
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

            // Row clicks are ignored: the adapter gets a listener that does nothing.
            reportAdapter = SalesReportAdapter(
                reports,
                RecyclerviewItemClickListener { _, _ -> }
            )
            // A layout without rvReports throws here; the catch below then leaves the titles and
            // the adapter unset.
            rvReports!!.layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

            tvTitle1?.setText("Category")
            tvHeading?.setText("Product Category Report")

            rvReports!!.adapter = reportAdapter

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Reads the ticket header type, the header text and two footers from the app settings.
     */
    private fun loadSettings() {
        try {
            // The value is compared ignoring case. Any value other than right or center, or a
            // missing setting, leaves headerAlignment at 0.
            val setting: SiteSetting? = myApp.findSetting("ticket_header_type")
            if (setting != null && (setting.value.equals("right", true))) {
                headerAlignment = 2
            }
            if (setting != null && (setting.value.equals("center", true))) {
                headerAlignment = 1
            }
            // These may be null; createPrint reads their values through ?. and toNonNullString.
            ticketHeaderSetting = myApp.findSetting("ticket_header")
            footerASetting = myApp.findSetting("footer_a")
            footerBSetting = myApp.findSetting("footer_b")

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setListeners() {
        try {
            // Picking a from date updates the from fields and string and reloads the report at
            // once; there is no separate apply step.
            llFromDate?.setOnClickListener {
                try {
                    val fromDatePickerDialog: DatePickerDialog =
                        DatePickerDialog.newInstance(object : DatePickerDialog.OnDateSetListener {
                            override fun onDateSet(
                                view: DatePickerDialog,
                                year: Int,
                                monthOfYear: Int,
                                dayOfMonth: Int
                            ) {
                                fromDay = dayOfMonth
                                fromMonth = monthOfYear
                                fromYear = year
                                // monthOfYear is zero-based, so it is incremented, and both parts
                                // are padded to two digits. For example, monthOfYear 2 and
                                // dayOfMonth 5 give the suffix -03-05, which matches the
                                // yyyy-MM-dd form the local query compares against.
                                fromDateString = year.toString() + "-" + String.format(
                                    "%02d",
                                    (monthOfYear + 1)
                                ) + "-" + String.format("%02d", dayOfMonth)
                                // Kotlin's indexed set calls Calendar.set(year, month, day), so
                                // the hour and minute already in fromCalender are kept.
                                fromCalender[year, monthOfYear] = dayOfMonth
                                tvFromDate!!.setText(
                                    CommonFunctions.formatMiliToDesireFormat(
                                        fromCalender.timeInMillis,
                                        "dd/MM/yyyy"
                                    )
                                )
                                // setDateText rewrites tvFromDate with its From: prefix, so the
                                // label set just above is replaced straight away.
                                setDateText()
                                fetchReport()
                            }
                        }, fromCalender[Calendar.YEAR],
                            fromCalender[Calendar.MONTH],
                            fromCalender[Calendar.DAY_OF_MONTH]
                        )
                    fromDatePickerDialog.setThemeDark(false)
                    fromDatePickerDialog.showYearPickerFirst(false)
                    fromDatePickerDialog.show(requireActivity().supportFragmentManager, "FromPickerDialog")
                    // Keeps the from picker from going past the current to date; once getToday has
                    // run, toDateString is set and the bound applies.
                    if (!Validators.isNullOrEmpty(toDateString)) {
                        fromDatePickerDialog.setMaxDate(toCalender)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            llToDate?.setOnClickListener {
                try {
                    val toDatePickerDialog: DatePickerDialog =
                        DatePickerDialog.newInstance(object : DatePickerDialog.OnDateSetListener {
                            override fun onDateSet(
                                view: DatePickerDialog,
                                year: Int,
                                monthOfYear: Int,
                                dayOfMonth: Int
                            ) {
                                toDay = dayOfMonth
                                toMonth = monthOfYear
                                toYear = year

                                // Same zero-based month handling and padding as the from string.
                                toDateString = year.toString() + "-" + String.format(
                                    "%02d",
                                    (monthOfYear + 1)
                                ) + "-" + String.format("%02d", dayOfMonth)

                                toCalender[year, monthOfYear] = dayOfMonth
                                // setDateText, called next, writes this label again with the same
                                // To: text.
                                tvToDate!!.setText(
                                    "To: " + CommonFunctions.formatMiliToDesireFormat(
                                        toCalender.timeInMillis,
                                        "dd/MM/yyyy"
                                    )
                                )
                                setDateText()
                                fetchReport()
                            }
                        }, toCalender[Calendar.YEAR],
                            toCalender[Calendar.MONTH],
                            toCalender[Calendar.DAY_OF_MONTH]
                        )

                    toDatePickerDialog.setThemeDark(false)
                    toDatePickerDialog.showYearPickerFirst(false)
                    toDatePickerDialog.show(
                        requireActivity().supportFragmentManager,
                        "ToPickerDialog"
                    )
                    // Mirrors the bound on the from picker: the to picker cannot open before the
                    // from date, which keeps a picked range in order.
                    if (!Validators.isNullOrEmpty(fromDateString)) {
                        toDatePickerDialog.setMinDate(fromCalender)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // The back button goes through the activity's back handling, while ivBack pops the
            // navigation stack directly.
            btnBack?.setOnClickListener { requireActivity().onBackPressed() }
            // Prints whatever reports currently holds, whether it came from the server or from the
            // local query.
            btnPrint?.setOnClickListener { createPrint() }


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Chooses the source of the rows. Every branch posts its result to the same list and views, so
     * when two loads overlap, the one that finishes last is what stays on screen.
     */
    private fun fetchReport() {
        try {
            // The sync mode is compared ignoring case. In manual mode the server is never asked,
            // and the progress view is not shown before the local result.
            if ("manual".equals(myPreferences.orderSyncMode, true)) {
                reportAsync()
            } else {
                if (activity != null) {
                    // Shows progress and hides the data area until one of the paths posts its
                    // result.
                    requireActivity().runOnUiThread {
                        llProgress!!.visibility = View.VISIBLE
                        llData!!.visibility = View.GONE
                    }
                }
                // The error paths below end in reportAsync, which shows the local database result
                // instead of the server's.
                if (isNetworkConnected(requireContext())) {
                    // The coroutine only builds and enqueues the call. enqueue returns at once,
                    // and Retrofit later delivers onResponse or onFailure, which under its default
                    // Android setup run on the main thread.
                    lifecycleScope.launch(Dispatchers.IO) {
                        val api = RetrofitClientInstance.retrofitInstance?.create(
                            InterfaceAPI::class.java
                        )
                        // Both dates are sent as the yyyy-MM-dd strings, passed through
                        // toNonNullString.
                        val call = api?.fetchSalesCategoryWiseReport(
                            from_date = fromDateString.toNonNullString(),
                            to_date = toDateString.toNonNullString()
                        )
                        call?.enqueue(object : Callback<MutableList<SalesReport>> {
                            override fun onResponse(
                                call: Call<MutableList<SalesReport>>, response: Response<MutableList<SalesReport>>
                            ) {
                                // The screen may have been left before the answer came.
                                if (!isAdded) return
                                // The list is filled from the server only for a 2xx code with a
                                // body and a code of exactly 200. A 2xx response without a body
                                // goes to the local report. Another 2xx code with a body also goes
                                // to the local report and shows the response message as a toast.
                                if (response.isSuccessful) {
                                    if (response.body() != null) {
                                        if (response.code() == 200 && response.body() != null) {
                                            try {
                                                btnPrint?.isEnabled = true
                                                // The server list fully replaces the current rows;
                                                // printing is enabled here as well as in
                                                // reportAsync.
                                                reports.clear()
                                                reports.addAll(response.body()!!)
                                                if (activity != null) {
                                                    activity!!.runOnUiThread {
                                                        llProgress!!.visibility = View.GONE
                                                        llData!!.visibility = View.VISIBLE
                                                        // The column title row is shown only when there is
                                                        // at least one category row.
                                                        if (reports.size > 0) {
                                                            llItemTitle!!.visibility = View.VISIBLE
                                                        } else {
                                                            llItemTitle!!.visibility = View.GONE
                                                        }
                                                        reportAdapter!!.notifyDataSetChanged()
                                                    }
                                                }


                                            } catch (e: java.lang.Exception) {
                                                e.printStackTrace()
                                            }
                                        } else {
                                            reportAsync()
                                            requireContext().showCustomToast(response.message())
                                        }
                                    } else {
                                        reportAsync()
                                    }
                                } else {
                                    reportAsync()
                                    // A 400 error body is parsed as JSON with a "message" field.
                                    // A body that is not JSON or lacks that field shows the
                                    // generic message.
                                    if (response.code() == 400 && response.errorBody() != null) {
                                        try {
                                            val jsonObject =
                                                JSONObject(response.errorBody()!!.string())
                                            requireContext().showCustomToast(
                                                jsonObject.getString("message")
                                            )
                                        } catch (e: JSONException) {
                                            requireContext().showCustomToast("Something went wrong")
                                        }
                                    } else if (response.code() >= 500) {
                                        // Codes of 500 and above, and every other non-400 code,
                                        // show the same generic text.
                                        requireContext().showCustomToast("Something went wrong")
                                    } else {
                                        requireContext().showCustomToast("Something went wrong")
                                    }
                                }
                            }

                            // Reached when the call could not complete, for example on a network
                            // error or timeout. The local report is built and the throwable's
                            // message is shown.
                            override fun onFailure(call: Call<MutableList<SalesReport>>, t: Throwable) {
                                // Same guard as in onResponse, because requireContext would throw
                                // once the fragment is detached.
                                if (!isAdded) return
                                reportAsync()
                                requireContext().showCustomToast(t.message.toNonNullString())
                            }
                        })
                    }
                } else {
                    // When offline, nothing is fetched; the local report is shown with the toast.
                    reportAsync()
                    getString(R.string.no_internet_connection).showCustomToast(requireContext())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun createPrint() {
        try {
            // A default printer with a model name is required; without one, a snackbar message is
            // shown and nothing is printed.
            if (defaultPrinter != null && defaultPrinter!!.printer_model_name != null) {
                // Only a model name that contains "88 h" in lower case is printed to, through the
                // ZoneRich helper. Any other model does nothing and shows no message.
                if (defaultPrinter!!.printer_model_name!!.lowercase(Locale.getDefault())
                        .contains("88 h")
                ) {
                    // Connects by the printer's IP address. A null ip throws here and is caught
                    // below, so nothing prints and the screen stays open.
                    zoneRichPrinter!!.connectPrinter(defaultPrinter!!.ip!!)
                    zoneRichPrinter?.let {
                        // Passes the logo, the header text, the alignment from loadSettings, the
                        // report title, the range text shown in tvSelectedDate, an empty string,
                        // the rows, both footers and the preferences.
                        it.printFoodHubFullReport(
                            myApp.businessLogo,
                            ticketHeaderSetting?.value.toNonNullString(),
                            headerAlignment,
                            "Product Category Sale Report",
                            tvSelectedDate?.text.toString(),
                            "",
                            reports,
                            footerASetting?.value.toNonNullString(),
                            footerBSetting?.value.toNonNullString(),
                            myApp.myPreferences
                        )
                    }
                    // After the print call, the screen is left through the activity's back
                    // handling.
                    requireActivity().onBackPressed()
                }
            } else {
                ToastUtils.makeSnackToast(activity, "No printer model found")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Builds the category report from the local database for the selected date range.
    internal fun reportAsync() {
        // Print is enabled as soon as the local build starts, before any rows arrive.
        btnPrint?.isEnabled = true
        lifecycleScope.launch(Dispatchers.IO) {
            // newRows stays empty if the query throws, for example when a date string is null. The
            // screen then shows an empty report instead of the old rows.
            val newRows = ArrayList<Any>()
            // lockThread and releaseThread bracket the database work; the finally block releases
            // the lock even if the query or the mapping throws.
            myApp.lockThread()
            try {
                // Counts order items and sums their totals per product category within the range,
                // both ends included, and only where i_delete is 0. date() reduces created_at to
                // yyyy-MM-dd, so a plain string comparison against the bound parameters works.
                // Order is quoted because ORDER is an SQL keyword. Items with no matching product
                // share one group with a null category_id, and a missing category gives a null
                // name.
                val sqLiteQuery = SimpleSQLiteQuery(
                    "SELECT COUNT(*) as total, SUM(OrderItem.total) as value, " +
                            "Category.name as name FROM OrderItem " +
                            "LEFT JOIN Product ON Product.id= OrderItem.product_id " +
                            "LEFT JOIN Category ON Category.id= Product.category_id " +
                            "LEFT JOIN 'Order' ON 'Order'._id= OrderItem._order_id " +
                            "WHERE date('Order'.created_at) >= ? " +
                            " AND date('Order'.created_at) <= ? " +
                            "AND i_delete=0 GROUP BY Product.category_id",
                    arrayOf<Any>(
                        fromDateString!!,
                        toDateString!!
                    )
                )

                // The rows are gathered here and replace the contents of reports entirely on the
                // main thread, where the adapter reads that list. Any list that came from the
                // server is dropped then.
                val newReports =
                    appDatabase.reportDao().getReport(sqLiteQuery)
                // The field names cross over. The query's total is the COUNT and becomes count,
                // while value is the SUM and becomes total. For example, three items summing to
                // 45.0 in one category give count 3 and total 45.0.
                for (record in newReports) {
                    val salesReport = SalesReport()
                    salesReport.category_name = record.name
                    salesReport.count = record.total
                    salesReport.total = record.value
                    newRows.add(salesReport)
                }

            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            } finally {
                myApp.releaseThread()
            }
            // Back on the main thread, the list is swapped and the progress view hidden; this also
            // runs after a failed query.
            withContext(Dispatchers.Main) {
                reports.clear()
                reports.addAll(newRows)
                llProgress?.visibility = View.GONE
                llData?.visibility = View.VISIBLE
                if (reports.size > 0) {
                    llItemTitle?.visibility = View.VISIBLE
                } else {
                    llItemTitle?.visibility = View.GONE
                }
                reportAdapter?.notifyDataSetChanged()
            }
        }

    }

    private fun setDateText() {
        try {
            // Strings that are equal, ignoring case, show one date in dd-MM-yyyy; otherwise both
            // ends are joined by " to ". createPrint also prints this text as the date line.
            if (fromDateString.equals(toDateString, true)) {
                tvSelectedDate!!.text = CommonFunctions.formatUnknownDateTime(
                    fromDateString,
                    "yyyy-MM-dd", "dd-MM-yyyy"
                )
            } else {
                tvSelectedDate!!.text = CommonFunctions.formatUnknownDateTime(
                    fromDateString,
                    "yyyy-MM-dd", "dd-MM-yyyy"
                ) + " to " +
                        CommonFunctions.formatUnknownDateTime(
                            toDateString,
                            "yyyy-MM-dd", "dd-MM-yyyy"
                        )
            }

            // The From and To labels use dd/MM/yyyy with their prefixes, a different pattern from
            // the summary line above.
            if (tvFromDate != null) {
                tvFromDate!!.text = "From: " +
                        CommonFunctions.formatUnknownDateTime(
                            fromDateString,
                            "yyyy-MM-dd", "dd/MM/yyyy"
                        )
            }

            if (tvToDate != null)
                tvToDate!!.text = "To: " + CommonFunctions.formatUnknownDateTime(
                    toDateString,
                    "yyyy-MM-dd", "dd/MM/yyyy"
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
