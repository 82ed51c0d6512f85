/*
 * Prints orders and card receipts as plain text lines on the Cs20Printer. Each public method opens
 * the printer, prints its content, feeds three lines and cuts, and it always closes the printer in
 * finally. printOrderEposFoodHubSequence maps each PrintStyle key to zero or more lines, and
 * kitchenCopy chooses between kitchen-only rows and customer-only rows. printItems, total and
 * columns handle the item and money layout. Any exception during a job is logged and swallowed, so
 * the caller sees no error.
 */
package com.garrotra.mobilepos.printer

import android.graphics.Bitmap
import android.util.Log
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.model.PrintStructure
import com.garrotra.mobilepos.model.PrintStyle
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.toNonNullString
import cs20.printer.Cs20Printer
import java.util.Locale

/**
 * Prints on the built-in printer of the CS20 terminal ("pos-80", "pos 80" and "yoke4" models), 48
 * characters a line, 24 at double size. Each job opens the printer, prints, cuts and closes it.
 */
class CS20PrintHelper {

    /**
     * Shared by both print methods; each job opens it on entry and closes it in finally.
     */
    private val printer = Cs20Printer()

    /**
     * Prints an order bill or kitchen ticket with its rows in the order of listPrintStructure, as the
     * "Custom Bill" layout of the other printers does.
     */
    fun printOrderEposFoodHubSequence(
        listPrintStructure: List<PrintStyle>,
        tiffintomLogo: Bitmap?,
        title: String?,
        ticket_header: String?,
        headerAlignment: Int,
        dateTimeMode: String?,
        printTotalInPrint: Boolean,
        orderDetail: Order,
        structure: PrintStructure,
        footerA: String?,
        footerB: String?,
        orderTypeHeading: String?,
        settingMap: HashMap<String, String>?,
        kitchenCopy: Boolean,
        myPreferences: MyPreferences?,
        voucherPaymentDoneAmount: Float
    ) {
        try {
            printer.open()
            // A missing or non-numeric order_type_id becomes 0. That value matches none of the
            // type checks below: 1 for table rows, 3 for the address, and greater than 1 for the
            // order type.
            val orderTypeId = orderDetail.order_type_id.toNonNullString().toIntOrNull() ?: 0
            for (row in listPrintStructure) {
                // Any of size2 to size5 prints at double size; size1, null or any other value
                // prints at normal size.
                val size = if (row.size == "size2" || row.size == "size3" || row.size == "size4" || row.size == "size5") 2 else 1
                val align = alignmentOf(row.alignment)
                val bold = row.style == "bold"
                // Branches that skip their row set this false, so no separator follows them.
                var printed = true
                // logo and ticket_header print only on the customer copy. title, the order type
                // headings, footer_order_number and footer_table_number print only on the kitchen
                // copy. header_customer_name needs order type 2 or 5, and the table and diner rows
                // need type 1. The date rows need a parseable date. grand_total needs a positive
                // total and prints the total minus voucherPaymentDoneAmount. Unknown keys print
                // nothing.
                when (row.key) {
                    "logo" -> if (!kitchenCopy && tiffintomLogo != null) printer.printBitmap(tiffintomLogo, 1) else printed = false
                    "ticket_header" -> if (!kitchenCopy && !Validators.isNullOrEmpty(ticket_header)) line(ticket_header, headerAlignment, 1, true) else printed = false
                    "title" -> if (kitchenCopy && !Validators.isNullOrEmpty(title)) line(title, align, size, bold) else printed = false
                    "header_order_type", "footer_order_type" ->
                        if (kitchenCopy && !Validators.isNullOrEmpty(orderTypeHeading)) line(orderTypeHeading!!.uppercase(Locale.getDefault()), align, size, bold) else printed = false
                    "header_customer_name" ->
                        if ((orderDetail.order_type_id == "2" || orderDetail.order_type_id == "5") && !Validators.isNullOrEmpty(orderDetail.customer_name)) line(orderDetail.customer_name, align, size, bold) else printed = false
                    "order_type" -> if (orderTypeId > 1 && !Validators.isNullOrEmpty(orderDetail.order_type)) line("Order Type: ${orderDetail.order_type}", align, size, bold) else printed = false
                    "table_no" -> if (orderTypeId == 1) line("Table No: ${orderDetail.table_number}", align, size, bold) else printed = false
                    "no_of_diners" -> if (orderTypeId == 1) line("No of Diner: ${orderDetail.no_guest}", align, size, bold) else printed = false
                    "order_no" -> line(orderNumber(orderDetail), align, size, bold)
                    "footer_order_number" -> if (kitchenCopy) line("Order No: ${orderNumber(orderDetail)}", align, size, bold) else printed = false
                    "footer_table_number" -> if (kitchenCopy && !Validators.isNullOrEmpty(orderDetail.table_number)) line("Table No: ${orderDetail.table_number}", align, size, bold) else printed = false
                    "order_date" -> dateOf(orderDetail.created_at, "dd-MM-yyyy")?.let { line("Date :$it", align, size, bold) } ?: run { printed = false }
                    "order_time" -> dateOf(orderDetail.created_at, "hh:mm a")?.let { line("Time :$it", align, size, bold) } ?: run { printed = false }
                    "receipt_time" -> dateOf(orderDetail.updated_at, "dd-MM-yyyy hh:mm a")?.let { line("Receipt Date :$it", align, size, bold) } ?: run { printed = false }
                    "serve_by" -> line("Served By: ${MyApp.ourInstance.myPreferences.getLoggedInUser()?.username.toNonNullString()}", align, size, bold)
                    "customer_detail" -> {
                        // Counts as printed when any of name, address or mobile printed. The
                        // address appears only for order type 3, joining whichever of house_no,
                        // street, city and postcode are non-empty, separated by spaces.
                        printed = false
                        if (!Validators.isNullOrEmpty(orderDetail.customer_name)) { line(orderDetail.customer_name, align, size, bold); printed = true }
                        val customer = orderDetail.customer
                        if (orderTypeId == 3 && customer != null) {
                            line(listOf(customer.house_no, customer.street, customer.city, customer.postcode).filter { !Validators.isNullOrEmpty(it) }.joinToString(" "), align, size, bold)
                            printed = true
                        }
                        if (customer != null && !Validators.isNullOrEmpty(customer.mobile)) { line(customer.mobile, align, size, bold); printed = true }
                    }
                    "items_header" -> line("Qty Name", align, size, bold)
                    "items" -> printItems(orderDetail, row, structure, kitchenCopy)
                    "subtotal" -> printed = total(printTotalInPrint, "SUB TOTAL", orderDetail.sub_total, true)
                    "discount" -> printed = total(printTotalInPrint, "DISCOUNT", orderDetail.discount, false)
                    "gratuity" -> printed = total(printTotalInPrint, "GRATUITY", orderDetail.gratuity, false)
                    "delivery_charge" -> printed = total(printTotalInPrint, "DELIVERY CHARGE", orderDetail.delivery_charge, false)
                    "service_charge" -> printed = total(printTotalInPrint, "SERVICE CHARGE", orderDetail.service_charge, false)
                    "grand_total" -> printed = printTotalInPrint && orderDetail.total > 0 &&
                            total(true, "TOTAL", orderDetail.total - voucherPaymentDoneAmount, true)
                    "payment_status" -> {
                        // The status code -1, 1 or 0 selects the unpaid, paid or partial title
                        // key. The text for that key comes from settingMap and prints uppercased.
                        val titleKey = when (CommonFunctions.orderPaymentStatus(orderDetail.total, orderDetail.total_paid)) {
                            -1 -> "unpaid_payment_title"
                            1 -> "paid_payment_title"
                            0 -> "partial_payment_title"
                            else -> null
                        }
                        val statusTitle = titleKey?.let { settingMap?.get(it) }
                        if (statusTitle != null) line(statusTitle.uppercase(Locale.getDefault()), align, size, bold)
                    }
                    "payment_detail_header" -> line("Payment Details: ", align, size, bold)
                    "payment_detail" -> {
                        val payments = orderDetail.order_payments
                        // One line per payment. Cash and Voucher are matched by name, ignoring
                        // case. Every other method is labelled with the card_payment_type setting,
                        // and each amount is formatted with MyApp.df.
                        printed = !payments.isNullOrEmpty()
                        payments?.forEach { payment ->
                            val amount = MyApp.df.format(payment.amount)
                            line(
                                when {
                                    payment.payment_method_name.equals("cash", true) -> "${settingMap?.get("cash_payment_type")} Payment : $amount"
                                    payment.payment_method_name.equals("Voucher", true) -> "Paid Via Voucher: $amount"
                                    else -> "${settingMap?.get("card_payment_type")} Payment : $amount"
                                }, align, size, bold
                            )
                        }
                    }
                    "footer" -> {
                        if (!Validators.isNullOrEmpty(footerA)) line(footerA, align, size, bold)
                        if (!Validators.isNullOrEmpty(footerB)) line(footerB, align, size, bold)
                    }
                    else -> printed = false
                }
                if (printed && row.separator) separator()
            }

            // The comment and the requested time print after all layout rows, whatever the layout
            // holds; on kitchen copies the comment prints at double size.
            if (!Validators.isNullOrEmpty(orderDetail.comment)) {
                line("Comment: ${orderDetail.comment}", 0, if (kitchenCopy) 2 else 1, false)
                separator()
            }
            if (!Validators.isNullOrEmpty(orderDetail.delivery_collection_time_slot)) {
                line("Requested Time: ${orderDetail.delivery_collection_time_slot}", 0, 1, true)
            }
            // A payment link image held on MyApp prints only on the customer copy, after two blank
            // lines.
            if (!kitchenCopy && MyApp.ourInstance.paymentLinkBitmap != null) {
                printer.feedLine(2)
                printer.printBitmap(MyApp.ourInstance.paymentLinkBitmap, 1)
            }

            // Marks the bill as printed before the cut, on kitchen copies too; this is skipped if
            // any earlier step threw.
            myPreferences?.saveIsPrintBill(true)
            printer.feedLine(3)
            printer.cutPaper()
        } catch (e: Exception) {
            LogUtils.e("PRINT::", Log.getStackTraceString(e))
        } finally {
            printer.close()
        }
    }

