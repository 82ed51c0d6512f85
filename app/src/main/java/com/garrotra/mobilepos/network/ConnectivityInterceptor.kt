/*
 * OkHttp interceptor that checks connectivity before any network work is done, and otherwise
 * passes the request on unchanged.
 */
package com.garrotra.mobilepos.network

import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.isNetworkConnected
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Fails a request at once with NoConnectivityException when the device reports no active
 * network, so the call ends in its onFailure.
 */
class ConnectivityInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!MyApp.ourInstance.isNetworkConnected()) {
            throw NoConnectivityException()
        }
        return chain.proceed(chain.request())
    }
}

/**
 * Because it is an IOException, it travels OkHttp's normal failure path, and callers can tell it
 * apart by its type.
 */
class NoConnectivityException : IOException("No internet connection")
