/*
 * Requests restaurant details for the given id and stores any non-null body through
 * myPreferences.saveRestaurantDetails. It returns nothing to the caller and changes no UI.
 */
package com.garrotra.mobilepos.ui.dashboard

import android.util.Log
import com.garrotra.mobilepos.model.RestaurantUser
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

fun Dashboard.fetchRestaurantDetails(resIdSetting: String) {
    val retrofit = RetrofitClientInstance.retrofitInstance
    val service = retrofit?.create(InterfaceAPI::class.java)
    val call = service?.fetchRestaurantDetails(resIdSetting)
    call?.enqueue(object : Callback<RestaurantUser> {
        override fun onResponse(
            call: Call<RestaurantUser>,
            response: Response<RestaurantUser>
        ) {
            // Retrofit gives a null body for non-2xx responses, so error responses save nothing,
            // and network failures are only logged.
            if (response.body() != null) {
                myApp.myPreferences.saveRestaurantDetails(response.body())
            }
        }

        override fun onFailure(call: Call<RestaurantUser>, t: Throwable) {
            Log.e("Throwable", "ThrowableThrowable " + t.message)
        }
    })
}