    /**
     * Prints a card-reader payment receipt: logo, headers, title, amounts, the reader's text, date
     * and footers. headerAlignment is "left", "center" or "right"; an empty one centres.
     */
    fun printCardReaderReceipt(
        bm: Bitmap?,
        rePrintTitle: String?,
        title: String?,
        header: String?,
        header1: String?,
        headerAlignment: String?,
        actual_amount: String?,
        tip_amount: String?,
        grand_total: String?,
        main_content: String?,
        please: String?,
        final_date: String?,
        footer: String?,
        footer1: String?
    ) {
        try {
            printer.open()
            if (bm != null) printer.printBitmap(bm, 1)
            // An empty or missing alignment centres the headers; otherwise "left", "center" and
            // "right" apply, and unknown text falls to left.
            val headerAlign = if (headerAlignment.isNullOrEmpty()) 1 else alignmentOf(headerAlignment)
            if (!Validators.isNullOrEmpty(header)) line(header, headerAlign, 1, true)
            if (!Validators.isNullOrEmpty(header1)) line(header1, headerAlign, 1, true)
            if (!Validators.isNullOrEmpty(rePrintTitle)) line(rePrintTitle, 1, 2, true)
            line(title, 1, 2, true)
            separator()
            // The base amount and tip lines print only when a tip is given, while the grand total
            // always prints, at double size.
            if (!Validators.isNullOrEmpty(tip_amount)) {
                line(actual_amount, 1, 1, true)
                line(tip_amount, 1, 1, true)
            }
            line(grand_total, 1, 2, true)
            // These rows print unconditionally, one line each, even when their text is empty.
            line(main_content, 0, 1, false)
            line(please, 1, 1, false)
            line(final_date, 0, 1, false)
            separator()
            line(footer, 1, 1, true)
            line(footer1, 1, 1, true)
            printer.feedLine(3)
            printer.cutPaper()
        } catch (e: Exception) {
            LogUtils.e("PRINT::", Log.getStackTraceString(e))
        } finally {
            printer.close()
        }
    }

