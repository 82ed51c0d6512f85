package com.garrotra.mobilepos.model

/** An online order in a list. An empty order_type means dine-in. */
data class RestaurantOrder(
    var order_number: String? = null,
    var order_type: String? = null,
    var status: String? = null,
    var payment_status: String? = null,
    var created: String? = null,
    var delivery_date: String? = null,
    var delivery_time: String? = null,
    var preparation: String? = null,
    var table_no: String? = null,
    var no_of_guest: String? = null,
    var address: String? = null
)
