// Stand-in for stripe-android's com.stripe.android.model.PaymentMethodCreateParams: the parameters of
// Stripe.createPaymentMethod, here a card PaymentMethod.
package com.stripe.android.model

class PaymentMethodCreateParams private constructor(internal val card: CardParams) {
    companion object {
        @JvmStatic
        fun createCard(cardParams: CardParams): PaymentMethodCreateParams = PaymentMethodCreateParams(cardParams)
    }
}
