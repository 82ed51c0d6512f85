package com.garrotra.mobilepos.model

/** A receipt printer of the business; ip is its network address. */
data class Printer(
    var name: String? = null,
    var printer_model_name: String? = null,
    var ip: String? = null,
    var is_default: Boolean = false
)
