/*
 * Keeps the payment methods pulled from the server and reports takings per method by joining
 * payments to methods on the server id. Payments whose method id matches no stored method drop out
 * of the inner join.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garrotra.mobilepos.data.model.DaoReportNameTotalValue
import com.garrotra.mobilepos.data.model.PaymentMethod

@Dao
interface PaymentMethodDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(paymentMethods: List<PaymentMethod>)

    /**
     * Matches on the server id, the same value that OrderPayment.payment_method_id holds in the
     * report join.
     */
    @Query("SELECT * FROM PaymentMethod WHERE id = :id")
    fun view(id: String?): PaymentMethod?

    /** Per payment method: its name, the number of payments taken with it and their sum. */
    @Query("SELECT PaymentMethod.name AS name, COUNT(OrderPayment._id) AS total, SUM(OrderPayment.amount) AS value FROM OrderPayment INNER JOIN PaymentMethod ON PaymentMethod.id = OrderPayment.payment_method_id GROUP BY PaymentMethod.id")
    fun totalPayments(): List<DaoReportNameTotalValue>
}
