package com.garrotra.mobilepos.printer

import android.graphics.Bitmap
import android.util.Log
import com.garrotra.mobilepos.data.model.OrderDetail
import com.garrotra.mobilepos.model.PrintSetting
import com.garrotra.mobilepos.model.PrintStyle
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.toNonNullString
import com.zqprintersdk.ZQPrinterSDK
import java.text.DecimalFormat
import java.util.concurrent.Callable

/**
 * Drives a ZQPrinterSDK printer. Printing assumes a connection is already open, because each print
 * ends by disconnecting. formatter is lateinit and must be assigned before printOrderFoodHub runs.
 */
class ZoneRichPrinter {
    private var zonerich: ZQPrinterSDK? = ZQPrinterSDK()
    private lateinit var formatter: DecimalFormat

    /**
     * Prints an online order following the configured layout, then cuts the paper. A kitchen copy is
     * printed again, after reconnecting, while onlineOrderPrintCount is above one.
     */
    fun printOrderFoodHub(listPrintStructure: ArrayList<PrintStyle>, printSettings: List<PrintSetting>?, tiffintomLogo: Bitmap?, businessLogo: Bitmap?, orderDetail: OrderDetail, kitchenCopy: Boolean, myPreferences: MyPreferences?, orderTiffinTomLogo: Boolean, onlineOrderPrintCount: String, defaultIp: String?, nextMethod: Callable<Void?>) {

        // Maps the order type to 0 when empty, 1 for delivery, 2 for pickup and -1 for anything
        // else. Later sections rely on these values: the address prints only for 1, the order date
        // only for values above 0, and "Requested for" for everything except -1.
        val orderType = if (Validators.isNullOrEmpty(orderDetail.order_type)) 0 else if (orderDetail.order_type.equals("delivery", ignoreCase = true)) 1 else if (orderDetail.order_type.equals("pickup", ignoreCase = true)) 2 else -1
        var separator: Boolean
        var all_separator: Boolean
        var price: Boolean
        var font = 0
        var align = 0
        // This runs before the try block, so an unassigned formatter throws to the caller instead
        // of reaching the handler below.
        formatter.applyPattern("0.00")

        try {
            // When orderTiffinTomLogo is false, the tiffintomLogo bitmap is printed; when it is
            // true, the business logo is printed. Both are centred.
            if (!orderTiffinTomLogo) {
                if (tiffintomLogo != null) {
                    LogUtils.e("PRINT::", "Marketplace Logo printing")
                    zonerich!!.Prn_SetAlignment(1)
                    zonerich!!.Prn_PrintBitmap(tiffintomLogo, 0)
                    zonerich!!.Prn_PrintText("\n", 0, 0, 0)
                } else LogUtils.e("PRINT::", "Marketplace Logo null")
            } else {
                if (businessLogo != null) {
                    LogUtils.e("PRINT::", "Marketplace Logo printing")
                    zonerich!!.Prn_SetAlignment(1)
                    zonerich!!.Prn_PrintBitmap(businessLogo, 0)
                    zonerich!!.Prn_PrintText("\n", 0, 0, 0)
                } else LogUtils.e("PRINT::", "Marketplace Logo null")
            }

            // The list order sets the order of sections on the receipt. Keys that match no branch
            // print nothing.
            for (g in listPrintStructure.indices) {
                val findKey: String = listPrintStructure.get(g).key.toNonNullString()
                Log.e("listPrintStructure", "listPrintStructure " + listPrintStructure.get(g).style + " size " + listPrintStructure.get(g).toString())
                // Character size: fontSize is the width (0, 16, 32, 48) and fontScale the height step (0 to 3)
                var fontSize = 0
                var fontScale = 0
                // Text style bits: bold 2, underline 4, reverse 8
                font = 0
                if (listPrintStructure.get(g).style != null) {
                    when (listPrintStructure.get(g).style) {
                        "bold" -> {
                            font = 2
                        }
                        "underline" -> {
                            font = 4
                        }
                        "reverse" -> {
                            font = 8
                        }
                    }
                }

                if (listPrintStructure.get(g).size != null) {
                    when (listPrintStructure.get(g).size) {
                        "size1" -> {
                            fontSize = 16
                            fontScale = 1
                        }
                        "size2" -> {
                            fontSize = 32
                            fontScale = 2
                        }
                        "size3" -> {
                            fontSize = 48
                            fontScale = 3
                        }
                    }
                }
                // Alignment codes: 0 for left, which is the default, 1 for center and 2 for right.
                align = 0
                if (listPrintStructure.get(g).alignment == "center") {
                    align = 1
                } else if (listPrintStructure.get(g).alignment == "right") {
                    align = 2
                }

                separator = listPrintStructure.get(g).separator
                all_separator = listPrintStructure.get(g).all_separator
                price = listPrintStructure.get(g).price
                when (findKey) {
                    "online_grand_total" -> {
                        // Each surcharge with an amount above zero prints on its own line, before
                        // the total.
                        if (orderDetail.surcharges != null && orderDetail.surcharges.isNotEmpty()) {
                            for (surChargesModel in orderDetail.surcharges) {
                                if (surChargesModel.surcharge_amount > 0) {
                                    // The size argument combines width and height, e.g. size2
                                    // gives 32 or 2 = 34, and size0 gives 0.
                                    zonerich!!.Prn_PrintText(formatTotal(fontSize, surChargesModel.surcharge_name + ": ", surChargesModel.surcharge_amount) + "\n", align, font, fontSize or fontScale)
                                }
                            }
                        }

                        zonerich!!.Prn_PrintText(formatTotal(fontSize, "Total: ", orderDetail.order_grand_total) + "\n", align, font, fontSize or fontScale)

                        if (separator) printSeparator()
                    }
                    "online_order_no" -> {
                        // trimIndent drops the blank first and last lines and the indent, so this
                        // prints "ORDER NO:<number>" followed by a single newline. The other
                        // multi-line literals below work the same way.
                        zonerich!!.Prn_PrintText("\n                            ORDER NO:${orderDetail.order_number}\n                            \n                            ".trimIndent(),
                            align,
                            font,
                            fontSize or fontScale)

                        if (separator) printSeparator()
                    }
                    "online_title" -> {
                        val currentDate: String = CommonFunctions.getCurrentTimeFormatted("dd-MM-yyyy")
                        val order_date: String = CommonFunctions.formatUnknownDateTime(orderDetail.created, PHP_DATE_TIME_FORMAT_ZULU, "dd-MM-yyyy")
                        // Both dates are formatted as dd-MM-yyyy, so only the calendar day is
                        // compared, not the time.
                        if (!currentDate.equals(order_date, ignoreCase = true)) {
                            zonerich!!.Prn_PrintText("This order is not for today" + "\n", align, font, fontSize or fontScale)
                        }
                        if (separator) printSeparator()
                    }
                    "online_site" -> {
                        zonerich!!.Prn_PrintText("marketplace.example sent you order" + "\n", align, font, fontSize or fontScale)
                    }
                    "online_service_charge" -> {
                        // Prints only when the charge is above zero and the status is not "no" in
                        // any letter case. Any other status, including a missing one, lets it
                        // print.
                        if (orderDetail.service_charge > 0 && !"no".equals(orderDetail.service_charge_status, ignoreCase = true)) {
                            zonerich!!.Prn_PrintText(formatTotal(fontSize, "Service Charge:", orderDetail.service_charge) + "\n", align, font, fontSize or fontScale)
                            if (separator) printSeparator()
                        }
                    }

                    "online_receipt_time" -> {
                        zonerich!!.Prn_PrintText("Receipt Time:" + "\n", align, font, fontSize or fontScale)
                        zonerich!!.Prn_PrintText("${CommonFunctions.getCurrentTimeFormatted(
                            "dd/MM/yyyy hh:mm a"
                        )}\n", align, font, fontSize or fontScale)
                        if (separator) printSeparator()
                    }
                    "online_sub_total" -> {
                        zonerich!!.Prn_PrintText(formatTotal(fontSize, "SubTotal:", orderDetail.order_sub_total) + "\n", align, font, fontSize or fontScale)
                        if (separator) printSeparator()
                    }
                    "online_delivery_charge" -> {
                        if (orderDetail.delivery_charge > 0) {
                            zonerich!!.Prn_PrintText(formatTotal(fontSize, "Delivery Charge:", orderDetail.delivery_charge) + "\n", align, font, fontSize or fontScale)
                            if (separator) printSeparator()
                        }
                    }
                    "online_offer" -> {
                        if (orderDetail.offer_amount > 0) {
                            zonerich!!.Prn_PrintText(formatTotal(fontSize, "Offer:", orderDetail.offer_amount) + "\n", align, font, fontSize or fontScale)
                            if (separator) printSeparator()
                        }
                    }
                    "online_driver_tip" -> {
                        if (orderDetail.driver_tip > 0) {
                            zonerich!!.Prn_PrintText(formatTotal(fontSize, "Driver Tip:", orderDetail.driver_tip) + "\n", align, font, fontSize or fontScale)
                            if (separator) printSeparator()
                        }
                    }
                    "online_order_type" -> {
                        zonerich!!.Prn_PrintText(CommonFunctions.getOnlineOrderType(orderType) + "\n", align, font, fontSize or fontScale)
                        if (separator) printSeparator()
                    }
                    "online_delivery_address" -> {

                        // The address is printed only for delivery orders, and a newline is
                        // appended to it.
                        if (orderType == 1) {
                            val address = orderDetail.address + "\n"
                            val separatedOrder = address.split("[\\\\s,]+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            val addressLines = StringBuilder()
                            for (part in separatedOrder) {
                                addressLines.append(part).append("\n")
                            }
                            if (!Validators.isNullOrEmpty(address)) {
                                zonerich!!.Prn_PrintText("$address", align, font, fontSize or fontScale)
                                if (separator) printSeparator()
                            }
                        }
                    }
                    "online_items" -> {
                        var block: String? = null
                        var count = 0
                        for (viewCart in orderDetail.cart_view) {
                            count++
                            if (block == null) {
                                block = viewCart.print_block_id
                            }
                            // A new print block starts: divide it from the previous one
                            if (block != null && viewCart.print_block_id != null && block != viewCart.print_block_id) {
                                block = viewCart.print_block_id
                                orderDetail.cart_view.size
                                // The divider is 48 dashes, which is one full line at normal
                                // width. It is always printed left-aligned in plain style,
                                // whatever the entry's settings.
                                zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)
                            }
                            // Kitchen copies use short_name when one is set, and fall back to
                            // menu_name otherwise.
                            val menuName: String = if (kitchenCopy && !Validators.isNullOrEmpty(viewCart.short_name)) viewCart.short_name else viewCart.menu_name
                            var quantity = "${viewCart.quantity}"
                            // Pads the quantity so that names line up: 3 becomes " 3x ", 12
                            // becomes "12x ", 123 becomes "123x " and 1234 becomes "1234x".
                            if (quantity.length <= 1) quantity = " ${quantity}x "
                            else if (quantity.length <= 2) quantity = "${quantity}x "
                            else if (quantity.length <= 3) quantity = "${quantity}x "
                            else if (quantity.length <= 4) quantity = "${quantity}x"

                            var finalPrice = ""
                            finalPrice = if (price) {
                                formatter.format(viewCart.total_price)
                            } else {
                                ""
                            }

                            var newMenuName: String
                            // Word wrapping is done only for widths 0 and 16. The larger sizes are
                            // passed to getProductNameWithPad with a width of 35.
                            if (fontSize == 0 || fontSize == 16) {
                                // Wrap the name word by word; the price goes at the end of the first line
                                val menuNameWords = Regex(" ").split(menuName, 0).dropLastWhile { it.isEmpty() }
                                var index = 0
                                // The price is preceded by two spaces, e.g. "  12.50". When price
                                // is off, this leaves just the two spaces.
                                finalPrice = "  " + finalPrice.trim { it <= ' ' }
                                // Characters per line: 48 at normal width, and 24 at width 16.
                                val wordsLength = if (fontSize == 0) 48 else 24
                                var text = quantity
                                var second = 1
                                for (str in menuNameWords) {
                                    index++
                                    Log.e("finalPrice", "secondLine $text string to apend $menuName")
                                    // Line n ends at n * wordsLength characters of text. When the
                                    // next word would pass that limit, the current line is padded
                                    // and closed, and the next line is indented by the quantity's
                                    // length so it sits under the name.
                                    if (text.length < second * wordsLength) {
                                        if (("$text $str$finalPrice").length > second * wordsLength) {
                                            val needToAppend = second * wordsLength - text.length
                                            // On the first line, the gap is filled so that the
                                            // price ends at column wordsLength. For example, with
                                            // a limit of 48, text of 30 characters and "  12.50"
                                            // (7 characters), 48 - 30 = 18 and 18 - 7 = 11 spaces
                                            // are added.
                                            if (second == 1) {
                                                val remain = needToAppend - finalPrice.length
                                                for (i in 0 until remain) {
                                                    text = text + " "
                                                }
                                                text = text + finalPrice
                                            }
                                            else for (i in 0 until needToAppend) {
                                                text = text + " "
                                            }
                                            ++second
                                            text = "\n                                            $text\n                                            \n                                            ".trimIndent()
                                            for (i in 0 until quantity.length) {
                                                text = text + " "
                                            }
                                        }
                                    } else {
                                        ++second
                                        text = "\n                                        $text\n                                        \n                                        ".trimIndent()
                                        for (i in 0 until quantity.length) {
                                            text = text + " "
                                        }
                                    }
                                    text = text + " $str"
                                    // If the whole name fits on the first line, the price is
                                    // right-aligned after the last word. For example, " 2x Burger"
                                    // (10 characters) with "  5.00" (6 characters) gets 48 - 10 -
                                    // 6 = 32 spaces.
                                    if (menuNameWords.size == index && second == 1) {
                                        if (text.length < second * wordsLength && second == 1) {
                                            val needToAppend = second * wordsLength - text.length - finalPrice.length
                                            for (iFood in 0 until needToAppend) {
                                                text = text + " "
                                            }
                                            text = text + finalPrice
                                        }
                                    }
                                }
                                newMenuName = text
                            }
                            else newMenuName = getProductNameWithPad(menuName, finalPrice, 35)
                            if (!kitchenCopy) {
                                zonerich!!.Prn_PrintText(newMenuName, align, font, fontSize or fontScale)
                            }
                            else {
                                zonerich!!.Prn_PrintText("$newMenuName", align, font, fontSize or fontScale)
                            }
                            // subaddons_name is a comma-separated list, and each entry prints on
                            // its own " - " line. Kitchen copies pad to 20 instead of 35.
                            if (!Validators.isNullOrEmpty(viewCart.subaddons_name)) {
                                try {
                                    val stringArray = viewCart.subaddons_name.toNonNullString().split(",").toTypedArray()
                                    for (finalSubOption in stringArray) {
                                        if (!kitchenCopy) {
                                            zonerich!!.Prn_PrintText(getSubaddonWithPad(" - $finalSubOption", 35)
                                                , align, font, fontSize or fontScale)
                                        } else {
                                            zonerich!!.Prn_PrintText(getSubaddonWithPad(" - $finalSubOption", 20)
                                                , align, font, fontSize or fontScale)
                                        }
                                    }
                                } catch (e: Exception) {
                                    Log.e("Addon_Error", (e.message)!!)
                                }
                            }
                            // Dividers go between items but not after the last one, since the
                            // divider is skipped once count reaches the cart size.
                            if (all_separator && orderDetail.cart_view.size > count) {
                                zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)
                            }
                        }
                        if (separator) printSeparator()
                    }
                    "online_loyalty" -> {
                        if (orderDetail.reward_offer > 0) {
                            zonerich!!.Prn_PrintText(formatTotal(fontSize, "Loyalty Point Discount:", orderDetail.reward_offer) + "\n", align, font, fontSize or fontScale)
                            if (separator) printSeparator()
                        }
                    }
                    "online_comment" -> {
                        if (!Validators.isNullOrEmpty(orderDetail.order_description)) {
                            zonerich!!.Prn_PrintText("\n                                Comments: ${orderDetail.order_description}\n                                \n                                ".trimIndent(), align, font, fontSize or fontScale)
                            if (separator) printSeparator()
                        }
                    }
                    "online_payment_status" -> {
                        // Only "np", in any letter case, prints UNPAID. Every other value prints
                        // PAID.
                        val paidString = if (orderDetail.payment_status.equals("np", ignoreCase = true)) "UNPAID" else "PAID"
                        zonerich!!.Prn_PrintText("\n                            $paidString\n                            \n                            ".trimIndent(), align, font, fontSize or fontScale)
                        if (separator) printSeparator()
                    }
                    "online_customer_details" -> {
                        zonerich!!.Prn_PrintText("\n                            ${orderDetail.customer_name}\n                            \n                            ".trimIndent(), align, font, fontSize or fontScale)
                        if (!Validators.isNullOrEmpty(orderDetail.customer_phone)) {
                            zonerich!!.Prn_PrintText("\n                                ${orderDetail.customer_phone}\n                                \n                                ".trimIndent(), align, font, fontSize or fontScale)
                        }

                        if (separator) printSeparator()
                    }

                    "online_footer" -> {
                        zonerich!!.Prn_PrintText("Thanks!\n", align, font, fontSize or fontScale)
                        if (separator) printSeparator()
                    }
                    "online_order_date" -> {
                        if (orderType > 0) {
                            // "now", in any letter case, prints ASAP. Otherwise the delivery time
                            // is printed, followed by the date converted from yyyy-MM-dd to
                            // dd-MM-yyyy.
                            if (orderDetail.assoonas.equals("now", ignoreCase = true)) {
                                zonerich!!.Prn_PrintText("ASAP\n", align, font, fontSize or fontScale)

                            } else {
                                zonerich!!.Prn_PrintText(orderDetail.delivery_time + " " + CommonFunctions.formatUnknownDateTime(
                                    orderDetail.delivery_date, "yyyy-MM-dd", "dd-MM-yyyy"
                                ) + "\n", align, font, fontSize or fontScale)

                            }
                            if (separator) printSeparator()
                        }
                    }
                    "online_requested_for" -> if (orderType >= 0) {
                        zonerich!!.Prn_PrintText("Requested for:" + "\n", align, font, fontSize or fontScale)
                        if (orderDetail.assoonas.equals("now", ignoreCase = true)) {
                            zonerich!!.Prn_PrintText("ASAP" + "\n", align, font, fontSize or fontScale)
                            // This dashed line is printed for ASAP even when separator is off.
                            zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)
                        } else {
                            zonerich!!.Prn_PrintText(orderDetail.delivery_time + " " + CommonFunctions.formatUnknownDateTime(orderDetail.delivery_date, "yyyy-MM-dd", "dd-MM-yyyy") + "\n", align, font, fontSize or fontScale)

                        }
                        // "Confirmed for" appears only on accepted orders that have a preparation
                        // value.
                        if (orderDetail.status.equals("accepted", ignoreCase = true) && !Validators.isNullOrEmpty(orderDetail.preparation)) {
                            zonerich!!.Prn_PrintText("Confirmed for:" + "\n", align, font, fontSize or fontScale)
                            zonerich!!.Prn_PrintText(orderDetail.preparation + "\n", align, font, fontSize or fontScale)
                        }
                        if (separator) printSeparator()
                    }

                    "online_payment_method" -> {
                        // Maps stripe to ONLINE, cod to COD, wallet or credit to WALLET, and
                        // paypal to PAYPAL. Any other method prints an empty type.
                        var paymentType = if (orderDetail.payment_method.equals("stripe", ignoreCase = true)) "ONLINE" else ""
                        if (orderDetail.payment_method.equals("cod", ignoreCase = true)) {
                            paymentType = "COD"
                        }
                        if (orderDetail.payment_method.equals("wallet", ignoreCase = true) || orderDetail.payment_method.equals("credit", ignoreCase = true)) {
                            paymentType = "WALLET"
                        }
                        if (orderDetail.payment_method.equals("paypal", ignoreCase = true)) {
                            paymentType = "PAYPAL"
                        }
                        zonerich!!.Prn_PrintText("Payment Type: " + " " + paymentType + "\n", align, font, fontSize or fontScale)
                        if (separator) printSeparator()
                    }
                    "online_order_status" -> {
                        zonerich!!.Prn_PrintText("\n                            Order status: ${orderDetail.status}\n                            \n                            ".trimIndent(), align, font, fontSize or fontScale)
                        if (separator) printSeparator()
                    }
                    "online_failed_reason" -> {
                        // The reason is printed only when the status is "failed".
                        if (orderDetail.status.equals("failed", ignoreCase = true)) {
                            zonerich!!.Prn_PrintText("\n                                Reason: ${orderDetail.failed_reason}\n                                \n                                ".trimIndent(), align, font, fontSize or fontScale)
                            if (separator) printSeparator()
                        }
                    }
                    "online_delivery_instruction" -> {
                        if (!Validators.isNullOrEmpty(orderDetail.delivery_instruction)) {
                            zonerich!!.Prn_PrintText("\n                                Delivery Instructions: ${orderDetail.delivery_instruction}\n                                \n                                ".trimIndent(), align, font, fontSize or fontScale)
                            if (separator) printSeparator()
                        }
                    }
                    "online_restaurant_address" -> {
                        // The business name and address come from the logged-in admin's selected
                        // business. If either is missing, the text "null" is printed in its place.
                        zonerich!!.Prn_PrintText(
                            "${MyApp.ourInstance.myPreferences.loggedInAdmin?.selected_business?.name}, " + MyApp.ourInstance.myPreferences.loggedInAdmin?.selected_business?.address + "\n",
                            align, font, fontSize or fontScale
                        )
                        if (separator) printSeparator()
                    }
                }
            }
            // Order matters here: the trailing text and line feeds go out before the paper is cut,
            // and the disconnect comes last.
            zonerich!!.Prn_PrintText("\n", 1, 0, 0)
            zonerich!!.Prn_LineFeed(3)
            setPrint(myPreferences!!, true)
            zonerich!!.Prn_CutPaper()
            zonerich!!.Prn_Disconnect()

            // Kitchen copies repeat by recursion, with the count one lower each time. For example,
            // a count of "3" prints copies at 3, 2 and 1, and nextMethod is called once, after the
            // last copy.
            if (kitchenCopy) {
                if (!Validators.isNullOrEmpty(onlineOrderPrintCount) && onlineOrderPrintCount.toInt() > 1) {
                    // The connection was closed just above. This waits 400 ms before reconnecting
                    // to defaultIp, and another 400 ms before printing again.
                    CommonFunctions.functionThatDelay(400L)
                    connectPrinter(defaultIp!!)
                    CommonFunctions.functionThatDelay(400L)
                    printOrderFoodHub(listPrintStructure, printSettings, tiffintomLogo, businessLogo, orderDetail, kitchenCopy, myPreferences, orderTiffinTomLogo, (onlineOrderPrintCount.toInt() - 1).toString(), defaultIp, nextMethod)
                } else {
                    nextMethod.call()
                }
            }
            else {
                nextMethod.call()
            }
        } catch (e: Exception) {
            // On a failure, a kitchen print still goes on with the remaining copies at the lower
            // count, so one failed copy does not stop the rest. nextMethod is still called when no
            // copies remain.
            try {
                if (kitchenCopy) {
                    if (!Validators.isNullOrEmpty(onlineOrderPrintCount) && onlineOrderPrintCount.toInt() > 1) {
                        zonerich!!.Prn_Disconnect()
                        CommonFunctions.functionThatDelay(400L)
                        connectPrinter(defaultIp!!)
                        CommonFunctions.functionThatDelay(400L)
                        printOrderFoodHub(listPrintStructure, printSettings, tiffintomLogo, businessLogo, orderDetail, kitchenCopy, myPreferences, orderTiffinTomLogo, (onlineOrderPrintCount.toInt() - 1).toString(), defaultIp, nextMethod)
                    } else {
                        zonerich!!.Prn_Disconnect()
                        nextMethod.call()
                    }
                }
                else {
                    // For a customer copy, nextMethod is called before the disconnect, so a
                    // failure in the disconnect does not skip it.
                    nextMethod.call()
                    zonerich!!.Prn_Disconnect()
                }
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
            println(e)
        }

    }
}
