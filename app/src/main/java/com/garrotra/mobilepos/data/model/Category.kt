package com.garrotra.mobilepos.data.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/** A menu category. Sub-categories point at their parent through parent_id. */
@Entity
data class Category(
    @PrimaryKey
    var id: String = "",
    var parent_id: String? = null,
    var name: String? = null,
    var disabled: Boolean = false,
    @Ignore
    var children: ArrayList<Category>? = null
)
