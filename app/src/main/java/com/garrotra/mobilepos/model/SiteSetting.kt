/*
 * Room row keyed by key. Because equality ignores value, adding a changed setting to a set that
 * already holds its key leaves the old value in place.
 */
package com.garrotra.mobilepos.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A site setting (key and value). Two settings are equal when their keys are. */
@Entity
class SiteSetting {
    @PrimaryKey
    var key: String = ""
    var value: String? = null

    override fun equals(other: Any?): Boolean = other is SiteSetting && other.key == key

    override fun hashCode(): Int = key.hashCode()

    override fun toString(): String = "SiteSetting(key=$key, value=$value)"
}
