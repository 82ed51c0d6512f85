/*
 * Saves one external payment record and returns its new row id.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import com.garrotra.mobilepos.model.OrderExternalPayment

@Dao
interface OrderExternalPaymentDao {
    @Insert
    fun insert(orderExternalPayment: OrderExternalPayment): Long
}
