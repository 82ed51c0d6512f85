// Stand-in for stripe-android's com.stripe.android.ApiResultCallback: the result of an asynchronous
// Stripe call, delivered on the main thread.
package com.stripe.android

interface ApiResultCallback<ResultType> {
    fun onSuccess(result: ResultType)
    fun onError(e: Exception)
}
