/*
 * Carries the table screen's optional isFromNewOrder flag, false when absent. It converts the flag
 * to and from a Bundle or a SavedStateHandle under the key "isFromNewOrder".
 */
package com.garrotra.mobilepos.ui.table

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class TableFragmentArgs(
    val isFromNewOrder: Boolean = false,
) : NavArgs {

    fun toBundle(): Bundle =
        Bundle().apply {
            putBoolean("isFromNewOrder", this@TableFragmentArgs.isFromNewOrder)
        }

    fun toSavedStateHandle(): SavedStateHandle = SavedStateHandle().apply {
        set("isFromNewOrder", this@TableFragmentArgs.isFromNewOrder)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): TableFragmentArgs {
            bundle.setClassLoader(TableFragmentArgs::class.java.classLoader)
            // getBoolean would also give false for a missing key; the check spells the default
            // out.
            val isFromNewOrder: Boolean = if (bundle.containsKey("isFromNewOrder")) {
                bundle.getBoolean("isFromNewOrder")
            } else {
                false
            }
            return TableFragmentArgs(
                isFromNewOrder
            )
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): TableFragmentArgs {
            // Unlike a Bundle boolean, a handle can store null under the key. A stored null is
            // rejected below instead of being read as false.
            val isFromNewOrder: Boolean? = if (savedStateHandle.contains("isFromNewOrder")) {
                savedStateHandle["isFromNewOrder"]
            } else {
                false
            }
            if (isFromNewOrder == null) {
                throw IllegalArgumentException("Argument \"isFromNewOrder\" of type boolean does not support null values")
            }
            return TableFragmentArgs(
                isFromNewOrder
            )
        }
    }
}
