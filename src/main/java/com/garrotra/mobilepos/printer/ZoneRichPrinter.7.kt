package com.garrotra.mobilepos.printer

import android.graphics.Bitmap
import android.util.Log
import com.garrotra.mobilepos.data.model.Addon
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.model.PrintStructure
import com.garrotra.mobilepos.model.PrintStyle
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.toNonNullString
import com.zqprintersdk.ZQPrinterSDK
import java.text.DecimalFormat
import java.util.Locale

/**
 * Lays out order tickets on a ZQPrinterSDK printer. It prints the customer copy, or the kitchen
 * copy when kitchenCopy is set.
 */
class ZoneRichPrinter {

    /**
     * Must be assigned before printing. Its first use is outside the try below, so an unassigned
     * formatter throws to the caller instead of being logged.
     */
    private lateinit var formatter: DecimalFormat

    /**
     * Every call uses !!, so a null printer throws on the first printed element and the catch ends
     * the job.
     */
    private var zonerich: ZQPrinterSDK? = null

    /**
     * Read once when this object is created, so later changes to print_block_bill are not seen by
     * it. Null means no block dividers on the customer copy.
     */
    private var printBlockBill: SiteSetting? = MyApp.ourInstance.findSetting("print_block_bill")

    /**
     * Prints an order, laying out each element in the order given by [listPrintStructure],
     * then feeds, cuts the paper and disconnects the printer.
     */
    fun printOrderEposFoodHubSeqeunce(
        tiffintomLogo: Bitmap?,
        title: String?,
        ticket_header: String?,
        headerAlignment: Int,
        dateTimeMode: String?,
        printTotalInPrint: Boolean,
        orderDetail: Order,
        structure: PrintStructure,
        listPrintStructure: List<PrintStyle>,
        footerA: String?,
        footerB: String?,
        orderTypeHeading: String?,
        settingMap: HashMap<String, String>,
        kitchenCopy: Boolean,
        myPreferences: MyPreferences?,
        voucherPaymentDoneAmount: Float
    ) {

        // An empty or null order_type_id maps to 0. This conversion is also outside the try, so a
        // non-numeric id throws to the caller. Type 1 enables the diner and table rows, types
        // above 1 the order type row, and type 3 the delivery address.
        val orderTypeId: Int
        orderTypeId =
            if (Validators.isNullOrEmpty(orderDetail.order_type_id)) {
            0
        } else {
            orderDetail.order_type_id!!.toInt()
        }

        formatter.applyPattern("0.00")
        // Every printer call sits inside this try. The first exception stops the ticket where it
        // is, and the line feed, setPrint, cut and disconnect at the end are skipped. That
        // includes a null printer, or a !! on a missing list, structure entry or setting.
        try {
            var dateOfOrder = ""
            var timeOfOrder = ""
            var receiptDate = ""
            // A created_at containing "Z" is parsed with the Zulu format, anything else with the
            // plain one. Dates print as dd-MM-yyyy and times as 12-hour hh:mm with an AM/PM
            // marker. Left empty, order_date and order_time print nothing.
            if (!Validators.isNullOrEmpty(orderDetail.created_at)) {
                if (orderDetail.created_at?.contains("Z") == true) {
                    dateOfOrder =
                        CommonFunctions.formatUnknownDateTime(
                            orderDetail.created_at,
                            PHP_DATE_TIME_FORMAT_ZULU, "dd-MM-yyyy"
                        )
                    timeOfOrder =
                        CommonFunctions.formatUnknownDateTime(
                            orderDetail.created_at,
                            PHP_DATE_TIME_FORMAT_ZULU, "hh:mm a"
                        )
                } else {
                    dateOfOrder =
                        CommonFunctions.formatUnknownDateTime(
                            orderDetail.created_at,
                            PHP_DATE_TIME_FORMAT, "dd-MM-yyyy"
                        )
                    timeOfOrder =
                        CommonFunctions.formatUnknownDateTime(
                            orderDetail.created_at,
                            PHP_DATE_TIME_FORMAT, "hh:mm a"
                        )
                }
            }
            // updated_at gives the receipt date and time; when it is empty the receipt_time
            // element prints nothing.
            if(!Validators.isNullOrEmpty(orderDetail.updated_at)){
                if(orderDetail.updated_at?.contains("Z") == true){
                    receiptDate = CommonFunctions.formatUnknownDateTime(
                        orderDetail.updated_at, PHP_DATE_TIME_FORMAT_ZULU,
                        "dd-MM-yyyy hh:mm a"
                    )
                }else{
                    receiptDate = CommonFunctions.formatUnknownDateTime(
                        orderDetail.updated_at, PHP_DATE_TIME_FORMAT,
                        "dd-MM-yyyy hh:mm a"
                    )
                }
            }

            // Labelled so payment_detail can continue@default to the next element without printing
            // its separator. Elements print in list order, and a key that matches no branch prints
            // nothing.
            default@ for (i in listPrintStructure) {
                val mySize: Int
                val sizeScale: Int
                val style: Int
                val alignment: Int

                val alignment_value = i.alignment
                val separator = i.separator
                val all_separator = i.all_separator
                val kotSize = i.size
                val price = i.price
                val key = i.key

                // Printer text codes: style flags, size flags (combined with "or") and alignment
                style = when (i.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> {
                        0
                    }
                }
                // Size codes are joined with their scale by bitwise or when printing. size1 gives
                // 16 or 1 = 17, size2 gives 32 or 2 = 34, size3 gives 48 or 3 = 51, and anything
                // else gives 0. The literal 17 passed elsewhere is the size1 value.
                when (kotSize) {
                    "size1" -> {
                        mySize = 16
                        sizeScale = 1
                    }
                    "size2" -> {
                        mySize = 32
                        sizeScale = 2
                    }
                    "size3" -> {
                        mySize = 48
                        sizeScale = 3
                    }
                    else -> {
                        mySize = 0
                        sizeScale = 0
                    }
                }
                alignment = when (alignment_value) {
                    "center" -> 1
                    "right" -> 2
                    else -> {
                        0
                    }
                }

                when (key) {
                    "ticket_header" -> {
                        // Customer copy only; the kitchen copy never shows the ticket header or
                        // the logo.
                        if (!kitchenCopy && !Validators.isNullOrEmpty(ticket_header)) {
                            // Alignments 0 and 1 go to the printer directly, in bold (style 2).
                            // Right alignment is not passed on: each header line is run through
                            // padLeftSpace with width 35 and printed with alignment 0 instead.
                            if (headerAlignment < 2) {
                                // trimIndent runs on the interpolated text and drops the
                                // template's first and last blank lines. A one-line value
                                // therefore comes out as the value plus one newline; the same
                                // holds for every such template below.
                                val finalText = """
                                $ticket_header
                                
                                """.trimIndent()
                                zonerich!!.Prn_PrintText(
                                    finalText,
                                    headerAlignment,
                                    2,
                                    0
                                )
                            } else {
                                // Only trailing empty lines are dropped; empty lines between text
                                // are kept. For a header of A, blank, B, blank, blank, the lines
                                // printed are A, blank and B. A header made only of newlines
                                // prints no lines but still gets its separator.
                                val lines = ticket_header!!.split("\n")
                                var lastNonEmptyIndex = lines.lastIndex

                                // Find the last non-empty index
                                while (lastNonEmptyIndex >= 0 && lines[lastNonEmptyIndex].isEmpty()) {
                                    lastNonEmptyIndex--
                                }

                                // Keep the lines up to the last non-empty one
                                val nonEmptyLines = if (lastNonEmptyIndex >= 0) {
                                    lines.slice(0..lastNonEmptyIndex)
                                } else {
                                    emptyList<String>()
                                }
                                for (word in nonEmptyLines) {
                                    val finalText = """
                                        ${padLeftSpace(word, 35)}
                                        
                                        """.trimIndent()
                                    zonerich!!.Prn_PrintText(
                                        finalText, 0,
                                        2, 0
                                    )
                                }

                            }
                            if (separator)
                                printSeparator()
                        }
                    }

                    "footer_order_type" -> {
                        // Kitchen copy only, like header_order_type. The heading is upper-cased
                        // with the device locale.
                        if (!Validators.isNullOrEmpty(orderTypeHeading) && kitchenCopy) {
                            val heading = orderTypeHeading!!.uppercase(Locale.getDefault())
                            val finalText = """
                                $heading
                                
                                """.trimIndent()
                            zonerich!!.Prn_PrintText(finalText, alignment, style, mySize or sizeScale)
                            if (separator)
                                printSeparator()
                        }
                    }

                    "footer_order_number" -> {
                        // Prefers display_order_id and falls back to _id. An _id of 0 means no
                        // number, and then nothing is printed, separator included. The order_no
                        // element below prints _id even when it is 0.
                        val orderNo = if (!Validators.isNullOrEmpty(orderDetail.display_order_id)) {
                            orderDetail.display_order_id
                        } else {
                            if (orderDetail._id != 0) orderDetail._id else null
                        }

                        orderNo?.let {
                            val finalText = """
                                Order No: $it
                                
                                """.trimIndent()
                            zonerich!!.Prn_PrintText(finalText, alignment, style, mySize or sizeScale)
                            if (separator) printSeparator()
                        }
                    }

                    "items_header" -> {
                        val finalText = "Qty  Name\n"
                        zonerich!!.Prn_PrintText(finalText, alignment, style, mySize or sizeScale)
                        if (separator)
                            printSeparator()
                    }

                    "footer_table_number" -> {
                        if (!Validators.isNullOrEmpty(orderDetail.table_number)) {
                            val finalText = """
                                Table No: ${orderDetail.table_number}
                                
                                """.trimIndent()
                            zonerich!!.Prn_PrintText(finalText, alignment, style, mySize or sizeScale)
                            if (separator)
                                printSeparator()
                        }
                    }

                    "logo" -> {
                        // Customer copy only; the bitmap is printed centred.
                        if (!kitchenCopy && tiffintomLogo != null) {
                            zonerich!!.Prn_SetAlignment(1)
                            zonerich!!.Prn_PrintBitmap(tiffintomLogo, 0)
                            zonerich!!.Prn_PrintText(
                                "\n",
                                0,
                                0,
                                0
                            )
                            if (separator)
                                printSeparator()
                        }
                    }

                    "subtotal", "grand_total", "gratuity", "discount", "service_charge", "delivery_charge" -> {
                        // Charges print only when above zero, so zero gratuity, discount, service
                        // or delivery lines are left off; the sub total always prints. TOTAL is
                        // the order total less voucherPaymentDoneAmount, so 20.00 less 5.00 gives
                        // 15.00. The above-zero check is made on the total before the voucher is
                        // taken off.
                        if (printTotalInPrint) {
                            var amount = ""
                            var productName = ""
                            if (key.equals("gratuity", ignoreCase = true)) {
                                if (orderDetail.gratuity > 0) {
                                    amount = MyApp.df.format(orderDetail.gratuity)
                                }
                                productName = "GRATUITY"
                            } else if (key.equals("discount", ignoreCase = true)) {
                                if (orderDetail.discount > 0) {
                                    amount = MyApp.df.format(orderDetail.discount)
                                }
                                productName = "DISCOUNT"
                            } else if (key.equals("grand_total", ignoreCase = true)) {
                                if (orderDetail.total > 0) {
                                    amount = MyApp.df.format(orderDetail.total - voucherPaymentDoneAmount)
                                }
                                productName = "TOTAL"
                            } else if (key.equals("service_charge", ignoreCase = true)) {
                                if (orderDetail.service_charge > 0) {
                                    amount = MyApp.df.format(orderDetail.service_charge)
                                }
                                productName = "SERVICE CHARGE"
                            } else if (key.equals("delivery_charge", ignoreCase = true)) {
                                if (orderDetail.delivery_charge > 0) {
                                    amount = MyApp.df.format(orderDetail.delivery_charge)
                                }
                                productName = "DELIVERY CHARGE"
                            } else if (key.equals("subtotal", ignoreCase = true)) {
                                amount = MyApp.df.format(orderDetail.sub_total)
                                productName = "SUB TOTAL"
                            }
                            if (!Validators.isNullOrEmpty(amount)) {
                                val length = amount.length
                                var qty: String? = null
                                // Amounts of 4 to 7 characters are left padded to 8 so they end in
                                // the same column. "5.00" becomes "    5.00" and "123.45" becomes
                                // "  123.45".
                                if (length <= 7 && length > 2) {
                                    if (length == 4) {
                                        qty = "    $amount"
                                    }
                                    if (length == 5) {
                                        qty = "   $amount"
                                    }
                                    if (length == 6) {
                                        qty = "  $amount"
                                    }
                                    if (length == 7) {
                                        qty = " $amount"
                                    }
                                } else
                                    qty = formatter.format(orderDetail.sub_total)
                                var totalText = ""
                                if (length == 3) {
                                    if (mySize == 16) {
                                        padRightSpaces(productName + qty, 20)
                                    } else {
                                        totalText = getProductNameWithPad(productName, qty!!, 40)
                                    }

                                } else if (length <= 8 && length >= 4) {
                                    totalText = if (mySize == 16) {
                                        padRightSpaces(productName, 16) + qty
                                    } else {
                                        getProductNameWithPad(productName, qty!!, 39)
                                    }

                                } else {
                                    totalText = getProductNameWithPad(productName, qty!!, 38)
                                }
                                val finalText = """
                                    $totalText
                                    
                                    """.trimIndent()
                                zonerich!!.Prn_PrintText(finalText, alignment, style, mySize or sizeScale)
                                if (separator)
                                    printSeparator()

                            }
                        }
                    }

                    "title" -> {
                        // Kitchen copy only. trimIndent drops only the first and last template
                        // lines, so the inner blank line stays and the title gets one empty line
                        // above it.
                        if (!Validators.isNullOrEmpty(title) && kitchenCopy) {
                            val finalText = """
                                
                                $title
                                
                                """.trimIndent()
                            zonerich!!.Prn_PrintText(
                                finalText, alignment, style, mySize or sizeScale
                            )
                            if (separator)
                                printSeparator()
                        }
                    }

                    "header_order_type" -> {
                        if (!Validators.isNullOrEmpty(orderTypeHeading) && kitchenCopy) {
                            val heading = orderTypeHeading!!.uppercase(Locale.getDefault())
                            val finalText = """
                                $heading
                                
                                """.trimIndent()
                            zonerich!!.Prn_PrintText(finalText, alignment, style, mySize or sizeScale)
                            if (separator)
                                printSeparator()
                        }
                    }

                    "header_customer_name" -> {
                        if (kitchenCopy) {
                            val finalText = """
                                ${orderDetail.customer_name}
                                
                                """.trimIndent()
                            zonerich!!.Prn_PrintText(
                                finalText,
                                alignment,
                                style,
                                mySize or sizeScale
                            )
                            if (separator)
                                printSeparator()
                        }
                    }

                    "order_no" -> {
                        if (!Validators.isNullOrEmpty(orderDetail.display_order_id)) {
                            val finalText = """
                                ${orderDetail.display_order_id}
                                
                                """.trimIndent()
                            zonerich!!.Prn_PrintText(
                                finalText,
                                alignment,
                                style,
                                mySize or sizeScale
                            )
                            if (separator)
                                printSeparator()
                        } else {
                            val finalText = """
                                ${orderDetail._id}
                                
                                """.trimIndent()
                            zonerich!!.Prn_PrintText(
                                finalText,
                                alignment,
                                style,
                                mySize or sizeScale
                            )
                            if (separator)
                                printSeparator()
                        }
                    }

                    "no_of_diners" -> {
                        // The diner count prints only for order type 1, as does table_no below.
                        if (orderTypeId == 1) {
                            val finalText = """
                                No of Diner: ${orderDetail.no_guest}
                                
                                """.trimIndent()
                            zonerich!!.Prn_PrintText(
                                finalText,
                                alignment,
                                style,
                                mySize or sizeScale
                            )
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }

                    "table_no" -> {
                        if (orderTypeId == 1) {
                            val finalText = """
                                Table No: ${orderDetail.table_number}
                                
                                """.trimIndent()
                            zonerich!!.Prn_PrintText(
                                finalText,
                                alignment,
                                style,
                                mySize or sizeScale
                            )
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }

                    "order_date" -> {
                        // Date and time share one line when the order_time element is visible. The
                        // date text ends in a space with no newline, and its separator is held
                        // back, so "Time :..." from the order_time element follows on the same
                        // line and ends it. When order_time is hidden, the date line gets the
                        // separator instead.
                        if (!Validators.isNullOrEmpty(dateOfOrder)) {
                            if (structure.order_time?.visibility == true) {
                                zonerich!!.Prn_PrintText(
                                    "Date :" + dateOfOrder + " ",
                                    alignment,
                                    style,
                                    mySize or sizeScale
                                )
                            } else {
                                zonerich!!.Prn_PrintText(
                                    "Date :" + dateOfOrder + " ",
                                    alignment,
                                    style,
                                    mySize or sizeScale
                                )

                                if (separator)
                                    printSeparator()
                            }
                        }
                    }

                    "order_time" -> {
                        if (!Validators.isNullOrEmpty(timeOfOrder)) {
                            zonerich!!.Prn_PrintText(
                                "Time :" + timeOfOrder + "\n",
                                alignment,
                                style,
                                mySize or sizeScale
                            )
                            if (separator)
                                printSeparator()
                        }
                    }

                    "order_comment" -> {
                        if (!Validators.isNullOrEmpty(orderDetail.comment)) {
                            val finalText = """
                                Comment: ${orderDetail.comment}
                                
                                """.trimIndent()
                            zonerich!!.Prn_PrintText(finalText, alignment, style, mySize or sizeScale)
                            if (separator)
                                printSeparator()
                        }
                        // Printed with fixed left alignment, bold and size code 17 (size1),
                        // whatever this element's own style, size and separator are.
                        if (!Validators.isNullOrEmpty(orderDetail.delivery_collection_time_slot)) {
                            val finalText = """
                                Requested Time${orderDetail.delivery_collection_time_slot}
                                
                                """.trimIndent()
                            zonerich!!.Prn_PrintText(finalText,0,2,17)
                        }
                    }
                    "receipt_time" -> {
                        if (!Validators.isNullOrEmpty(receiptDate)) {
                            zonerich!!.Prn_PrintText(
                                "Receipt Date :" + receiptDate + "\n",
                                alignment,
                                style,
                                mySize or sizeScale
                            )
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "order_type" -> {
                        // Order types 0 and 1 print no order type line.
                        if (orderTypeId > 1) {
                            val finalText = """
                                Order Type: ${orderDetail.order_type}
                                
                                """.trimIndent()
                            zonerich!!.Prn_PrintText(finalText, alignment, style, mySize or sizeScale)
                            if (separator)
                                printSeparator()
                        }
                    }

                    "customer_detail" -> {
                        if (!Validators.isNullOrEmpty(orderDetail.customer_name)) {
                            val finalText = """
                            ${orderDetail.customer_name}
                            
                            """.trimIndent()
                            zonerich!!.Prn_PrintText(
                                finalText,
                                alignment,
                                style,
                                mySize or sizeScale
                            )
                        }
                        // Only order type 3 prints a delivery address.
                        val delivery_address = if (orderTypeId == 3) {
                            formatAddress(orderDetail)
                        } else {
                            null
                        }

                        delivery_address?.let {
                            val finalText = """
                                $it
                                
                                """.trimIndent()
                            zonerich!!.Prn_PrintText(
                                finalText,
                                alignment,
                                style,
                                mySize or sizeScale
                            )
                        }
                        // The separator after customer details prints only when the order has a
                        // customer object and the name, mobile or address was non-empty. With no
                        // customer object there is no separator, even if the name printed.
                        orderDetail.customer?.let { it ->
                            if (!Validators.isNullOrEmpty(it.mobile)) {
                                val finalText = """
                                    ${it.mobile}
                                    
                                    """.trimIndent()
                                zonerich!!.Prn_PrintText(
                                    finalText,
                                    alignment,
                                    style,
                                    mySize or sizeScale
                                )
                            }
                            if (!Validators.isNullOrEmpty(orderDetail.customer_name) || !Validators.isNullOrEmpty(
                                    it.mobile
                                ) || !Validators.isNullOrEmpty(delivery_address)
                            ) {
                                if (separator) {
                                    printSeparator()
                                }
                            }
                        }
                    }

                    "serve_by" -> {
                        val servedby = """
                            Served By: ${MyApp.ourInstance.myPreferences.loggedInUser?.username}
                            
                            """.trimIndent()
                        zonerich!!.Prn_PrintText(servedby, alignment, style, mySize or sizeScale)
                        if (separator)
                            printSeparator()
                    }

                    "payment_status" -> {
                        // Exactly zero paid counts as unpaid. Otherwise total and paid are
                        // compared as MyApp.df strings, so they count as equal once they format
                        // alike. Any other positive amount, under or over the total, counts as
                        // partial. The three title keys must be in settingMap, or the !! throws
                        // and the ticket stops here. The separator prints whichever status
                        // applied.
                        if (orderDetail.total_paid == 0F) {
                            val unPaid =
                                settingMap["unpaid_payment_title"]!!.uppercase(Locale.getDefault())
                            val finalText = """
                            $unPaid
                            
                            """.trimIndent()
                            zonerich!!.Prn_PrintText(finalText, alignment, style, mySize or sizeScale)
                        } else if (MyApp.df.format(orderDetail.total) == MyApp.df.format(
                                orderDetail.total_paid
                            )
                        ) {
                            val paid =
                                settingMap["paid_payment_title"]!!.uppercase(Locale.getDefault())
                            val finalText = """
                            $paid
                            
                            """.trimIndent()
                            zonerich!!.Prn_PrintText(finalText, alignment, style, mySize or sizeScale)

                        } else if (orderDetail.total_paid > 0) {
                            val partiallyPaid =
                                settingMap["partial_payment_title"]!!.uppercase(Locale.getDefault())
                            val finalText = """
                            $partiallyPaid
                            
                            """.trimIndent()
                            zonerich!!.Prn_PrintText(finalText, alignment, style, mySize or sizeScale)
                        }
                        if (separator) {
                            printSeparator()
                        }
                    }

                    "payment_detail" -> {
                        // A null payment list skips the element entirely, separator included, and
                        // an empty list prints nothing. structure.payment_detail must be non-null
                        // once payments exist.
                        if (orderDetail.order_payments == null) continue@default
                        if (orderDetail.order_payments?.size!! > 0) {
                            if (key == "payment_detail_header") {
                                zonerich!!.Prn_PrintText(
                                    "Payment Details: " + "\n",
                                    alignment,
                                    style,
                                    mySize or sizeScale
                                )
                            }
                            if (structure.payment_detail!!.visibility) {
                                if (key == "payment_detail") {
                                    zonerich!!.Prn_PrintText(
                                        "Payment Details: " + "\n",
                                        alignment,
                                        style,
                                        mySize or sizeScale
                                    )
                                    orderDetail.order_payments?.forEach {
                                        // component6 and component15 are picked by field position
                                        // in the payment class. Reordering its constructor
                                        // parameters changes which values print here.
                                        var paymentDetail = it.component6()
                                        val payment = it.component15()
                                        // Only "cash" and "Voucher" (any case) are told apart.
                                        // Every other type prints with the card_payment_type
                                        // title.
                                        paymentDetail =
                                            if (paymentDetail.equals("cash", ignoreCase = true)) {
                                                settingMap["cash_payment_type"] + " " + "Payment" + " : " + MyApp.df.format(payment) + "\n"
                                            } else if (paymentDetail.equals(
                                                    "Voucher",
                                                    ignoreCase = true
                                                )
                                            ) {

                                                "Paid Via Voucher" + ": " + MyApp.df.format(
                                                    payment
                                                ) + "\n"
                                            } else {
                                                settingMap["card_payment_type"] + " " + "Payment" + " : " + MyApp.df.format(
                                                    payment
                                                ) + "\n"
                                            }
                                        zonerich!!.Prn_PrintText(
                                            paymentDetail,
                                            alignment,
                                            style,
                                            mySize or sizeScale
                                        )
                                    }
                                }
                            }

                            if (separator)
                                printSeparator()
                        }

                    }

                    "items" -> {

                        var finalText = ""
                        Log.e("priceInItems", "priceInItems $price")

                        var preBlockId: String? = null
                        var isItemMisc = false
                        // Counts items so the all_separator line goes between items only. With 3
                        // items it prints after the first and second, not after the last.
                        var i = 0
                        for (item in orderDetail.order_items!!) {
                            i++
                            var quantity: String
                            // Kitchen copy prefers the short name when one is set.
                            val edtsize = if (kitchenCopy && !Validators.isNullOrEmpty(item.product_short_name)) {
                                item.product_short_name
                            }else{
                                item.product_name
                            }
                            if (!kitchenCopy) {
                                quantity = item.quantity.toString()
                            } else {
                                // Kitchen copy prints the quantity sent to kitchen when it is
                                // non-zero, else the full quantity.
                                quantity = if (item.sent_to_kitchen_quantity_for_local_use == 0) {
                                    item.quantity.toString()
                                } else {
                                    item.sent_to_kitchen_quantity_for_local_use.toString()
                                }
                            }
                            // Quantity suffixes: "2" becomes "2x ", "12" becomes "12x", "123"
                            // becomes "123x " and "1234" becomes "1234x". Five or more digits get
                            // no suffix.
                            if (quantity.length <= 1) {

                                quantity += "x "
                            } else if (quantity.length <= 2) {
                                quantity += "x"
                            } else if (quantity.length <= 3) {
                                quantity += "x "
                            } else if (quantity.length <= 4) {
                                quantity += "x"
                            }
                            var final_text1 = ""

                            // The pad width follows the formatted total's length even when price
                            // is off and the total is not shown. 3 characters give width 40, 4 to
                            // 8 give 39, and anything else gives 38.
                            val totalLength = formatter.format(item.total).length
                            var myTotal = if (price) formatter.format(item.total) else ""
                            var str_total = if (price) toNonNullString(myTotal) else ""
                            // Size1 and unset sizes go through calculateNumberOfLines; larger
                            // sizes print one padded line.
                            if(mySize == 16 || mySize == 0) {

                                    final_text1 = calculateNumberOfLines(
                                        edtsize!!,
                                        myTotal,
                                        mySize,
                                        quantity
                                    )
                            }else {
                                if (totalLength == 3) {
                                    val paddingSize = 40
                                    val paddedProductNameStr = quantity + edtsize
                                    final_text1 =
                                        getProductNameWithPad(paddedProductNameStr, str_total, paddingSize)
                                } else if (totalLength >= 4 && totalLength < 9) {
                                    val paddingSize = 39
                                    val paddedProductNameStr = quantity + edtsize
                                    final_text1 =
                                        getProductNameWithPad(paddedProductNameStr, str_total, paddingSize)
                                } else {
                                    val paddingSize = 38
                                    val paddedProductNameStr = quantity + edtsize
                                    final_text1 =
                                        getProductNameWithPad(paddedProductNameStr, str_total, paddingSize)
                                }
                            }
                            // Block dividers apply only when all_separator is off. A change of
                            // block_id from the previous item (case ignored) prints a dashed line.
                            // It always prints on the kitchen copy, and on the customer copy only
                            // when print_block_bill is "yes".
                            if (!all_separator) {
                                if (preBlockId != null) {
                                    if (!preBlockId.equals(item.block_id, ignoreCase = true)) {
                                        if (!kitchenCopy) {
                                            if (printBlockBill != null) {
                                                if (printBlockBill!!.value?.equals(
                                                        "yes",
                                                        ignoreCase = true
                                                    ) == true
                                                ) {
                                                    val finalText =
                                                        "----------------------------------\n"
                                                    zonerich!!.Prn_PrintText(
                                                        finalText,
                                                        1,
                                                        0,
                                                        0
                                                    )
                                                }
                                            }
                                        } else {
                                            val finalText =
                                                "----------------------------------\n"
                                            zonerich!!.Prn_PrintText(
                                                finalText,
                                                1,
                                                0,
                                                0
                                            )
                                        }
                                    }
                                } else {
                                    // Reached for the first item, or after an item with no
                                    // block_id. Only a kitchen copy moving from a misc item to a
                                    // non-misc one prints a divider here. For the first item
                                    // isItemMisc is still false, so nothing prints.
                                    if (isItemMisc && !item.misc && kitchenCopy) {
                                        val finalText =
                                            "----------------------------------\n"
                                        zonerich!!.Prn_PrintText(
                                            finalText,
                                            1,
                                            0,
                                            0
                                        )
                                    }
                                }

                            }
                            finalText = """
                            $final_text1
                            
                            """.trimIndent()
                            zonerich!!.Prn_PrintText(finalText, alignment, style, mySize or sizeScale)
                            if (!Validators.isNullOrEmpty(item.special_instruction)) {
                                // On this single line, trimIndent treats the two leading spaces as
                                // indent and removes them. No newline is added after the
                                // instruction.
                                val specialInstruction = ("  Instruction: " + item.special_instruction).trimIndent()
                                zonerich!!.Prn_PrintText(
                                    specialInstruction,
                                    0,
                                    2, 0
                                )
                            }
                            // Addon printing
                            if (item.order_item_addons!!.isNotEmpty()) {
                                // items_subaddon must be non-null whenever an item has addons. Its
                                // style, size and alignment apply to every addon line of the item.
                                val sub_style = when (structure.items_subaddon!!.style) {
                                    "underline" -> 4
                                    "bold" -> 2
                                    "reverse" -> 8
                                    else -> {
                                        0
                                    }
                                }
                                val sub_size: Int
                                val sub_scale: Int
                                when (structure.items_subaddon!!.size) {
                                    "size1" -> {
                                        sub_size = 16
                                        sub_scale = 1
                                    }
                                    "size2" -> {
                                        sub_size = 32
                                        sub_scale = 2
                                    }
                                    "size3" -> {
                                        sub_size = 48
                                        sub_scale = 3
                                    }
                                    else -> {
                                        sub_size = 0
                                        sub_scale = 0
                                    }
                                }
                                val sub_alignment = when (structure.items_subaddon!!.alignment) {
                                    "center" -> 1
                                    "right" -> 2
                                    else -> {
                                        0
                                    }
                                }
                                if (structure.items_subaddon!!.visibility) {
                                    zonerich!!.Prn_PrintText(
                                        "Choose Your Base:\n",

                                        sub_alignment,
                                        sub_style,
                                        sub_size or sub_scale,
                                    )
                                }
                                item.order_item_addons!!.forEach { addon ->
                                    val addonList: List<Addon>? =
                                        MyApp.ourInstance.appDatabase.addonDao().list(addon.addon_id)
                                    // Addons that have their own sub addons are skipped unless sub addons are enabled
                                    if (!(addonList?.isNotEmpty() == true && !MyApp.ourInstance.subAddonStatus)){
                                        // Size2 and size3 addons print one padded line; size1 and
                                        // unset sizes go through calculateNumberOfLines.
                                        if (sub_size != 0 && sub_size != 16)
                                        {
                                            // An addon line shows its price only on the customer
                                            // copy, and only when both its price and total are
                                            // above zero.
                                            val final_addonsname = if (!kitchenCopy && (addon.price > 0 && addon.total > 0)) {

                                                // price_count is the length of the item's total, not
                                                // the addon's. The left padding and the pad width
                                                // (40, 39 or 38) therefore follow the same choice as
                                                // the item line.
                                                val price_count = formatter.format(item.total).length

                                                if (price_count in 3..7) {
                                                    if (price_count == 4) {
                                                        myTotal = "    " + formatter.format(addon.total)
                                                    }
                                                    if (price_count == 5) {
                                                        myTotal = "   " + formatter.format(addon.total)
                                                    }
                                                    if (price_count == 6) {
                                                        myTotal = "  " + formatter.format(addon.total)
                                                    }
                                                    if (price_count == 7) {
                                                        myTotal = " " + formatter.format(addon.total)
                                                    }
                                                } else {
                                                    myTotal = formatter.format(addon.total)
                                                }

                                                val addonname = addon.addon_name
                                                var price_addon = ""
                                                var str_price = "" + addon.quantity
                                                if (!kitchenCopy) {
                                                    price_addon = toNonNullString(myTotal)
                                                }
                                                // Quantity prefix: 2 gives "- 2x " and 1234 gives "-
                                                // 1234x".
                                                if (str_price.length <= 1) {
                                                    str_price = "- $str_price" + "x "
                                                } else if (str_price.length <= 2) {
                                                    str_price = "- $str_price" + "x "
                                                } else if (str_price.length <= 3) {
                                                    str_price = "- $str_price" + "x "
                                                } else if (str_price.length <= 4) {
                                                    str_price = "- $str_price" + "x"
                                                }
                                                val final_addonname = if (kitchenCopy) {
                                                    str_price + addonname
                                                } else {
                                                    if (price_count == 3) {
                                                        val paddingSize = 40
                                                        val paddedProductNameStr = str_price + addonname
                                                        getProductNameWithPad(paddedProductNameStr, price_addon, paddingSize)
                                                    } else if (price_count >= 4 && price_count < 9) {
                                                        val paddingSize = 39
                                                        val paddedProductNameStr = str_price + addonname
                                                        getProductNameWithPad(paddedProductNameStr, price_addon, paddingSize)
                                                    } else {

                                                        val paddingSize = 38
                                                        val paddedProductNameStr = str_price + addonname
                                                        getProductNameWithPad(paddedProductNameStr, price_addon, paddingSize)
                                                    }
                                                }
                                                final_addonname
                                            } else if (addon.quantity > 1) {
                                                val final_addonname =
                                                    ("- " + addon.quantity.toString() + "x " + addon.addon_name + " ").trimIndent()
                                                final_addonname

                                            } else {

                                                // A parent addon with sub addons prints only its
                                                // name, and trimIndent removes the two leading
                                                // spaces.
                                                val addonname1 =
                                                    if (addonList?.isNotEmpty() == true && MyApp.ourInstance.subAddonStatus) {
                                                        ("  " + addon.addon_name).trimIndent()
                                                    } else {
                                                        ("- " + "1" + "x" + " " + addon.addon_name + " ").trimIndent()
                                                    }
                                                addonname1
                                            }
                                            zonerich!!.Prn_PrintText(
                                                final_addonsname,
                                                sub_alignment,
                                                sub_style,
                                                sub_size or sub_scale
                                            )
                                        }else{
                                            val final_addonsname = if (!kitchenCopy && (addon.price > 0 && addon.total > 0)) {
                                                val addonname = toNonNullString(addon.addon_name)
                                                val price_addon = formatter.format(addon.total)

                                                var str_text: String? = null

                                                if (addon.quantity > 1) {
                                                    // Both prefixes are six characters, "  - 2x" and "
                                                    // -   ". For single-digit quantities, addon names
                                                    // start in the same column with or without a
                                                    // quantity above one.
                                                    str_text = "  -" + " " + addon.quantity + "x"

                                                } else {
                                                    str_text = "  -" + "   "

                                                }
                                                val final_addonname = calculateNumberOfLines(addonname, price_addon, sub_size, str_text)
                                                final_addonname

                                            } else if (addon.quantity > 1) {
                                                val str_price = "  - " + addon.quantity.toString() + "x"
                                                val addonname = addon.addon_name ?: ""
                                                val price_addon = ""

                                                val final_addonname = calculateNumberOfLines(addonname, price_addon, sub_size, str_price)
                                                final_addonname

                                            } else {

                                                val addonname1 =
                                                    if (addonList?.isNotEmpty() == true && MyApp.ourInstance.subAddonStatus) {
                                                        // Parent addons with sub addons get no dash or
                                                        // quantity prefix.
                                                        calculateNumberOfLines(toNonNullString(addon.addon_name), "", sub_size, "")
                                                    } else {
                                                        val price_addon = ""

                                                        val addonname = toNonNullString(addon.addon_name)
                                                        val final_addonname = calculateNumberOfLines(addonname, price_addon, sub_size, "  -   ")
                                                        final_addonname
                                                    }
                                                addonname1
                                            }
                                            val addonsName = """
                                            $final_addonsname
                                            
                                            """.trimIndent()
                                            zonerich!!.Prn_PrintText(addonsName, sub_alignment, sub_style, sub_size or sub_scale)
                                        }
                                    }
                                }
                            }
                            // Ingredient printing
                            item.order_item_ingredients!!.forEach { ingredient ->
                                var ingredientName = ingredient.ingredient_name
                                // If both with and without are set, the prefixes stack: quantity 2
                                // gives "  No   2 Extra " before the name.
                                if (ingredient.with) {
                                    ingredientName = "  ${ingredient.quantity} Extra " + ingredientName
                                }
                                if (ingredient.without) {
                                    ingredientName = "  No " + ingredientName
                                }
                                // Ingredients always print left aligned, bold and at default size,
                                // whatever the item's layout.
                                zonerich!!.Prn_PrintText(
                                    ingredientName + "\n",
                                    0,
                                    2, 0
                                )
                            }
                            // Remembered for the next item's divider checks.
                            isItemMisc = item.misc
                            preBlockId = item.block_id
                            // i is already counted for this item, so size > i holds for every item
                            // but the last.
                            if (all_separator && orderDetail.order_items!!.size > i) {
                                zonerich!!.Prn_PrintText(
                                    "------------------------------------------------\n",
                                    0,
                                    0,
                                    0
                                )
                            }
                        }
                        if (separator)
                            printSeparator()

                    }

                    "footer" -> {
                            if (!Validators.isNullOrEmpty(footerA)) {
                                val footer = """
                                    $footerA
                                    
                                    """.trimIndent()
                                zonerich!!.Prn_PrintText(
                                    footer, alignment, style, mySize or sizeScale
                                )
                            }
                            if (!Validators.isNullOrEmpty(footerB)) {
                                val footerb = """
                                    $footerB
                                    
                                    """.trimIndent()
                                zonerich!!.Prn_PrintText(
                                    footerb, alignment, style, mySize or sizeScale
                                )
                            }
                            if (separator)
                                printSeparator()
                    }

                    else -> {

                    }
                }
            }
            // Default size for the bottom customer name; size1 keeps 16, giving code 17.
            var mySize_item = 16

            if (printTotalInPrint) {
                // Fallback comment, printed after all elements when the layout has no
                // order_comment element and printTotalInPrint is set. It uses size code 17 on the
                // kitchen copy and default size on the customer copy.
                if (structure.order_comment == null) {
                    if (!Validators.isNullOrEmpty(orderDetail.comment)) {
                        if (kitchenCopy) {
                            val commentText = """
                                Comment: ${orderDetail.comment}
                                
                                """.trimIndent()
                            zonerich!!.Prn_PrintText(commentText, 0, 0, 17)
                        } else {
                            val commentText = """
                                Comment: ${orderDetail.comment}
                                
                                """.trimIndent()
                            zonerich!!.Prn_PrintText(commentText, 0, 0, 0)

                        }
                        zonerich!!.Prn_PrintText(
                            "------------------------------------------------\n",
                            0,
                            0,
                            0
                        )
                    }
                }
            }


            // The kitchen copy repeats the customer name at the bottom, for order types "2" and
            // "5" only, compared as strings.
            if (structure.header_customer_name?.visibility == true && kitchenCopy) {
                val style = when (structure.header_customer_name!!.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> {
                        0
                    }
                }
                val sizeScale: Int
                when (structure.header_customer_name!!.size) {
                    "size1" -> {
                        sizeScale = 1
                    }
                    "size2" -> {
                        mySize_item = 32
                        sizeScale = 2
                    }
                    "size3" -> {
                        mySize_item = 48
                        sizeScale = 3
                    }
                    else -> {
                        mySize_item = 0
                        sizeScale = 0
                    }
                }
                val alignment = when (structure.header_customer_name!!.alignment) {
                    "center" -> 1
                    "right" -> 2
                    else -> {
                        0
                    }
                }
                if (orderDetail.order_type_id == "2" || orderDetail.order_type_id == "5") {
                    val customerDetailsName = """
                            ${orderDetail.customer_name}
                            
                            """.trimIndent()
                    zonerich!!.Prn_PrintText(
                        customerDetailsName,
                        alignment,
                        style,
                        mySize_item or sizeScale
                    )
                }
            }
            zonerich!!.Prn_PrintText(
                "\n",
                1,
                0,
                0
            )

            zonerich!!.Prn_LineFeed(3)
            // myPreferences must be non-null. setPrint runs only after every element printed
            // without an exception, and before the cut.
            setPrint(myPreferences!!, true)
            zonerich!!.Prn_CutPaper()
            zonerich!!.Prn_Disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("PRINT::", Log.getStackTraceString(e))
            println(e)
        }
    }

}
