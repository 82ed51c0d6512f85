// Stand-in for stripe-android's com.stripe.android.model.PaymentMethod: a PaymentMethod on Stripe, its
// id and, for a card, the brand and last four digits.
package com.stripe.android.model

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class PaymentMethod(
    val id: String?,
    val card: Card?
) {
    class Card(val brand: String?, val last4: String?)

    internal companion object {
        /** Card PaymentMethods created in this process, to fill in a PaymentIntent's payment_method id. */
        private val created = ConcurrentHashMap<String, PaymentMethod>()

        fun remember(method: PaymentMethod): PaymentMethod {
            method.id?.let { created[it] = method }
            return method
        }

        fun known(id: String): PaymentMethod? = created[id]

        fun fromJson(json: JSONObject): PaymentMethod {
            val card = json.optJSONObject("card")?.let {
                Card(it.optString("brand").ifEmpty { null }, it.optString("last4").ifEmpty { null })
            }
            return PaymentMethod(json.optString("id").ifEmpty { null }, card)
        }
    }
}