    private fun printItems(orderDetail: Order, row: PrintStyle, structure: PrintStructure, kitchenCopy: Boolean) {
        // The size comes from structure.items, not from the row. Double size halves the width: 48
        // columns give 24 characters for quantity, name and price together.
        val itemSize = if (structure.items?.size in listOf("size2", "size3", "size4", "size5")) 2 else 1
        val width = Cs20Printer.COLUMNS / itemSize
        // Null items are dropped, so the index below counts only real items and the last-item
        // check for separators holds.
        val items = (orderDetail.order_items ?: emptyList()).filterNotNull()
        var previousBlock: String? = null
        for ((index, item) in items.withIndex()) {
            // A block name heads an item whose block_id differs, ignoring case, from the previous
            // item's. It never heads the first item, and only when all_separator is off. For
            // example, blocks A, A, B print B's name once, before the third item.
            if (!row.all_separator && previousBlock != null && !previousBlock.equals(item.block_id, true) && !Validators.isNullOrEmpty(item.block_name)) {
                line(item.block_name, 1, 1, true)
            }
            // Kitchen copies prefer the short name, show the quantity sent to the kitchen (falling
            // back to quantity when that is 0), and never show prices.
            val name = (if (kitchenCopy && !Validators.isNullOrEmpty(item.product_short_name)) item.product_short_name else item.product_name).toNonNullString()
            val quantity = if (kitchenCopy && item.sent_to_kitchen_quantity_for_local_use != 0) item.sent_to_kitchen_quantity_for_local_use else item.quantity
            val price = if (row.price && !kitchenCopy) MyApp.df.format(item.total) else ""
            line(columns("${quantity}x $name", price, width), alignmentOf(structure.items?.alignment), itemSize, structure.items?.style == "bold")
            if (!Validators.isNullOrEmpty(item.special_instruction)) {
                line("   Instruction: ${item.special_instruction}", 0, 1, true)
            }
            for (addon in item.order_item_addons ?: emptyList()) {
                // An addon shows its total only on the customer copy, and only when both its price
                // and its total are above zero. Addon lines always use the full width at normal
                // size.
                val addonPrice = if (!kitchenCopy && addon.price > 0 && addon.total > 0) MyApp.df.format(addon.total) else ""
                line(columns("  - ${addon.quantity}x ${addon.addon_name.toNonNullString()}", addonPrice, Cs20Printer.COLUMNS), 0, 1, false)
            }
            for (ingredient in item.order_item_ingredients ?: emptyList()) {
                var text = ingredient.ingredient_name.toNonNullString()
                // with prefixes the quantity and "Extra", and without then replaces the whole
                // text, so an ingredient with both flags set reads "No <name>".
                if (ingredient.with) text = "${ingredient.quantity} Extra $text"
                if (ingredient.without) text = "No $text"
                line("   $text", 0, 1, true)
            }
            // Draws a rule between items but not after the last one, where the row's own separator
            // may follow.
            if (row.all_separator && index < items.size - 1) separator()
            previousBlock = item.block_id
        }
    }

