// Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.models.PaymentIntent and
// PaymentIntentStatus: a PaymentIntent as Terminal retrieves, collects and confirms it.
package com.stripe.stripeterminal.external.models

class PaymentIntent internal constructor(
    val id: String?,
    val clientSecret: String?,
    val amount: Long,
    val currency: String?,
    val status: PaymentIntentStatus?,
    /** The card the reader read during collectPaymentMethod; sent along on confirm. */
    internal val collectedCardNumber: String? = null
) {
    internal fun copy(
        status: PaymentIntentStatus?,
        collectedCardNumber: String? = this.collectedCardNumber
    ) = PaymentIntent(id, clientSecret, amount, currency, status, collectedCardNumber)

    override fun toString(): String = "PaymentIntent(id=$id, amount=$amount, currency=$currency, status=$status)"
}

enum class PaymentIntentStatus(internal val code: String) {
    REQUIRES_PAYMENT_METHOD("requires_payment_method"),
    REQUIRES_CONFIRMATION("requires_confirmation"),
    REQUIRES_ACTION("requires_action"),
    PROCESSING("processing"),
    REQUIRES_CAPTURE("requires_capture"),
    CANCELED("canceled"),
    SUCCEEDED("succeeded");

    internal companion object {
        fun fromCode(code: String?): PaymentIntentStatus? = entries.firstOrNull { it.code == code }
    }
}
