package com.garrotra.mobilepos.data.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * A table booking. _id is the local row id, id the server id; uploadable marks a booking still
 * to be sent. The customer travels in the JSON and is stored in the Customer table.
 */
@Entity
data class Reservation(
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0,
    var id: String? = null,
    var customer_id: String? = null,
    var _customer_id: Int = 0,
    var customer_name: String? = null,
    var telephone: String? = null,
    @Ignore
    var customer: Customer? = null,
    var reservation_status_id: String? = null,
    var reservation_status: String? = null,
    var reservation_date_time: String? = null,
    var diners: Int = 0,
    var table_id: String? = null,
    var table_number: String? = null,
    var special_instruction: String? = null,
    var deposit_type: String? = null,
    var deposit_amount: String? = null,
    var online_reservation: Boolean = false,
    var uploadable: Boolean = false,
    var updater_id: String? = null,
    var created_at: String? = null
)
