package com.garrotra.mobilepos.data.model

/** The server's answer to a payment intent request. */
data class PaymentIntentResponse(
    var paymentIntentModel: PaymentIntentModel? = null
)
