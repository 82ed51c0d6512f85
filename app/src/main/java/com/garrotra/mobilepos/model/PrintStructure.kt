/*
 * Holds one PrintStyle per ticket section of a layout; a section the layout leaves out stays null.
 * The fields without the online_ prefix are the sections whose keys CS20PrintHelper matches when
 * it prints an Order. That printing walks the ordered list of PrintStyle rows by key, and reads
 * this structure directly only where one section's style shapes other lines.
 */
package com.garrotra.mobilepos.model

/** The sections of a ticket layout, each with its print style. */
class PrintStructure {
    var title: PrintStyle? = null
    var header_order_type: PrintStyle? = null
    var header_customer_name: PrintStyle? = null
    var order_no: PrintStyle? = null
    var order_date: PrintStyle? = null
    var order_time: PrintStyle? = null
    var table_no: PrintStyle? = null
    var no_of_diners: PrintStyle? = null
    var items_header: PrintStyle? = null
    /**
     * Read directly by CS20PrintHelper.printItems. Its size sets the text size and the line width
     * of every item line: size2 to size5 halve the 48 columns to 24. Its alignment and style apply
     * to each item line as well.
     */
    var items: PrintStyle? = null
    var items_subaddon: PrintStyle? = null
    var subtotal: PrintStyle? = null
    var discount: PrintStyle? = null
    var gratuity: PrintStyle? = null
    var service_charge: PrintStyle? = null
    var delivery_charge: PrintStyle? = null
    var grand_total: PrintStyle? = null
    var payment_detail_header: PrintStyle? = null
    var payment_detail: PrintStyle? = null
    var payment_status: PrintStyle? = null
    var customer_detail: PrintStyle? = null
    var order_comment: PrintStyle? = null
    var serve_by: PrintStyle? = null
    var receipt_time: PrintStyle? = null
    var footer: PrintStyle? = null
    var footer_order_type: PrintStyle? = null
    var footer_order_number: PrintStyle? = null
    var footer_table_number: PrintStyle? = null
    /**
     * The online_ sections form their own set. CS20PrintHelper reads none of them, so changing
     * them leaves its tickets unchanged.
     */
    var online_title: PrintStyle? = null
    var online_site: PrintStyle? = null
    var online_order_type: PrintStyle? = null
    var online_order_no: PrintStyle? = null
    var online_order_date: PrintStyle? = null
    var online_items: PrintStyle? = null
    var online_sub_total: PrintStyle? = null
    var online_delivery_charge: PrintStyle? = null
    var online_service_charge: PrintStyle? = null
    var online_driver_tip: PrintStyle? = null
    var online_loyalty: PrintStyle? = null
    var online_offer: PrintStyle? = null
    var online_grand_total: PrintStyle? = null
    var online_comment: PrintStyle? = null
    var online_delivery_instruction: PrintStyle? = null
    var online_customer_details: PrintStyle? = null
    var online_delivery_address: PrintStyle? = null
    var online_requested_for: PrintStyle? = null
    var online_payment_status: PrintStyle? = null
    var online_payment_method: PrintStyle? = null
    var online_receipt_time: PrintStyle? = null
    var online_order_status: PrintStyle? = null
    var online_restaurant_address: PrintStyle? = null
    var online_failed_reason: PrintStyle? = null
    var online_footer: PrintStyle? = null
}
