/*
 * Saves users, overwriting any stored under the same key, and lists every stored user.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garrotra.mobilepos.model.User

@Dao
interface UserDao {
    @Query("SELECT * FROM User")
    fun list(): List<User>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(user: User)
}
