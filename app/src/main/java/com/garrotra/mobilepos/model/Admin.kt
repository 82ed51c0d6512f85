package com.garrotra.mobilepos.model

/** The signed-in admin, with the businesses it may use and the one chosen. */
data class Admin(
    var login_email: String? = null,
    var businesses: List<Business>? = null,
    var selected_business: Business? = null
)
