package com.garrotra.mobilepos.model

/** The restaurant account of the business on the online ordering site. */
data class RestaurantUser(
    var id: String? = null,
    var rtc: String? = null
)
