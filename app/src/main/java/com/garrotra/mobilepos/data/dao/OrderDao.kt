/*
 * Reads and writes local orders. An order is found by its local _id, its unique_id or its server
 * id, and lists are filtered by status and archive flag with the most recently updated first.
 * Upload state lives in i_uploaded_on_server, while orderWithItems and getItemSubTotal feed the
 * handling of an order's items and totals.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.relations.OrderWithItems

@Dao
interface OrderDao {
    /**
     * Returns the new _id. With no conflict strategy set, an insert that clashes on the primary
     * key throws.
     */
    @Insert
    fun insert(order: Order): Long

    @Update
    fun update(order: Order)

    @Delete
    fun delete(order: Order)

    @Query("SELECT * FROM `Order` WHERE _id = :id")
    fun view(id: Int): Order?

    @Query("SELECT * FROM `Order` WHERE unique_id = :uniqueId LIMIT 1")
    fun viewByUniqueId(uniqueId: String?): Order?

    /** Local orders with these unique ids. */
    @Query("SELECT * FROM `Order` WHERE unique_id IN (:uniqueIds)")
    fun listByUniqueIds(uniqueIds: List<String>): List<Order>

    /** Local orders with these server ids. */
    @Query("SELECT * FROM `Order` WHERE id IN (:ids)")
    fun listWithOnlineIds(ids: List<String>): List<Order>

    /**
     * An empty statusIds list matches no rows.
     */
    @Query("SELECT * FROM `Order` WHERE order_status_id IN (:statusIds) AND archived = :archived ORDER BY updated_at DESC")
    fun getAllOrders(statusIds: List<String>, archived: Boolean): List<Order>

    @Query("SELECT * FROM `Order` WHERE order_status_id IN (:statusIds) AND archived = :archived ORDER BY updated_at DESC LIMIT 5")
    fun getLast5Orders(statusIds: List<String>, archived: Boolean): List<Order>

    /**
     * Looks across all order types; the overload below narrows the search to one type.
     */
    @Query("SELECT * FROM `Order` ORDER BY updated_at DESC LIMIT 1")
    fun lastUpdatedOrder(): Order?

    @Query("SELECT * FROM `Order` WHERE order_type_id = :orderTypeId ORDER BY updated_at DESC LIMIT 1")
    fun lastUpdatedOrder(orderTypeId: String?): Order?

    /** The newest updated_at of the orders stored on the server. */
    @Query("SELECT MAX(updated_at) FROM `Order` WHERE i_uploaded_on_server = 1")
    fun lastUpdatedOrderTimeStamp(): String?

    /** Orders not yet stored on the server. */
    @Query("SELECT * FROM `Order` WHERE i_uploaded_on_server = 0")
    fun failedOrderList(): List<Order>

    @Transaction
    @Query("SELECT * FROM `Order` WHERE _id = :id")
    fun orderWithItems(id: Int): OrderWithItems?

    /** Sum of the totals of the order's items that are not deleted. */
    @Query("SELECT SUM(total) FROM OrderItem WHERE _order_id = :orderId AND i_delete = 0")
    fun getItemSubTotal(orderId: Int): Float
}
