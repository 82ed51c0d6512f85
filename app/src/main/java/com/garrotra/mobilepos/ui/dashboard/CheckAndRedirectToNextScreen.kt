/*
 * Opens the order screen for the order unless its table is locked; a locked table only shows a
 * busy dialog with the table number, whose buttons do nothing.
 */
package com.garrotra.mobilepos.ui.dashboard

import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.Table
import com.garrotra.mobilepos.utils.openConfirmationWithCallbackDialog

fun Dashboard.checkAndRedirectToNextScreen(table: Table?, order: Order) {
    if (table != null) {
        if (table.locked) {
            requireContext().openConfirmationWithCallbackDialog(
                title = getString(R.string.busy),
                message = order.table_number + " " + getString(R.string.table_busy),
                negativeText = getString(R.string.confirm),
                onYesButtonCallBack = { },
                onNoButtonCallBack = { },
            )
        } else {
            redirectOrderScreen(order)
        }
    } else {
        // A null table skips the lock check and always opens the order screen.
        redirectOrderScreen(order)
    }
}
