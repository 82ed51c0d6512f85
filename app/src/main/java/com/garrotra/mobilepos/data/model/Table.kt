package com.garrotra.mobilepos.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A restaurant table, on a floor (floor_id) and of a type (type). */
@Entity
data class Table(
    @PrimaryKey
    var id: String = "",
    var number: String? = null,
    var floor_id: String? = null,
    var type: String? = null,
    var table_status_id: String? = null,
    var status: String? = null,
    var locked: Boolean = false
)
