/*
 * Changes the booking object in place before handing it to the fragment. Items that are not online
 * bookings are ignored.
 */
package com.garrotra.mobilepos.ui.reservation

import com.garrotra.mobilepos.data.model.OnlineReservation
import com.garrotra.mobilepos.interface_package.DialogDismissListener

/**
 * Accept from the booking detail: the online booking is approved.
 */
class DetailListener(private val item: Any, private val fragment: Reservation) : DialogDismissListener {
    override fun onDialogDismiss(obj: Any?) {
        if (item is OnlineReservation) {
            item.status = "approved"
            fragment.changeStatusOnlineReservation(item)
        }
    }
}
