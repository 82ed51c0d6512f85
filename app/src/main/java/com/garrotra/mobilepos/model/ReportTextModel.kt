/*
 * Plain mutable row with no logic; every text field may be null, and both flags start false.
 */
package com.garrotra.mobilepos.model

/** One line of a full report: a heading, or a title with a count, a total or a value. */
class ReportTextModel {
    var isHeader: Boolean = false
    var isPaymentSection: Boolean = false
    var title: String? = null
    var orderCount: String? = null
    var totalPrice: String? = null
    var value: String? = null
}
