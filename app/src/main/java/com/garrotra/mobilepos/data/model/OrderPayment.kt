package com.garrotra.mobilepos.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A payment taken on an order or on one of its splits.
 */
@Entity
data class OrderPayment(
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0,
    var id: String = "",
    var _order_id: Int = 0,
    var order_id: String? = null,
    var payment_method_id: String? = null,
    var payment_method_name: String? = null,
    var _order_split_id: Int = 0,
    var order_split_id: String? = null,
    var txn_id: String? = null,
    var updater_id: String? = null,
    var cheque_number: String? = null,
    var unique_id: String? = null,
    var mode: String? = null,
    var created_at: String? = null,
    var amount: Float = 0f
)
