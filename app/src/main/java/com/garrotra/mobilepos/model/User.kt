package com.garrotra.mobilepos.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * A staff member of the business. i_loggin is set while the user is signed in on some device.
 * message is the server's message on a user answer. permissions are kept in preferences, not in
 * the database.
 */
@Entity
data class User(
    @PrimaryKey
    var id: String = "",
    var username: String? = null,
    var message: String? = null,
    var password: String? = null,
    var i_loggin: Boolean = false,
    @Ignore
    var permissions: EposUserPermission? = null
)
