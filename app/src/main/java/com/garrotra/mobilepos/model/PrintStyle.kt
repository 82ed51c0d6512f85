package com.garrotra.mobilepos.model

/** How one section of a ticket is printed: whether, where in the order, and in what style. */
data class PrintStyle(
    var key: String? = null,
    var visibility: Boolean = false,
    var style: String? = null,
    var size: String? = null,
    var alignment: String? = null,
    var separator: Boolean = false,
    var sequence: Int = 0,
    var price: Boolean = false,
    var all_separator: Boolean = false,
    var block_name: Boolean = false
)
