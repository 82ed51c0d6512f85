/*
 * Pulls orders changed on the server since the newest locally stored update time and saves them,
 * then has the service resend local orders that failed to sync. run reads the timestamp, waits
 * four seconds, builds the query with the business id and device time zone, and enqueues a
 * Retrofit call. Every callback branch ends in uploadLocalOrder, so the upload follows the fetch
 * whether it returns orders, returns no body or fails.
 */
package com.garrotra.mobilepos.service

import android.util.Log
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.showCustomToast
import com.garrotra.mobilepos.utils.toNonNullString
import kotlinx.coroutines.delay
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.TimeZone

/**
 * Fetches orders changed on the server since the newest local order stored there,
 * stores them and then uploads the local orders that failed to sync.
 */
internal class FetchNotUpdatedOrderTask(
    private val myApp: MyApp,
    private val urlSocket : String,
    private val service: SocketIoForegroundService
) {

    /**
     * The database read and the delay suspend the caller, but enqueue is asynchronous, so run
     * returns before the response and the callbacks run later.
     */
    suspend fun run() {
        val lastUpdatedTime = myApp.appDatabase.orderDao()
            .lastUpdatedOrderTimeStamp()
        delay(4000)
        val url =
            "${urlSocket}v1/orders/unsyncedOrders/?businessId=${myApp.myPreferences.businessId}&lastSyncTime=${lastUpdatedTime}&timezone=${TimeZone.getDefault().id}"
        Log.e("SocketService", "url $url")
        val retrofitInstance = RetrofitClientInstance.getRetrofitInstance()
        // If the Retrofit instance or the call is null, nothing is sent, neither callback runs and
        // no upload is triggered.
        val apiInterface = retrofitInstance?.create(
            InterfaceAPI::class.java
        )
        val callUnsyncOrderApi = apiInterface?.callUnSyncOrderApi(url)
        callUnsyncOrderApi?.enqueue(object : Callback<ArrayList<Order>> {
            override fun onResponse(
                call: Call<ArrayList<Order>>,
                responseArray: Response<ArrayList<Order>>
            ) {
                Log.e("SocketService", "fetchNotUpdatedOrder ${responseArray.body()}")
                val responseBody = responseArray.body()
                if (responseBody != null) {
                    // The upload is passed as the trailing block of the store call, not run
                    // directly.
                    myApp.orderSyncInDatabaseManager!!.storeOrderInDatabase(
                        orders = responseBody,
                        myApp = myApp,
                        passInTransaction = false
                    ) {
                        service.uploadLocalOrder(myApp)
                    }
                } else {
                    // A null body, as Retrofit gives for a non-success status, skips storing but
                    // still uploads.
                    service.uploadLocalOrder(myApp)
                }
            }

            override fun onFailure(call: Call<ArrayList<Order>>, t: Throwable) {
                service.showCustomToast(t.message.toNonNullString())
                Log.e("Throwable", "ThrowableThrowable ${t.message}")
                service.uploadLocalOrder(myApp)
            }
        })
    }
}
