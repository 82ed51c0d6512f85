package com.garrotra.mobilepos.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A customer of an order or a booking. _id is the local row id, id the server id. */
@Entity
data class Customer(
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0,
    var id: String? = null,
    var name: String? = null,
    var mobile: String? = null,
    var email: String? = null,
    var no_guest: Int = 0,
    var house_no: String? = null,
    var street: String? = null,
    var city: String? = null,
    var state: String? = null,
    var postcode: String? = null,
    var country: String? = null,
    var address: String? = null
)
