package com.garrotra.mobilepos.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A menu product with its price per order type (price, delivery_price, takeaway_price,
 * waiting_price, web_price). selected_price is the price picked for the cart.
 */
@Entity
data class Product(
    @PrimaryKey
    var id: String = "",
    var category_id: String? = null,
    var name: String? = null,
    var price: Float = 0f,
    var delivery_price: Float = 0f,
    var takeaway_price: Float = 0f,
    var waiting_price: Float = 0f,
    var web_price: Float = 0f,
    var selected_price: Float = 0f,
    var misc: Boolean = false,
    var i_banquet: Boolean = false
)
