/*
 * Logs every Stripe Terminal connection change and payment status change at error level, with a
 * TERMINAL prefix, and does nothing else with them.
 */
package com.garrotra.mobilepos.ui.payment_module.card_reader

import android.app.Activity
import com.garrotra.mobilepos.utils.LogUtils
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.PaymentStatus

/**
 * The Terminal listener given at initialisation. It only logs; the payment dialog sets itself as the
 * listener while it is open.
 */
class CustomTerminalEventListener(private val activity: Activity?) : TerminalListener {

    override fun onConnectionStatusChange(status: ConnectionStatus) {
        LogUtils.e("TERMINAL::Connection status $status")
    }

    /**
     * The SDK calls this once per payment state change; the status only goes to the log.
     */
    override fun onPaymentStatusChange(status: PaymentStatus) {
        LogUtils.e("TERMINAL::Payment status $status")
    }
}
