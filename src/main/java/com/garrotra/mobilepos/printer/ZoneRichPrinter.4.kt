package com.garrotra.mobilepos.printer

import android.graphics.Bitmap
import android.util.Log
import com.garrotra.mobilepos.data.model.OrderDetail
import com.garrotra.mobilepos.model.PrintSetting
import com.garrotra.mobilepos.model.PrintStructure
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.zqprintersdk.ZQPrinterSDK
import java.text.DecimalFormat
import java.util.concurrent.Callable

/**
 * Prints online order receipts through a ZQPrinterSDK connection. zonerich must be connected and
 * formatter initialised before printOrder is called. printOrder disconnects the printer itself
 * when it finishes or fails.
 */
class ZoneRichPrinter {

    /**
     * Every SDK call uses !!, so a null handle throws inside printOrder's try and follows the
     * error path.
     */
    private var zonerich: ZQPrinterSDK? = null
    private lateinit var formatter: DecimalFormat

    /**
     * Prints an online order receipt section by section as the print structure sets it,
     * then cuts the paper and disconnects. Kitchen copies are printed again while the
     * print count is above one; on any error the printer is disconnected and the next
     * step still runs.
     */
    fun printOrder(
        structure: PrintStructure,
        printSettings: List<PrintSetting>?,
        sdkLogo: Bitmap?,
        businessLogo: Bitmap?,
        orderDetail: OrderDetail,
        kitchenCopy: Boolean,
        myPreferences: MyPreferences?,
        sdkLogoStatus: Boolean,
        onlineOrderPrintCount: String,
        defaultIp: String?,
        nextMethod: Callable<Void>
    ) {

        // Order type code used by later sections: 0 for a missing or empty type, 1 for delivery, 2
        // for pickup (both matched case-insensitively), and -1 for anything else. The date section
        // needs > 0, the delivery address needs == 1, and "Requested for" needs >= 0. An
        // unrecognised type therefore prints none of them.
        var orderType = -1

        if (Validators.isNullOrEmpty(orderDetail.order_type)) {
            orderType = 0
        } else if (orderDetail.order_type.equals("delivery", ignoreCase = true)) {
            orderType = 1
        } else if (orderDetail.order_type.equals("pickup", ignoreCase = true)) {
            orderType = 2
        }

        // formatter is lateinit and must be initialised before printOrder runs. This line sits
        // outside the try, so an uninitialised formatter throws straight to the caller and
        // nextMethod is not called. The pattern gives two decimals, so 12.5 prints as "12.50". It
        // is used only for item prices; the totals go through MyApp.df.
        formatter.applyPattern("0.00")

        try {

            // sdkLogoStatus picks which logo prints: false prints sdkLogo, true prints
            // businessLogo. If the chosen logo is null, that is only logged and nothing replaces
            // it.
            if (!sdkLogoStatus) {
                if (sdkLogo != null) {
                    LogUtils.e("PRINT::", "Platform Logo printing")
                    zonerich!!.Prn_SetAlignment(1)
                    zonerich!!.Prn_PrintBitmap(sdkLogo, 0)
                    zonerich!!.Prn_PrintText("\n", 0, 0, 0)
                } else {
                    LogUtils.e("PRINT::", "Platform Logo null")
                }
            } else {
                if (businessLogo != null) {
                    LogUtils.e("PRINT::", "Platform Logo printing")
                    zonerich!!.Prn_SetAlignment(1)
                    zonerich!!.Prn_PrintBitmap(businessLogo, 0)
                    zonerich!!.Prn_PrintText("\n", 0, 0, 0)
                } else {
                    LogUtils.e("PRINT::", "Platform Logo null")
                }
            }

            // Every section of the structure must be non-null. `?.visibility!!` turns a null
            // section, or a null visibility, into a NullPointerException. That jumps to the catch
            // below and skips every later section as well as the cut.
            if (structure.online_title?.visibility!!) {

                // underline maps to 4, bold to 2 and reverse to 8. Any other value, including
                // null, maps to 0.
                var style = 0
                style = when (structure.online_title!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0
                    }
                }

                // size1, size2 and size3 map to 17, 34 and 51. Any other value, including null,
                // maps to 0.
                var font = 0
                font = when (structure.online_title!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0
                    }
                }

                // center maps to 1 and right to 2. left, null and any unrecognised value map to 0.
                val alignment = when (structure.online_title!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }

                // The creation time and today's date are both rendered as dd-MM-yyyy and compared
                // as strings, so only the calendar day matters.
                val createdDate: String? = CommonFunctions.formatUnknownDateTime(
                    orderDetail.created,
                    PHP_DATE_TIME_FORMAT_ZULU,
                    "dd-MM-yyyy"
                )

                val companyDate = CommonFunctions.getCurrentTimeFormatted("dd-MM-yyyy")
                // The title section prints only this warning, so for an order created today it
                // prints nothing. If the created time cannot be formatted and createdDate is null,
                // the comparison fails and the warning is printed.
                if (!companyDate.equals(createdDate, true)) {
                    zonerich!!.Prn_PrintText("This order is not for today\n", alignment, style, font)
                }
            }
            // Each section below repeats the same three mappings in its own copy, so a change to
            // one code has to be made in every section.
            if (structure.online_site?.visibility!!) {
                var style = 0
                style = when (structure.online_site!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0
                    }
                }
                var font = 0
                font = when (structure.online_site!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0
                    }
                }
                val alignment = when (structure.online_site!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                zonerich!!.Prn_PrintText(
                    "platform.example sent you order\n",
                    alignment,
                    style,
                    font
                )
            }
            if (structure.online_order_type?.visibility!!) {
                var style = 0
                style = when (structure.online_order_type!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0
                    }
                }
                var font = 0
                font = when (structure.online_order_type!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0

                    }
                }
                val alignment = when (structure.online_order_type!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                // trimIndent drops the blank first and last lines and the common 20-space indent.
                // What remains is the value plus exactly one newline. The same wrapper is used for
                // the single-line texts below.
                zonerich!!.Prn_PrintText(
                    ("\n                    " + CommonFunctions.getOnlineOrderType(orderType) + "\n                    \n                    ").trimIndent(),
                    alignment,
                    style,
                    font
                )
                zonerich!!.Prn_PrintText(
                    "------------------------------------------------\n",
                    0,
                    0,
                    0
                )
            }
            if (structure.online_order_no?.visibility!!) {
                var style = 0
                style = when (structure.online_order_no!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0

                    }
                }
                var font = 0
                font = when (structure.online_order_no!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0

                    }
                }
                val alignment = when (structure.online_order_no!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                // With order number 1042 this prints "ORDER NO:1042\n".
                zonerich!!.Prn_PrintText(
                    ("\n                    ORDER NO:" + orderDetail.order_number + "\n                    \n                    ").trimIndent(),
                    alignment,
                    style,
                    font
                )
            }
            if (structure.online_order_date?.visibility!!) {
                var style = 0
                style = when (structure.online_order_date!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0

                    }
                }
                var font = 0
                font = when (structure.online_order_date!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0

                    }
                }
                val alignment = when (structure.online_order_date!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                // Only delivery and pickup reach this point. Orders with an empty type skip both
                // the time and the separator.
                if (orderType > 0) { // delivery & pickup
                    // assoonas equal to "now" in any case means no scheduled time. Otherwise the
                    // scheduled time is printed, with delivery_date converted from yyyy-MM-dd to
                    // dd-MM-yyyy.
                    if (orderDetail.assoonas.equals("now", true)) {
                        zonerich!!.Prn_PrintText("ASAP\n", alignment, style, font)
                    } else {
                        zonerich!!.Prn_PrintText(
                            ("\n                            " + orderDetail.delivery_time + " " +
                                    CommonFunctions.formatUnknownDateTime(
                                        orderDetail.delivery_date,
                                        "yyyy-MM-dd",
                                        "dd-MM-yyyy"
                                    ) + "\n                            \n                            ").trimIndent(),
                            alignment,
                            style,
                            font
                        )
                    }
                    zonerich!!.Prn_PrintText(
                        "------------------------------------------------\n",
                        1,
                        0,
                        0
                    )
                }
            }
            if (structure.online_items?.visibility!!) {
                var style = 0
                style = when (structure.online_items!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0

                    }
                }
                var font = 0
                font = when (structure.online_items!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0

                    }
                }
                val alignment = when (structure.online_items!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                // productBlock holds the print_block_id of the current group. A separator is
                // printed between consecutive items whose non-null block ids differ. Items with a
                // null block id never start or end a group. The first non-null id seeds
                // productBlock without printing a separator.
                var productBlock: String? = null
                var index = 0
                var lastBlock = false
                for (cartView in orderDetail.cart_view) {
                    // index is incremented before it is used, so it is the 1-based position of the
                    // current item.
                    index++
                    if (productBlock == null) {
                        productBlock = cartView.print_block_id
                    }
                    if (productBlock != null && cartView.print_block_id != null) {
                        if (productBlock != cartView.print_block_id) {
                            productBlock = cartView.print_block_id
                            // lastBlock is set only when a new group starts at the item whose
                            // 1-based position equals cart_view.size - 1. Once set, it suppresses
                            // the closing separator after the loop.
                            if (orderDetail.cart_view.size - 1 == index) {
                                lastBlock = true
                            }
                            zonerich!!.Prn_PrintText(
                                "------------------------------------------------\n",
                                0,
                                0,
                                0
                            )
                        }
                    }
                    // Kitchen copies print short_name when it is present and never show a price.
                    // Customer copies use menu_name, padded against the price with width 35.
                    // Because of the !! below, menu_name must be non-null on customer copies.
                    val itemName = if (kitchenCopy && !Validators.isNullOrEmpty(cartView.short_name)) {
                        cartView.short_name
                    } else {
                        cartView.menu_name
                    }
                    var quantity = cartView.quantity.toString()
                    val price = if (!kitchenCopy) formatter.format(cartView.total_price) else ""
                    var finalItemName = if (!kitchenCopy) getProductNameWithPad(
                        itemName!!,
                        price,
                        35
                    ) else itemName
                    // The quantity string is padded by digit count: 5 becomes " 5 ", 12 becomes
                    // "12 ", 123 becomes "123 ". Four or more digits are left as they are.
                    if (quantity.length <= 1) {
                        quantity = " $quantity ";
                    } else if (quantity.length <= 2) {
                        quantity += " "
                    } else if (quantity.length <= 3) {
                        quantity += " "
                    } else if (quantity.length <= 4) {
                        quantity = "$quantity";
                    }
                    // trimIndent treats the common leading whitespace as indent, and that includes
                    // the space added in front of a one-digit quantity. So quantity 2 with the
                    // kitchen name "Chips" prints as "2 Chips\n".
                    finalItemName =
                        "\n                    $quantity$finalItemName\n                    \n                    ".trimIndent()
                    zonerich!!.Prn_PrintText(finalItemName, alignment, style, font)
                    if (!Validators.isNullOrEmpty(cartView.subaddons_name)) {
                        try {
                            // Sub-addons arrive as one comma-separated string. Each part is
                            // printed on its own line without trimming, with width 20 on kitchen
                            // copies and 35 otherwise. A failure here is logged and the rest of
                            // the receipt continues.
                            val subAddonsList = cartView.subaddons_name.split(",")
                            for (s in subAddonsList) {
                                val subAddons = getSubaddonWithPad(s, if (kitchenCopy) 20 else 35)
                                zonerich!!.Prn_PrintText(subAddons, alignment, style, font)
                            }
                        } catch (e: Exception) {
                            Log.e("Addon_Error", e.message!!)
                        }
                    }
                }
                // The closing separator is printed unless lastBlock was set. With an empty cart,
                // this separator is the only line the section prints.
                if (!lastBlock) {
                    zonerich!!.Prn_PrintText(
                        "------------------------------------------------\n",
                        0,
                        0,
                        0
                    )
                }
            }
            if (structure.online_sub_total?.visibility!!) {
                var style = 0
                style = when (structure.online_sub_total!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0

                    }
                }
                var font = 0
                font = when (structure.online_sub_total!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34

                    }
                    "size3" -> {
                        51

                    }
                    else -> {
                        0

                    }
                }
                val alignment = when (structure.online_sub_total!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                // Subtotal, delivery, service and tip amounts use MyApp.df, not formatter.
                zonerich!!.Prn_PrintText(
                    ("\n                    " + padRightSpaces("SubTotal:", 20) +
                            MyApp.df.format(orderDetail.order_sub_total) + "\n                    \n                    ").trimIndent(),
                    alignment,
                    style,
                    font
                )
            }
            if (structure.online_delivery_charge?.visibility!!) {
                var style = 0
                style = when (structure.online_delivery_charge!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0

                    }
                }
                var font = 0
                font = when (structure.online_delivery_charge!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0
                    }
                }
                val alignment = when (structure.online_delivery_charge!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                // The line prints only for a positive charge. Zero or a negative amount hides it
                // even though the section is enabled.
                if (orderDetail.delivery_charge > 0) {
                    zonerich!!.Prn_PrintText(
                        ("\n                        " + padRightSpaces("Delivery Charge:", 20) +
                                MyApp.df.format(orderDetail.delivery_charge) + "\n                        \n                        ").trimIndent(),
                        alignment,
                        style,
                        font
                    )
                }
            }
            if (structure.online_service_charge?.visibility!!) {
                var style = 0
                style = when (structure.online_service_charge!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0

                    }
                }
                var font = 0
                font = when (structure.online_service_charge!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34

                    }
                    "size3" -> {
                        51

                    }
                    else -> {
                        0

                    }
                }
                val alignment = when (structure.online_service_charge!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                // The line prints only when the charge is positive and service_charge_status is
                // not "no" in any case. A null status counts as not "no".
                if (orderDetail.service_charge > 0 && !"no".equals(
                        orderDetail.service_charge_status,
                        true
                    )
                ) {
                    zonerich!!.Prn_PrintText(
                        ("\n                            " + padRightSpaces("Service Charge:", 20) +
                                MyApp.df.format(orderDetail.service_charge) + "\n                            \n                            ").trimIndent(),
                        alignment,
                        style,
                        font
                    )
                }
            }

            if (structure.online_driver_tip?.visibility!!) {
                var style = 0
                style = when (structure.online_driver_tip!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0

                    }
                }
                var font = 0
                font = when (structure.online_driver_tip!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0
                    }
                }
                val alignment = when (structure.online_driver_tip!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                if (orderDetail.driver_tip > 0) {
                    // The raw string trims to a single line, and the trimmed "\n" literal adds
                    // nothing. The result is the padded label, the amount and one newline.
                    zonerich!!.Prn_PrintText(
                        """
                            ${padRightSpaces("Driver Tip:", 20)}${MyApp.df.format(orderDetail.driver_tip)}
                            """.trimIndent() + "\n                        ".trim { it <= ' ' } + "\n",
                        alignment,
                        style,
                        font
                    )
                }
            }

            if (structure.online_loyalty?.visibility!!) {
                var style = 0
                style = when (structure.online_loyalty!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0
                    }
                }
                var font = 0
                font = when (structure.online_loyalty!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0
                    }
                }
                val alignment = when (structure.online_loyalty!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                if (orderDetail.reward_offer > 0) {
                    zonerich!!.Prn_PrintText(
                        """
                            ${padRightSpaces("Loyalty Point Discount:", 20)}${MyApp.df.format(orderDetail.reward_offer)}
                            """.trimIndent() + "\n                        ".trim { it <= ' ' } + "\n",
                        alignment,
                        style,
                        font
                    )
                }
            }

            if (structure.online_offer?.visibility!!) {
                var style = 0
                style = when (structure.online_offer!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0

                    }
                }
                var font = 0
                font = when (structure.online_offer!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0
                    }
                }
                val alignment = when (structure.online_offer!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                if (orderDetail.offer_amount > 0) {
                    zonerich!!.Prn_PrintText(
                        """
                            ${padRightSpaces("Offer:", 20)}${MyApp.df.format(orderDetail.offer_amount)}
                            """.trimIndent() + "\n                        ".trim { it <= ' ' } + "\n",
                        alignment,
                        style,
                        font
                    )
                }
            }
            if (structure.online_grand_total?.visibility!!) {
                var style = 0
                style = when (structure.online_grand_total!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0

                    }
                }
                var font = 0
                font = when (structure.online_grand_total!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0
                    }
                }
                val alignment = when (structure.online_grand_total!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                // Surcharges print inside the grand-total section, before the total, and only for
                // positive amounts. They always use style 0 instead of the section's style.
                if (orderDetail.surcharges != null && orderDetail.surcharges.isNotEmpty()) {
                    for (surcharge in orderDetail.surcharges) {
                        if (surcharge.surcharge_amount > 0) {
                            zonerich!!.Prn_PrintText(
                                """
                                ${surcharge.surcharge_name}: ${MyApp.df.format(surcharge.surcharge_amount)}
                                """.trimIndent() + "\n                                ".trim { it <= ' ' } + "\n",
                                alignment,
                                0,
                                font
                            )
                        }
                    }
                }
                // The whitespace literals trim to nothing, so this prints "Total: " + amount +
                // "\n".
                zonerich!!.Prn_PrintText(
                    "\n                    Total:".trim { it <= ' ' } + " " + MyApp.df.format(
                        orderDetail.order_grand_total
                    ) + "\n                    \n                    ".trim { it <= ' ' } + "\n",
                    alignment,
                    style,
                    font
                )
                zonerich!!.Prn_PrintText(
                    "------------------------------------------------\n",
                    0,
                    0,
                    0
                )
            }
            if (structure.online_comment?.visibility!!) {
                var style = 0
                style = when (structure.online_comment!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0

                    }
                }
                var font = 0
                font = when (structure.online_comment!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0
                    }
                }
                val alignment = when (structure.online_comment!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                if (!Validators.isNullOrEmpty(orderDetail.order_description)) {
                    zonerich!!.Prn_PrintText(
                        ("\n                        Comments: " + orderDetail.order_description + "\n                        \n                        ").trimIndent(),
                        alignment,
                        style,
                        font
                    )
                    zonerich!!.Prn_PrintText(
                        "------------------------------------------------\n",
                        0,
                        0,
                        0
                    )
                }
            }
            if (structure.online_delivery_instruction?.visibility!!) {
                var style = 0
                style = when (structure.online_delivery_instruction!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0
                    }
                }
                var font = 0
                font = when (structure.online_delivery_instruction!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0
                    }
                }
                val alignment = when (structure.online_delivery_instruction!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                if (!Validators.isNullOrEmpty(orderDetail.delivery_instruction)) {
                    zonerich!!.Prn_PrintText(
                        ("\n                        Delivery Instructions: " + orderDetail.delivery_instruction + "\n                        \n                        ").trimIndent(),
                        alignment,
                        style,
                        font
                    )
                    zonerich!!.Prn_PrintText(
                        "------------------------------------------------\n",
                        0,
                        0,
                        0
                    )
                }
            }
            if (structure.online_customer_details?.visibility!!) {
                var style = 0
                style = when (structure.online_customer_details!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0
                    }
                }
                var font = 0
                font = when (structure.online_customer_details!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34

                    }
                    "size3" -> {
                        51

                    }
                    else -> {
                        0

                    }
                }
                val alignment = when (structure.online_customer_details!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                // The name line always prints. String concatenation turns a null customer_name
                // into "null". The phone line is skipped when the phone is empty.
                zonerich!!.Prn_PrintText(
                    ("\n                    Cust Name:" + orderDetail.customer_name + "\n                    \n                    ").trimIndent(),
                    alignment,
                    style,
                    font
                )
                if (!Validators.isNullOrEmpty(orderDetail.customer_phone)) {
                    zonerich!!.Prn_PrintText(
                        ("\n                        Cust No:" + orderDetail.customer_phone + "\n                        \n                        ").trimIndent(),
                        alignment,
                        style,
                        font
                    )
                }
                zonerich!!.Prn_PrintText(
                    "------------------------------------------------\n",
                    0,
                    0,
                    0
                )
            }
            if (structure.online_delivery_address?.visibility!!) {
                var style = 0
                style = when (structure.online_delivery_address!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0
                    }
                }
                var font = 0
                font = when (structure.online_delivery_address!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0
                    }
                }
                val alignment = when (structure.online_delivery_address!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                // Only delivery orders (orderType 1) print an address. An address containing a
                // line break at column 0 leaves no common indent, and then the wrapper's spaces
                // are printed too.
                if (orderType == 1) {
                    val address =
                        ("\n                    " + orderDetail.address + "\n                    \n                    ").trimIndent()
                    val addressSplit =
                        address.split("[\\\\s,]+".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    val fomatted = StringBuilder()
                    for (part in addressSplit) {
                        fomatted.append(part).append("\n")
                    }
                    // The address prints as one piece after the "Del. address:" label.
                    zonerich!!.Prn_PrintText(
                        "Del. address:$address\n",
                        alignment,
                        style,
                        font
                    )
                    zonerich!!.Prn_PrintText(
                        "------------------------------------------------\n",
                        0,
                        0,
                        0
                    )
                }
            }

            if (structure.online_requested_for?.visibility!!) {
                var style = 0
                style = when (structure.online_requested_for!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0
                    }
                }
                var font = 0
                font = when (structure.online_requested_for!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0
                    }
                }
                val alignment = when (structure.online_requested_for!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                // This prints for delivery, pickup and orders with an empty type, but not for an
                // unrecognised type (-1).
                if (orderType >= 0) {
                    zonerich!!.Prn_PrintText("Requested for:\n", alignment, style, font)
                    if (orderDetail.assoonas.equals("now", true)) {
                        zonerich!!.Prn_PrintText("ASAP\n", alignment, style, font)
                        zonerich!!.Prn_PrintText(
                            "------------------------------------------------\n",
                            0,
                            0,
                            0
                        )
                    } else {
                        zonerich!!.Prn_PrintText(
                            ("\n                            " + orderDetail.delivery_time + " " +
                                    CommonFunctions.formatUnknownDateTime(
                                        orderDetail.delivery_date,
                                        "yyyy-MM-dd",
                                        "dd-MM-yyyy"
                                    ) + "\n                            \n                            ").trimIndent(),
                            alignment,
                            style,
                            font
                        )
                        zonerich!!.Prn_PrintText(
                            "------------------------------------------------\n",
                            0,
                            0,
                            0
                        )
                    }
                    // "Confirmed for" appears only for accepted orders with a non-empty
                    // preparation value, after the requested time.
                    if (orderDetail.status.equals("accepted", true) && !Validators.isNullOrEmpty(
                            orderDetail.preparation
                        )
                    ) {
                        zonerich!!.Prn_PrintText("Confirmed for:\n", alignment, style, font)
                        zonerich!!.Prn_PrintText(
                            ("\n                            " + orderDetail.preparation + "\n                            \n                            ").trimIndent(),
                            alignment,
                            style,
                            font
                        )
                        zonerich!!.Prn_PrintText(
                            "------------------------------------------------\n",
                            0,
                            0,
                            0
                        )
                    }
                }
            }
            if (structure.online_payment_status?.visibility!!) {
                var style = 0
                style = when (structure.online_payment_status!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0
                    }
                }
                var font = 0
                font = when (structure.online_payment_status!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0
                    }
                }
                val alignment = when (structure.online_payment_status!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                // Only "np" in any case prints Unpaid. Every other value, null included, prints
                // Paid, so the line reads "Order Paid\n".
                val status =
                    if (orderDetail.payment_status.equals("np", ignoreCase = true)) "Unpaid" else "Paid"
                zonerich!!.Prn_PrintText(
                    "\n                    Order $status\n                    \n                    ".trim { it <= ' ' } + "\n",
                    alignment,
                    style,
                    font
                )
            }
            if (structure.online_payment_method?.visibility!!) {
                var style = 0
                style = when (structure.online_payment_method!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0

                    }
                }
                var font = 0
                font = when (structure.online_payment_method!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0

                    }
                }
                val alignment = when (structure.online_payment_method!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                // The payment method is matched case-insensitively. Both wallet and credit print
                // WALLET, and an unknown method leaves the type blank.
                var paymentType = ""
                if (orderDetail.payment_method.equals("stripe", true)) {
                    paymentType = "ONLINE"
                }
                if (orderDetail.payment_method.equals("cod", true)) {
                    paymentType = "COD"
                }
                if (orderDetail.payment_method.equals(
                        "wallet",
                        true
                    ) || orderDetail.payment_method.equals("credit", true)
                ) {
                    paymentType = "WALLET"
                }
                if (orderDetail.payment_method.equals("paypal", true)) {
                    paymentType = "PAYPAL"
                }
                zonerich!!.Prn_PrintText(
                    "Payment Type:".trim { it <= ' ' } + "  " + paymentType + "\n",
                    alignment,
                    style,
                    font
                )
                zonerich!!.Prn_PrintText(
                    "------------------------------------------------\n",
                    0,
                    0,
                    0
                )
            }
            if (structure.online_receipt_time?.visibility!!) {
                var style = 0
                style = when (structure.online_receipt_time!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0

                    }
                }
                var font = 0
                font = when (structure.online_receipt_time!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34

                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0

                    }
                }
                val alignment = when (structure.online_receipt_time!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                zonerich!!.Prn_PrintText(
                    "Receipt Time:\n",
                    alignment,
                    style,
                    font
                )
                // This uses the device clock at print time in 12-hour form with am/pm, not any
                // time stored on the order.
                zonerich!!.Prn_PrintText(
                    ("\n                    " + CommonFunctions.getCurrentTimeFormatted("dd/MM/yyyy hh:mm a") + "\n                    \n                    ").trimIndent(),
                    alignment,
                    style,
                    font
                )
            }
            if (structure.online_order_status?.visibility!!) {
                var style = 0
                style = when (structure.online_order_status!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0

                    }
                }
                var font = 0
                font = when (structure.online_order_status!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0

                    }
                }
                val alignment = when (structure.online_order_status!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                zonerich!!.Prn_PrintText(
                    ("\n                    Order status: " + orderDetail.status + "\n                    \n                    ").trimIndent(),
                    alignment,
                    style,
                    font
                )
            }
            if (structure.online_restaurant_address?.visibility!!) {
                var style = 0
                style = when (structure.online_restaurant_address!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0

                    }
                }
                var font = 0
                font = when (structure.online_restaurant_address!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0
                    }
                }
                val alignment = when (structure.online_restaurant_address!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                // The name and address come from the logged-in admin's selected business, not from
                // the order. With no admin or no business, each part prints as "null".
                zonerich!!.Prn_PrintText(
                    MyApp.ourInstance.myPreferences.loggedInAdmin?.selected_business?.name
                        .toString() + ", " +
                            MyApp.ourInstance.myPreferences.loggedInAdmin?.selected_business?.address.toString() + "\n",
                    alignment,
                    style,
                    font
                )
            }

            if (structure.online_failed_reason?.visibility!!) {
                var style = 0
                style = when (structure.online_failed_reason!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0

                    }
                }
                var font = 0
                font = when (structure.online_failed_reason!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0
                    }
                }
                val alignment = when (structure.online_failed_reason!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                // The reason prints only when the status is "failed" in any case.
                if (orderDetail.status.equals("failed", true)) {
                    zonerich!!.Prn_PrintText(
                        ("\n                        Reason: " + orderDetail.failed_reason + "\n                        \n                        ").trimIndent(),
                        alignment,
                        style,
                        font
                    )
                }
            }
            if (structure.online_footer?.visibility!!) {
                var style = 0
                style = when (structure.online_footer!!.style) {
                    "underline" -> {
                        4
                    }
                    "bold" -> {
                        2
                    }
                    "reverse" -> {
                        8
                    }
                    else -> {
                        0

                    }
                }
                var font = 0
                font = when (structure.online_footer!!.size) {
                    "size1" -> {
                        17
                    }
                    "size2" -> {
                        34
                    }
                    "size3" -> {
                        51
                    }
                    else -> {
                        0
                    }
                }
                val alignment = when (structure.online_footer!!.alignment) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                zonerich!!.Prn_PrintText(
                    "Thanks!\n",
                    alignment,
                    style,
                    font
                )
            }

            // The trailer runs in this order: a blank line, three line feeds, setPrint with the
            // preferences, then the cut and the disconnect. myPreferences must be non-null here. A
            // null throws before the cut and sends the receipt down the error path.
            zonerich!!.Prn_PrintText("\n", 1, 0, 0)
            zonerich!!.Prn_LineFeed(3)
            setPrint(myPreferences!!, true)
            zonerich!!.Prn_CutPaper()
            zonerich!!.Prn_Disconnect()

            // Only kitchen copies repeat. Each recursive call passes the count down reduced by
            // one, so "3" prints three copies and nextMethod runs once, after the last. A customer
            // receipt prints once whatever the count is. toInt() throws on a non-numeric count.
            // The catch below calls toInt() again, that throws too, and only the stack trace is
            // printed, so nextMethod is not called.
            if (kitchenCopy) {
                if (!Validators.isNullOrEmpty(onlineOrderPrintCount) && onlineOrderPrintCount.toInt() > 1) {
                    CommonFunctions.functionThatDelay(400)
                    // The printer was disconnected just above, so each further copy reconnects to
                    // defaultIp first. defaultIp must be non-null whenever more than one kitchen
                    // copy is requested.
                    connectPrinter(defaultIp!!)
                    CommonFunctions.functionThatDelay(400)
                    printOrder(
                        structure,
                        printSettings,
                        sdkLogo,
                        businessLogo,
                        orderDetail,
                        kitchenCopy,
                        myPreferences,
                        sdkLogoStatus,
                        (onlineOrderPrintCount.toInt() - 1).toString(),
                        defaultIp,
                        nextMethod
                    )
                } else {
                    nextMethod.call()
                }
            } else {
                nextMethod.call()
            }
        } catch (e: Exception) {
            // Recovery mirrors the success path. A kitchen copy that fails still uses up one of
            // the remaining copies, and the next copy is printed on a fresh connection. nextMethod
            // is called inside the try above, so if it throws, it is called again from here.
            try {
                if (kitchenCopy) {
                    if (!Validators.isNullOrEmpty(onlineOrderPrintCount) && onlineOrderPrintCount.toInt() > 1) {
                        zonerich!!.Prn_Disconnect()
                        CommonFunctions.functionThatDelay(400)
                        connectPrinter(defaultIp!!)
                        CommonFunctions.functionThatDelay(400)
                        printOrder(
                            structure,
                            printSettings,
                            sdkLogo,
                            businessLogo,
                            orderDetail,
                            kitchenCopy,
                            myPreferences,
                            sdkLogoStatus,
                            (onlineOrderPrintCount.toInt() - 1).toString(),
                            defaultIp,
                            nextMethod
                        )
                    } else {
                        zonerich!!.Prn_Disconnect()
                        nextMethod.call()
                    }
                } else {
                    // On this path nextMethod runs before the disconnect, so a disconnect that
                    // throws on a null handle does not stop it. In the kitchen branch above, the
                    // disconnect comes first.
                    nextMethod.call()
                    zonerich!!.Prn_Disconnect()
                }
            } catch (e1: Exception) {
                // Exceptions raised during recovery are only printed; they never reach the caller.
                e1.printStackTrace()
            }

            println(e)
        }

    }

}
