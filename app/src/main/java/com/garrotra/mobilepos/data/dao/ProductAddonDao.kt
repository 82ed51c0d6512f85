/*
 * Stores which addon groups each product offers, replacing rows by key on each pull, and lists the
 * groups of one product by its server id.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garrotra.mobilepos.data.model.ProductAddon

@Dao
interface ProductAddonDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(productAddons: List<ProductAddon>)

    /** The addon groups offered on this product. */
    @Query("SELECT * FROM ProductAddon WHERE product_id = :productId")
    fun getProductParentAddon(productId: String?): List<ProductAddon>
}
