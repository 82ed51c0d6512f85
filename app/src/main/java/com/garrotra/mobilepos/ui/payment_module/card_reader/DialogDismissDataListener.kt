/*
 * onDialogDismiss carries its result as Any?, so the receiver must check the type, while
 * onDialogDismissPaymentFailed carries nothing at all.
 */
package com.garrotra.mobilepos.ui.payment_module.card_reader

/**
 * Result of the card-reader payment dialog: the Terminal PaymentIntent with the card brand and last
 * four digits once the payment is captured, or a String that says why the payment could not start.
 */
interface DialogDismissDataListener {
    fun onDialogDismiss(obj: Any?, cardName: String, number: String)

    fun onDialogDismissPaymentFailed()
}
