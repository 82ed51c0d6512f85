/*
 * A mutable holder filled one field at a time. paymentSuccess starts false, and each text starts
 * empty or null until it is set.
 */
package com.garrotra.mobilepos.data.model

/** The texts of a card payment receipt, handed from the payment screen to the printing screen. */
class CardReaderPrintModel {
    var please: String = ""
    var mainContent: String = ""
    var dateFinal: String = ""
    var totalAmount: String? = null
    var entryMode: String? = null
    var paymentSuccess: Boolean = false
}
