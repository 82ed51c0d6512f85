/*
 * Implements Stripe Terminal's ConnectionTokenProvider. Each time the SDK asks for a token, it
 * asks the app's backend client for a fresh one and passes the result to the SDK's callback.
 */
package com.garrotra.mobilepos.ui.payment_module.card_reader

import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.models.ConnectionTokenException

/**
 * Gives Stripe Terminal its connection tokens from the backend, for the card reader's location and
 * the business. The backend call blocks, so it runs on a thread of its own.
 */
class CustomTokenProvider(
    private val locationId: String,
    private val businessId: String
) : ConnectionTokenProvider {

    override fun fetchConnectionToken(callback: ConnectionTokenCallback) {
        // A new thread is started for every request, so fetchConnectionToken returns at once and
        // the SDK waits on the callback instead.
        Thread {
            try {
                callback.onSuccess(RetrofitClientInstance.createConnectionToken(locationId, businessId))
            } catch (e: ConnectionTokenException) {
                callback.onFailure(e)
            }
        }.start()
    }
}
