package com.garrotra.mobilepos.data.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * An ingredient of a product, with its price when added or removed. The item editor destructures
 * it by position, so the constructor order is fixed: component 1 is id, 3 ingredient_id,
 * 9 ingredient_name, 10 added_price, 11 removed_price, 12 quantity and 14 alreadyRemoved (screen
 * state only).
 */
@Entity
data class ProductIngredient(
    @PrimaryKey
    var id: String = "",
    var product_id: String? = null,
    var ingredient_id: String? = null,
    var sequence: Int = 0,
    var disabled: Boolean = false,
    var created_at: String? = null,
    var updated_at: String? = null,
    var updater_id: String? = null,
    var ingredient_name: String? = null,
    var added_price: Float = 0f,
    var removed_price: Float = 0f,
    var quantity: Int = 0,
    var max_quantity: Int = 0,
    @Ignore
    var alreadyRemoved: Boolean = false
)
