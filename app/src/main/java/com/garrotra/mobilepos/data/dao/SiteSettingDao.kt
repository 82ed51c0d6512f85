/*
 * Keeps the key and value site settings from the server, replacing those already stored, and reads
 * them all or one by key. The key column is quoted because KEY is an SQL keyword.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garrotra.mobilepos.model.SiteSetting

@Dao
interface SiteSettingDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(siteSettings: List<SiteSetting>)

    @Query("SELECT * FROM SiteSetting")
    fun list(): List<SiteSetting>

    @Query("SELECT * FROM SiteSetting WHERE `key` = :key")
    fun view(key: String?): SiteSetting?
}
