/*
 * Shows the reports the current user may open and routes a tap to the matching report screen.
 * setupUI first builds the RecyclerView and its MenuAdapter around the reports list, then
 * setUpReports fills that same list, so the adapter receives the list object before its entries
 * are added. A tap checks the report_password_enable site setting. When it is on, a confirmation
 * dialog is opened with the logged-in user's password and reportClicked runs from its confirm
 * callback; otherwise reportClicked runs at once and maps the item id to a navigation action.
 */
package com.garrotra.mobilepos.ui.reports

import android.view.View
import android.widget.ImageView

import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.ExclusionModel
import com.garrotra.mobilepos.databinding.FragmentReportListBinding
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.ui.base.BaseFragment
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.openConfirmationWithCallbackDialog
import com.garrotra.mobilepos.utils.toNonNullString

class ReportList : BaseFragment<FragmentReportListBinding>() {
    /**
     * Read once in initView; while it is null, taps open reports without the password dialog.
     */
    private var report_password_enable: SiteSetting? = null

    /**
     * Handed to the adapter in initView, then cleared and refilled by setUpReports.
     */
    private val reports = ArrayList<ExclusionModel>()

    private var myApp = MyApp.ourInstance

    override fun getLayoutId(): Int {
        return R.layout.fragment_report_list
    }

    override fun setupUI() {
        val view = requireView()
        initView(view)
        setUpReports()
    }

    private fun initView(view: View) {
        try {
            report_password_enable = myApp.findSetting("report_password_enable")
            view.findViewById<ImageView>(R.id.ivBack).setOnClickListener {
                findNavController().popBackStack()
            }
            val rvReports: RecyclerView = view.findViewById<RecyclerView>(R.id.rvReports)!!

            val adapter = MenuAdapter(reports) { _, obj ->
                try {
                    // The setting counts as on when its value equals "true" or "1" ignoring case,
                    // e.g. "TRUE" brings up the prompt while "yes" does not.
                    var item = obj as ExclusionModel
                    // Reports are protected by the user's password when the site setting is enabled
                    if (report_password_enable != null &&
                        (report_password_enable?.value.toNonNullString().equals(
                            "true",
                            true
                        ) || report_password_enable?.value.toNonNullString().equals("1", true))
                    ) {
                        // The logged-in user's stored password is passed to the dialog; the first
                        // callback opens the chosen report and the second is empty.
                        openConfirmationWithCallbackDialog(
                            this.requireContext(),
                            "Please enter password",
                            "Please enter password to view report",
                            "Cancel",
                            "Confirm",
                            true,
                            false,
                            false,
                            myApp.myPreferences.loggedInUser?.password.toNonNullString(),
                            {
                                reportClicked(item)
                            },
                            {

                            }
                        )
                    } else {
                        reportClicked(item)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            rvReports.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            rvReports.adapter = adapter

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun setUpReports() {
        try {
            // Clearing first keeps entries from doubling if setupUI runs again on the same
            // fragment instance.
            reports.clear()
            reports.add(ExclusionModel().apply {
                id = "full_report"
                name = "Full Report"
            })
            // Full Report and Online Order Report are always added. The archived, product and
            // category entries appear only when userPermission exists and its matching section
            // allows list, so the order is fixed as full, archived, product, category, online.
            if(MyApp.userPermission != null && MyApp.userPermission!!.archive_order!!.actions.list) {
                reports.add(ExclusionModel().apply {
                    id = "full_archived_report"
                    name = "Full Archived Report"
                })
            }
                if (MyApp.userPermission != null &&
                    MyApp.userPermission!!.product_wise!!.actions.list
            ) {
                reports.add(ExclusionModel().apply {
                    id = "product_sales_report"
                    name = "Product Sales Report"
                })
                }
            if (MyApp.userPermission != null &&
                MyApp.userPermission!!.product_category_wise!!.actions.list
            ) {
                reports.add(ExclusionModel().apply {
                    id = "product_category_sales_report"
                    name = "Product Category Report"
                })
            }
            reports.add(ExclusionModel().apply {
                id = "online_order_report"
                name = "Online Order Report"
            })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Ids are compared ignoring case; an id matching none of the branches leaves the screen
     * unchanged.
     */
    private fun reportClicked(item: ExclusionModel) {
        if (item.id.equals("full_report", true)) {
            findNavController().navigate(ReportListDirections.actionReportListToFullReport())
        }else if(item.id.equals("product_sales_report", true)){
            findNavController().navigate(ReportListDirections.actionReportListToProductSalesReportFragment())
        }else if(item.id.equals("full_archived_report", true)){
            // Archived and online-order reports reuse the full-report destination and are told
            // apart only by the isArchived and isOnlineOrderReport flags.
            findNavController().navigate(ReportListDirections.actionReportListToFullReport(true))
        }else if(item.id.equals("product_category_sales_report", true)){
            findNavController().navigate(ReportListDirections.actionReportListToCategorySalesReportFragment())
        }else if(item.id.equals("online_order_report", true)){
            findNavController().navigate(ReportListDirections.actionReportListToFullReport(false, true))
        }
    }

}
