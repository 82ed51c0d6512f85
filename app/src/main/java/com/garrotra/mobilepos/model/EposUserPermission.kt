package com.garrotra.mobilepos.model

/** What the signed-in staff member may do, by feature. */
data class EposUserPermission(
    var archive_order: Permission? = null,
    var product_wise: Permission? = null,
    var product_category_wise: Permission? = null
) {
    /** The permission for one feature. */
    data class Permission(var actions: Actions = Actions())

    /** The allowed actions; list allows viewing. */
    data class Actions(var list: Boolean = false)
}
