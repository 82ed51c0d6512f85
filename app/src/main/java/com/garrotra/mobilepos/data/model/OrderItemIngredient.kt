package com.garrotra.mobilepos.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An ingredient added to (with) or removed from (without) an order item. */
@Entity
data class OrderItemIngredient(
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0,
    var id: String? = null,
    var _order_item_id: Int = 0,
    var order_id: String? = null,
    var product_ingredient_id: String? = null,
    var ingredient_id: String? = null,
    var ingredient_name: String? = null,
    var quantity: Int = 0,
    var with: Boolean = false,
    var without: Boolean = false,
    var price: Float = 0f,
    var total: Float = 0f,
    var updater_id: String? = null
)
