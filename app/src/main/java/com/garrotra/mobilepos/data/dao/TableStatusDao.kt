/*
 * Replaces the table statuses from a pull, matched by key, and lists all of them.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garrotra.mobilepos.data.model.TableStatus

@Dao
interface TableStatusDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(tableStatuses: List<TableStatus>)

    @Query("SELECT * FROM TableStatus")
    fun list(): List<TableStatus>
}
