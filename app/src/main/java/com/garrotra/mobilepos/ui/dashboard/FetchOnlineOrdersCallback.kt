/*
 * Handles the Retrofit result of the online order list. A successful, non-empty body stops the
 * dashboard's pull-to-refresh spinner, is reversed in place and is handed to
 * getLatestOrdersFromDatabase. An empty, null or unsuccessful body, or a network failure, shows
 * orderErrorUI.
 */
package com.garrotra.mobilepos.ui.dashboard

import android.util.Log
import com.garrotra.mobilepos.data.model.Order
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FetchOnlineOrdersCallback(private val dashboard: Dashboard) : Callback<ArrayList<Order>> {
    override fun onResponse(
        call: Call<ArrayList<Order>>,
        responseArray: Response<ArrayList<Order>>
    ) {
        if (responseArray.body() != null) {
            val order = responseArray.body()
            if (order != null && responseArray.isSuccessful && order.isNotEmpty()) {
                try {
                    // The UI step is skipped when the fragment has no activity, because
                    // requireActivity would throw.
                    if (dashboard.activity != null) {
                        dashboard.requireActivity().runOnUiThread {
                            val binding = dashboard.viewDataBinding!!
                            binding.swipeRefreshLayout.isRefreshing = false
                        }
                    }

                    // Reversal flips the server's order before the database step, e.g. [A, B, C]
                    // becomes [C, B, A].
                    order.reverse()

                    dashboard.getLatestOrdersFromDatabase(order)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                dashboard.orderErrorUI()
            }
        } else {
            dashboard.orderErrorUI()
        }
    }

    override fun onFailure(call: Call<ArrayList<Order>>, t: Throwable) {
        Log.e("Throwable", "ThrowableThrowable " + t.message)
        dashboard.orderErrorUI()
    }
}
