/*
 * Filled by Room: the embedded row is the category itself, and children holds every category whose
 * parent_id equals its id.
 */
package com.garrotra.mobilepos.data.model

import androidx.room.Embedded
import androidx.room.Relation

/** A top-level category with its sub-categories. */
class CategoryWithChildren {
    @Embedded
    var category: Category? = null

    @Relation(parentColumn = "id", entityColumn = "parent_id")
    var children: List<Category> = listOf()
}
