/*
 * Gives the single argument-free action from set PIN to the dashboard, through the companion only.
 */
package com.garrotra.mobilepos.ui.set_pin

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garrotra.mobilepos.R

class SetPinDirections private constructor() {
  companion object {
    public fun actionSetPinToDashboard(): NavDirections =
        ActionOnlyNavDirections(R.id.action_setPin_to_dashboard)
  }
}
