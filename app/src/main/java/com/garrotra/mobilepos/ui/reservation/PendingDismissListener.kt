/*
 * Stores the reason on the booking itself, as obj's text or as null when nothing was given, then
 * hands the booking to the fragment with its status unchanged.
 */
package com.garrotra.mobilepos.ui.reservation

import com.garrotra.mobilepos.data.model.OnlineReservation
import com.garrotra.mobilepos.interface_package.DialogDismissListener

/**
 * Reject of a pending online booking: sent with the chosen reason.
 */
class PendingDismissListener(
    private val item: OnlineReservation,
    private val fragment: Reservation
) : DialogDismissListener {
    override fun onDialogDismiss(obj: Any?) {
        item.cancel_reason = obj?.toString()
        fragment.changeStatusOnlineReservation(item)
    }
}
