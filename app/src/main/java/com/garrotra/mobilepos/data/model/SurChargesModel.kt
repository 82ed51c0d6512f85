package com.garrotra.mobilepos.data.model

/** A surcharge on an online order. */
data class SurChargesModel(
    var surcharge_name: String? = null,
    var surcharge_amount: Float = 0f
)
