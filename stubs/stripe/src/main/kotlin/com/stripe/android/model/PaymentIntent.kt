// Stand-in for stripe-android's com.stripe.android.model.PaymentIntent: a PaymentIntent as the
// publishable key sees it (id, client secret, amount in minor units, currency, status, and the
// PaymentMethod with its card brand and last four digits where Stripe or this process knows them).
package com.stripe.android.model

import org.json.JSONObject

/**
 * Holds only these fields; stripe-android's PaymentIntent is a data class that also has
 * lastPaymentError, nextAction and more, so two of these with the same values are not equal.
 */
class PaymentIntent(
    override val id: String?,
    override val clientSecret: String?,
    val amount: Long?,
    val currency: String?,
    override val status: StripeIntent.Status?,
    val paymentMethodId: String?,
    val paymentMethod: PaymentMethod?
) : StripeIntent {

    override fun toString(): String = "PaymentIntent(id=$id, amount=$amount, currency=$currency, status=$status)"

    internal companion object {
        fun fromJson(json: JSONObject, clientSecret: String?): PaymentIntent {
            val pm = json.opt("payment_method")
            val method = when (pm) {
                is JSONObject -> PaymentMethod.fromJson(pm)
                is String -> PaymentMethod.known(pm)
                else -> null
            }
            val methodId = when (pm) {
                is JSONObject -> pm.optString("id").ifEmpty { null }
                is String -> pm.ifEmpty { null }
                else -> null
            }
            return PaymentIntent(
                json.optString("id").ifEmpty { null },
                json.optString("client_secret").ifEmpty { clientSecret },
                if (json.has("amount")) json.optLong("amount") else null,
                json.optString("currency").ifEmpty { null },
                StripeIntent.Status.fromCode(json.optString("status")),
                methodId,
                method
            )
        }
    }
}
