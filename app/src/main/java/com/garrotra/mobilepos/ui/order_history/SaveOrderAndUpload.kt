/*
 * Writes an edited order to the local database, then starts its upload and refreshes the history
 * screen.
 */
package com.garrotra.mobilepos.ui.order_history

import android.content.Intent

import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.service.SingleOrderUploaderService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrderHistory.saveOrderAndUpload(order: Order) {
    appDatabase.orderDao().update(order)
    // Starting the service, closing the dialog and reloading the list touch the UI, so they run on
    // the main dispatcher after the database update.
    withContext(Dispatchers.Main) {
        val uploaderIntent = Intent(requireActivity(), SingleOrderUploaderService::class.java)
        uploaderIntent.putExtra("_order_id", order._id)
        requireActivity().startService(uploaderIntent)

        cartCheckoutDialog?.dismiss()
        getLatestOrdersFromDatabase(true)
    }
}
