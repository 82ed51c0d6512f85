package com.garrotra.mobilepos.network

/**
 * Reply of api/pg/card-reader-connection-token: the Stripe Terminal connection token secret.
 */
class ConnectionToken(var secret: String = "")
