/*
 * Stores the addons from the server, replacing any row already saved under the same key. It finds
 * one addon by its server id or lists the children of a parent addon.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garrotra.mobilepos.data.model.Addon

@Dao
interface AddonDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(addons: List<Addon>)

    @Query("SELECT * FROM Addon WHERE id = :id")
    fun view(id: String?): Addon?

    /** The sub-addons of this addon. */
    @Query("SELECT * FROM Addon WHERE parent_id = :parentId")
    fun list(parentId: String?): List<Addon>
}
