/*
 * The item's runtime type picks the fragment call. Online bookings carry the reason taken from
 * obj, EPOS reservations are passed as they are, and any other item is ignored.
 */
package com.garrotra.mobilepos.ui.reservation

import com.garrotra.mobilepos.data.model.OnlineReservation
import com.garrotra.mobilepos.interface_package.DialogDismissListener

/**
 * Reject or cancel from the booking detail. An online booking (status already "Cancel") is sent
 * with the chosen reason; an EPOS reservation is cancelled.
 */
class DismissListener(private val item: Any, private val fragment: Reservation) : DialogDismissListener {
    override fun onDialogDismiss(obj: Any?) {
        if (item is OnlineReservation) {
            // A null obj leaves cancel_reason null; otherwise the object's toString is stored, so
            // a picked reason string is stored unchanged.
            item.cancel_reason = obj?.toString()
            fragment.changeStatusOnlineReservation(item)
        } else if (item is com.garrotra.mobilepos.data.model.Reservation) {
            fragment.changeStatusEposReservation(item)
        }
    }
}
