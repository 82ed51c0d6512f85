/*
 * Carries the phone number passed to the OTP screen through navigation and converts it to and from
 * a Bundle or a SavedStateHandle under the key mobileNumber. When the key is absent, both readers,
 * like the constructor default, use the four-letter string "null" rather than a Kotlin null. A key
 * stored with a null value reads back as null.
 */
package com.garrotra.mobilepos.ui.otp_verification

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class OtpVerificationActivityArgs(
    val mobileNumber: String? = "null",
) : NavArgs {

    fun toBundle(): Bundle =
        Bundle().apply {
            putString("mobileNumber", this@OtpVerificationActivityArgs.mobileNumber)
        }

    fun toSavedStateHandle(): SavedStateHandle = SavedStateHandle().apply {
        set("mobileNumber", this@OtpVerificationActivityArgs.mobileNumber)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): OtpVerificationActivityArgs {
            // Sets this class's loader on the bundle before reading, so any unparcelling resolves
            // the app's classes.
            bundle.setClassLoader(OtpVerificationActivityArgs::class.java.classLoader)
            val mobileNumber: String? = if (bundle.containsKey("mobileNumber")) {
                bundle.getString("mobileNumber")
            } else {
                "null"
            }
            return OtpVerificationActivityArgs(
                mobileNumber
            )
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
                OtpVerificationActivityArgs {
            val mobileNumber : String? = if (savedStateHandle.contains("mobileNumber")) {
                savedStateHandle["mobileNumber"]
            } else {
                "null"
            }
            return OtpVerificationActivityArgs(
                mobileNumber
            )
        }
    }
}
