/*
 * Stores an order's splits, which payments and items reference through _order_split_id, and finds
 * them by server id, by local id or by order.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.garrotra.mobilepos.data.model.OrderSplit

@Dao
interface OrderSplitDao {
    /**
     * Returns the new local _id, the value that payment and item rows hold in _order_split_id.
     */
    @Insert
    fun insert(orderSplit: OrderSplit): Long

    @Update
    fun update(orderSplit: OrderSplit)

    /** The split with this server id. */
    @Query("SELECT * FROM OrderSplit WHERE id = :id LIMIT 1")
    fun view(id: String?): OrderSplit?

    /** The split with this local id. */
    @Query("SELECT * FROM OrderSplit WHERE _id = :id")
    fun view(id: Int): OrderSplit?

    /** The splits of the order with this local id. */
    @Query("SELECT * FROM OrderSplit WHERE _order_id = :orderId")
    fun list(orderId: Int): List<OrderSplit>

    /** Deletes the order's splits whose server id is not in ids. */
    @Query("DELETE FROM OrderSplit WHERE _order_id = :orderId AND id NOT IN (:ids)")
    fun deleteOtherIdsButNotThis(orderId: Int, ids: List<String>)

    /**
     * Removes every split of the order; an order with no splits is left unchanged.
     */
    @Query("DELETE FROM OrderSplit WHERE _order_id = :orderId")
    fun deleteAll(orderId: Int)
}
