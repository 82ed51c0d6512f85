package com.garrotra.mobilepos.data.model

/** A grouped query row: a name, a count or quantity (total) and a summed amount (value). */
data class DaoReportNameTotalValue(
    var name: String? = null,
    var total: String? = null,
    var value: String = ""
)
