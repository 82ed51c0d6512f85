package com.garrotra.mobilepos.data.model

/** An online (marketplace) order as the server sends it, with its cart lines and surcharges. */
data class OrderDetail(
    var order_number: String? = null,
    var order_type: String? = null,
    var status: String? = null,
    var created: String? = null,
    var assoonas: String? = null,
    var delivery_date: String? = null,
    var delivery_time: String? = null,
    var preparation: String? = null,
    var table_no: String? = null,
    var no_of_guest: String? = null,
    var customer_name: String? = null,
    var customer_phone: String? = null,
    var address: String? = null,
    var delivery_instruction: String? = null,
    var order_description: String? = null,
    var failed_reason: String? = null,
    var payment_method: String? = null,
    var payment_status: String? = null,
    var service_charge_status: String? = null,
    var order_sub_total: Float = 0f,
    var delivery_charge: Float = 0f,
    var service_charge: Float = 0f,
    var driver_tip: Float = 0f,
    var offer_amount: Float = 0f,
    var reward_offer: Float = 0f,
    var order_grand_total: Float = 0f,
    var cart_view: List<OrderProductDetail> = listOf(),
    val surcharges: List<SurChargesModel>? = null
)
