/*
 * A single-method listener; implementers receive the order only through onDialogDismiss.
 */
package com.garrotra.mobilepos.utils

import com.garrotra.mobilepos.data.model.Order

/**
 * Told when an order upload succeeded; order is the server's copy of the order.
 */
interface OnCreateOrderSuccessListeners {
    fun onDialogDismiss(order: Order)
}
