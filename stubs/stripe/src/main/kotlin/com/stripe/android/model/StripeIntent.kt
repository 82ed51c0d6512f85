// Stand-in for stripe-android's com.stripe.android.model.StripeIntent and its Status: the status of an
// intent, whose toString() is Stripe's code ("succeeded", "requires_capture", ...).
package com.stripe.android.model

interface StripeIntent {
    val id: String?
    val clientSecret: String?
    val status: Status?

    enum class Status(val code: String) {
        Canceled("canceled"),
        Processing("processing"),
        RequiresAction("requires_action"),
        RequiresConfirmation("requires_confirmation"),
        RequiresPaymentMethod("requires_payment_method"),
        Succeeded("succeeded"),
        RequiresCapture("requires_capture");

        override fun toString(): String = code

        companion object {
            @JvmStatic
            fun fromCode(code: String?): Status? = entries.firstOrNull { it.code == code }
        }
    }
}
