// Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.models.Charge: a charge
// of a PaymentIntent (id, amount in minor units, status such as "succeeded").
package com.stripe.stripeterminal.external.models

class Charge(
    val id: String?,
    val amount: Long,
    val currency: String?,
    val status: String?
)
