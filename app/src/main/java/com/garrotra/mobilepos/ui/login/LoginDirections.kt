/*
 * Builds navigation actions that leave the login screen. One goes to business selection with no
 * arguments. The other goes to OTP verification and carries the mobile number in a Bundle under
 * "mobileNumber". The private constructor leaves only the companion factories for use.
 */
package com.garrotra.mobilepos.ui.login

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garrotra.mobilepos.R

class LoginDirections private constructor() {
  /**
   * The default is the four-letter text "null", not a null reference. A null passed in is stored
   * as null.
   */
  private data class ActionLoginToOtpVerificationActivity(
    val mobileNumber: String? = "null"
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_login_to_otpVerificationActivity

    override fun getArguments(): Bundle
      {
        val result = Bundle()
        result.putString("mobileNumber", this.mobileNumber)
        return result
      }
  }

  companion object {
    public fun actionLoginToSelectBusiness(): NavDirections =
        ActionOnlyNavDirections(R.id.action_login_to_select_business)

    public fun actionLoginToOtpVerificationActivity(mobileNumber: String? = "null"): NavDirections =
        ActionLoginToOtpVerificationActivity(mobileNumber)
  }
}
