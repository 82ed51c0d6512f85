package com.garrotra.mobilepos.model

/** A charge line of an order (subtotal, discount, ...) with its formatted value. */
data class OrderCharges(var title: String, var value: String)
