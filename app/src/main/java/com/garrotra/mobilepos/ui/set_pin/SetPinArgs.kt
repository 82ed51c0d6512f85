/*
 * Carries the set PIN screen's one required argument, userModel. It converts it to and from a
 * Bundle or a SavedStateHandle under the key "userModel". Both readers demand the key and a
 * non-null value and throw IllegalArgumentException otherwise. So reaching this screen without the
 * argument fails when the arguments are read.
 */
package com.garrotra.mobilepos.ui.set_pin

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class SetPinArgs(
    val userModel: String,
) : NavArgs {

    fun toBundle(): Bundle =
        Bundle().apply {
            putString("userModel", this@SetPinArgs.userModel)
        }

    fun toSavedStateHandle(): SavedStateHandle = SavedStateHandle().apply {
        set("userModel", this@SetPinArgs.userModel)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SetPinArgs {
            // Sets this app's class loader on the bundle before any value is read from it.
            bundle.setClassLoader(SetPinArgs::class.java.classLoader)
            val userModel: String?
            if (bundle.containsKey("userModel")) {
                userModel = bundle.getString("userModel")
                // A key that is present but holds null is rejected apart from a missing key, each
                // with its own message.
                if (userModel == null) {
                    throw IllegalArgumentException("Argument \"userModel\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"userModel\" is missing and does not have an android:defaultValue")
            }
            return SetPinArgs(
                userModel
            )
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): SetPinArgs {
            val userModel: String?
            if (savedStateHandle.contains("userModel")) {
                userModel = savedStateHandle["userModel"]
                if (userModel == null) {
                    throw IllegalArgumentException("Argument \"userModel\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"userModel\" is missing and does not have an android:defaultValue")
            }
            return SetPinArgs(
                userModel
            )
        }
    }
}
