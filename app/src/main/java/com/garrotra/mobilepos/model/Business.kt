package com.garrotra.mobilepos.model

/** A business (restaurant) with its printers, card readers, Stripe keys and receipt texts. */
data class Business(
    var id: String? = null,
    var name: String? = null,
    var address: String? = null,
    var printers: List<Printer>? = null,
    var card_readers: List<BusinessCardReader>? = null,
    var s_account_id: String? = null,
    var s_location_id: String? = null,
    var stripe_mode: String? = null,
    var stripe_private_key_live: String? = null,
    var stripe_public_key_live: String? = null,
    var statement_description: String? = null,
    var statement_descriptor: String? = null,
    var connect_service: Boolean = false,
    var auto_merchant_print: String? = null,
    var auto_customer_print: String? = null,
    var header_a: String? = null,
    var header_b: String? = null,
    var footer_a: String? = null,
    var footer_b: String? = null
)
