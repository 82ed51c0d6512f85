package com.garrotra.mobilepos.data.model

/**
 * A cart line of an online order. subaddons_name is a comma-separated list; an entry may be
 * "Addon:Sub".
 */
data class OrderProductDetail(
    var print_block_id: String? = null,
    var menu_name: String = "",
    var short_name: String = "",
    var quantity: Int = 0,
    var total_price: Float = 0f,
    var subaddons_name: String = ""
)
