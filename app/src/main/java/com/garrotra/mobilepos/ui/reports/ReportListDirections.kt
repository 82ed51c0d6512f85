/*
 * Builds the navigation actions that leave the report list. The full-report action carries two
 * boolean arguments in a Bundle, while the product and category report actions carry none.
 */
package com.garrotra.mobilepos.ui.reports

import android.os.Bundle

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.garrotra.mobilepos.R

class ReportListDirections private constructor() {
  /**
   * Both flags default to false, so a plain call opens the ordinary full report.
   */
  private data class ActionReportListToFullReport(
    val isArchived: Boolean = false,
    val isOnlineOrderReport: Boolean = false
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_reportList_to_fullReport

    public override fun getArguments(): Bundle
      {
        val result = Bundle()
        // Each flag is stored under its own name, so actionReportListToFullReport(true) yields
        // isArchived true and isOnlineOrderReport false.
        result.putBoolean("isArchived", this.isArchived)
        result.putBoolean("isOnlineOrderReport", this.isOnlineOrderReport)
        return result
      }
  }

  companion object {
    public
        fun actionReportListToFullReport(isArchived: Boolean = false, isOnlineOrderReport: Boolean = false): NavDirections = ActionReportListToFullReport(isArchived, isOnlineOrderReport)

    public fun actionReportListToProductSalesReportFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_reportList_to_productSalesReportFragment)

    public fun actionReportListToCategorySalesReportFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_reportList_to_categorySalesReportFragment)
  }
}
