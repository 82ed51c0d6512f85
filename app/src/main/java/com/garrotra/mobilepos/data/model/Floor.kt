package com.garrotra.mobilepos.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A floor of the restaurant; its tables carry its id in Table.floor_id. */
@Entity
data class Floor(
    @PrimaryKey
    var id: String = "",
    var name: String? = null
)
