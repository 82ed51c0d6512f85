/*
 * Handles the result of a request for the list of online orders. A non-null, successful, non-empty
 * body stops the pull-to-refresh spinner on the UI thread, is reversed, and is handed to the
 * history screen's getLatestOrdersFromDatabase. A null or empty body, an unsuccessful response or
 * a network failure each lead to orderErrorUI.
 */
package com.garrotra.mobilepos.ui.order_history

import android.util.Log

import com.garrotra.mobilepos.data.model.Order

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/* Retrofit callback for the online orders list */
internal class OnlineOrdersCallback(private val history: OrderHistory) : Callback<ArrayList<Order>> {
    override fun onResponse(call: Call<ArrayList<Order>>, responseArray: Response<ArrayList<Order>>) {
        if (responseArray.body() != null) {
            val list = responseArray.body()!!
            if (responseArray.isSuccessful && list.isNotEmpty()) {
                try {
                    history.activity?.let { activity ->
                        activity.runOnUiThread {
                            history.viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                        }
                    }
                    // Reverses the received list in place, so the history screen gets the orders
                    // in the opposite order to the response.
                    list.reverse()
                    history.getLatestOrdersFromDatabase(
                        history.viewDataBinding!!.viewOrderHistory.isEnabled,
                        list
                    )

                } catch (e: Exception) {
                    // Exceptions thrown during the hand-off are only printed, and no error UI is
                    // shown for them.
                    e.printStackTrace()
                }
            } else
                history.orderErrorUI()
        } else
            history.orderErrorUI()

    }

    override fun onFailure(call: Call<ArrayList<Order>>, t: Throwable) {
        Log.e("Throwable", "ThrowableThrowable ${t.message}")
        history.orderErrorUI()
    }

}
