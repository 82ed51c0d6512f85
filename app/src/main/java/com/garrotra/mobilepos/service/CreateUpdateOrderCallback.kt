/*
 * Handles the server's reply to an order create or update request and copies the result back into
 * the local order. A 200 reply with a body moves the server id, customer and uploaded flag onto
 * the local order. It then asks the service to rewrite split and payment order ids, passing a
 * callback that dismisses the dialog with the server's order. Every other outcome, including a
 * network failure, ends in one call to service.orderUpdateError with a message, a code and the
 * local order.
 */
package com.garrotra.mobilepos.service

import android.util.Log
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.OnCreateOrderSuccessListeners
import com.garrotra.mobilepos.utils.toNonNullString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * orderId is the local id, kept apart from order.id, which is overwritten with the server id once
 * a 200 reply arrives.
 */
class CreateUpdateOrderCallback(
    private val service: SingleOrderUploaderService,
    private val order: Order,
    private val orderId: Int,
    private val listeners: OnCreateOrderSuccessListeners
) : Callback<Order> {
    override fun onResponse(call: Call<Order>, response: Response<Order>) {
        if (response.isSuccessful) {
            val responseBody = response.body()
            if (responseBody != null) {
                // Only 200 counts as success, so a 201 reply with a body falls to the error branch
                // below and is reported with code 201.
                if (response.code() == 200 && response.body() != null) {

                    // The work runs on a new IO-dispatcher scope, so onResponse returns before the
                    // local order is updated.
                    CoroutineScope(Dispatchers.IO).launch {
                        Log.e("Order created updated", " ${responseBody.id}")

                        // This is set before the mismatch check, so the dump file below is named
                        // with the server id.
                        order.id = responseBody.id
                        // The server's customer, when the order has one, gets the order's local
                        // _id so the two records stay linked.
                        responseBody.customer?._id = order._customer_id
                        order.customer = responseBody.customer
                        order.customer_id = responseBody.customer?.id
                        order.customer_name = responseBody.customer?.name
                        order.i_uploaded_on_server = true
                        responseBody.i_uploaded_on_server = true
                        responseBody.customer_name = responseBody.customer?.name
                        // replace the local order id in splits and payments with the online one
                        service.updateSplitAndPaymentOrderIdsWithOnlineOrderIds(
                            orderId, order, responseBody
                        ) {
                            listeners.onDialogDismiss(responseBody)
                        }

                        // When both sides have item lists but their sizes differ, both orders are
                        // written to a download file and the upload still counts as done.
                        if (order.order_items != null && responseBody.order_items != null
                            && responseBody.order_items!!.size != order.order_items!!.size
                        ) {
                            CommonFunctions.writeToDownloadFile(
                                "File created from SingleOrderUploaderService \n\n" + "Local response is \n${order}\n\n\n" + "Response from api \n${responseBody}",
                                "item_mismatch_order_id_${order.id}.txt"
                            )
                        }

                    }
                } else {
                    service.orderUpdateError(response.message().toNonNullString(), response.code(), order)
                }
            } else {
                service.orderUpdateError(response.message().toNonNullString(), response.code(), order)
            }
        } else {
            if (response.code() == 400 && response.errorBody() != null) {
                // The error body can be read only once; a body that is not JSON or lacks
                // "message" is reported with the generic message.
                val errorBody = response.errorBody()!!.string()
                val errorMessage = try {
                    val jsonObject = JSONObject(errorBody)
                    jsonObject.getString("message")
                } catch (e: JSONException) {
                    "Error occurred"
                }
                service.orderUpdateError(errorMessage, 400, order)
            } else if (response.code() >= 500) {
                // Server errors and any other failing code, such as 404 or 503, are all reported
                // as 400 with a generic message.
                service.orderUpdateError("Error occurred", 400, order)
            } else {
                service.orderUpdateError("Error occurred", 400, order)
            }
        }
    }

    override fun onFailure(call: Call<Order>, t: Throwable) {
        // Transport failures are also reported with code 400, along with the throwable's message.
        service.orderUpdateError(t.message.toNonNullString(), 400, order)
    }
}
