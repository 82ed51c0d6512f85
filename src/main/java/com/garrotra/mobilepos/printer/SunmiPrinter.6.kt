package com.garrotra.mobilepos.printer

import android.graphics.Bitmap
import android.util.Log
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.OrderItem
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
import java.text.DecimalFormat
import java.util.Locale

/**
 * myApp and formatter are lateinit. Reading them before they are assigned throws, which ends the
 * ticket through the catch in the print method. While printBlockBill is null, customer copies get
 * no block headings.
 */
class SunmiPrinter {
    private lateinit var myApp: MyApp
    private var printBlockBill: SiteSetting? = null
    private lateinit var formatter: DecimalFormat

    // Lays out an order receipt or kitchen ticket line by line, following the configured print
    // structure, and sends each line to the printer.
    fun printOrderEposFoodHubSeqeunce(listPrintStructure: List<PrintStyle>, tiffintomLogo: Bitmap?, title: String?, ticket_header: String?, headerAlignment: Int, dateTimeMode: String?, printTotalInPrint: Boolean, orderDetail: Order, structure: PrintStructure, footerA: String?, footerB: String?, orderTypeHeading: String?, settingMap: HashMap<String, String>, kitchenCopy: Boolean, myPreferences: MyPreferences?, voucherPaymentDoneAmount: Float) {
        // This runs before the try, so a non-numeric order_type_id throws NumberFormatException
        // out of this method instead of being logged. A null or empty id becomes 0, which matches
        // none of the type checks below (1 for table, above 1 for order type, 3 for address).
        val orderTypeId: Int = if (Validators.isNullOrEmpty(orderDetail.order_type_id)) 0 else orderDetail.order_type_id!!.toInt()

        try {
            // A created_at containing "Z" is parsed with the Zulu format, any other value with the
            // plain format. A missing value gives null, so the date row is skipped.
            val orderCreatedAtDate: String? =
                if (!Validators.isNullOrEmpty(orderDetail.created_at)) {
                    if (orderDetail.created_at!!.contains("Z")) {
                        CommonFunctions.formatUnknownDateTime(
                            orderDetail.created_at,
                            PHP_DATE_TIME_FORMAT_ZULU,
                            "dd-MM-yyyy"
                        )
                    } else {
                        CommonFunctions.formatUnknownDateTime(
                            orderDetail.created_at,
                            PHP_DATE_TIME_FORMAT,
                            "dd-MM-yyyy"
                        )
                    }
                } else {
                    null
                }
            // "hh:mm a" is 12-hour time with an AM/PM marker.
            val orderCreatedAtTime: String? = if (!Validators.isNullOrEmpty(orderDetail.created_at)) {
                if (orderDetail.created_at!!.contains("Z")) {
                    CommonFunctions.formatUnknownDateTime(
                        orderDetail.created_at,
                        PHP_DATE_TIME_FORMAT_ZULU,
                        "hh:mm a"
                    )
                } else {
                    CommonFunctions.formatUnknownDateTime(
                        orderDetail.created_at,
                        PHP_DATE_TIME_FORMAT,
                        "hh:mm a"
                    )
                }
            } else {
                null
            }


            // The receipt date comes from updated_at, not created_at.
            val receiptReceivedDate: String? =
                if (!Validators.isNullOrEmpty(orderDetail.updated_at)) {
                    if (orderDetail.updated_at!!.contains("Z")) {
                        CommonFunctions.formatUnknownDateTime(
                            orderDetail.updated_at,
                            PHP_DATE_TIME_FORMAT_ZULU,
                            "dd-MM-yyyy hh:mm a"
                        )
                    } else {
                        CommonFunctions.formatUnknownDateTime(
                            orderDetail.updated_at,
                            PHP_DATE_TIME_FORMAT,
                            "dd-MM-yyyy hh:mm a"
                        )
                    }
                } else {
                    null
                }


            // Style, size and alignment are shared across rows. Each row resets them, the items
            // block overwrites them per item and addon, and whatever the last row left is reused
            // for the payment-link spacer.
            var alignment = 0
            var fonsize = 0f
            var isBold = false
            var isLine = false

            for (i in listPrintStructure.indices) {


                val padding = listPrintStructure[i].key
                val priceShow = listPrintStructure[i].price
                val separator_all_block = listPrintStructure[i].all_separator
                val block_name = listPrintStructure[i].block_name

                /*Style*/
                val style = listPrintStructure[i].style
                // Bold and underline are exclusive. Any other style prints plain.
                if (style == "bold") {
                    isBold = true
                    isLine = false
                } else if (style == "underline") {
                    isBold = false
                    isLine = true
                } else {
                    isBold = false
                    isLine = false
                }

                /*Size*/
                val printSize = listPrintStructure[i].size
                // size1 to size5 map to 40, 50, 60, 70 and 80. Anything else, including null,
                // prints at 30.
                fonsize = when (printSize) {
                    "size1" -> {
                        30f + 10f
                    }
                    "size2" -> {
                        30f + 20f
                    }
                    "size3" -> {
                        30f + 30f
                    }
                    "size4" -> {
                        30f + 40f
                    }
                    "size5" -> {
                        30f + 50f
                    }
                    else -> {
                        30f
                    }
                }


                /*Alignment*/
                val align = listPrintStructure[i].alignment
                // These are the alignment codes passed to the printer: 1 for center, 2 for right,
                // 0 for everything else.
                if (align == "center") {
                    alignment = 1
                } else if (align == "right") {
                    alignment = 2
                } else {
                    alignment = 0
                }

                var showSeparator = listPrintStructure[i].separator

                // A row without a key prints nothing.
                if (padding != null) {
                    var value = ""
                    // Total rows only set this flag. Their line is built after the when, once the
                    // row's key is known.
                    var ischeckPriceOrNot = false
                    when (padding) {
                        "table_no" -> {
                            if (orderTypeId == 1) {
                                AidlUtil.getInstance().printText("""
                                Table No: ${orderDetail.table_number}
                                
                                """.trimIndent(),
                                    fonsize,
                                    isBold,
                                    isLine,
                                    alignment
                                )
                                // When the diners row is visible, this skips the separator so
                                // table number and diners print as one block and the diners row
                                // supplies the separator. A structure without no_of_diners throws
                                // here, which ends the ticket through the catch below.
                                if (!structure.no_of_diners!!.visibility && showSeparator)
                                    printSeparator()
                            }


                        }
                        "no_of_diners" -> {
                            if (orderTypeId == 1) {
                                AidlUtil.getInstance().printText(
                                    "   No of Diner: ${orderDetail.no_guest}",
                                    fonsize,
                                    isBold,
                                    isLine,
                                    alignment
                                )
                                if (showSeparator) {
                                    printSeparator()
                                }
                            }


                        }

                        "order_type" -> {


                            if (orderTypeId > 1 && !Validators.isNullOrEmpty(orderDetail.order_type)) {
                                AidlUtil.getInstance().printText(
                                    "Order Type: ${orderDetail.order_type}",
                                    fonsize,
                                    isBold,
                                    isLine,
                                    alignment
                                )
                                if (showSeparator) {
                                    printSeparator()
                                }
                            }


                        }
                        "header_customer_name" -> {

                            // This compares the raw id string, so only exactly "2" or "5" shows
                            // the name in the header.
                            if (orderDetail.order_type_id.equals("2") || orderDetail.order_type_id.equals("5")) {

                                if (!Validators.isNullOrEmpty(orderDetail.customer_name)) {
                                    AidlUtil.getInstance().printText(
                                        (orderDetail.customer_name),
                                        fonsize,
                                        isBold,
                                        isLine,
                                        alignment
                                    )
                                    if (showSeparator){
                                        printSeparator()
                                    }
                                }

                            }


                        }
                        "receipt_time" -> {


                            if (!Validators.isNullOrEmpty(receiptReceivedDate)) {

                                AidlUtil.getInstance().printText("Receipt Date :$receiptReceivedDate", fonsize, isBold, isLine, alignment)
                                if (showSeparator) {
                                    printSeparator()
                                }

                            }


                        }

                        "serve_by" -> {
                            // A null username is printed as the text "null" by the string
                            // template.
                            AidlUtil.getInstance().printText("Served By: ${myApp.myPreferences.loggedInUser?.username}", fonsize, isBold, isLine, alignment)
                            if (showSeparator) {
                                printSeparator()
                            }
                        }
                        "order_no" -> {
                            // The display id wins when present. The internal _id is used only when
                            // above zero, and the separator prints even if neither did.
                            if (Validators.isNullOrEmpty(orderDetail.display_order_id)) {
                                /*orderNo*/
                                if (orderDetail._id > 0) {
                                    AidlUtil.getInstance().printText("" + orderDetail._id, fonsize, isBold, isLine, alignment)
                                }
                            } else {
                                AidlUtil.getInstance().printText("" + orderDetail.display_order_id, fonsize, isBold, isLine, alignment)
                            }
                            if (showSeparator) {
                                printSeparator()
                            }


                        }
                        "order_date" -> {

                            if (!Validators.isNullOrEmpty(orderCreatedAtDate)) {

                                // When the time row is visible, no separator follows the date, so
                                // date and time stay together. The time row then prints the
                                // separator.
                                if (structure.order_time != null && structure.order_time!!.visibility) {
                                    AidlUtil.getInstance().printText("Date :$orderCreatedAtDate ", fonsize, isBold, isLine, alignment)
                                } else {
                                    AidlUtil.getInstance().printText("Date :$orderCreatedAtDate ", fonsize, isBold, isLine, alignment)
                                    if (showSeparator) {
                                        printSeparator()
                                    }
                                }

                            }

                        }
                        "order_time" -> {

                            if (!Validators.isNullOrEmpty(orderCreatedAtTime)) {

                                AidlUtil.getInstance().printText("Time :$orderCreatedAtTime", fonsize, isBold, isLine, alignment)
                                if (showSeparator) {
                                    printSeparator()
                                }

                            }


                        }

                        "header_order_type" -> {


                            // Kitchen copy only. The heading is upper-cased with the device's
                            // default locale.
                            if (kitchenCopy && !Validators.isNullOrEmpty(orderTypeHeading)) {
                                AidlUtil.getInstance().printText(("" + orderTypeHeading!!.toUpperCase(Locale.getDefault())), fonsize, isBold, isLine, alignment)
                                if (showSeparator) {
                                    printSeparator()
                                }
                            }


                        }

                        "customer_detail" -> {

                            if (!Validators.isNullOrEmpty(orderDetail.customer_name)) {
                                AidlUtil.getInstance().printText("" + orderDetail.customer_name, fonsize, isBold, isLine, alignment)
                            }

                            // The address is built only for type 3 orders. customer must be
                            // non-null for this row, or the !! below throws.
                            var address: String? = null
                            if (orderTypeId == 3) {
                                address = formatAddress(orderDetail)
                                AidlUtil.getInstance().printText(address, fonsize, isBold, isLine, alignment)
                            }

                            if (!Validators.isNullOrEmpty(orderDetail.customer!!.mobile)) {
                                AidlUtil.getInstance().printText("" + orderDetail.customer!!.mobile, fonsize, isBold, isLine, alignment)
                            }

                            // The separator is printed only if at least one customer field was
                            // printed.
                            if (!Validators.isNullOrEmpty(orderDetail.customer_name) || !Validators.isNullOrEmpty(orderDetail.customer!!.mobile) || !Validators.isNullOrEmpty(address)) {
                                if (showSeparator) {
                                    printSeparator()
                                }
                            }
                        }


                        "ticket_header" -> {


                            if (!Validators.isNullOrEmpty(ticket_header)) {
                                if (!kitchenCopy) {
                                    // Customer copy only. The header ignores the row's size and
                                    // style and uses 30 bold with its own alignment.
                                    AidlUtil.getInstance().printText("$ticket_header", 30f, true, false, headerAlignment)
                                    if (showSeparator) {
                                        printSeparator()
                                    }
                                }

                            }


                        }
                        "logo" -> {


                            // The logo prints only on the customer copy and only when a bitmap was
                            // passed.
                            if (!kitchenCopy && tiffintomLogo != null) {
                                AidlUtil.getInstance().printBitmap(tiffintomLogo)
                                if (showSeparator)
                                    printSeparator()
                            }


                        }
                        "items_header" -> {


                            AidlUtil.getInstance().printText("Qty Name", fonsize, isBold, isLine, alignment)
                            if (showSeparator) {
                                printSeparator()
                            }

                        }

                        "items" -> {
                            // type_id holds the previous item's block_id. It is null before the
                            // first item, so the first item never triggers a block change.
                            var type_id: String? = null
                            var previousMisc = false
                            // order_items must be non-null, or !! throws.
                            for ((count, orderItem) in orderDetail.order_items!!.withIndex()) {


                                /*Style*/
                                val style = structure.items!!.style
                                // Item lines take their style, size and alignment from
                                // structure.items, not from the row.
                                if (style == "bold") {
                                    isBold = true
                                    isLine = false
                                } else if (style == "underline") {
                                    isBold = false
                                    isLine = true
                                } else {
                                    isBold = false
                                    isLine = false
                                }

                                /*Size*/
                                val printSize = structure.items!!.size
                                fonsize = when (printSize) {
                                    "size1" -> {
                                        30f + 10f
                                    }
                                    "size2" -> {
                                        30f + 20f
                                    }
                                    "size3" -> {
                                        30f + 30f
                                    }
                                    "size4" -> {
                                        30f + 40f
                                    }
                                    "size5" -> {
                                        30f + 50f
                                    }
                                    else -> {
                                        30f
                                    }
                                }


                                /*Alignment*/
                                val align = structure.items!!.alignment
                                if (align == "center") {
                                    alignment = 1
                                } else if (align == "right") {
                                    alignment = 2
                                } else {
                                    alignment = 0
                                }




                                var quantity: String
                                // The kitchen copy prefers the short product name when one is set.
                                val productName = (if (kitchenCopy && !Validators.isNullOrEmpty(orderItem.product_short_name)) orderItem.product_short_name else orderItem.product_name).toNonNullString()
                                var price = ""
                                if (kitchenCopy) {
                                    // The kitchen copy shows only the quantity sent to the
                                    // kitchen. Zero means nothing is recorded as sent yet, so the
                                    // full quantity is used.
                                    quantity = if (orderItem.sent_to_kitchen_quantity_for_local_use == 0) {
                                        "" + orderItem.quantity
                                    } else {
                                        "" + orderItem.sent_to_kitchen_quantity_for_local_use
                                    }

                                } else {
                                    quantity = "" + orderItem.quantity
                                }

                                // The price is left empty unless this row enables prices.
                                if (priceShow) {
                                    price = MyApp.df.format(orderItem.total)
                                }

                                var pro_name = getProductNameWithPad(productName, price, 28)

                                // This pads the quantity to a fixed column: " 3x ", "12x ", "123x
                                // ", "1234x". A quantity of five or more digits is left as is,
                                // with no "x".
                                if (quantity.length <= 1) {
                                    quantity = " " + quantity + "x "
                                } else if (quantity.length <= 2) {
                                    quantity = quantity + "x "
                                } else if (quantity.length <= 3) {
                                    quantity = quantity + "x "
                                } else if (quantity.length <= 4) {
                                    quantity = quantity + "x"
                                }

                                // Block headings appear only when per-item separators are off. A
                                // heading prints when block_id differs from the previous item's,
                                // compared case-insensitively. The kitchen copy always gets it,
                                // and the customer copy only when printBlockBill is "yes".
                                if (!separator_all_block) {
                                    if (type_id != null) {
                                        if (!type_id.equals(orderItem.block_id, ignoreCase = true)) {
                                            if (!kitchenCopy) {
                                                val printBillSetting = printBlockBill
                                                if (printBillSetting != null) {
                                                    if (printBillSetting.value != null) {
                                                        if (printBillSetting.value.equals("yes", ignoreCase = true)) {
                                                            printBlockText(orderItem, block_name)
                                                        }
                                                    }
                                                }
                                            } else {
                                                printBlockText(orderItem, block_name)
                                            }
                                        }
                                    } else {
                                        // This runs when the previous item had no block_id,
                                        // including the first item. On the kitchen copy it prints
                                        // a heading when a misc item is followed by a non-misc
                                        // one.
                                        if (previousMisc && !orderItem.misc && kitchenCopy) {
                                            printBlockText(orderItem, block_name)
                                        }
                                    }
                                }

                                pro_name = quantity + pro_name.trim { it <= ' ' }

                                var result:String
                                // Only sizes 30, 40 and 50 go through the word wrap. Larger sizes
                                // print as one padded string and the printer wraps them. The float
                                // equality holds because every size is an exact sum of literals.
                                if(fonsize == 30f || fonsize == 40f || fonsize == 50f){
                                    // Two leading spaces keep a gap between the name and the
                                    // price.
                                    var priceValue="  "+price
                                    result = calculteNumberOfLines(productName, priceValue, fonsize, quantity).toNonNullString()
                                }else{

                                    result = pro_name
                                }

                                AidlUtil.getInstance().printText(result, fonsize, isBold, isLine, alignment)

                                if (!Validators.isNullOrEmpty(orderItem.special_instruction)) {

                                    // Instructions always print at size 30, bold and left aligned.
                                    AidlUtil.getInstance().printText("   Instruction: ${orderItem.special_instruction}", 30.toFloat(), true, false, 0)
                                }

                                var listAddon = orderItem.order_item_addons
                                if (listAddon != null && !listAddon.isEmpty()) {

                                    // structure.items_subaddon must be present for items with
                                    // addons, or !! throws.
                                    if (structure.items_subaddon!!.style == "bold") {
                                        isBold = true
                                        isLine = false
                                    } else if (structure.items_subaddon!!.style == "underline") {
                                        isBold = false
                                        isLine = true
                                    } else {
                                        isBold = false
                                        isLine = false
                                    }

                                    /*Size*/
                                    val subaddonPrintSize = structure.items_subaddon!!.size
                                    fonsize = when (subaddonPrintSize) {
                                        "size1" -> {
                                            30f + 10f
                                        }
                                        "size2" -> {
                                            30f + 20f
                                        }
                                        "size3" -> {
                                            30f + 30f
                                        }
                                        "size4" -> {
                                            30f + 40f
                                        }
                                        "size5" -> {
                                            30f + 50f
                                        }
                                        else -> {
                                            30f
                                        }
                                    }


                                    /*Alignment*/
                                    val subaddonAlignment = structure.items_subaddon!!.alignment
                                    if (subaddonAlignment == "center") {
                                        alignment = 1
                                    } else if (subaddonAlignment == "right") {
                                        alignment = 2
                                    } else {
                                        alignment = 0
                                    }


                                    if (structure.items_subaddon!!.visibility) {
                                        // This heading prints once per item that has addons,
                                        // before its addon lines.
                                        AidlUtil.getInstance().printText(("Choose Your Base:"), fonsize, isBold, isLine, alignment)
                                    }
                                    for (j in listAddon.indices) {

                                        // An addon prints when the database holds no entries under
                                        // its addon_id, or when subAddonStatus is on. A null
                                        // result from the DAO throws here.
                                        val addonList = myApp.appDatabase.addonDao().list(listAddon[j].addon_id)!!
                                        if (addonList.isEmpty() || myApp.subAddonStatus) {

                                            quantity = "" + listAddon[j].quantity

                                            pro_name = "" + listAddon[j].addon_name

                                            // Addon prices show only on the customer copy, and
                                            // only when both price and total are above zero. Free
                                            // addons print without an amount.
                                            if (!kitchenCopy && !(listAddon[j].price <= 0) && !(listAddon[j].total <= 0)) {
                                                price = MyApp.df.format(listAddon[j].total)
                                            } else {
                                                price = ""
                                            }

                                            var addonName = ""
                                            if (kitchenCopy) {
                                                addonName = getProductNameWithPad(pro_name, price, 25)
                                            } else {
                                                addonName = getProductNameWithPad(pro_name, price, 28)
                                            }

                                            var result:String
                                            if(fonsize == 30f || fonsize == 40f || fonsize == 50f){
                                                // Unpriced addons wrap without a price. Quantity
                                                // above 1 gets a "  - 2x" style prefix, an addon
                                                // that has entries while subAddonStatus is on gets
                                                // no prefix, and the rest get "  -   " to keep the
                                                // same indent.
                                                if (kitchenCopy || listAddon[j].price <= 0 || listAddon[j].total <= 0) {
                                                    if (listAddon[j].quantity > 1) {
                                                        result = calculteNumberOfLines(listAddon[j].addon_name.toNonNullString(), "", fonsize, "  - ${listAddon[j].quantity}x").toNonNullString()

                                                    } else {
                                                        if (!addonList.isEmpty() && myApp.subAddonStatus) {


                                                            result = calculteNumberOfLines(listAddon[j].addon_name.toNonNullString(), "", fonsize, "").toNonNullString()
                                                        } else {


                                                            result = calculteNumberOfLines(listAddon[j].addon_name.toNonNullString(), "", fonsize, "  -   ").toNonNullString()

                                                        }
                                                    }
                                                } else {

                                                    if (listAddon[j].quantity > 1) {

                                                        result = calculteNumberOfLines(listAddon[j].addon_name.toNonNullString(), formatter.format(listAddon[j].total), fonsize, "  - " + listAddon[j].quantity + "x").toNonNullString()
                                                    } else {

                                                        result = calculteNumberOfLines(listAddon[j].addon_name.toNonNullString(), formatter.format(listAddon[j].total), fonsize, "  -   ").toNonNullString()
                                                    }
                                                }
                                            }else{
                                                // Without wrapping the prefix is "- Nx ". The addon
                                                // with entries under subAddonStatus gets none, and
                                                // the rest get "- 1x ".
                                                if (listAddon[j].quantity > 1) {
                                                    result = "- " + quantity + "x " + addonName.trim { it <= ' ' }
                                                } else if (!addonList.isEmpty() && myApp.subAddonStatus) {
                                                    result = "" + addonName.trim { it <= ' ' }
                                                } else {
                                                    result = "- 1x " + addonName.trim { it <= ' ' }
                                                }
                                            }


                                            AidlUtil.getInstance().printText(result, fonsize, isBold, isLine, alignment)

                                        }


                                    }


                                }

                                // order_item_ingredients must be non-null, or !! throws.
                                var list = orderItem.order_item_ingredients!!
                                for (k in list.indices) {
                                    val extra = " Extra "
                                    val noo = "No "
                                    var addname = list[k].ingredient_name.toNonNullString()

                                    // "with" gives, for example, "  2 Extra Cheese". "without"
                                    // adds "No " in front, so an ingredient flagged both ways
                                    // reads "No   2 Extra Cheese".
                                    if (list[k].with) {
                                        addname = "  " + list[k].quantity + extra + addname
                                    }

                                    if (list[k].without) {
                                        addname = noo + addname
                                    }

                                    // Ingredient lines always print indented two spaces, at size
                                    // 30, bold and left aligned, whatever the item style.
                                    if (!kitchenCopy) {

                                        addname = getSubaddonWithPad(addname, 30)

                                        AidlUtil.getInstance().printText(addname, 30.toFloat(), true, false, 0)
                                    } else {
                                        addname = getSubaddonWithPad(addname, 30)

                                        AidlUtil.getInstance().printText(addname, 30.toFloat(), true, false, 0)
                                    }
                                }
                                // These are updated only after the item and its extras print, so
                                // the next item compares against this one.
                                previousMisc = orderItem.misc


                                type_id = orderItem.block_id
                                if (separator_all_block) {
                                    // Dashed lines go between items only, never after the last
                                    // one.
                                    if (orderDetail.order_items!!.size > (count + 1)) {
                                        AidlUtil.getInstance().printText("--------------------------------", 30.toFloat(), false, false, 0)
                                    }
                                }
                                // A blank line follows each item when block names are shown and
                                // per-item separators are off.
                                if (!separator_all_block && block_name) {
                                    AidlUtil.getInstance().printText("\n", 30.toFloat(), false, false, 0)
                                }

                            }

                            if(showSeparator){
                                printSeparator()
                            }


                        }

                        "subtotal" -> {
                            ischeckPriceOrNot = true
                        }

                        "discount" -> {
                            ischeckPriceOrNot = true
                        }
                        "gratuity" -> {
                            ischeckPriceOrNot = true
                        }

                        "delivery_charge" -> {
                            ischeckPriceOrNot = true
                        }
                        "service_charge" -> {
                            ischeckPriceOrNot = true
                        }
                        "grand_total" -> {
                            ischeckPriceOrNot = true
                        }

                        "footer_table_number" -> {


                            if (kitchenCopy && !Validators.isNullOrEmpty(orderDetail.table_number)) {

                                AidlUtil.getInstance().printText("Table No: ${orderDetail.table_number}", fonsize, isBold, isLine, alignment)
                                if (showSeparator) {
                                    printSeparator()
                                }

                            }


                        }

                        "footer_order_number" -> {


                            // Kitchen copy only. Unlike the header row, any nonzero _id prints
                            // here.
                            if (kitchenCopy) {
                                if (Validators.isNullOrEmpty(orderDetail.display_order_id)) {
                                    if (orderDetail._id != 0) {
                                        AidlUtil.getInstance().printText("Order No: ${orderDetail._id}", fonsize, isBold, isLine, alignment)
                                        if (showSeparator) {
                                            printSeparator()
                                        }
                                    }
                                } else {
                                    AidlUtil.getInstance().printText("Order No: " + orderDetail.display_order_id, fonsize, isBold, isLine, alignment)
                                    if (showSeparator) {
                                        printSeparator()
                                    }
                                }

                            }


                        }
                        "footer_order_type" -> {
                            if (kitchenCopy && !Validators.isNullOrEmpty(orderTypeHeading)) {
                                AidlUtil.getInstance().printText("" + orderTypeHeading!!.toUpperCase(Locale.getDefault()), fonsize, isBold, isLine, alignment)
                                if (showSeparator) {
                                    printSeparator()
                                }
                            }


                        }
                        "footer" -> {
                            if (!Validators.isNullOrEmpty(footerA)) {
                                AidlUtil.getInstance().printText(footerA, fonsize, isBold, isLine, alignment)
                            }
                            if (!Validators.isNullOrEmpty(footerB)) {
                                AidlUtil.getInstance().printText(footerB, fonsize, isBold, isLine, alignment)
                            }
                            if (showSeparator) {
                                printSeparator()
                            }


                        }
                        "title" -> {
                            if (kitchenCopy && !Validators.isNullOrEmpty(title)) {

                                AidlUtil.getInstance().printText(title, fonsize, isBold, isLine, alignment)
                                if (showSeparator) {
                                    printSeparator()
                                }

                            }


                        }
                        "payment_status" -> {
                            // Status -1 prints the unpaid title, 1 paid and 0 partial. A missing
                            // title key throws through !!, and any other status prints nothing,
                            // but the separator still follows.
                            if (CommonFunctions.orderPaymentStatus(orderDetail.total, orderDetail.total_paid) == -1) {
                                AidlUtil.getInstance().printText(("" + settingMap["unpaid_payment_title"]!!.toUpperCase(Locale.getDefault())), fonsize, isBold, isLine, alignment)
                            } else if (CommonFunctions.orderPaymentStatus(orderDetail.total, orderDetail.total_paid) == 1) {
                                AidlUtil.getInstance().printText(("" + settingMap["paid_payment_title"]!!.toUpperCase(Locale.getDefault())), fonsize, isBold, isLine, alignment)
                            } else if (CommonFunctions.orderPaymentStatus(orderDetail.total, orderDetail.total_paid) == 0) {
                                AidlUtil.getInstance().printText(("" + settingMap["partial_payment_title"]!!.toUpperCase(Locale.getDefault())), fonsize, isBold, isLine, alignment)
                            }


                            if (showSeparator){
                                printSeparator()
                            }
                        }

                        "payment_detail_header" -> {
                            AidlUtil.getInstance().printText("Payment Details: ", fonsize, isBold, isLine, alignment)
                        }

                        "payment_detail" -> {

                            if (orderDetail.order_payments != null) {
                                if (orderDetail.order_payments!!.size > 0) {

                                    for (payment in orderDetail.order_payments!!) {
                                        var paymentMode: String = ""
                                        // The component6 value picks the label, compared
                                        // case-insensitively. Any value other than cash or Voucher
                                        // is labelled with the card title. If a settings key is
                                        // missing, toString makes the label "null".
                                        if (payment.component6().equals("cash", true)) {
                                            paymentMode = settingMap["cash_payment_type"].toString() + " Payment : " + (MyApp.df.format(payment.component15()))
                                        } else if (payment.component6().equals("Voucher", true)) {
                                            paymentMode = """
                                     Paid Via Voucher: ${MyApp.df.format(payment.component15())}
                                     
                                     """.trimIndent()
                                        } else {
                                            paymentMode = settingMap["card_payment_type"].toString() + " Payment : " + (MyApp.df.format(payment.component15()))
                                        }
                                        AidlUtil.getInstance().printText(paymentMode, fonsize, isBold, isLine, alignment)


                                    }

                                    if (showSeparator) {
                                        printSeparator()
                                    }

                                }
                            }


                        }
                    }


                    /*Commanly total for all total*/
                    if (ischeckPriceOrNot && printTotalInPrint) {
                        var totalTitle = ""
                        // Gratuity, discount, service and delivery rows print only when their
                        // amount is above zero, because an empty value skips printing. The
                        // subtotal always prints, even at zero.
                        if (padding.equals("gratuity", true)) {
                            if (orderDetail.gratuity > 0) {
                                value = MyApp.df.format(orderDetail.gratuity)
                            }
                            totalTitle = "GRATUITY"
                        } else if (padding.equals("discount", true)) {
                            if (orderDetail.discount > 0) {
                                value = MyApp.df.format(orderDetail.discount)
                            }
                            totalTitle = "DISCOUNT"
                        } else if (padding.equals("grand_total", true)) {
                            if (orderDetail.total > 0) {
                                // The check is on the full total, but the printed figure has the
                                // voucher payment removed. For example, a total of 10.00 with
                                // 10.00 already paid by voucher prints 0.00.
                                value = MyApp.df.format(orderDetail.total - voucherPaymentDoneAmount)
                            }
                            totalTitle = "TOTAL"
                        } else if (padding.equals("service_charge", true)) {
                            if (orderDetail.service_charge > 0) {
                                value = MyApp.df.format(orderDetail.service_charge)
                            }
                            totalTitle = "SERVICE CHARGE"
                        } else if (padding.equals("delivery_charge", true)) {
                            if (orderDetail.delivery_charge > 0) {
                                value = MyApp.df.format(orderDetail.delivery_charge)
                            }
                            totalTitle = "DELIVERY CHARGE"
                        } else if (padding.equals("subtotal", true)) {
                            value = MyApp.df.format(orderDetail.sub_total)
                            totalTitle = "SUB TOTAL"
                        }

                        if (!Validators.isNullOrEmpty(value)) {
                            val valueLength = value.length
                            var paddedValue: String? = null
                            // This right-aligns the amount to 8 characters. For example "12.50" (5
                            // characters) gets three spaces, giving "   12.50", and a 7-character
                            // value gets one.
                            if (valueLength <= 7 && valueLength > 2) {
                                if (valueLength == 4) {
                                    paddedValue = "    " + value
                                }
                                if (valueLength == 5) {
                                    paddedValue = "   " + value
                                }
                                if (valueLength == 6) {
                                    paddedValue = "  " + value
                                }
                                if (valueLength == 7) {
                                    paddedValue = " " + value
                                }
                            } else {
                                paddedValue = formatter.format(orderDetail.sub_total)
                            }
                            value = formatTotal(fonsize, totalTitle, paddedValue!!)

                            AidlUtil.getInstance().printText(value, fonsize, isBold, isLine, alignment)
                        }

                        if (showSeparator) {
                            printSeparator()
                        }
                    }


                }


            }

            // Comment and requested time print after every row, whatever the structure. The
            // comment is larger on the kitchen copy (40 against 30).
            if (!Validators.isNullOrEmpty(orderDetail.comment)) {
                AidlUtil.getInstance().printText("Comment: ${orderDetail.comment}", if (kitchenCopy) 30f + 10f else 30f, false, false, 0)
                AidlUtil.getInstance().printText("--------------------------------", 30.toFloat(), false, false, 0)
            }

            if (!Validators.isNullOrEmpty(orderDetail.delivery_collection_time_slot)) {
                AidlUtil.getInstance().printText("Requested Time" + "" + orderDetail.delivery_collection_time_slot, 30.toFloat() + 10, true, false, 0)
            }

            // The payment link prints on the customer copy only, after two blank lines.
            if (!kitchenCopy && myApp.paymentLinkBitmap != null) {
                AidlUtil.getInstance().printText("\n\n",  fonsize, isBold, isLine, alignment)
                AidlUtil.getInstance().printBitmap(myApp.paymentLinkBitmap)
            }


            // myPreferences must be non-null here. Otherwise !! throws and the paper is not cut.
            setPrint(myPreferences!!, true)

            // The cut comes last so every line is fed out before it.
            AidlUtil.getInstance().CutPaper()


        } catch (e: Exception) {
            // Any exception ends the ticket where it happened. Lines already sent stay printed,
            // the paper is not cut, and the caller is not told, because the error is only logged.
            LogUtils.e("PRINT::", Log.getStackTraceString(e))
            println(e)
        }

    }

