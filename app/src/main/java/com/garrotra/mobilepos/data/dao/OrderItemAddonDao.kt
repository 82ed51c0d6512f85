/*
 * Maintains the addons chosen on order items. Each is tied to its item by the local _order_item_id
 * and is found either by server id or by item and addon.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.garrotra.mobilepos.data.model.OrderItemAddon

@Dao
interface OrderItemAddonDao {
    @Insert
    fun insert(orderItemAddon: OrderItemAddon): Long

    @Insert
    fun insertAll(orderItemAddons: List<OrderItemAddon>)

    @Update
    fun update(orderItemAddon: OrderItemAddon)

    @Query("SELECT * FROM OrderItemAddon WHERE id = :id LIMIT 1")
    fun view(id: String?): OrderItemAddon?

    @Query("SELECT * FROM OrderItemAddon WHERE _order_item_id = :orderItemId AND addon_id = :addonId LIMIT 1")
    fun find(orderItemId: Int, addonId: String?): OrderItemAddon?

    /** Deletes the item's addons whose server id is not in ids. */
    @Query("DELETE FROM OrderItemAddon WHERE _order_item_id = :orderItemId AND id NOT IN (:ids)")
    fun deleteOtherIdsButNotThis(orderItemId: Int, ids: List<String>)

    /**
     * Runs before an item row is removed so that none of its addons outlive it; an unknown id
     * deletes nothing.
     */
    @Query("DELETE FROM OrderItemAddon WHERE _order_item_id = :orderItemId")
    fun deleteAll(orderItemId: Int)
}
