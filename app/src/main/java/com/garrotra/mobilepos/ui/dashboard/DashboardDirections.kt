/*
 * Builds the NavDirections values that are passed to NavController.navigate from the dashboard.
 * Each factory pairs an action id from the nav graph with its argument bundle. Actions without
 * arguments use ActionOnlyNavDirections. The private constructor leaves the companion object as
 * the only entry point.
 */
package com.garrotra.mobilepos.ui.dashboard

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garrotra.mobilepos.R

class DashboardDirections private constructor() {
  private data class ActionDashboardToTableFragment(
    val isFromNewOrder: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_dashboard_to_tableFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The key must match the table destination's argument name; MainActivity's drawer writes the
      // same key.
      result.putBoolean("isFromNewOrder", this.isFromNewOrder)
      return result
    }
  }

  companion object {
    public fun actionDashboardToTableFragment(isFromNewOrder: Boolean = false): NavDirections =
        ActionDashboardToTableFragment(isFromNewOrder)

    public fun actionDashboardToUserLogin(): NavDirections =
        ActionOnlyNavDirections(R.id.action_dashboard_to_userLogin)

    public fun actionDashboardToOrderHistory(): NavDirections =
        ActionOnlyNavDirections(R.id.action_dashboard_to_orderHistory)
  }
}
