package com.garrotra.mobilepos.model

/** The server's answer to a payment link request. */
class PaymentLink
