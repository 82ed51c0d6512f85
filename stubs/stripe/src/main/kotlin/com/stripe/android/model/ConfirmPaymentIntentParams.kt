// Stand-in for stripe-android's com.stripe.android.model.ConfirmPaymentIntentParams: which PaymentIntent
// (by client secret) to confirm with which PaymentMethod.
package com.stripe.android.model

class ConfirmPaymentIntentParams private constructor(
    val paymentMethodId: String,
    val clientSecret: String
) {
    companion object {
        @JvmStatic
        fun createWithPaymentMethodId(paymentMethodId: String, clientSecret: String): ConfirmPaymentIntentParams =
            ConfirmPaymentIntentParams(paymentMethodId, clientSecret)
    }
}
