package com.garrotra.mobilepos.data.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * An addon. Sub-addons point at their parent through parent_id. children, selected and quantity
 * are only kept on screen while a cart line is edited.
 */
@Entity
data class Addon(
    @PrimaryKey
    var id: String = "",
    var parent_id: String? = null,
    var name: String? = null,
    var price: Float = 0f,
    var delivery_price: Float = 0f,
    var takeaway_price: Float = 0f,
    var selected_price: Float = 0f,
    @Ignore
    var children: ArrayList<Addon>? = null,
    @Ignore
    var selected: Boolean = false,
    @Ignore
    var quantity: Int = 0
)
