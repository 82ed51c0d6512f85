package com.garrotra.mobilepos.data.model

/** The payment intent created by the server; client_secret is handed to Stripe. */
data class PaymentIntentModel(
    var client_secret: String? = null
)