    /** A totals row, "TITLE ....... 12.50"; zero amounts print only where always is set. */
    private fun total(printTotalInPrint: Boolean, title: String, amount: Float, always: Boolean): Boolean {
        // When always is false, zero and negative amounts are skipped: a discount of 0 prints
        // nothing, while a subtotal of 0 still prints. The result tells the caller whether a
        // separator may follow.
        if (!printTotalInPrint || (!always && amount <= 0)) return false
        line(columns(title, MyApp.df.format(amount), Cs20Printer.COLUMNS), 0, 1, true)
        return true
    }

    /**
     * Falls back to the local _id when display_order_id is empty, e.g. an _id of 57 prints "57".
     */
    private fun orderNumber(order: Order): String =
        if (Validators.isNullOrEmpty(order.display_order_id)) "" + order._id else order.display_order_id.toNonNullString()

    private fun dateOf(value: String?, pattern: String): String? {
        if (Validators.isNullOrEmpty(value)) return null
        // Values containing Z are parsed with the Zulu pattern and others with the plain one. An
        // empty value returns null, so the caller marks the row as not printed.
        return CommonFunctions.formatUnknownDateTime(value, if (value!!.contains("Z")) PHP_DATE_TIME_FORMAT_ZULU else PHP_DATE_TIME_FORMAT, pattern)
    }

    /** left and right on one line of the given width, or right on a line of its own if both don't fit. */
    private fun columns(left: String, right: String, width: Int): String {
        if (right.isEmpty()) return left
        // For example, at width 48, "SUB TOTAL" (9 characters) and "25.00" (5) leave a gap of 34
        // spaces. When the gap is below 1, the right text moves to the next line, right aligned.
        val gap = width - left.length - right.length
        return if (gap >= 1) left + " ".repeat(gap) + right else left + "\n" + right.padStart(width)
    }

    /**
     * Maps layout text to the printer's codes: 0 left, 1 centre, 2 right. Anything else, null
     * included, is left.
     */
    private fun alignmentOf(alignment: String?): Int = when (alignment) {
        "center" -> 1
        "right" -> 2
        else -> 0
    }

    private fun line(text: String?, alignment: Int, size: Int, bold: Boolean) {
        // Appends a newline so each call prints one line; text that already holds newlines, as
        // columns may return, spans several lines.
        printer.printText(text.toNonNullString() + "\n", alignment, size, bold)
    }

    private fun separator() {
        // A rule of COLUMNS dashes at normal size, spanning the full line width.
        printer.printText("-".repeat(Cs20Printer.COLUMNS) + "\n", 0, 1, false)
    }
}
