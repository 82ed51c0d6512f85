/*
 * Passes the order history screen its one navigation argument, isFRomOrderHistory, and reads it
 * back. It can travel in a Bundle or a SavedStateHandle, and both use the property's exact name as
 * the key. A missing key gives false on either path, so callers can leave the argument out.
 */
package com.garrotra.mobilepos.ui.order_history

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class OrderHistoryArgs(
    val isFRomOrderHistory: Boolean = false,
) : NavArgs {

    /**
     * The key written here must match the one fromBundle reads; otherwise the value quietly falls
     * back to false.
     */
    fun toBundle(): Bundle =
        Bundle().apply {
            putBoolean("isFRomOrderHistory", this@OrderHistoryArgs.isFRomOrderHistory)
        }

    fun toSavedStateHandle(): SavedStateHandle = SavedStateHandle().apply {
        set("isFRomOrderHistory", this@OrderHistoryArgs.isFRomOrderHistory)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): OrderHistoryArgs {
            bundle.setClassLoader(OrderHistoryArgs::class.java.classLoader)
            // containsKey is checked first so that an absent key produces the declared default of
            // false.
            val isFRomOrderHistory: Boolean = if (bundle.containsKey("isFRomOrderHistory")) {
                bundle.getBoolean("isFRomOrderHistory")
            } else {
                false
            }
            return OrderHistoryArgs(
                isFRomOrderHistory
            )
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): OrderHistoryArgs {
            val isFRomOrderHistory: Boolean? = if (savedStateHandle.contains("isFRomOrderHistory")) {
                savedStateHandle["isFRomOrderHistory"]
            } else {
                false
            }
            // A key that is present but holds null passes the contains check above and is rejected
            // here. An absent key does not reach this case, because it has already become false.
            if (isFRomOrderHistory == null) {
                throw IllegalArgumentException("Argument \"isFRomOrderHistory\" of type boolean does not support null values")
            }
            return OrderHistoryArgs(
                isFRomOrderHistory
            )
        }
    }
}
