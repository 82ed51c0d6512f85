/*
 * Opens an order from order history unless its table is locked, in which case a busy-table
 * confirmation dialog naming the table number is shown and the order is not opened here.
 */
package com.garrotra.mobilepos.ui.order_history

import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.Table
import com.garrotra.mobilepos.utils.openConfirmationWithCallbackDialog

internal fun OrderHistory.checkAndRedirectToNextScreen(table: Table?, order: Order) {
    // A null table and an unlocked table both go straight to openNewOrder; only a non-null locked
    // table stops it.
    table?.let {
        if (it.locked) {
            requireContext().openConfirmationWithCallbackDialog(
                title = getString(R.string.busy),
                message = order.table_number + " " + getString(R.string.table_busy),
                positiveButtonLabel = getString(R.string.confirm),
                negativeCallback = {

                },
                positiveCallback = {

                }
            )
        } else
            openNewOrder(order)
    } ?: openNewOrder(order)
}
