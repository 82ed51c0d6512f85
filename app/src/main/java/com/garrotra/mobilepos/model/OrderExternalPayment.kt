package com.garrotra.mobilepos.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A card payment taken on an external reader without an order. _id is the local row id. */
@Entity
data class OrderExternalPayment(
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0,
    var payment_method_id: String? = null,
    var payment_method_name: String? = null,
    var amount: Float = 0f,
    var payment_status: String? = null,
    var updater_id: String? = null
)
