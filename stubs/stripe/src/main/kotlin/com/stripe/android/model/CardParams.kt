// Stand-in for stripe-android's com.stripe.android.model.CardParams: the card details typed in by
// hand (number, expiry month and year, CVC).
package com.stripe.android.model

class CardParams @JvmOverloads constructor(
    internal val number: String,
    internal val expMonth: Int,
    internal val expYear: Int,
    internal val cvc: String? = null
)
