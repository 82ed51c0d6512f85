/*
 * Builds argument-free navigation actions out of select business, to the splash or to device
 * registration.
 */
package com.garrotra.mobilepos.ui.select_business

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garrotra.mobilepos.R

class SelectBusinessDirections private constructor() {
  companion object {
    public fun actionSelectBusinessToSplash(): NavDirections =
        ActionOnlyNavDirections(R.id.action_select_business_to_splash)

    public fun actionSelectBusinessToRegisterDevice(): NavDirections =
        ActionOnlyNavDirections(R.id.action_select_business_to_registerDevice)
  }
}
