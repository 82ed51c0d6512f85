/*
 * Builds the NavDirections for the user login screen's three actions, for use with
 * NavController.navigate. Only the set-PIN action carries an argument, and the companion object is
 * the only entry point.
 */
package com.garrotra.mobilepos.ui.login.user_login

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garrotra.mobilepos.R

class UserLoginDirections private constructor() {
  private data class ActionUserLoginToSetPin(
    val userModel: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_userLogin_to_setPin

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The model travels as a String under the key userModel, and the set-PIN destination must
      // read it by that name.
      result.putString("userModel", this.userModel)
      return result
    }
  }

  companion object {
    public fun actionUserLoginToSetPin(userModel: String): NavDirections =
        ActionUserLoginToSetPin(userModel)

    public fun actionUserLoginToSelectBusiness(): NavDirections =
        ActionOnlyNavDirections(R.id.action_userLogin_to_select_business)

    public fun actionUserLoginToLogin(): NavDirections =
        ActionOnlyNavDirections(R.id.action_userLogin_to_login)
  }
}
