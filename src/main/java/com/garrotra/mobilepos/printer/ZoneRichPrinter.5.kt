package com.garrotra.mobilepos.printer

import android.graphics.Bitmap
import android.util.Log
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.model.PrintStructure
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.model.User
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

/**
 * Builds a receipt or kitchen ticket for a Zone Rich printer. Each section reads its own style,
 * size and alignment from a PrintStructure before printing.
 */
class ZoneRichPrinter {

    /**
     * zonerich and formatter are both null at construction, and printOrderEpos dereferences them
     * with !!, so both must be assigned before it is called.
     */
    private var zonerich: ZQPrinterSDK? = null
    /**
     * Read once when the instance is created. A later change to print_block_bill is not seen by
     * this instance.
     */
    private var printBlockBill: SiteSetting? = MyApp.ourInstance.findSetting("print_block_bill")
    private var formatter: DecimalFormat? = null

    /**
     * Prints a whole order to the Zone Rich printer, from the header and order details
     * through the items, totals and payments to the footer.
     */
    fun printOrderEpos(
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
        settingMap: HashMap<String, String>,
        kitchenCopy: Boolean,
        myPreferences: MyPreferences?,
        voucherPaymentDoneAmount: Float
    ) {
        // Printer codes for text style, size and alignment, set by each section before it prints
        var alignment = 0
        var size = 0
        var style = 0
        // Null or empty order_type_id gives 0, which matches none of the type checks below. This
        // runs before the try, so a non-numeric id throws to the caller instead of being logged.
        val orderType = if (Validators.isNullOrEmpty(orderDetail.order_type_id)) 0 else orderDetail.order_type_id!!.toInt()
        // formatter must be assigned before this call. Because this line is outside the try, a
        // null formatter throws to the caller. The pattern gives every price two decimals with no
        // grouping, e.g. 5.5 formats as "5.50" and 1234.5 as "1234.50".
        formatter!!.applyPattern("0.00")

        // Everything from here to the cut runs inside one try, so the first failure ends the
        // receipt at that point.
        try {

            if (!kitchenCopy && tiffintomLogo != null) {
                /*Company  Information*/
                zonerich!!.Prn_SetAlignment(1)
                zonerich!!.Prn_PrintBitmap(tiffintomLogo, 0)
                zonerich!!.Prn_PrintText("\n", 0, 0, 0)
            }
            if (!kitchenCopy) {
                // Values 0 and 1 are used directly as the printer alignment code. From 2 upward,
                // the header is printed left-aligned with each line passed through padLeftSpace
                // with 35, instead of using alignment code 2.
                if (headerAlignment < 2) {
                    zonerich!!.Prn_PrintText(ticket_header + "\n", headerAlignment, 2, 0)
                } else if (headerAlignment >= 2) {
                    val linePrefix = "\n"
                    // The header is split on "\n", and trailing empty pieces are dropped so a
                    // trailing newline adds no padded blank line. For example, "A\nB\n" gives
                    // ["A", "B"]. A null ticket_header throws here and ends the print through the
                    // catch.
                    val lines = ticket_header!!.split(linePrefix.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                    for (line in lines) {
                        zonerich!!.Prn_PrintText(this.padLeftSpace(line, 35) + "\n", 0, 2, 0)
                    }
                }
            }

            // Sections read with !! must be present in the structure. A missing one throws, and
            // the catch then skips everything after it, including the cut. Sections checked
            // against null are optional.
            val headerOrderType = structure.header_order_type!!
            if (headerOrderType.visibility && kitchenCopy) {
                // Style, size and alignment use the same mapping in every section, and unknown or
                // null values fall back to 0. Sizes combine two codes: size1 = 16 or 1 = 17, size2
                // = 34, size3 = 51.
                style = when (headerOrderType.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> 0
                }
                size = when (headerOrderType.size) {
                    "size1" -> 16 or 1
                    "size2" -> 32 or 2
                    "size3" -> 48 or 3
                    else -> 0
                }
                alignment = when (headerOrderType.alignment) {
                    "center" -> 1
                    "right" -> 2
                    else -> 0
                }

                if (!Validators.isNullOrEmpty(orderTypeHeading)) {
                    zonerich!!.Prn_PrintText("** " + orderTypeHeading + " **\n", alignment, style, size)
                }
            }

            val headerCustomerName = structure.header_customer_name
            if (headerCustomerName != null && headerCustomerName.visibility && kitchenCopy) {
                style = when (headerCustomerName.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> 0
                }
                size = when (headerCustomerName.size) {
                    "size1" -> 16 or 1
                    "size2" -> 32 or 2
                    "size3" -> 48 or 3
                    else -> 0
                }
                alignment = when (headerCustomerName.alignment) {
                    "center" -> 1
                    "right" -> 2
                    else -> 0
                }

                // The customer name is only printed for order_type_id "2" or "5", compared
                // ignoring case. A null id matches neither.
                if ((orderDetail.order_type_id.equals("2", true) || orderDetail.order_type_id.equals("5", true))) {
                    zonerich!!.Prn_PrintText(
                        orderDetail.customer_name + "\n",
                        alignment,
                        style,
                        size
                    )
                }

            }
            zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

            val titleStyle = structure.title!!
            if (titleStyle.visibility && kitchenCopy) {
                style = when (titleStyle.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> 0
                }
                size = when (titleStyle.size) {
                    "size1" -> 16 or 1
                    "size2" -> 32 or 2
                    "size3" -> 48 or 3
                    else -> 0
                }
                alignment = when (titleStyle.alignment) {
                    "center" -> 1
                    "right" -> 2
                    else -> 0
                }

                if (!Validators.isNullOrEmpty(title)) {
                    zonerich!!.Prn_PrintText("\n" + title + "\n", alignment, style, size)
                    zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)
                }
            }
            val orderNo = structure.order_no!!
            if (orderNo.visibility) {
                style = when (orderNo.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> 0
                }
                size = when (orderNo.size) {
                    "size1" -> 16 or 1
                    "size2" -> 32 or 2
                    "size3" -> 48 or 3
                    else -> 0
                }
                alignment = when (orderNo.alignment) {
                    "center" -> 1
                    "right" -> 2
                    else -> 0
                }
                // display_order_id is preferred and _id is the fallback. When display_order_id is
                // empty and _id is 0, no order number line is printed.
                if (!Validators.isNullOrEmpty(orderDetail.display_order_id)) {
                    zonerich!!.Prn_PrintText("Order No: " + orderDetail.display_order_id + "\n", alignment, style, size)
                } else if (orderDetail._id != 0) {
                    zonerich!!.Prn_PrintText("Order No: " + orderDetail._id + "\n", alignment, style, size)
                }
                // Only the kitchen copy puts a rule under the order number.
                if (kitchenCopy) {
                    zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

                }
            }
            val tableNumber = structure.table_no!!

            // Table number and diners print only for order type 1. With both visible they share
            // one line, and each part keeps its own style. With one visible, only that part
            // prints.
            if (tableNumber.visibility) {
                val noOfDiners = structure.no_of_diners!!
                if (noOfDiners.visibility) {
                    if (orderType == 1) {
                        style = when (tableNumber.style) {
                            "underline" -> 4
                            "bold" -> 2
                            "reverse" -> 8
                            else -> 0
                        }
                        size = when (tableNumber.size) {
                            "size1" -> 16 or 1
                            "size2" -> 32 or 2
                            "size3" -> 48 or 3
                            else -> 0
                        }
                        alignment = when (tableNumber.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                        // Table number and diners share one line
                        zonerich!!.Prn_PrintText(
                            "Table No: " + orderDetail.table_number,
                            alignment,
                            style,
                            size
                        )
                        style = when (noOfDiners.style) {
                            "underline" -> 4
                            "bold" -> 2
                            "reverse" -> 8
                            else -> 0
                        }
                        size = when (noOfDiners.size) {
                            "size1" -> 16 or 1
                            "size2" -> 32 or 2
                            "size3" -> 48 or 3
                            else -> 0
                        }
                        alignment = when (noOfDiners.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                        zonerich!!.Prn_PrintText(
                            "   No of Diner: " + orderDetail.no_guest + "\n",
                            alignment,
                            style,
                            size
                        )
                        zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

                    }
                } else {
                    if (orderType == 1) {
                        style = when (tableNumber.style) {
                            "underline" -> 4
                            "bold" -> 2
                            "reverse" -> 8
                            else -> 0
                        }
                        size = when (tableNumber.size) {
                            "size1" -> 16 or 1
                            "size2" -> 32 or 2
                            "size3" -> 48 or 3
                            else -> 0
                        }
                        alignment = when (tableNumber.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                        zonerich!!.Prn_PrintText(
                            "Table No: " + orderDetail.table_number + "\n",
                            alignment,
                            style,
                            size
                        )
                        zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

                    }

                }
            } else {

                val noOfDiners = structure.no_of_diners!!

                if (noOfDiners.visibility) {
                    if (orderType == 1) {
                        style = when (noOfDiners.style) {
                            "underline" -> 4
                            "bold" -> 2
                            "reverse" -> 8
                            else -> 0
                        }
                        size = when (noOfDiners.size) {
                            "size1" -> 16 or 1
                            "size2" -> 32 or 2
                            "size3" -> 48 or 3
                            else -> 0
                        }
                        alignment = when (noOfDiners.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                        zonerich!!.Prn_PrintText(
                            "No of Diner: " + orderDetail.no_guest + "\n",
                            alignment,
                            style,
                            size
                        )
                        zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

                    }
                }
            }

            val orderCreatedDate = orderDetail.created_at

            var datePortion: String? = ""
            var timePortion: String? = ""

            // A created_at containing "Z" is parsed with the Zulu pattern, and any other value
            // with the plain pattern. When created_at is empty, both portions stay empty and the
            // date and time lines are skipped.
            if (!Validators.isNullOrEmpty(orderCreatedDate)) {

                if (toNonNullString(orderCreatedDate).contains("Z")) {
                    datePortion = CommonFunctions.formatUnknownDateTime(orderCreatedDate, PHP_DATE_TIME_FORMAT_ZULU, "dd-MM-yyyy")
                    timePortion = CommonFunctions.formatUnknownDateTime(orderCreatedDate, PHP_DATE_TIME_FORMAT_ZULU, "hh:mm a")
                } else {
                    datePortion = CommonFunctions.formatUnknownDateTime(orderCreatedDate, PHP_DATE_TIME_FORMAT, "dd-MM-yyyy")
                    timePortion = CommonFunctions.formatUnknownDateTime(orderCreatedDate, PHP_DATE_TIME_FORMAT, "hh:mm a")
                }
            }

            var modifiedDateTime: String? = ""

            // The receipt date in the footer comes from updated_at, not created_at. When it is
            // empty, the receipt date line is skipped.
            if (!Validators.isNullOrEmpty(orderDetail.updated_at)) {
                modifiedDateTime = if (toNonNullString(orderDetail.updated_at).contains("Z")) {
                    CommonFunctions.formatUnknownDateTime(orderDetail.updated_at, PHP_DATE_TIME_FORMAT_ZULU, "dd-MM-yyyy hh:mm a")
                } else {
                    CommonFunctions.formatUnknownDateTime(orderDetail.updated_at, PHP_DATE_TIME_FORMAT, "dd-MM-yyyy hh:mm a")
                }
            }

            val orderDate = structure.order_date

            if (orderDate != null && orderDate.visibility) {
                style = when (orderDate.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> 0
                }
                size = when (orderDate.size) {
                    "size1" -> 16 or 1
                    "size2" -> 32 or 2
                    "size3" -> 48 or 3
                    else -> 0
                }
                alignment = when (orderDate.alignment) {
                    "center" -> 1
                    "right" -> 2
                    else -> 0
                }

                if (!Validators.isNullOrEmpty(datePortion)) {

                    val orderTime = structure.order_time

                    // When the time is also shown, the date line ends with a space and no newline,
                    // so the time continues on the same line. Otherwise the date line ends with
                    // its own newline and a rule.
                    if (orderTime != null && orderTime.visibility) {
                        zonerich!!.Prn_PrintText("Date :" + datePortion + " ", alignment, style, size)
                    } else {
                        zonerich!!.Prn_PrintText("Date :" + datePortion + " ", alignment, style, size)
                        zonerich!!.Prn_PrintText("\n------------------------------------------------\n", 0, 0, 0)

                    }
                }
            }

            val orderTime = structure.order_time

            if (orderTime != null && orderTime.visibility) {
                style = when (orderTime.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> 0
                }
                size = when (orderTime.size) {
                    "size1" -> 16 or 1
                    "size2" -> 32 or 2
                    "size3" -> 48 or 3
                    else -> 0
                }

                // The time line keeps the alignment of the sections before it
                if (!Validators.isNullOrEmpty(timePortion)) {
                    zonerich!!.Prn_PrintText("Time :" + timePortion + "\n", alignment, style, size)
                    zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

                }
            }
            // The order type line is only printed on the customer copy, and only for types above
            // 1.
            if (orderType > 1 && !kitchenCopy) {

                zonerich!!.Prn_PrintText("Order Type: " + orderDetail.order_type + "\n", 0, 0, 0)
                zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

            }

            val itemsHeader = structure.items_header!!

            if (itemsHeader.visibility) {
                style = when (itemsHeader.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> 0
                }
                size = when (itemsHeader.size) {
                    "size1" -> 16 or 1
                    "size2" -> 32 or 2
                    "size3" -> 48 or 3
                    else -> 0
                }
                alignment = when (itemsHeader.alignment) {
                    "center" -> 1
                    "right" -> 2
                    else -> 0
                }

                zonerich!!.Prn_PrintText("Qty  Name\n", alignment, style, size)
            }

            val items = structure.items!!

            if (items.visibility) {

                style = when (items.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> 0
                }
                size = when (items.size) {
                    "size1" -> 16 or 1
                    "size2" -> 32 or 2
                    "size3" -> 48 or 3
                    else -> 0
                }
                alignment = when (items.alignment) {
                    "center" -> 1
                    "right" -> 2
                    else -> 0
                }

                // order_items must be non-null. The loop visits the items once each, in list
                // order.
                val itemCount = orderDetail.order_items!!.size
                var itemIndex = 0
                var itemPrice: String?
                var block_id: String? = null
                var isMiscItem = false
                while (true) {

                    if (itemIndex < itemCount) {

                        val item = orderDetail.order_items!![itemIndex]


                        // The kitchen copy prefers the short product name and falls back to the
                        // full name when the short one is empty.
                        val mName: String = if (kitchenCopy && !Validators.isNullOrEmpty(item.product_short_name)) {
                            toNonNullString(item.product_short_name)
                        } else {
                            toNonNullString(item.product_name)
                        }

                        // The kitchen copy prints the quantity sent to the kitchen when it is set.
                        // It falls back to the full quantity when that is 0, e.g. quantity 3 with
                        // 1 sent prints "1".
                        val quantity = if (kitchenCopy) {
                            if (item.sent_to_kitchen_quantity_for_local_use == 0) {
                                item.quantity.toString()
                            } else {
                                item.sent_to_kitchen_quantity_for_local_use.toString()
                            }
                        } else {
                            item.quantity.toString()
                        }

                        var qty: String = ""
                        // A quantity of up to 3 characters gets one trailing space before the
                        // name, e.g. "2" becomes "2 ". Longer quantities are used as they are,
                        // with no space.
                        if (quantity.length <= 3) {
                            qty = quantity + " "
                        } else {
                            qty = quantity
                        }
                        val price = formatter!!.format(item.total).toString()

                        val length = price.length

                        // The price is left-padded to a fixed 8 characters so prices line up in
                        // one column. "5.50" (4 chars) gets four spaces and "1234.50" (7 chars)
                        // gets one. Anything of 8 or more characters is printed unpadded.
                        if (length in 3..7) {
                            itemPrice = when (length) {
                                4 -> "    ${formatter!!.format(item.total)}"
                                5 -> "   ${formatter!!.format(item.total)}"
                                6 -> "  ${formatter!!.format(item.total)}"
                                7 -> " ${formatter!!.format(item.total)}"
                                else -> {
                                    null
                                }
                            }
                        } else {
                            itemPrice = "${formatter!!.format(item.total)}"
                        }

                        // Holds the padded price text for the customer copy. The kitchen copy
                        // prints no prices, so it is empty there.
                        val productName = if (kitchenCopy) "" else toNonNullString(itemPrice)

                        val itemLine: String = if (kitchenCopy) {
                            qty + mName
                        }
                        else {
                            // The width passed to getProductNameWithPad drops by one for each
                            // price-length band: 3 chars → 40, 4–8 → 39, longer → 38.
                            if (length == 3) {
                                getProductNameWithPad(
                                    qty + mName,
                                    productName,
                                    40
                                )
                            }
                            else if (length in 4..8) {
                                getProductNameWithPad(
                                    qty + mName,
                                    productName,
                                    39
                                )
                            }
                            else {
                                getProductNameWithPad(
                                    qty + mName,
                                    productName,
                                    38
                                )
                            }
                        }

                        // A centered short rule marks the start of a new block. It prints before
                        // an item whose block_id differs, ignoring case, from the previous item's.
                        // It never prints before the first item, because block_id starts null.
                        if (block_id != null) {
                            if (!block_id.equals(item.block_id, true)) {
                                // The kitchen copy always separates blocks. The customer copy does
                                // so only when the print_block_bill setting value equals "yes",
                                // ignoring case. A missing setting gives a null value, which
                                // compares false, so the rule is hidden.
                                val isShow = if (kitchenCopy) true else printBlockBill?.value.equals("yes", true)
                                if (isShow) {
                                    zonerich!!.Prn_PrintText("----------------------------------\n", 1, 0, 0)
                                }
                            }
                        } else {
                            // This check only runs when the previous item had no block_id. On the
                            // kitchen copy, a rule separates a run of misc items from the next
                            // non-misc item.
                            if (isMiscItem && !item.misc && kitchenCopy) {
                                zonerich!!.Prn_PrintText("----------------------------------\n", 1, 0, 0)
                            }
                        }

                        zonerich!!.Prn_PrintText(itemLine + "\n", alignment, style, size)

                        if (!Validators.isNullOrEmpty(item.special_instruction)) {
                            zonerich!!.Prn_PrintText(
                                "  Instruction: " + item.special_instruction + "\n", 0, 2, 0
                            )
                        }
                        // order_item_addons must be non-null. The "Choose Your Base:" heading
                        // prints once per item that has addons, and only when items_subaddon is
                        // visible. items_subaddon is only required when some item has addons.
                        if (item.order_item_addons!!.size > 0) {
                            val addons = structure.items_subaddon!!
                            if (addons.visibility) {
                                val addonsStyle = when (addons.style) {
                                    "underline" -> 4
                                    "bold" -> 2
                                    "reverse" -> 8
                                    else -> 0
                                }
                                val addonsSize = when (addons.size) {
                                    "size1" -> 16 or 1
                                    "size2" -> 32 or 2
                                    "size3" -> 48 or 3
                                    else -> 0
                                }
                                val addonsAlignment = when (addons.alignment) {
                                    "center" -> 1
                                    "right" -> 2
                                    else -> 0
                                }
                                zonerich!!.Prn_PrintText(
                                    "Choose Your Base:\n",
                                    addonsAlignment,
                                    addonsStyle,
                                    addonsSize
                                )
                            }
                            // Starts from the item's price and keeps the last addon price when no new one is set
                            var addOnPrice: String? = itemPrice
                            for (addon in item.order_item_addons!!) {
                                val rawAddon =
                                    MyApp.ourInstance.appDatabase.addonDao().list(addon.addon_id)
                                // An addon that has rows in the addon table is skipped unless
                                // subAddonStatus is on. An addon with no rows there is always
                                // printed.
                                if (!rawAddon.isNullOrEmpty() && !MyApp.ourInstance.subAddonStatus) continue

                                var addOnProductText = ""

                                // A priced addon line is only built on the customer copy, and only
                                // when both price and total are above zero. Every other addon
                                // prints as an indented name, with the quantity shown only when it
                                // is above 1, e.g. "  2 Cheese".
                                if (!kitchenCopy && addon.price > 0f && addon.total > 0f) {

                                    val sentToKitchenAddonTotal = addon.total
                                    val fomattedSentToKitchenAddonTotal = formatter!!.format(sentToKitchenAddonTotal).toString()
                                    val addonTotalAmountLength = fomattedSentToKitchenAddonTotal.length

                                    // Same right-justification as the item price. 4 to 7
                                    // characters are padded to 8, e.g. "1.50" becomes "    1.50",
                                    // and anything longer is used as formatted.
                                    if (addonTotalAmountLength in 3..7) {
                                        when (addonTotalAmountLength) {
                                            4 -> addOnPrice = "    ${formatter!!.format(sentToKitchenAddonTotal)}"
                                            5 -> addOnPrice = "   ${formatter!!.format(sentToKitchenAddonTotal)}"
                                            6 -> addOnPrice = "  ${formatter!!.format(sentToKitchenAddonTotal)}"
                                            7 -> addOnPrice = " ${formatter!!.format(sentToKitchenAddonTotal)}"
                                        }
                                    } else {
                                        addOnPrice = "${formatter!!.format(sentToKitchenAddonTotal)}"
                                    }

                                    val addonName = toNonNullString(addon.addon_name)
                                    val innerProductName = if (kitchenCopy) "" else toNonNullString(addOnPrice)
                                    val quantity = "" + addon.quantity
                                    var qty = ""
                                    if (quantity.length <= 3) {
                                        qty = "$quantity "
                                    } else {
                                        qty = quantity
                                    }

                                    addOnProductText = if (kitchenCopy) {
                                        qty + addonName
                                    } else {
                                        if (addonTotalAmountLength == 3) {
                                            getProductNameWithPad(qty + addonName, innerProductName, 40)
                                        } else if (addonTotalAmountLength in 4..8) {
                                            getProductNameWithPad(qty + addonName, innerProductName, 39)
                                        } else {
                                            getProductNameWithPad(qty + addonName, innerProductName, 38)
                                        }
                                    }

                                } else {

                                    addOnProductText = if (addon.quantity > 1) {
                                        "  ${addon.quantity} ${addon.addon_name}\n"
                                    } else {
                                        "  ${addon.addon_name}\n"
                                    }
                                }
                                zonerich!!.Prn_PrintText(addOnProductText, 0, 2, 0)
                            }
                        }

                        // order_item_ingredients must be non-null for every item, or the print
                        // stops here.
                        for (ingredientItems in item.order_item_ingredients!!) {
                            var ingredientText = toNonNullString(ingredientItems.ingredient_name)

                            if (ingredientItems.with) {
                                ingredientText = "  ${ingredientItems.quantity} Extra $ingredientText"
                            }

                            // The "No" prefix is applied after "Extra", so an ingredient with both
                            // flags set prints as "  No   2 Extra Onion".
                            if (ingredientItems.without) ingredientText = "  No $ingredientText"

                            zonerich!!.Prn_PrintText(ingredientText + "\n", 0, 2, 0)
                        }

                        // These two values are kept for the next iteration's separator check, so
                        // they must be updated after the item has been printed.
                        block_id = item.block_id

                        isMiscItem = item.misc

                        ++itemIndex

                        continue
                    }

                    break

                }

                zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

            }


            /*Amount Printing*/
            if (printTotalInPrint) {

                val subTotal = structure.subtotal!!

                if (subTotal.visibility) {
                    style = when (subTotal.style) {
                        "underline" -> 4
                        "bold" -> 2
                        "reverse" -> 8
                        else -> 0
                    }
                    size = when (subTotal.size) {
                        "size1" -> 16 or 1
                        "size2" -> 32 or 2
                        "size3" -> 48 or 3
                        else -> 0
                    }
                    alignment = when (subTotal.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                    zonerich!!.Prn_PrintText(
                        "Sub Total: " + MyApp.df.format(orderDetail.sub_total) + "\n",
                        alignment,
                        style,
                        size
                    )
                }

                val gratuity = structure.gratuity!!
                if (gratuity.visibility) {
                    style = when (gratuity.style) {
                        "underline" -> 4
                        "bold" -> 2
                        "reverse" -> 8
                        else -> 0
                    }
                    size = when (gratuity.size) {
                        "size1" -> 16 or 1
                        "size2" -> 32 or 2
                        "size3" -> 48 or 3
                        else -> 0
                    }
                    alignment = when (gratuity.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                    // Gratuity, discount, delivery and service charge lines are printed only when
                    // their amount is above zero, even when their section is visible.
                    if (orderDetail.gratuity > 0.0f) {
                        zonerich!!.Prn_PrintText(
                            "Gratuity: " + MyApp.df.format(orderDetail.gratuity) + "\n",
                            alignment,
                            style,
                            size
                        )
                    }
                }


                val discount = structure.discount!!
                if (discount.visibility) {
                    style = when (discount.style) {
                        "underline" -> 4
                        "bold" -> 2
                        "reverse" -> 8
                        else -> 0
                    }
                    size = when (discount.size) {
                        "size1" -> 16 or 1
                        "size2" -> 32 or 2
                        "size3" -> 48 or 3
                        else -> 0
                    }
                    alignment = when (discount.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                    if (orderDetail.discount > 0.0f) {
                        zonerich!!.Prn_PrintText(
                            "Discount: " + MyApp.df.format(orderDetail.discount) + "\n",
                            alignment,
                            style,
                            size
                        )
                    }
                }

                val deliveryCharge = structure.delivery_charge!!
                if (deliveryCharge.visibility) {
                    style = when (deliveryCharge.style) {
                        "underline" -> 4
                        "bold" -> 2
                        "reverse" -> 8
                        else -> 0
                    }
                    size = when (deliveryCharge.size) {
                        "size1" -> 16 or 1
                        "size2" -> 32 or 2
                        "size3" -> 48 or 3
                        else -> 0
                    }
                    alignment = when (deliveryCharge.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                    if (orderDetail.delivery_charge > 0.0f) {
                        zonerich!!.Prn_PrintText(
                            "Delivery Charge: " + MyApp.df.format(orderDetail.delivery_charge) + "\n",
                            alignment,
                            style,
                            size
                        )
                    }
                }

                val serviceCharge = structure.service_charge!!
                if (serviceCharge.visibility) {
                    style = when (serviceCharge.style) {
                        "underline" -> 4
                        "bold" -> 2
                        "reverse" -> 8
                        else -> 0
                    }
                    size = when (serviceCharge.size) {
                        "size1" -> 16 or 1
                        "size2" -> 32 or 2
                        "size3" -> 48 or 3
                        else -> 0
                    }
                    alignment = when (serviceCharge.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                    if (orderDetail.service_charge > 0.0f) {
                        zonerich!!.Prn_PrintText(
                            "Service Charge: " + MyApp.df.format(orderDetail.service_charge) + "\n",
                            alignment,
                            style,
                            size
                        )
                    }
                }

                val grandTotal = structure.grand_total!!
                if (grandTotal.visibility) {
                    style = when (grandTotal.style) {
                        "underline" -> 4
                        "bold" -> 2
                        "reverse" -> 8
                        else -> 0
                    }
                    size = when (grandTotal.size) {
                        "size1" -> 16 or 1
                        "size2" -> 32 or 2
                        "size3" -> 48 or 3
                        else -> 0
                    }
                    alignment = when (grandTotal.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                    // The total shown is reduced by the voucher amount already paid. For example,
                    // a total of 25 with a 5 voucher payment prints 20, formatted through
                    // MyApp.df.
                    zonerich!!.Prn_PrintText(
                        "Total: " + MyApp.df.format(orderDetail.total - voucherPaymentDoneAmount) + "\n",
                        alignment,
                        style,
                        size
                    )
                }

                // The rule under the totals is printed when any totals section is visible, even if
                // every visible amount was zero and skipped.
                if (!subTotal.visibility && !discount.visibility && !deliveryCharge.visibility && !serviceCharge.visibility && !gratuity.visibility && !grandTotal.visibility) {

                } else {
                    zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

                }

            }


            // The payment block only appears when the order has at least one payment. A null
            // payment_detail prints neither lines nor a rule. A hidden payment_detail still prints
            // the rule.
            if (orderDetail.order_payments != null && orderDetail.order_payments!!.size > 0) {
                val paymentDetailHeader = structure.payment_detail_header

                if (paymentDetailHeader != null) {
                    if (paymentDetailHeader.visibility) {
                        style = when (paymentDetailHeader.style) {
                            "underline" -> 4
                            "bold" -> 2
                            "reverse" -> 8
                            else -> 0
                        }
                        size = when (paymentDetailHeader.size) {
                            "size1" -> 16 or 1
                            "size2" -> 32 or 2
                            "size3" -> 48 or 3
                            else -> 0
                        }
                        alignment = when (paymentDetailHeader.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                        zonerich!!.Prn_PrintText("Payment Details: \n", alignment, style, size)
                    }
                }

                val paymentDetail = structure.payment_detail

                if (paymentDetail != null) {
                    if (paymentDetail.visibility) {
                        style = when (paymentDetail.style) {
                            "underline" -> 4
                            "bold" -> 2
                            "reverse" -> 8
                            else -> 0
                        }
                        size = when (paymentDetail.size) {
                            "size1" -> 16 or 1
                            "size2" -> 32 or 2
                            "size3" -> 48 or 3
                            else -> 0
                        }
                        alignment = when (paymentDetail.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                        for (orderPayment in orderDetail.order_payments!!) {
                            var paymentMethodLable = ""
                            // Payment method names are matched ignoring case. Anything other than
                            // cash or voucher is labelled with the card payment type from
                            // settingMap.
                            if (orderPayment.payment_method_name.equals("cash", true)) {
                                paymentMethodLable = settingMap["cash_payment_type"] + " Payment : " + MyApp.df.format(
                                    orderPayment.amount
                                ) + "\n"
                            } else if (orderPayment.payment_method_name.equals("Voucher", true)) {
                                paymentMethodLable = "Paid Via Voucher: " + MyApp.df.format(
                                    orderPayment.amount
                                ) + "\n"
                            } else {
                                paymentMethodLable = settingMap["card_payment_type"] + " Payment : " + MyApp.df.format(
                                    orderPayment.amount
                                ) + "\n"
                            }
                            zonerich!!.Prn_PrintText(paymentMethodLable, alignment, style, size)
                        }
                        zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

                    } else {
                        zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

                    }
                }
            }


            val serveBy = structure.serve_by!!

            if (serveBy.visibility) {
                style = when (serveBy.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> 0
                }
                size = when (serveBy.size) {
                    "size1" -> 16 or 1
                    "size2" -> 32 or 2
                    "size3" -> 48 or 3
                    else -> 0
                }
                alignment = when (serveBy.alignment) {
                    "center" -> 1
                    "right" -> 2
                    else -> 0
                }

                // The server name comes from the user currently logged in on this device, not from
                // the order.
                val loggedInUser: User? = MyApp.ourInstance.myPreferences.loggedInUser

                zonerich!!.Prn_PrintText("Served By: ${loggedInUser?.username}\n", alignment, style, size)
                zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

            }

            val customerDetail = structure.customer_detail

            if (customerDetail != null) {
                if (customerDetail.visibility) {
                    style = when (customerDetail.style) {
                        "underline" -> 4
                        "bold" -> 2
                        "reverse" -> 8
                        else -> 0
                    }

                    // The address is formatted with the width part of the size only
                    val widthSize: Int
                    when (customerDetail.size) {
                        "size1" -> {
                            widthSize = 16
                            size = 16 or 1
                        }
                        "size2" -> {
                            widthSize = 32
                            size = 32 or 2
                        }
                        "size3" -> {
                            widthSize = 48
                            size = 48 or 3
                        }
                        else -> {
                            widthSize = 0
                            size = 0
                        }
                    }
                    alignment = when (customerDetail.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }

                    if (!Validators.isNullOrEmpty(orderDetail.customer_name)) {
                        zonerich!!.Prn_PrintText(
                            "Cust Name: " + orderDetail.customer_name + "\n",
                            alignment,
                            style,
                            size
                        )
                    }
                    if (!Validators.isNullOrEmpty(orderDetail.customer?.mobile)) {
                        zonerich!!.Prn_PrintText(
                            "Cust No: " + orderDetail.customer?.mobile + "\n",
                            alignment,
                            style,
                            size
                        )
                    }
                    var address: String? = null

                    // The address is only printed for order type 3. For other types it stays null,
                    // so it does not count toward the rule below.
                    if (orderType == 3) {
                        address = formatAddress(orderDetail, widthSize)
                        zonerich!!.Prn_PrintText(address + "\n", alignment, style, size)
                    }
                    // The rule follows the customer block only if at least one of name, mobile or
                    // address was non-empty.
                    if (!(Validators.isNullOrEmpty(orderDetail.customer_name) && Validators.isNullOrEmpty(
                            orderDetail.customer?.mobile
                        ) && Validators.isNullOrEmpty(address))
                    ) {
                        zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

                    }
                }
            }

            val paymentStatus = structure.payment_status!!

            if (paymentStatus.visibility) {
                style = when (paymentStatus.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> 0
                }
                size = when (paymentStatus.size) {
                    "size1" -> 16 or 1
                    "size2" -> 32 or 2
                    "size3" -> 48 or 3
                    else -> 0
                }
                alignment = when (paymentStatus.alignment) {
                    "center" -> 1
                    "right" -> 2
                    else -> 0
                }
                // Zero paid shows the unpaid title. Otherwise the totals are compared after
                // formatting both through MyApp.df, so values that format the same count as fully
                // paid. Any remaining positive amount shows the partial title.
                if (orderDetail.total_paid == 0.0f) {
                    zonerich!!.Prn_PrintText(
                        "Payment Status: " + settingMap["unpaid_payment_title"] + "\n",
                        alignment,
                        style,
                        size
                    )
                } else if (MyApp.df.format(orderDetail.total).equals(
                        MyApp.df.format(orderDetail.total_paid), true
                    )
                ) {
                    zonerich!!.Prn_PrintText(
                        "Payment Status: " + settingMap["paid_payment_title"] + "\n",
                        alignment,
                        style,
                        size
                    )
                } else if (orderDetail.total_paid > 0.0f) {
                    zonerich!!.Prn_PrintText(
                        "Payment Status: " + settingMap["partial_payment_title"] + "\n",
                        alignment,
                        style,
                        size
                    )
                }
                // This rule prints whenever the status section is visible, including when no
                // status line matched, such as a negative total_paid.
                zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

            }

            val orderComment = structure.order_comment
            // Without an order_comment section, a comment is still printed when present. The
            // kitchen copy uses size code 17, the same value as "size1", and the customer copy
            // prints it plain.
            if (orderComment != null) {
                if (orderComment.visibility) {
                    style = when (orderComment.style) {
                        "underline" -> 4
                        "bold" -> 2
                        "reverse" -> 8
                        else -> 0
                    }
                    size = when (orderComment.size) {
                        "size1" -> 16 or 1
                        "size2" -> 32 or 2
                        "size3" -> 48 or 3
                        else -> 0
                    }
                    alignment = when (orderComment.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }

                    if (!Validators.isNullOrEmpty(orderDetail.comment)) {
                        zonerich!!.Prn_PrintText(
                            "Comment: " + orderDetail.comment + "\n",
                            alignment,
                            style,
                            size
                        )
                        zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)
                    }
                }
            } else {
                if (!Validators.isNullOrEmpty(orderDetail.comment)) {
                    if (kitchenCopy) {
                        zonerich!!.Prn_PrintText(
                            "Comment: " + orderDetail.comment + "\n", 0, 0, 17
                        )
                    } else {
                        zonerich!!.Prn_PrintText(
                            "Comment: " + orderDetail.comment + "\n", 0, 0, 0
                        )
                    }

                    zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

                }
            }
            // The requested time slot prints on both copies whenever it is present, bold and at
            // size code 17.
            if (!Validators.isNullOrEmpty(orderDetail.delivery_collection_time_slot)) {
                zonerich!!.Prn_PrintText(
                    "Requested Time" + orderDetail.delivery_collection_time_slot + "\n", 0, 2, 17
                )
            }

            val footerOrderType = structure.footer_order_type!!
            // The footer order type, table number and order number sections are kitchen-copy only,
            // like their header counterparts.
            if (footerOrderType.visibility && kitchenCopy) {
                style = when (footerOrderType.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> 0
                }
                size = when (footerOrderType.size) {
                    "size1" -> 16 or 1
                    "size2" -> 32 or 2
                    "size3" -> 48 or 3
                    else -> 0
                }
                alignment = when (footerOrderType.alignment) {
                    "center" -> 1
                    "right" -> 2
                    else -> 0
                }
                if (!Validators.isNullOrEmpty(orderTypeHeading)) {
                    zonerich!!.Prn_PrintText("** " + orderTypeHeading + " **\n", alignment, style, size)
                }
            }

            val footerTableNumber = structure.footer_table_number

            // A null footer_table_number is treated as hidden.
            if (footerTableNumber != null && footerTableNumber.visibility && kitchenCopy) {
                style = when (footerTableNumber.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> 0
                }
                size = when (footerTableNumber.size) {
                    "size1" -> 16 or 1
                    "size2" -> 32 or 2
                    "size3" -> 48 or 3
                    else -> 0
                }
                alignment = when (footerTableNumber.alignment) {
                    "center" -> 1
                    "right" -> 2
                    else -> 0
                }
                if (!Validators.isNullOrEmpty(orderDetail.table_number)) {
                    // The rule goes above the footer table number and only prints when a table
                    // number exists.
                    zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)
                    zonerich!!.Prn_PrintText(
                        "Table No: " + orderDetail.table_number + "\n",
                        alignment,
                        style,
                        size
                    )
                }
            }

            val footerOrderNumber = structure.footer_order_number

            if (footerOrderNumber != null && footerOrderNumber.visibility && kitchenCopy) {
                style = when (footerOrderNumber.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> 0
                }
                size = when (footerOrderNumber.size) {
                    "size1" -> 16 or 1
                    "size2" -> 32 or 2
                    "size3" -> 48 or 3
                    else -> 0
                }
                alignment = when (footerOrderNumber.alignment) {
                    "center" -> 1
                    "right" -> 2
                    else -> 0
                }
                if (!Validators.isNullOrEmpty(orderDetail.display_order_id)) {
                    zonerich!!.Prn_PrintText(
                        "Order No: " + orderDetail.display_order_id + "\n",
                        alignment,
                        style,
                        size
                    )
                } else if (orderDetail._id != 0) {
                    zonerich!!.Prn_PrintText("Order No: " + orderDetail._id + "\n", alignment, style, size)
                }

            }

            val repeatedCustomerName = structure.header_customer_name

            // The customer name is repeated in the footer using the header_customer_name settings.
            // Here order_type_id must equal "2" or "5" exactly.
            if (repeatedCustomerName != null && repeatedCustomerName.visibility && kitchenCopy) {
                style = when (repeatedCustomerName.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> 0
                }
                size = when (repeatedCustomerName.size) {
                    "size1" -> 16 or 1
                    "size2" -> 32 or 2
                    "size3" -> 48 or 3
                    else -> 0
                }
                alignment = when (repeatedCustomerName.alignment) {
                    "center" -> 1
                    "right" -> 2
                    else -> 0
                }

                if ((orderDetail.order_type_id == "2" || orderDetail.order_type_id == "5")) {
                    zonerich!!.Prn_PrintText(
                        orderDetail.customer_name + "\n", alignment, style, size
                    )
                }

            }
            val receiptDate = structure.receipt_time

            if (receiptDate != null && receiptDate.visibility) {
                // The receipt date is only printed when updated_at gave a formatted value.
                if (!Validators.isNullOrEmpty(modifiedDateTime)) {
                    style = when (receiptDate.style) {
                        "underline" -> 4
                        "bold" -> 2
                        "reverse" -> 8
                        else -> 0
                    }
                    size = when (receiptDate.size) {
                        "size1" -> 16 or 1
                        "size2" -> 32 or 2
                        "size3" -> 48 or 3
                        else -> 0
                    }
                    alignment = when (receiptDate.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                    zonerich!!.Prn_PrintText(
                        "Receipt Date :" + modifiedDateTime + "\n", alignment, style, size
                    )
                }
            }
            val footerDetails = structure.footer!!
            if (footerDetails.visibility) {
                style = when (footerDetails.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> 0
                }
                size = when (footerDetails.size) {
                    "size1" -> 16 or 1
                    "size2" -> 32 or 2
                    "size3" -> 48 or 3
                    else -> 0
                }
                alignment = when (footerDetails.alignment) {
                    "center" -> 1
                    "right" -> 2
                    else -> 0
                }
                if (!Validators.isNullOrEmpty(footerA)) {
                    zonerich!!.Prn_PrintText(footerA + "\n", alignment, style, size)
                }
                if (!Validators.isNullOrEmpty(footerB)) {
                    zonerich!!.Prn_PrintText(footerB + "\n", alignment, style, size)
                }
            }
            zonerich!!.Prn_PrintText("\n", 1, 0, 0)


            // Three blank lines are fed before the cut so the last printed line clears the cutter.
            zonerich!!.Prn_LineFeed(3)
            // myPreferences must be non-null. If it is null, the exception skips the cut and
            // disconnect that follow.
            setPrint(myPreferences!!, true)
            zonerich!!.Prn_CutPaper()
            zonerich!!.Prn_Disconnect()
        } catch (ex: Exception) {
            // Exceptions are logged and not rethrown. Every step after the failing one, including
            // cut and disconnect, does not run.
            LogUtils.e("PRINT::", Log.getStackTraceString(ex))
            ex.printStackTrace()
            println(ex)
        }

    }

}
