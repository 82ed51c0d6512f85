/*
 * Room table row of id and status; in hash sets and maps, rows with differing ids but the same
 * status collapse into one.
 */
package com.garrotra.mobilepos.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A table status ("Vacant", "Taking Order", ...). Two statuses are equal when their names are. */
@Entity
class TableStatus {
    @PrimaryKey
    var id: String = ""
    var status: String? = null

    override fun equals(other: Any?): Boolean = other is TableStatus && other.status == status

    /**
     * Two null statuses are equal to each other, and both hash to 0.
     */
    override fun hashCode(): Int = status?.hashCode() ?: 0

    override fun toString(): String = "TableStatus(id=$id, status=$status)"
}
