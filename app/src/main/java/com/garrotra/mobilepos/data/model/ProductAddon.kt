package com.garrotra.mobilepos.data.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * An addon group offered on a product, with how many of its addons may be chosen (min_quantity,
 * max_quantity). The item editor destructures it by position, so the constructor order is fixed:
 * component 6 and 7 are the limits, 10 the group's addon, 11 the chosen count and 12 the chosen
 * addon rows. addon, selectedQuantity, selectedOrderItemAddon and expended are screen state only.
 */
@Entity
data class ProductAddon(
    @PrimaryKey
    var id: String = "",
    var product_id: String? = null,
    var addon_id: String? = null,
    var sequence: Int = 0,
    var disabled: Boolean = false,
    var min_quantity: Int = 0,
    var max_quantity: Int = 0,
    var created_at: String? = null,
    var updated_at: String? = null,
    @Ignore
    var addon: Addon? = null,
    @Ignore
    var selectedQuantity: Int = 0,
    @Ignore
    var selectedOrderItemAddon: ArrayList<OrderItemAddon> = arrayListOf(),
    @Ignore
    var expended: Boolean = false
)
