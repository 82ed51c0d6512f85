/*
 * Saves bookings, replacing any already stored with the same key, and reads one back by its local
 * row id.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garrotra.mobilepos.data.model.Reservation

@Dao
interface ReservationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(reservation: Reservation): Long

    @Query("SELECT * FROM Reservation WHERE _id = :id")
    fun view(id: Int): Reservation?
}
