/*
 * Stores the categories from the server and reads them back as a two-level tree: top-level
 * categories with their direct children.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.garrotra.mobilepos.data.model.Category
import com.garrotra.mobilepos.data.model.CategoryWithChildren

@Dao
interface CategoryDao {
    /**
     * REPLACE overwrites a category already stored under the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(categories: List<Category>)

    /** The top-level categories, each with its sub-categories. */
    @Transaction
    @Query("SELECT * FROM Category WHERE parent_id IS NULL")
    fun listWithChild(): List<CategoryWithChildren>
}
