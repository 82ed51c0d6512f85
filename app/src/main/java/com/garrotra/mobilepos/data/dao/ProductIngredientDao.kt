/*
 * Stores each product's ingredient options from the catalogue pull, replacing rows by key, and
 * lists the options of one product.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garrotra.mobilepos.data.model.ProductIngredient

@Dao
interface ProductIngredientDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(productIngredients: List<ProductIngredient>)

    @Query("SELECT * FROM ProductIngredient WHERE product_id = :productId")
    fun listByProduct(productId: String?): List<ProductIngredient>
}
