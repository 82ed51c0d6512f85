/*
 * Records payments against orders and adds them up, either for the whole order or for one split.
 * Payments are matched to server rows by transaction id, and stale rows are removed by server id.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garrotra.mobilepos.data.model.OrderPayment

@Dao
interface OrderPaymentDao {
    /**
     * A payment sent again with the same key replaces the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(orderPayment: OrderPayment): Long

    @Query("SELECT * FROM OrderPayment WHERE txn_id = :txnId LIMIT 1")
    fun viewByTransactionId(txnId: String?): OrderPayment?

    /** Deletes the order's payments whose server id is not in ids. */
    @Query("DELETE FROM OrderPayment WHERE _order_id = :orderId AND id NOT IN (:ids)")
    fun deleteOtherIdsButNotThis(orderId: Int, ids: List<String>)

    @Query("DELETE FROM OrderPayment WHERE _order_id = :orderId")
    fun deleteAll(orderId: Int)

    /**
     * Adds every payment of the order, whatever its split; for example, 20 and 15.50 give 35.50.
     */
    @Query("SELECT SUM(amount) FROM OrderPayment WHERE _order_id = :orderId")
    fun getTotalPaidAmount(orderId: Int): Float

    @Query("SELECT SUM(amount) FROM OrderPayment WHERE _order_id = :orderId AND _order_split_id = :orderSplitId")
    fun getSplitTotalPaidAmount(orderId: Int, orderSplitId: Int): Float
}
