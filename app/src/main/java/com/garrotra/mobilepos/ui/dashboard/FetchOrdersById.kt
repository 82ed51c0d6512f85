/*
 * Fetches one order by id and sends it into the same database path as the online list, wrapped in
 * a one-element list. Null or unsuccessful responses and network failures show orderErrorUI. When
 * the Retrofit instance or service is null, nothing is enqueued and no callback runs.
 */
package com.garrotra.mobilepos.ui.dashboard

import android.util.Log
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

fun Dashboard.fetchOrdersById(orderId: String) {
    val retrofit = RetrofitClientInstance.retrofitInstance
    val service = retrofit?.create(InterfaceAPI::class.java)
    val call = service?.fetchOrder(orderId)

    call?.enqueue(object : Callback<Order> {
        override fun onResponse(call: Call<Order>, response: Response<Order>) {
            if (response.body() != null) {
                val order = response.body()
                if (order != null && response.isSuccessful) {
                    try {
                        // There is no attached-activity check here. An exception from the binding
                        // or the database step is only printed, so the error UI is not shown in
                        // that case.
                        val binding = viewDataBinding!!
                        binding.swipeRefreshLayout.isRefreshing = false

                        val orders = ArrayList<Order>()
                        orders.add(order)

                        getLatestOrdersFromDatabase(orders)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    orderErrorUI()
                }
            } else {
                orderErrorUI()
            }
        }

        override fun onFailure(call: Call<Order>, t: Throwable) {
            Log.e("Throwable", "ThrowableThrowable " + t.message)
            orderErrorUI()
        }
    })
}
