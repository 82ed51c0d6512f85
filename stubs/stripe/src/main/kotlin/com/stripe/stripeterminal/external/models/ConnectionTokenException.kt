// Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.models.ConnectionTokenException:
// what a ConnectionTokenProvider reports when it cannot get a connection token.
package com.stripe.stripeterminal.external.models

class ConnectionTokenException @JvmOverloads constructor(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
