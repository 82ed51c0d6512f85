/*
 * Refreshes the split-bill payment screen after a payment. The adapter selection is reset and the
 * remaining unpaid balance is shown. The split total area then shows either that balance or the
 * selected split's amount, and the guest list scrolls to the next split if one is given.
 */
package com.garrotra.mobilepos.ui.new_order

import android.util.Log
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.format2Digit
import com.garrotra.mobilepos.utils.getCurrencySymbol
import com.garrotra.mobilepos.utils.toNonNullString

internal fun NewOrder.updateSplitPaymentViews(remainingBalance: Float, nextSelectedSplitPosition: Int) {
    Log.e("splitGroupAdapter","splitGroupAdapter ")
    splitGroupAdapter?.changeSelectedSplitTo0()
    splitGroupAdapter?.notifyDataSetChanged()
    tvRemainningAmount?.text = "Unpaid Amount Remaining: ${getCurrencySymbol()}${MyApp.df.format(remainingBalance)}"

    // An activated not-split option shows the remaining balance. Otherwise the selected split's
    // group name and amount are shown.
    if (rbNotSplittedItem != null && rbNotSplittedItem?.isActivated == true) {
        tvSplitGroupTotal?.text = "Unpaid Amount Remaining: "
        tvSplitGroupTotalValue?.text = "${getCurrencySymbol()}${MyApp.df.format(remainingBalance)}"
    } else {
        tvSplitGroupTotal?.text = "Bill Split: ${selectedSplit?.group_name.toNonNullString()}"
        selectedSplit?.let {
            // Amount = total − discount + service_charge + gratuity. For example, 50 − 5 + 3 + 2
            // gives 50.00, formatted without a currency symbol.
            tvSplitGroupTotalValue?.text = (it.total - it.discount + (it.service_charge + it.gratuity)).format2Digit().toString()
        }
    }
    // -1 means there is no next split, so the list does not scroll.
    if (nextSelectedSplitPosition != -1) {
        rvGuest?.smoothScrollToPosition(nextSelectedSplitPosition)
    }
}
