/*
 * Builds the argument-free NavDirections for the action with id
 * action_otpVerificationActivity_to_select_business; the private constructor leaves this companion
 * function as the only way to get it.
 */
package com.garrotra.mobilepos.ui.otp_verification

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garrotra.mobilepos.R

class OtpVerificationActivityDirections private constructor() {
  companion object {
    public fun actionOtpVerificationActivityToSelectBusiness(): NavDirections =
        ActionOnlyNavDirections(R.id.action_otpVerificationActivity_to_select_business)
  }
}
