/*
 * Writes order items and works out their totals and sales figures. updateOrderItemTotal derives
 * total in SQL from stored columns plus amounts the caller has summed. For example, sub_total 10,
 * addonsTotal 3, ingredientsTotal 1, instruction_price 0.5 and quantity 2 give a total of 15. The
 * report queries skip items flagged i_delete.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.garrotra.mobilepos.data.model.DaoReportNameTotalValue
import com.garrotra.mobilepos.data.model.OrderItem

@Dao
interface OrderItemDao {
    /**
     * With REPLACE, an item whose _id already exists is deleted and inserted again, and the
     * returned row id is that _id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(orderItem: OrderItem): Long

    @Update
    fun update(orderItem: OrderItem)

    @Delete
    fun delete(orderItem: OrderItem)

    @Query("SELECT * FROM OrderItem WHERE item_unique_id = :itemUniqueId LIMIT 1")
    fun viewByUniqueId(itemUniqueId: String?): OrderItem?

    /**
     * Sets the item's total from its subtotal plus the given addon and ingredient amounts (already
     * multiplied by the quantity) and its instruction price.
     */
    @Query("UPDATE OrderItem SET total = sub_total + :addonsTotal + :ingredientsTotal + instruction_price * quantity WHERE _id = :id")
    fun updateOrderItemTotal(id: Int, addonsTotal: Float, ingredientsTotal: Float)

    /** Products by quantity sold, most sold first. */
    @Query("SELECT product_name AS name, SUM(quantity) AS total, SUM(OrderItem.total) AS value FROM OrderItem WHERE i_delete = 0 GROUP BY product_id ORDER BY SUM(quantity) DESC")
    fun popularItems(): List<DaoReportNameTotalValue>

    /**
     * Returns null rather than zero when no undeleted item exists, because SUM over no rows is
     * NULL.
     */
    @Query("SELECT SUM(quantity) FROM OrderItem WHERE i_delete = 0")
    fun totalProductSales(): Int?

    /** Quantity sold on orders of this order type. */
    @Query("SELECT SUM(OrderItem.quantity) FROM OrderItem INNER JOIN `Order` ON `Order`._id = OrderItem._order_id WHERE `Order`.order_type_id = :orderTypeId AND OrderItem.i_delete = 0")
    fun totalProductSalesOrderIn(orderTypeId: String?): Int?

    /** Quantity sold on orders of any other order type. */
    @Query("SELECT SUM(OrderItem.quantity) FROM OrderItem INNER JOIN `Order` ON `Order`._id = OrderItem._order_id WHERE `Order`.order_type_id != :orderTypeId AND OrderItem.i_delete = 0")
    fun totalProductSalesOrderOut(orderTypeId: String?): Int?
}
