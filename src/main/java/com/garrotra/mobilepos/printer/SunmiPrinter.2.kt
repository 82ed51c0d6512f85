package com.garrotra.mobilepos.printer

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.garrotra.mobilepos.data.model.OrderDetail
import com.garrotra.mobilepos.model.PrintSetting
import com.garrotra.mobilepos.model.PrintStyle
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.toNonNullString
import java.util.concurrent.Callable
import woyou.aidlservice.jiuiv5.IWoyouService

// This file shows part of the class SunmiPrinter. This part prints an online order slip,
// section by section, and prints kitchen copies again while more copies are requested.
// Members used here and declared in other parts of the class:
// private fun formatTotal(widthSize: Float, titleOfTotal: String, totalValue: String): String
// fun printSeparator()
// private fun getSubaddonWithPadOnline(part: String, charatersInLine: Int): String
class SunmiPrinter(private var context: Context) {
    private var woyouService: IWoyouService? = null
    /**
     * This must be assigned before a non-kitchen slip whose structure includes
     * online_restaurant_address is printed.
     */
    private lateinit var myApp: MyApp
    fun printOrderFoodHub(
        listPrintStructure: List<PrintStyle>, printSettings: List<PrintSetting>?, tiffintomBitmap: Bitmap?,
        businessLogo: Bitmap?,
        orderDetail: OrderDetail,
        kitchenCopy: Boolean,
        orderTiffinTomLogo: Boolean,
        onlineOrderPrintCount: String,
        nextMethod: Callable<Void>
    ) {
        // Order type code: 1 is delivery, 2 is pickup, 0 is a missing type and -1 is any other
        // type. Values above 0 show the requested time, and only 1 shows the delivery address.
        var ifDeliverd = 0
        if (Validators.isNullOrEmpty(orderDetail.order_type)) {
            ifDeliverd = 0
        } else if (orderDetail.order_type.equals("delivery", ignoreCase = true)) {
            ifDeliverd = 1
        } else if (orderDetail.order_type.equals("pickup", ignoreCase = true)) {
            ifDeliverd = 2
        } else {
            ifDeliverd = -1
        }
        try {
            // orderTiffinTomLogo picks which bitmap heads the slip: false prints tiffintomBitmap
            // and true prints businessLogo. A null bitmap skips both the logo and its blank line.
            if (!orderTiffinTomLogo) {
                if (tiffintomBitmap != null) {
                    AidlUtil.getInstance().printBitmap(tiffintomBitmap)
                    AidlUtil.getInstance().printText("\n", 0f, false, false, 0)
                }
            } else {
                if (businessLogo != null) {
                    AidlUtil.getInstance().printBitmap(businessLogo)
                    AidlUtil.getInstance().printText("\n", 0f, false, false, 0)
                }
            }
            // The order of listPrintStructure decides the order of the slip. Keys that are not
            // listed below print nothing.
            for (i in listPrintStructure.indices) {
                // Defaults are left alignment and size 30. A size other than size1 to size5 stays
                // at 30, and a style other than bold or underline prints plain.
                var alignInt = 0
                var size = 30f
                val key = listPrintStructure[i].key.toNonNullString()
                val all_separator = listPrintStructure[i].all_separator
                val price = listPrintStructure[i].price
                val style = listPrintStructure[i].style
                var isBoldText = false
                var isUnderlined = false
                if (style == "bold") {
                    isBoldText = true
                    isUnderlined = false
                } else if (style == "underline") {
                    isBoldText = false
                    isUnderlined = true
                }
                val sizes = listPrintStructure[i].size
                when (sizes) {
                    "size1" -> {
                        size = 40f
                    }
                    "size2" -> {
                        size = 50f
                    }
                    "size3" -> {
                        size = 60f
                    }
                    "size4" -> {
                        size = 70f
                    }
                    "size5" -> {
                        size = 80f
                    }
                }
                val alignment = listPrintStructure[i].alignment
                // Alignment codes are 0 for left, 1 for center and 2 for right. An unknown value
                // keeps 0.
                if (alignment == "center") {
                    alignInt = 1
                } else if (alignment == "right") {
                    alignInt = 2
                } else if (alignment == "left") {
                    alignInt = 0
                }
                val separator = listPrintStructure[i].separator
                when (key) {
                    "online_title" -> {
                        val todayDate =
                            CommonFunctions.getCurrentTimeFormatted("dd-MM-yyyy")
                        val orderDate = CommonFunctions.formatUnknownDateTime(
                            orderDetail.created,
                            PHP_DATE_TIME_FORMAT_ZULU,
                            "dd-MM-yyyy"
                        )
                        // Both dates are compared as dd-MM-yyyy strings. The warning appears
                        // whenever the order's created date is not the device's current date.
                        if (!todayDate.equals(orderDate, true)) {
                            AidlUtil.getInstance()
                                .printText("This Order Is Not For Today\n\n", size, isBoldText, isUnderlined, alignInt)
                        }
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_restaurant_address" -> {
                        // The business name and address are left off kitchen copies. Reading myApp
                        // here throws if it is not yet assigned, and that drops the copy.
                        if (!kitchenCopy) {
                            AidlUtil.getInstance()
                                .printText(
                                    "${myApp.myPreferences.loggedInAdmin?.selected_business?.name}, ${
                                        myApp.myPreferences.loggedInAdmin?.selected_business?.address
                                    }" + "" + "",
                                    size,
                                    isBoldText,
                                    isUnderlined,
                                    alignInt
                                )
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_site" -> {
                        AidlUtil.getInstance().printText("shop.example sent you order\n", size, isBoldText, isUnderlined, alignInt)
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_requested_for" -> {
                        // An assoonas value of "now" means as soon as possible. Otherwise
                        // delivery_date is read as yyyy-MM-dd and printed as dd-MM-yyyy after the
                        // time.
                        if (orderDetail.assoonas.equals("now", true)) {
                            AidlUtil.getInstance().printText("Requested for: ASAP", size, isBoldText, isUnderlined, alignInt)
                        } else {
                            AidlUtil.getInstance()
                                .printText(
                                    "Requested for: ${orderDetail.delivery_time} ${
                                        CommonFunctions.formatUnknownDateTime(
                                            orderDetail.delivery_date, "yyyy-MM-dd",
                                            "dd-MM-yyyy"
                                        )
                                    }", size, isBoldText, isUnderlined, alignInt
                                )

                        }
                        // The confirmed time appears only for accepted orders that have a
                        // preparation value.
                        if (orderDetail.status.equals("accepted", true)) {
                            if (!Validators.isNullOrEmpty(orderDetail.preparation)) {
                                AidlUtil.getInstance()
                                    .printText("Confirmed for: ${orderDetail.preparation}", size, isBoldText, isUnderlined, alignInt)
                            }
                        }
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_order_no" -> {
                        AidlUtil.getInstance()
                            .printText(
                                "ORDER NO: ${orderDetail.order_number}" + "",
                                size,
                                isBoldText,
                                isUnderlined,
                                alignInt
                            )
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_order_date" -> {
                        // The requested time appears only for delivery and pickup orders. The
                        // separator is printed in every case.
                        if (ifDeliverd > 0) {
                            if (orderDetail.assoonas.equals("now", true)) {
                                AidlUtil.getInstance().printText("ASAP", size, isBoldText, isUnderlined, alignInt)
                            } else {
                                AidlUtil.getInstance()
                                    .printText(
                                        "${orderDetail.delivery_time} ${
                                            CommonFunctions.formatUnknownDateTime(
                                                orderDetail.delivery_date,
                                                "yyyy-MM-dd",
                                                "dd-MM-yyyy"
                                            )
                                        }" + "\n",
                                        size,
                                        isBoldText,
                                        isUnderlined,
                                        alignInt
                                    )
                            }
                        }
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_customer_details" -> {
                        AidlUtil.getInstance().printText("${orderDetail.customer_name}", size, isBoldText, isUnderlined, alignInt)
                        if (!Validators.isNullOrEmpty(orderDetail.customer_phone)) {
                            AidlUtil.getInstance().printText("${orderDetail.customer_phone}", size, isBoldText, isUnderlined, alignInt)
                        }
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_delivery_address" -> {
                        // The address is printed only for delivery orders, as it is in address
                        // plus a trailing newline.
                        if (ifDeliverd == 1) {
                            val finalName = orderDetail.address + "\n"
                            val splitted_data =
                                finalName.split("[\\\\s,]+".toRegex()).dropLastWhile { it.isEmpty() }
                                    .toTypedArray()
                            val builder = StringBuilder()
                            for (i in splitted_data) {
                                builder.append(i).append("\n")
                            }
                            if (!Validators.isNullOrEmpty(finalName)) {
                                AidlUtil.getInstance().printText("${finalName}", size, isBoldText, isUnderlined, alignInt)
                                if (separator) {
                                    printSeparator()
                                }
                            }
                        }
                    }
                    "online_order_type" -> {
                        AidlUtil.getInstance().printText(CommonFunctions.getOnlineOrderType(ifDeliverd), size, isBoldText, isUnderlined, alignInt)
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_delivery_instruction" -> {
                        if (!Validators.isNullOrEmpty(orderDetail.delivery_instruction)) {
                            AidlUtil.getInstance()
                                .printText(
                                    "Delivery Instructions: ${orderDetail.delivery_instruction}" + "",
                                    size,
                                    isBoldText,
                                    isUnderlined,
                                    alignInt
                                )
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_items" -> {

                        // screenCount holds the print_block_id of the current block. The first
                        // non-null id only sets it, and each later change of id prints a separator
                        // before the item. Items with a null id never start a new block.
                        var screenCount: String? = null
                        var index = 0
                        orderDetail.cart_view.forEach {
                            index++
                            val blockId = it.print_block_id

                            if (screenCount == null) {
                                screenCount = blockId

                            }
                            // A new print block starts with a separator
                            if (blockId != null) {
                                if (screenCount != blockId) {
                                    screenCount = blockId
                                    printSeparator()
                                }
                            }
                            var productPrice = ""
                            val name =
                                if (kitchenCopy && !Validators.isNullOrEmpty(it.short_name)) {
                                    it.short_name
                                } else {
                                    it.menu_name
                                }
                            var quantity = it.quantity.toString()
                            if (price) {
                                productPrice += MyApp.df.format(it.total_price)
                            }
                            // The quantity is padded so that names start in the same column. "3"
                            // becomes " 3x " and "12" becomes "12x ", both 4 wide. "123" becomes
                            // "123x " and "1234" becomes "1234x", both 5 wide. Five or more digits
                            // are left as they are.
                            if (quantity.length == 2) {
                                quantity += "x "
                            } else if (quantity.length == 1) {
                                quantity = " " + quantity + "x "
                            } else if (quantity.length == 3) {
                                quantity += "x "
                            } else if (quantity.length == 4) {
                                quantity += "x"
                            }
                            var finalPrice = "$quantity"
                            // Wrap the item name to the line width, with the price at the end of the first line
                            if (size == 30f || size == 40f || size == 50f) {
                                val splitted_data =
                                    name.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                                val count = splitted_data.size
                                finalPrice = "$quantity"

                                // The two leading spaces keep a gap before the price. When price
                                // is off, productPrice is empty, but these two columns are still
                                // reserved.
                                val priceString = "  $productPrice"

                                val charatersInLine = if (size == 30f) {
                                    38
                                } else if (size == 40f) {
                                    28
                                } else {
                                    23
                                }
                                var line = 1
                                for (i in splitted_data.indices) {
                                    val string = splitted_data[i]
                                    Log.e(
                                        "finalPrice",
                                        "finalPrice ${priceString} string to apend ${string.length}"
                                    )
                                    // The budget is cumulative: line n may fill up to
                                    // charatersInLine * n characters of finalPrice, so the length
                                    // check can run on the whole string instead of on the current
                                    // line alone.
                                    if (finalPrice.length < charatersInLine * line) {
                                        // A word that would push this line past its budget,
                                        // counting the price as well, is moved to a new line. On
                                        // the first line the gap is filled with spaces and the
                                        // price is put at the very end, so the price stays
                                        // right-aligned. Example at 38 characters: " 2x  Chicken
                                        // Tikka" is 18 characters and "  12.50" is 7, so 13 spaces
                                        // are added.
                                        if ((finalPrice + " $string" + priceString).length > (charatersInLine * line)) {
                                            val finalCharacterLength =
                                                (charatersInLine * line) - finalPrice.length
                                            if (line == 1) {


                                                val spaceAfterString =
                                                    finalCharacterLength - priceString.length
                                                for (abc in 0 until spaceAfterString) {
                                                    finalPrice = "$finalPrice "
                                                }
                                                finalPrice = "$finalPrice$priceString"
                                            } else {
                                                for (abc in 0 until finalCharacterLength) {
                                                    finalPrice = "$finalPrice "
                                                }
                                            }
                                            line++
                                            finalPrice = """
                                            $finalPrice
                                            
                                            """.trimIndent()
                                            // Continuation lines start with as many spaces as the
                                            // padded quantity is wide, so wrapped words line up
                                            // under the start of the name.
                                            for (abc in 0 until quantity.length) {
                                                finalPrice = "$finalPrice "
                                            }
                                        }
                                    } else {
                                        line++
                                        finalPrice = """
                                        $finalPrice
                                        
                                        """.trimIndent()
                                        for (abc in 0 until quantity.length) {
                                            finalPrice = "$finalPrice "
                                        }
                                    }
                                    finalPrice = "$finalPrice $string"

                                    // The whole name fit on the first line, so the price is pushed
                                    // to the right edge. Example at 38 characters: " 2x  Chicken
                                    // Tikka Masala" is 25 characters, so 38 - 7 - 25 = 6 spaces go
                                    // before "  12.50".
                                    if (count == (i + 1) && line == 1) {
                                        if (finalPrice.length < charatersInLine * line) {
                                            val finalCharacterLength =
                                                (charatersInLine * line) - priceString.length - finalPrice.length
                                            for (abc in 0 until finalCharacterLength) {
                                                finalPrice = "$finalPrice "
                                            }
                                            finalPrice = "$finalPrice$priceString"
                                        }
                                    }
                                }
                            }
                            AidlUtil.getInstance().printText(finalPrice, size, isBoldText, isUnderlined, alignInt)
                            // subaddons_name is a comma-separated list, and each entry gets its
                            // own " - " line. Lines are padded to 16 columns on kitchen copies and
                            // to 20 on others. A failure here is logged and only skips the rest of
                            // this item's add-ons.
                            if (!Validators.isNullOrEmpty(it.subaddons_name)) {
                                try {
                                    val subaddonArray = it.subaddons_name.toNonNullString().split(",")
                                    subaddonArray.forEach { subaddon ->
                                        val s = subaddon
                                        val charactersInLine = if (kitchenCopy) 16 else 20
                                        var subaddonStringSpaceFinal =
                                            getSubaddonWithPadOnline(" - $s", charactersInLine)
                                        AidlUtil.getInstance().printText(subaddonStringSpaceFinal.toNonNullString(), size, isBoldText, isUnderlined, alignInt)
                                    }

                                } catch (e: Exception) {
                                    Log.e("Addon_Error", e.message!!)
                                }
                            }
                            // The separator goes between items only. index counts the items
                            // already printed, so nothing is printed after the last one.
                            if (all_separator) {
                                if (orderDetail.cart_view.size > index) {
                                    printSeparator()
                                }
                            }

                        }
                        // This is the section separator after the whole item list, separate from
                        // the one between items.
                        if (separator) {
                            printSeparator()
                        }

                    }
                    "online_sub_total" -> {
                        AidlUtil.getInstance()
                            .printText(
                                formatTotal(
                                    size,
                                    "SubTotal:",
                                    MyApp.getCurrencySymbol() + MyApp.df.format(
                                        orderDetail.order_sub_total
                                    )
                                ),
                                size,
                                isBoldText,
                                isUnderlined,
                                alignInt
                            )
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_delivery_charge" -> {
                        // Charges, tip, offer and loyalty lines are printed only when their amount
                        // is above zero. Their separator is skipped along with them.
                        if (orderDetail.delivery_charge > 0f) {
                            AidlUtil.getInstance()
                                .printText(
                                    formatTotal(
                                        size,
                                        "Delivery Charge:",
                                        MyApp.getCurrencySymbol() + MyApp.df.format(
                                            orderDetail.delivery_charge
                                        )
                                    ),
                                    size,
                                    isBoldText,
                                    isUnderlined,
                                    alignInt
                                )
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_driver_tip" -> {
                        if (orderDetail.driver_tip > 0f) {
                            AidlUtil.getInstance()
                                .printText(
                                    formatTotal(
                                        size,
                                        "Driver Tip:",
                                        MyApp.getCurrencySymbol() + MyApp.df.format(
                                            orderDetail.driver_tip
                                        )
                                    ),
                                    size,
                                    isBoldText,
                                    isUnderlined,
                                    alignInt
                                )
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_service_charge" -> {
                        // The service charge is also hidden when service_charge_status is "no", in
                        // any case.
                        if (orderDetail.service_charge > 0f && !"no".equals(
                                orderDetail.service_charge_status,
                                true
                            )
                        ) {
                            AidlUtil.getInstance()
                                .printText(
                                    formatTotal(
                                        size,
                                        "Service Charge:",
                                        MyApp.getCurrencySymbol() + MyApp.df.format(
                                            orderDetail.service_charge
                                        )
                                    ),
                                    size,
                                    isBoldText,
                                    isUnderlined,
                                    alignInt
                                )
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_offer" -> {
                        if (orderDetail.offer_amount > 0f) {
                            AidlUtil.getInstance()
                                .printText(
                                    formatTotal(
                                        size,
                                        "Offer:",
                                        MyApp.getCurrencySymbol() + MyApp.df.format(
                                            orderDetail.offer_amount
                                        )
                                    ),
                                    size,
                                    isBoldText,
                                    isUnderlined,
                                    alignInt
                                )
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_loyalty" -> {
                        if (orderDetail.reward_offer > 0f) {
                            AidlUtil.getInstance()
                                .printText(
                                    formatTotal(
                                        size,
                                        "Loyalty Point Discount:",
                                        MyApp.getCurrencySymbol() + MyApp.df.format(
                                            orderDetail.reward_offer
                                        )
                                    ),
                                    size,
                                    isBoldText,
                                    isUnderlined,
                                    alignInt
                                )
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_grand_total" -> {
                        AidlUtil.getInstance()
                            .printText(
                                formatTotal(
                                    size,
                                    "Total:  ",
                                    MyApp.getCurrencySymbol() + MyApp.df.format(
                                        orderDetail.order_grand_total
                                    )
                                ),
                                size,
                                isBoldText,
                                isUnderlined, alignInt
                            )
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_payment_method" -> {
                        // Payment methods map as stripe to ONLINE, cod to COD, wallet or credit to
                        // WALLET, and paypal to PAYPAL. Any other method prints nothing, not even
                        // the separator.
                        var paymentMethod = ""
                        if (orderDetail.payment_method.equals("stripe", true)) {
                            paymentMethod = "ONLINE"
                        }
                        if (orderDetail.payment_method.equals("cod", true)) {
                            paymentMethod = "COD"
                        }
                        if (orderDetail.payment_method.equals("wallet", true) || orderDetail.payment_method.equals(
                                "credit",
                                true
                            )
                        ) {
                            paymentMethod = "WALLET"
                        }
                        if (orderDetail.payment_method.equals("paypal", true)) {
                            paymentMethod = "PAYPAL"
                        }
                        if (!Validators.isNullOrEmpty(paymentMethod)) {
                            AidlUtil.getInstance().printText("${" Payment Type :"} $paymentMethod", size, isBoldText, isUnderlined, alignInt)
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_payment_status" -> {
                        // Only "np" in any case prints UNPAID. Every other status prints PAID.
                        if (orderDetail.payment_status.equals("np", true)) {
                            AidlUtil.getInstance().printText(" " + "UNPAID", size, isBoldText, isUnderlined, alignInt)
                            if (separator) {
                                printSeparator()
                            }
                        } else {
                            AidlUtil.getInstance().printText(" " + "PAID", size, isBoldText, isUnderlined, alignInt)
                            if (separator) {
                                printSeparator()
                            }
                        }

                    }
                    "online_comment" -> {
                        if (!Validators.isNullOrEmpty(orderDetail.order_description)) {
                            AidlUtil.getInstance().printText("Comments: ${orderDetail.order_description}", size, isBoldText, isUnderlined, alignInt)
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_failed_reason" -> {
                        // The reason appears only for failed orders, but the separator is printed
                        // in every case.
                        if (orderDetail.status.equals("failed", true)) {
                            AidlUtil.getInstance().printText("Reason: ${orderDetail.failed_reason}", size, isBoldText, isUnderlined, alignInt)
                        }
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_order_status" -> {
                        // A failed order whose structure holds both this key and
                        // online_failed_reason shows its reason twice.
                        AidlUtil.getInstance().printText("Order status: ${orderDetail.status}", size, isBoldText, isUnderlined, alignInt)
                        if (orderDetail.status.equals("failed", true)) {
                            AidlUtil.getInstance().printText("Reason: ${orderDetail.failed_reason}", size, isBoldText, isUnderlined, alignInt)
                        }
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_receipt_time" -> {
                        // This is the time the slip is printed on the device, in 12-hour format,
                        // not the time of the order.
                        AidlUtil.getInstance().printText("Receipt Time:", size, isBoldText, isUnderlined, alignInt)
                        AidlUtil.getInstance()
                            .printText("${CommonFunctions.getCurrentTimeFormatted("dd/MM/yyyy hh:mm a")}", size, isBoldText, isUnderlined, alignInt)
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_footer" -> {
                        // The closing thanks line is left off kitchen copies.
                        if (!kitchenCopy) {
                            AidlUtil.getInstance().printText("Thanks!", size, isBoldText, isUnderlined, alignInt)
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                }
            }
            // Each copy is fed two lines and then cut. If woyouService is null, the !! throws and
            // the catch path takes over.
            woyouService!!.lineWrap(2, null)
            woyouService!!.sendRAWData(ESCUtil.cutPaper(), null)
            // Kitchen copies are repeated by calling this method again with the count reduced by
            // one. For example, "3" prints three slips and then calls nextMethod once. Each copy
            // adds one stack frame. For non-kitchen slips, or a count that is empty or 1,
            // nextMethod runs right after this slip.
            if (kitchenCopy && !Validators.isNullOrEmpty(onlineOrderPrintCount)
                && onlineOrderPrintCount.toInt() > 1
            ) {
                CommonFunctions.functionThatDelay(100)
                printOrderFoodHub(
                    listPrintStructure,
                    printSettings,
                    tiffintomBitmap,
                    businessLogo,
                    orderDetail,
                    kitchenCopy,
                    orderTiffinTomLogo,
                    "${onlineOrderPrintCount.toInt() - 1}",
                    nextMethod
                )
            } else {
                nextMethod.call()
            }
        } catch (e: Exception) {
            // Any exception above drops the rest of this copy, including the feed and cut, and
            // then goes on to the remaining copies or nextMethod as if the copy had finished.
            println(e)
            try {
                // A count that is not a number throws in toInt both above and here. That exception
                // is only printed, so nextMethod is not called.
                if (kitchenCopy && !Validators.isNullOrEmpty(onlineOrderPrintCount)
                    && onlineOrderPrintCount.toInt() > 1
                ) {
                    CommonFunctions.functionThatDelay(100)
                    printOrderFoodHub(
                        listPrintStructure,
                        printSettings,
                        tiffintomBitmap,
                        businessLogo,
                        orderDetail,
                        kitchenCopy,
                        orderTiffinTomLogo,
                        "${onlineOrderPrintCount.toInt() - 1}",
                        nextMethod
                    )
                } else {
                    nextMethod.call()
                }
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
    }
}
