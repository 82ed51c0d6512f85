/*
 * Stores the restaurant's tables and lists them all, by floor, by type, or without one given
 * table. update saves a changed table by its primary key. The table name is backquoted because
 * TABLE is an SQL keyword.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.garrotra.mobilepos.data.model.Table

@Dao
interface TableDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(tables: List<Table>)

    @Update
    fun update(table: Table)

    @Query("SELECT * FROM `Table` WHERE id = :id")
    fun view(id: String?): Table?

    @Query("SELECT * FROM `Table`")
    fun list(): List<Table>

    /** The tables on this floor. */
    @Query("SELECT * FROM `Table` WHERE floor_id = :floorId")
    fun list(floorId: String?): List<Table>

    /** The tables of this type. */
    @Query("SELECT * FROM `Table` WHERE type = :type")
    fun listByType(type: String?): List<Table>

    /** Every table but this one. */
    @Query("SELECT * FROM `Table` WHERE id != :tableId")
    fun listWithoutGivenTableId(tableId: String?): List<Table>
}
