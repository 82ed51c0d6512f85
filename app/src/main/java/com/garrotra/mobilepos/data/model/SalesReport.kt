package com.garrotra.mobilepos.data.model

/** One row of a product or category sales report: a name, a count and a total. */
data class SalesReport(
    var product_name: String? = null,
    var category_name: String? = null,
    var count: String? = null,
    var total: String = ""
)
