/*
 * Callback a split-amount dialog calls when it closes, with s and i passed alongside obj.
 */
package com.garrotra.mobilepos.interface_package

/**
 * Called when the split-amount dialog closes; obj is the entered amount, or null when cancelled.
 */
interface DialogDismissListenerChargers {
    fun onDialogDismiss(obj: Any?, s: String, i: Int)
}
