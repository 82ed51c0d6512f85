/*
 * Offers the one navigation action from device registration to the splash screen, which takes no
 * arguments.
 */
package com.garrotra.mobilepos.ui.register_device

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garrotra.mobilepos.R

class RegisterDeviceDirections private constructor() {
  companion object {
    public fun actionRegisterDeviceToSplash(): NavDirections =
        ActionOnlyNavDirections(R.id.action_registerDevice_to_splash)
  }
}
