/*
 * Maintains the ingredients added to (with) or removed from (without) order items, each linked to
 * its item by _order_item_id. A row is found by server id or by item and product ingredient.
 * deleteAll clears an item's rows before the item itself is deleted.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.garrotra.mobilepos.data.model.OrderItemIngredient

@Dao
interface OrderItemIngredientDao {
    @Insert
    fun insert(orderItemIngredient: OrderItemIngredient): Long

    @Insert
    fun insertAll(orderItemIngredients: List<OrderItemIngredient>)

    @Update
    fun update(orderItemIngredient: OrderItemIngredient)

    @Query("SELECT * FROM OrderItemIngredient WHERE id = :id LIMIT 1")
    fun view(id: String?): OrderItemIngredient?

    @Query("SELECT * FROM OrderItemIngredient WHERE _order_item_id = :orderItemId AND product_ingredient_id = :productIngredientId LIMIT 1")
    fun find(orderItemId: Int, productIngredientId: String?): OrderItemIngredient?

    @Query("DELETE FROM OrderItemIngredient WHERE _order_item_id = :orderItemId")
    fun deleteAll(orderItemId: Int)
}
