/*
 * Requests one order by id from the server and hands the asynchronous result to OrderByIdCallback
 * for the given OrderHistory screen.
 */
package com.garrotra.mobilepos.ui.order_history

import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance

import retrofit2.Call
import retrofit2.Retrofit

internal fun fetchOrderFromServer(orderId: String, history: OrderHistory) {
    // Every step is null-safe, so if the Retrofit instance, API or call is null, nothing is sent
    // and the callback never runs.
    val retrofit: Retrofit? = RetrofitClientInstance.getRetrofitInstance()
    val api: InterfaceAPI? = retrofit?.create(InterfaceAPI::class.java)
    val call: Call<Order>? = api?.fetchOrder(orderId)
    call?.enqueue(OrderByIdCallback(history))

}