    /*This Method is use to Calculate the total lines*/
    private fun calculteNumberOfLines(productName:String, price:String, size:Float,qty:String):String{

        var mainLength = 28
        var product_name =""+productName
        var price = ""+ price
        var charactersInLine = mainLength
        // Characters per line shrink as the font grows: 28 at size 30, 23 at 40 and 19 at 50. Any
        // other size keeps 28.
        if(size == 30.toFloat()){
            charactersInLine = mainLength
        }else if(size == 40.toFloat()){
            charactersInLine = mainLength - 5;
        }else if(size == 50.toFloat()){
            charactersInLine = mainLength - 9;
        }

        println("Character Line: "+charactersInLine)

        var finalName = ""

        // When name and price fit, spaces fill the gap so the price lands at the right edge of the
        // line. The quantity prefix is then added in front.
        if(charactersInLine > (productName + price).length){
            var totalLenght =  product_name.length + price.length
            var checkSpace = charactersInLine  - totalLenght
            var remaingSpace = " ";
            for (i in 0..checkSpace - 1)
                remaingSpace = " "+remaingSpace

            finalName = qty + " "+ product_name+ remaingSpace + price

        }else{

            var numberOfLine = (product_name + price).length / charactersInLine

            println("Character Line: "+numberOfLine)

            var lineIncrease = charactersInLine
            var increaseCount = 0
            var listOfItem = java.util.ArrayList<String>()
            for(i in 0..numberOfLine){
                println("Start Index: ${(product_name + price).length - lineIncrease} End IndeX: $lineIncrease")

                listOfItem.add((product_name + price).substring((product_name + price).length - lineIncrease, (product_name + price).length - increaseCount))
                increaseCount = lineIncrease
                lineIncrease += charactersInLine

            }

            listOfItem.add((product_name + price).substring((product_name + price).length - (((product_name + price).length) % charactersInLine), 0 ))

            for(i in listOfItem.indices){
                println("Line :: ${listOfItem.get(i)}")
                if(!listOfItem.get(i).isNotEmpty() ){

                    listOfItem[i] = listOfItem[i].trimStart()
                    if(i == 0){
                        finalName =qty +" "+ listOfItem[i];
                    }else{
                        finalName =finalName +' '+ listOfItem[i];
                    }
                }
            }


            for(i in listOfItem.indices)
                println("Line :: ${listOfItem.get(i)}")

            println("Final Product Name :: $finalName")

        }



        var wordList = finalName.trim().split(" ")
        var indent = "";
        var lines = ArrayList<String>()
        var line = indent

        var secondStartIndex = 0;
        for((mainLoopPosition, word) in wordList.withIndex()){

            // A word that would overflow the width closes the current line. The word then starts a
            // fresh line at the same indent.
            if ((line.length + word.length) > charactersInLine)
            {
                if (mainLoopPosition == 0) println(
                    "$line".trimIndent()
                ) else {
                    lines.add(line)
                }

                line = indent;


            }
            else if(mainLoopPosition != 0 && secondStartIndex != 0 && mainLoopPosition != wordList.size-1)
            {
                if ((line.length + word.length) > (charactersInLine-2)){
                    var loopCount = 0
                    while (loopCount <= secondStartIndex){
                        line += " ";
                        loopCount++;
                    }
                }
                else
                    line += " ";
            }
            else if(mainLoopPosition != wordList.size-1)
            {
                line += " ";
            }

            line += word;
            if(mainLoopPosition == wordList.size-1)
            {
                lines.add(line);
            }

            secondStartIndex++

        }


        var finalPrintName = ""
        for(i in lines.indices){

            if(i == 0){
                finalPrintName = lines[0];
            }else {
                // Wrapped lines shorter than 28 characters are joined to the previous one with two
                // spaces. Longer ones start a new printed line.
                if( 28 > (lines[i]).length){
                    finalPrintName = "$finalPrintName  ${lines[i]}";
                }else{
                    finalPrintName = "$finalPrintName \n${lines[i]}";
                }

            }
        }

        println("LINES ::$finalPrintName")

        println("\n\nlastlinelength  : "+"Line : ${(lines.get(lines.size -1).length)}")

        return finalPrintName
    }

