/*
 * Takes an OnlineReservation directly, so no type check is needed, and changes the booking in
 * place before the fragment receives it.
 */
package com.garrotra.mobilepos.ui.reservation

import com.garrotra.mobilepos.data.model.OnlineReservation
import com.garrotra.mobilepos.interface_package.DialogDismissListener

/**
 * Accept of a pending online booking: it is approved.
 */
class PendingDetailListener(
    private val item: OnlineReservation,
    private val fragment: Reservation
) : DialogDismissListener {
    override fun onDialogDismiss(obj: Any?) {
        item.status = "approved"
        fragment.changeStatusOnlineReservation(item)
    }
}
