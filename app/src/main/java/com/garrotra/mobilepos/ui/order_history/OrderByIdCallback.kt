/*
 * Handles the result of fetching one order by id and passes it on the same way as the list
 * callback. The single order is wrapped in a one-element list, so getLatestOrdersFromDatabase
 * receives the same shape as for a full list. A null body, an unsuccessful response or a network
 * failure shows the error UI.
 */
package com.garrotra.mobilepos.ui.order_history

import android.util.Log

import com.garrotra.mobilepos.data.model.Order

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/* Retrofit callback for a single order fetched by id */
internal class OrderByIdCallback(private val history: OrderHistory) : Callback<Order?> {
    override fun onResponse(call: Call<Order?>, response: Response<Order?>) {
        if (response.body() != null) {
            val order = response.body()!!
            if (response.isSuccessful) {
                try {
                    // Unlike the list callback, this stops the refresh spinner directly rather
                    // than through runOnUiThread.
                    history.viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                    val list: ArrayList<Order> = ArrayList()
                    list.add(order)
                    history.getLatestOrdersFromDatabase(
                        history.viewDataBinding!!.viewOrderHistory.isEnabled,
                        list
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else
                history.orderErrorUI()
        } else
            history.orderErrorUI()
    }

    override fun onFailure(call: Call<Order?>, t: Throwable) {
        Log.e("Throwable", "ThrowableThrowable ${t.message}")
        history.orderErrorUI()
    }

}
