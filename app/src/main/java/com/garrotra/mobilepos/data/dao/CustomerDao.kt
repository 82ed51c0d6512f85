/*
 * Keeps the customers of orders and bookings, found by server id or by local row id. The public
 * insert and update accept nullable customers and unwrap them before calling the protected methods
 * that Room generates.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.garrotra.mobilepos.data.model.Customer

@Dao
abstract class CustomerDao {
    /** Callers pass the customer of an order or a booking as they hold it; it must be set. */
    fun insert(customer: Customer?): Long = insertCustomer(customer!!)

    /**
     * A null customer throws NullPointerException here, as it does in insert.
     */
    fun update(customer: Customer?) = updateCustomer(customer!!)

    @Insert
    protected abstract fun insertCustomer(customer: Customer): Long

    @Update
    protected abstract fun updateCustomer(customer: Customer)

    /** The customer with this server id. */
    @Query("SELECT * FROM Customer WHERE id = :id LIMIT 1")
    abstract fun view(id: String?): Customer?

    /** The customer with this local id. */
    @Query("SELECT * FROM Customer WHERE _id = :id")
    abstract fun view(id: Int): Customer?

    @Query("SELECT * FROM Customer")
    abstract fun list(): List<Customer>
}
