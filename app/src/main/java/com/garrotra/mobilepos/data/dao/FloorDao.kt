/*
 * Replaces the stored floors with those from a pull, matched by key, and lists every floor.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garrotra.mobilepos.data.model.Floor

@Dao
interface FloorDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(floors: List<Floor>)

    @Query("SELECT * FROM Floor")
    fun list(): List<Floor>
}