    /**
     * Prints one rule of 32 dashes at size 30, left aligned.
     */
    fun printSeparator() {


        for (i in 0..0) {
            AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
        }
    }

    /**
     * block_name must be non-null, or !! throws. The name prints at 40, bold, underlined and
     * centered, after an asterisk rule when block names are off.
     */
    private fun printBlockText(productDetail: OrderItem, isBlockName: Boolean) {
        if (isBlockName) {
            AidlUtil.getInstance().printText("\n", 30.toFloat(), false, false, 0)
            AidlUtil.getInstance().printText(productDetail.block_name!!, 30F + 10F, true, true, 1)
        } else {
            AidlUtil.getInstance().printText("***************************", 30F, false, false, 0)

            AidlUtil.getInstance().printText("\n", 30.toFloat(), false, false, 0)
            AidlUtil.getInstance().printText(productDetail.block_name!!, 30F + 10F, true, true, 1)
        }
    }

    private fun getProductNameWithPad(productName: String?, price: String?, charactersInLine: Int): String {

        var mainLength = 28
        // Both arguments must be non-null, or !! throws. Leading and trailing spaces are removed
        // before measuring.
        var product_name =productName!!.trimEnd().trimStart()
        var price = price!!.trimEnd().trimStart()
        var charactersInLine = mainLength


        // Name and price fit on one line, so the gap becomes 28 minus their length plus one space.
        // For example, "Chips" and "3.50" get 20 spaces, 29 characters in all.
        if(charactersInLine > (product_name + price).length){
            var totalLenght =  product_name.length + price.length
            var checkSpace = charactersInLine  - totalLenght
            var remaingSpace = " ";
            for (i in 0..checkSpace - 1)
                remaingSpace = " "+remaingSpace

            product_name = product_name+ remaingSpace + price
        }else{

            var numberOfLine = (product_name + price).length / charactersInLine
            var lineIncrease = charactersInLine
            var increaseCount = 0
            var listOfItem = java.util.ArrayList<String>()
            for(i in 0..numberOfLine){
                listOfItem.add((product_name + price).substring((product_name + price).length - lineIncrease, ((product_name + price).length - increaseCount)))
                increaseCount = lineIncrease
                lineIncrease += charactersInLine

            }



            listOfItem.add((product_name + price).substring((product_name + price).length - (((product_name + price).length) % charactersInLine), 0 ))

            for(i in listOfItem.indices){
                if(!listOfItem.get(i).isEmpty()){
                    listOfItem[i] = listOfItem[i].trimStart()

                    if(listOfItem[i].contains(" ")){
                        listOfItem[i] = listOfItem[i].substring(listOfItem[i].indexOf(" ")).trimStart()
                    }
                     if(i == 0){
                        product_name = listOfItem[i];
                    }else{
                        product_name = product_name +' '+ listOfItem[i];
                     }
                }
            }

        }


        return  product_name
    }

    /**
     * Prefixes two spaces to indent the ingredient line.
     */
    private fun getSubaddonWithPad(part: String, charatersInLine: Int): String? {
        val addOns = "  $part"
        return addOns
    }

    /**
     * The first address line becomes the street. The remaining lines go to getAddressFromArray,
     * joined with newlines. A null customer throws through !!.
     */
    private fun formatAddress(orderDetail: Order): String? {
        if (Validators.isNullOrEmpty(orderDetail.customer!!.address)) {
            return null
        }
        val address = orderDetail.customer!!.address
        val cityAndPostCode: MutableList<String?> = ArrayList()
        val address0 = address!!.split("\n")
        if (address0.size > 1) {
            for (i in 1 until address0.size) {
                cityAndPostCode.add(address0[i])
            }
        }
        val streetString = address0[0]
        val cityAndPostCodeString = CommonFunctions.getAddressFromArray(cityAndPostCode, "\n")
        return "$streetString\n$cityAndPostCodeString"
    }
}
