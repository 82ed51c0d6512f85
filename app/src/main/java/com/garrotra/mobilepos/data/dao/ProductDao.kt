/*
 * Stores the products from the catalogue pull, replacing existing ones by key. It finds one
 * product by server id or lists all the products of a category.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garrotra.mobilepos.data.model.Product

@Dao
interface ProductDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(products: List<Product>)

    @Query("SELECT * FROM Product WHERE id = :id")
    fun view(id: String?): Product?

    @Query("SELECT * FROM Product WHERE category_id = :categoryId")
    fun listByCategory(categoryId: String?): List<Product>
}
