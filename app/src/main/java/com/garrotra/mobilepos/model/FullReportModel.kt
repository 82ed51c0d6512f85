/*
 * Parse target for the sales report reply, with no logic of its own. All four lists share the Row
 * shape, so one kind of row serves every breakdown.
 */
package com.garrotra.mobilepos.model

/**
 * The server's sales report (epos/reports/, epos/reports/online-order): the range, the order
 * count and the sums, then the orders per order type, payment method, status and staff member.
 * Fields the server leaves out stay null.
 */
class FullReportModel {
    var from_date: String? = null
    var to_date: String? = null
    /**
     * Counts and money figures are kept as text, exactly as sent. Any sum or comparison therefore
     * needs parsing first, and a malformed value can fail at that point.
     */
    var total_orders: String? = null
    var total_sales: String? = null
    var sub_total: String? = null
    var discount: String? = null
    var service_charge: String? = null
    var gratuity: String? = null
    var driver_tip: String? = null
    var delivery_charge: String? = null
    var total_paid: String? = null
    var total_due: String? = null
    var order_types: List<Row>? = null
    var payment_methods: List<Row>? = null
    var order_statuses: List<Row>? = null
    var staff: List<Row>? = null

    /** One line of a list: its name, how many orders and their total. */
    class Row {
        var name: String? = null
        var order_count: String? = null
        var total: String? = null
    }
}
