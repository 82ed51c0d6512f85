package com.garrotra.mobilepos.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An addon chosen on an order item, linked to the local item row by _order_item_id. */
@Entity
data class OrderItemAddon(
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0,
    var id: String? = null,
    var _order_item_id: Int = 0,
    var addon_id: String? = null,
    var addon_name: String? = null,
    var price: Float = 0f,
    var quantity: Int = 0,
    var total: Float = 0f,
    var updater_id: String? = null
)
