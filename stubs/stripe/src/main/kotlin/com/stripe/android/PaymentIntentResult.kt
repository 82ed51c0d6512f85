// Stand-in for stripe-android's com.stripe.android.PaymentIntentResult: what Stripe.onPaymentResult
// hands back after confirmPayment, the PaymentIntent as Stripe holds it afterwards.
package com.stripe.android

import com.stripe.android.model.PaymentIntent

class PaymentIntentResult internal constructor(val intent: PaymentIntent)
