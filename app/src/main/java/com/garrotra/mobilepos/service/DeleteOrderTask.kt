package com.garrotra.mobilepos.service

import android.util.Log
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.Constants
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Queues a delete order event and, if no other delete is being sent,
 * emits the queued events over the socket one second apart.
 */
internal class DeleteOrderTask(
    private val uniqueId : String,
    private val myApp: MyApp,
    private val service : SocketIoForegroundService
) {

    suspend fun run() {
        val jsObj = JSONObject()
        jsObj.put("unique_id",uniqueId)
        jsObj.put("isDeleteFromRunningOrder",myApp.isDeleteFromRunningOrder)
        Log.e("jsObjjsObjjsObj", "jsObjjsObj $jsObj")
        service.deleteOrderQueue.add(jsObj)
        // Only the call that finds its own event alone in the queue drains it. Later calls just
        // add theirs and return, and the running loop sends them.
        if (service.deleteOrderQueue.size == 1) {
            while (service.deleteOrderQueue.isNotEmpty()) {
                val data = service.deleteOrderQueue[0]
                service.socket?.emit(Constants.DELETE_ORDER, data)
                // While this call is suspended, new events can join the queue and go out in the
                // same loop. The sent event leaves the queue only after the wait, so a call made
                // meanwhile does not find its own event alone and send it at once.
                delay(1000)
                service.deleteOrderQueue.removeAt(0)
            }
        }
    }
}
