/*
 * Reads the orders the local database marks as failed, rebuilds each one by id through the service
 * and emits it as a create-order event. It runs synchronously, so the query runs on the calling
 * thread.
 */
package com.garrotra.mobilepos.service

import android.util.Log
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.Constants

/**
 * Re-sends the orders from the local database that failed to sync
 * as create order events.
 */
internal class UploadLocalOrderTask(
    private val myApp: MyApp,
    private val service : SocketIoForegroundService
) {

    fun run() {
        val failedOrderList = myApp.appDatabase.orderDao().failedOrderList()
        Log.e(
            "SocketService",
            "failedOrderList ${failedOrderList?.size}"
        )
        failedOrderList?.let {
            for (i in it.indices) {
                val order = service.prepareOrderObj(myApp, orderId = failedOrderList[i]._id)
                Log.e("SocketService", "orderis ${failedOrderList[i]._id} order $order")
                // An order the service cannot rebuild comes back null and is skipped.
                order?.let {  service.emitEvent(
                    event = Constants.CREATE_ORDER_TOPIC,
                    jsObj = it,
                    isEmitAll = false,
                    shouldStorePendingToSync = true
                ) }
            }
        }
    }
}
