/*
 * onViewCreated sets the title and today's date, attaches the adapter to the shared reports list
 * and starts the fetch. When the response arrives, the model is turned back into a Gson tree, and
 * addRows flattens it into header and value rows in field order. printReport hands that same list,
 * together with the header and footer settings, to ZoneRichPrinter. The list is shared by screen
 * and printout, so what is printed is exactly what the last fetch showed.
 */
package com.garrotra.mobilepos.ui.reports

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.model.FullReportModel
import com.garrotra.mobilepos.model.ReportTextModel
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.printer.ZoneRichPrinter
import com.garrotra.mobilepos.ui.base.BaseFragmentJ
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.RecyclerviewItemClickListener
import com.garrotra.mobilepos.utils.ToastUtils
import com.garrotra.mobilepos.utils.toNonNullString
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

/**
 * Today's full report (arguments isArchived and isOnlineOrderReport pick the title, the online
 * one its endpoint). Every field of the server's report becomes a row: a nested section gives a
 * heading followed by its own rows. Print sends the rows to an "88 h" printer.
 */
class FullReport : BaseFragmentJ() {
    /**
     * The same list instance is shown by the adapter and passed to the printer. It is cleared and
     * refilled but never replaced, so the adapter keeps seeing its contents.
     */
    private val reports = ArrayList<Any>()
    private var reportAdapter: FullReportAdapter? = null
    /**
     * Set once in onViewCreated; the printout uses it as the report heading.
     */
    private var title = "Full Report"
    /**
     * Holds the date on display, whose text the printout reuses.
     */
    private var tvSelectedDate: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_full_report, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val isArchived = arguments?.getBoolean("isArchived", false) ?: false
        val isOnlineOrderReport = arguments?.getBoolean("isOnlineOrderReport", false) ?: false
        // When both flags are set, the online title wins over the archived one.
        title = if (isOnlineOrderReport) "Online Order Report" else if (isArchived) "Full Archived Report" else "Full Report"
        view.findViewById<TextView>(R.id.tvHeading).text = title
        tvSelectedDate = view.findViewById(R.id.tvSelectedDate)
        // The date shown is the device's current day, the same day that fetchReport requests.
        tvSelectedDate?.text = CommonFunctions.formatMiliToDesireFormat(System.currentTimeMillis(), "dd MMM yyyy")
        view.findViewById<ImageView>(R.id.ivBack).setOnClickListener { findNavController().popBackStack() }
        view.findViewById<Button>(R.id.btnPrint).setOnClickListener { printReport() }
        val rvReports = view.findViewById<RecyclerView>(R.id.rvReports)
        rvReports.layoutManager = LinearLayoutManager(requireContext())
        // Row taps do nothing.
        reportAdapter = FullReportAdapter(reports, RecyclerviewItemClickListener { _, _ -> })
        rvReports.adapter = reportAdapter
        fetchReport(isOnlineOrderReport)
    }

    private fun fetchReport(isOnlineOrderReport: Boolean) {
        val today = CommonFunctions.formatMiliToDesireFormat(System.currentTimeMillis(), "yyyy-MM-dd")
        val api = RetrofitClientInstance.retrofitInstance?.create(InterfaceAPI::class.java)
        // Both endpoints return FullReportModel, so everything after this point is shared between
        // them.
        val call = if (isOnlineOrderReport) api?.fetchOnlineReport(from_date = today, to_date = today)
        else api?.fetchReport(from_date = today, to_date = today)
        call?.enqueue(object : Callback<FullReportModel> {
            override fun onResponse(call: Call<FullReportModel>, response: Response<FullReportModel>) {
                // A response that arrives after the screen is left is dropped, because
                // requireContext would throw.
                if (!isAdded) return
                reports.clear()
                // Serialising the model back into a tree lets addRows walk whatever fields it has
                // without naming them. Gson leaves null fields out by default, so those fields
                // give no row.
                response.body()?.let { addRows(Gson().toJsonTree(it)) }
                reportAdapter?.notifyDataSetChanged()
                // On an error status the body is null and the list has already been cleared, so
                // the screen shows no rows along with the message.
                if (!response.isSuccessful) ToastUtils.makeToast(requireContext(), "Something went wrong")
            }

            override fun onFailure(call: Call<FullReportModel>, t: Throwable) {
                if (isAdded) ToastUtils.makeToast(requireContext(), t.message)
            }
        })
    }

    /**
     * Flattens the tree depth-first: a primitive becomes a row, while an object or array adds a
     * header and then recurses into it. Example: {"sales":"120","card":{"count":3}} gives the rows
     * Sales, then a Card header, then Count.
     */
    private fun addRows(json: JsonElement) {
        if (!json.isJsonObject) return
        for ((key, value) in json.asJsonObject.entrySet()) {
            // Example: "net_sales" becomes "Net sales"; only the first character is upper-cased.
            val rowTitle = key.replace("_", " ").replaceFirstChar { it.uppercase() }
            if (value.isJsonPrimitive) {
                reports.add(ReportTextModel().apply {
                    title = rowTitle
                    // The primitive's text goes into both orderCount and value.
                    orderCount = value.asString
                    this.value = value.asString
                })
            } else if (value.isJsonObject || value.isJsonArray) {
                reports.add(ReportTextModel().apply {
                    isHeader = true
                    title = rowTitle
                })
                // An array adds a single header for its key, then each element's fields in turn;
                // elements that are not objects add nothing.
                if (value.isJsonObject) addRows(value) else value.asJsonArray.forEach { addRows(it) }
            }
        }
    }

    private fun printReport() {
        val printer = myPreferences.getDefaultPrinter(false)
        // Only a default printer whose model name contains "88 h", in any letter case, is printed
        // to; any other printer, or none, gets the message.
        if (printer?.printer_model_name.toNonNullString().lowercase(Locale.ROOT).contains("88 h")) {
            val headerType = myApp.findSetting("ticket_header_type")?.value
            // Maps the ticket_header_type setting to an alignment code: right is 2, center is 1,
            // and anything else or a missing setting is 0.
            val headerAlignment = if (headerType.equals("right", true)) 2 else if (headerType.equals("center", true)) 1 else 0
            val zoneRichPrinter = ZoneRichPrinter(requireActivity())
            // The printer is connected to by the default printer's ip before the print call is
            // issued.
            zoneRichPrinter.connectPrinter(printer?.ip.toNonNullString())
            zoneRichPrinter.printFoodHubFullReport(
                myApp.businessLogo,
                myApp.findSetting("ticket_header")?.value.toNonNullString(),
                headerAlignment,
                title,
                tvSelectedDate?.text.toString(),
                myPreferences.getLoggedInUser()?.username.toNonNullString(),
                reports,
                myApp.findSetting("footer_a")?.value.toNonNullString(),
                myApp.findSetting("footer_b")?.value.toNonNullString(),
                myPreferences
            )
        } else {
            ToastUtils.makeSnackToast(activity, "No printer model found")
        }
    }
}
