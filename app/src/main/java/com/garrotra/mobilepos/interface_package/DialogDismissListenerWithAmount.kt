/*
 * Callback a MOTO payment dialog calls when it closes; amount arrives as text.
 */
package com.garrotra.mobilepos.interface_package

/**
 * Called when the MOTO payment dialog closes with the payment result and the amount taken.
 */
interface DialogDismissListenerWithAmount {
    fun onDialogDismiss(obj: Any?, amount: String)
}
