package com.garrotra.mobilepos.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One group of a split bill, with what it owes and what has been paid on it. */
@Entity
data class OrderSplit(
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0,
    var id: String = "",
    var _order_id: Int = 0,
    var group_name: String? = null,
    var total: Float = 0f,
    var discount: Float = 0f,
    var service_charge: Float = 0f,
    var gratuity: Float = 0f,
    var paid_amount: Float = 0f
)
