package com.garrotra.mobilepos.printer

import android.graphics.Bitmap
import android.util.Log
import com.garrotra.mobilepos.data.dao.AddonDao
import com.garrotra.mobilepos.data.model.Customer
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.OrderItem
import com.garrotra.mobilepos.data.model.OrderItemAddon
import com.garrotra.mobilepos.data.model.OrderItemIngredient
import com.garrotra.mobilepos.data.model.OrderPayment
import com.garrotra.mobilepos.model.PrintStructure
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.toNonNullString

/**
 * Sends one order ticket to the built-in printer through AidlUtil, line by line. Each section's
 * visibility, size, style and alignment come from PrintStructure. The same routine produces both
 * the customer bill and the kitchen copy.
 */
class SunmiPrinter {

    /**
     * Used for the addon table, the sub-addon flag, the logged-in user and the payment link
     * bitmap. It must be initialised before any of those are read, or the job ends in the catch.
     */
    private lateinit var myApp: MyApp
    /**
     * When its value is "yes", the bill copy also gets dividers between item blocks.
     */
    private var printBlockBill: SiteSetting? = null

    /**
     * Prints one order. kitchenCopy drops the logo, ticket header, prices and bill-only lines, and
     * adds the order-type, table and order-number banners at top and bottom. printTotalInPrint
     * controls the totals block. voucherPaymentDoneAmount is subtracted from the printed grand
     * total. The paper is cut only if every step succeeds.
     */
    public fun printOrderEpos(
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
        // This conversion runs before the try. A non-numeric order_type_id throws
        // NumberFormatException to the caller instead of being logged. An empty or null id gives
        // 0, which matches none of the order-type checks below (1 for the table and diners block,
        // above 1 for the bill order-type line, 3 for the address).
        val orderType =
            if (Validators.isNullOrEmpty(orderDetail.order_type_id)) 0 else toNonNullString(
                orderDetail.order_type_id
            ).toInt()
        // Any exception inside this block ends the job at that point. Lines already sent stay
        // printed, but setPrint and the paper cut are skipped, and the error is only logged.
        // Non-null asserts on structure sections, order_items, order_item_ingredients, customer
        // and myPreferences all end a job this way.
        try {
            /* ONLY LOGO  */
            val tiffinTooom = tiffintomLogo
            // The kitchen copy never gets the logo or the ticket header. The header always prints
            // at 30F bold, with the caller's alignment.
            if (!kitchenCopy) {
                if (tiffinTooom != null) {
                    AidlUtil.getInstance().printBitmap(tiffinTooom)
                }
            }
            /* Print Restaurant Name */
            if (!Validators.isNullOrEmpty(ticket_header) && !kitchenCopy) {

                AidlUtil.getInstance().printText(
                    ticket_header + "",
                    30F,
                    true,
                    false,
                    headerAlignment
                )
            }
            // These four values are shared by every section below. Each visible section overwrites
            // them, and prints that set no style of their own inherit whatever the last section
            // left. The blank lines before the payment link bitmap and the item lines are
            // examples.
            var textSize = 0F
            var isBold = false;
            var isUnderline = false;
            var textAlign = 0;
            // header_order_type must be non-null. The same holds for header_customer_name, title,
            // order_no, table_no, no_of_diners, items_header, items, the totals sections and
            // serve_by, which are asserted without a null check. Only sections tested against null
            // first may be absent.
            if (structure.header_order_type!!.visibility && kitchenCopy) {
                isBold = structure.header_order_type!!.style == "bold";
                isUnderline = structure.header_order_type!!.style == "underline";
                // Section sizes map "size1" to "size5" onto 40F to 80F in steps of 10. Anything
                // else, including null, gives 30F. Alignment maps "center" to 1 and "right" to 2,
                // with 0 for everything else. The style can set bold or underline but never both.
                textSize =
                    when (structure.header_order_type!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F
                    };
                textAlign =
                    when (structure.header_order_type!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                if (!Validators.isNullOrEmpty(orderTypeHeading)) {
                    AidlUtil.getInstance().printText(
                        "** " + orderTypeHeading + " **",
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )
                }
            }
            if (structure.footer_table_number != null) {
                if (structure.footer_table_number!!.visibility && kitchenCopy) {
                    isBold = structure.footer_table_number!!.style == "bold";
                    isUnderline = structure.footer_table_number!!.style == "underline";
                    textSize =
                        when (structure.footer_table_number!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F
                        };
                    textAlign =
                        when (structure.footer_table_number!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                    // The kitchen copy repeats the table number here and again after the comments.
                    // Each time a centred divider goes above it, and both are printed only when
                    // table_number is not empty.
                    if (!Validators.isNullOrEmpty(orderDetail?.table_number)) {
                        AidlUtil.getInstance().printText(
                            "--------------------------------",
                            30F,
                            false,
                            false,
                            1
                        )

                        AidlUtil.getInstance().printText(
                            "Table No: " + orderDetail?.table_number,
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
            }
            if (structure.footer_order_number != null) {
                if (structure.footer_order_number!!.visibility && kitchenCopy) {
                    isBold = structure.footer_order_number!!.style == "bold";
                    isUnderline = structure.footer_order_number!!.style == "underline";
                    textSize =
                        when (structure.footer_order_number!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F
                        };
                    textAlign =
                        when (structure.footer_order_number!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                    if (Validators.isNullOrEmpty(orderDetail?.display_order_id)) {
                        // Without a display_order_id the kitchen banner falls back to the local
                        // _id, printed whenever it is not 0. display_order_id takes priority when
                        // it is present.
                        if (orderDetail?._id != 0) {
                            AidlUtil.getInstance().printText(
                                "Order No: " + orderDetail?._id,
                                textSize,
                                isBold,
                                isUnderline,
                                textAlign
                            )
                        }
                    } else {
                        AidlUtil.getInstance().printText(
                            "Order No: " + orderDetail?.display_order_id,
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
            }
            if (structure.header_customer_name!!.visibility) {
                isBold = structure.header_customer_name!!.style == "bold";
                isUnderline = structure.header_customer_name!!.style == "underline";
                textSize =
                    when (structure.header_customer_name!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F

                    };
                textAlign =
                    when (structure.header_customer_name!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                // The customer name under the header is printed on both copies, and only for order
                // types "2" and "5".
                if ((orderDetail?.order_type_id.equals("2", true)
                            || orderDetail?.order_type_id.equals("5", true))
                    && !Validators.isNullOrEmpty(orderDetail?.customer_name)
                ) {

                    AidlUtil.getInstance().printText(
                        "" + orderDetail?.customer_name,
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )
                }
            }
            AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)

            // The title and its divider appear only on the kitchen copy and only when title is not
            // empty.
            if (structure.title!!.visibility && kitchenCopy) {
                isBold = structure.title!!.style == "bold";
                isUnderline = structure.title!!.style == "underline";
                textSize =
                    when (structure.title!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F

                    };
                textAlign =
                    when (structure.title!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                if (!Validators.isNullOrEmpty(title)) {

                    AidlUtil.getInstance().printText("" + title, textSize, isBold, isUnderline, textAlign)
                    AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                }
            }

            if (structure.order_no!!.visibility) {
                isBold = structure.order_no!!.style == "bold";
                isUnderline = structure.order_no!!.style == "underline";
                textSize =
                    when (structure.order_no!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F
                    };
                textAlign =
                    when (structure.order_no!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                if (Validators.isNullOrEmpty(orderDetail?.display_order_id)) {
                    // The main order number falls back to _id only when _id is above 0. The
                    // divider after it is added only on the kitchen copy.
                    if (orderDetail._id > 0) {
                        AidlUtil.getInstance().printText(
                            "Order No: " + orderDetail?._id,
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                } else {
                    AidlUtil.getInstance().printText(
                        "Order No: " + orderDetail?.display_order_id,
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )
                }
                if (kitchenCopy) {
                    AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                }
            }

            // The table and diners lines are printed only for order type 1. When both sections are
            // visible they share one closing divider. When only table_no is visible, the table
            // number is printed without an emptiness check. When only no_of_diners is visible, its
            // divider depends on no_guest being present.
            if (structure.table_no!!.visibility && structure.no_of_diners!!.visibility && orderType == 1) {
                isBold = structure.table_no!!.style == "bold";
                isUnderline = structure.table_no!!.style == "underline";
                textSize =
                    when (structure.table_no!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F
                    };
                textAlign =
                    when (structure.table_no!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                if (!Validators.isNullOrEmpty(orderDetail?.table_number)) {
                    AidlUtil.getInstance().printText(
                        "Table No: " + orderDetail?.table_number,
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )
                }

                isBold = structure.no_of_diners!!.style == "bold"
                isUnderline = structure.no_of_diners!!.style == "underline"
                textSize =
                    when (structure.no_of_diners!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F
                    };
                textAlign =
                    when (structure.no_of_diners!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                if (!Validators.isNullOrEmpty(orderDetail?.no_guest)) {
                    AidlUtil.getInstance().printText(
                        "   No of Diners: " + orderDetail?.no_guest,
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )
                }
                AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
            } else if (structure.table_no!!.visibility && orderType == 1) {
                isBold = structure.table_no!!.style == "bold";
                isUnderline = structure.table_no!!.style == "underline";
                textSize =
                    when (structure.table_no!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F
                    };
                textAlign =
                    when (structure.table_no!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }

                AidlUtil.getInstance().printText(
                    "Table No: " + orderDetail?.table_number,
                    textSize,
                    isBold,
                    isUnderline,
                    textAlign
                )
                AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
            } else if (structure.no_of_diners!!.visibility && orderType == 1) {
                isBold = structure.no_of_diners!!.style == "bold";
                isUnderline = structure.no_of_diners!!.style == "underline";
                textSize =
                    when (structure.no_of_diners!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F
                    };
                textAlign =
                    when (structure.no_of_diners!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }

                if (!Validators.isNullOrEmpty(orderDetail?.no_guest)) {
                    AidlUtil.getInstance().printText(
                        "No of Diners: " + orderDetail?.no_guest,
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )

                    AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                }
            }
            var date: String? = null
            var time: String? = null
            if (!Validators.isNullOrEmpty(orderDetail.created_at)) {
                // A "Z" anywhere in created_at selects the Zulu input format, and otherwise the
                // plain one. Date and time are produced separately from the same value.
                if (toNonNullString(orderDetail.created_at).contains("Z")) {
                    date = CommonFunctions.formatUnknownDateTime(
                        orderDetail.created_at,
                        PHP_DATE_TIME_FORMAT_ZULU, "dd-MM-yyyy"
                    )
                    time = CommonFunctions.formatUnknownDateTime(
                        orderDetail.created_at,
                        PHP_DATE_TIME_FORMAT_ZULU, "hh:mm a"
                    )
                } else {
                    date = CommonFunctions.formatUnknownDateTime(
                        orderDetail.created_at,
                        PHP_DATE_TIME_FORMAT, "dd-MM-yyyy"
                    )
                    time = CommonFunctions.formatUnknownDateTime(
                        orderDetail.created_at,
                        PHP_DATE_TIME_FORMAT, "hh:mm a"
                    )
                }
            }
            var updateDate: String? = null
            // updated_at feeds only the "Receipt Date" line near the footer, so it is parsed even
            // when that section is hidden.
            if (!Validators.isNullOrEmpty(orderDetail.updated_at)) {
                if (toNonNullString(orderDetail.updated_at).contains("Z")) {
                    updateDate = CommonFunctions.formatUnknownDateTime(
                        orderDetail.updated_at,
                        PHP_DATE_TIME_FORMAT_ZULU, "dd-MM-yyyy hh:mm a"
                    )
                } else {
                    updateDate = CommonFunctions.formatUnknownDateTime(
                        orderDetail.updated_at,
                        PHP_DATE_TIME_FORMAT, "dd-MM-yyyy hh:mm a"
                    )
                }
            }
            if (structure.order_date != null && structure.order_date!!.visibility) {
                isBold = structure.order_date!!.style == "bold";
                isUnderline = structure.order_date!!.style == "underline";
                textSize =
                    when (structure.order_date!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F

                    };
                textAlign =
                    when (structure.order_date!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }

                if (!Validators.isNullOrEmpty(date)) {
                    // When the time section is visible, the date line leaves the divider to the
                    // time section. That divider prints only when the time text is not empty.
                    if (structure.order_time != null && structure.order_time!!.visibility) {
                        AidlUtil.getInstance().printText(
                            "Date :" + date+" ",
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }else{
                        AidlUtil.getInstance().printText(
                            "Date :" + date+" ",
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                        AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                    }
                }
            }
            if (structure.order_time != null && structure.order_time!!.visibility) {
                isBold = structure.order_time!!.style == "bold";
                isUnderline = structure.order_time!!.style == "underline";
                textSize =
                    when (structure.order_time!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F

                    };
                textAlign =
                    when (structure.order_time!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                if (!Validators.isNullOrEmpty(time)) {
                    AidlUtil.getInstance().printText("Time :" + time, textSize, isBold, isUnderline, textAlign)
                    AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                }
            }
            // The bill shows the order type name only for types above 1. The divider follows even
            // when the name is empty.
            if (orderType > 1) {
                if (!kitchenCopy) {
                    if (!Validators.isNullOrEmpty(orderDetail?.order_type)) {
                        AidlUtil.getInstance().printText("Order Type: " + orderDetail?.order_type, 30F, false, false, 0)
                    }
                    AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                }
            }
            if (structure.items_header!!.visibility) {
                isBold = structure.items_header!!.style == "bold";
                isUnderline = structure.items_header!!.style == "underline";
                textSize =
                    when (structure.items_header!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F

                    };
                textAlign =
                    when (structure.items_header!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                AidlUtil.getInstance().printText("Qty Name", textSize, isBold, isUnderline, textAlign)
            }
            // Item lines, addons, ingredients and the closing divider all sit inside this
            // visibility check. With items hidden, the ticket has no item list at all.
            if (structure.items!!.visibility) {
                isBold = structure.items!!.style == "bold";
                isUnderline = structure.items!!.style == "underline";
                textSize =
                    when (structure.items!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F

                    };
                textAlign =
                    when (structure.items!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }


            var loop1: List<OrderItemAddon>? = null
            var loop2: List<OrderItemIngredient>? = null
            var prepBlock: String? = null
            val lineDivider = "--------------------------------"
            var previousIsMisc = false
            // Consecutive items are grouped by block_id. A divider goes between two items whose
            // block_id differs, ignoring case. prepBlock is null only before the first item or
            // after an item whose block_id is null, so the misc-to-non-misc divider on the kitchen
            // copy can only fire in that case.
            for (items in orderDetail.order_items!!) {
                var itemName = if (kitchenCopy && !Validators.isNullOrEmpty(items.product_short_name)) items.product_short_name else items.product_name

                // The kitchen copy prints sent_to_kitchen_quantity_for_local_use, falling back to
                // quantity when that is 0. For example, quantity 3 with 0 sent prints 3, and
                // quantity 3 with 1 sent prints 1. The bill always prints quantity.
                var qty = if (kitchenCopy) (if(items.sent_to_kitchen_quantity_for_local_use == 0) items.quantity else items.sent_to_kitchen_quantity_for_local_use).toString() else items.quantity.toString()

                var financials = if (!kitchenCopy) MyApp.df.format(items.total) else ""
                // The name is padded against the price with width 25 on the kitchen copy, where
                // financials is empty, and 28 on the bill. The quantity column is prefixed later.
                itemName = if (kitchenCopy) getProductNameWithPad(toNonNullString(itemName), financials.toString()!!, 25) else getProductNameWithPad(toNonNullString(itemName), financials.toString()!!, 28)

                itemName = toNonNullString(itemName)
                // Pads the quantity into a fixed column. One digit "2" becomes " 2 ", two digits
                // "12" becomes "12 ", three digits "123" becomes "123 ", and four or more are used
                // as-is. A 1 or 2 digit quantity therefore takes 3 characters, and a 3 digit one
                // takes 4.
                qty = if (qty.length <= 1) " $qty " else if (qty.length <= 2) "$qty " else if (qty.length <= 3) "$qty " else if (qty.length <= 4) "$qty" else qty
                val currBlock = items.block_id
                if (prepBlock != null){
                    if (!prepBlock.equals(currBlock, ignoreCase = true)) {
                        // Block dividers always print on the kitchen copy. On the bill they print
                        // only when printBlockBill holds a value equal to "yes", ignoring case; if
                        // it is null or has no value, the bill gets none.
                        if(!kitchenCopy) {
                            if (printBlockBill != null && printBlockBill!!.value != null ) {
                                if (printBlockBill!!.value.equals("yes", ignoreCase = true)) {
                                    AidlUtil.getInstance().printText(lineDivider, 30F, false, false, 1)
                                }
                            }
                        }else{
                            AidlUtil.getInstance().printText(lineDivider, 30F, false, false, 1)
                        }

                    }
                }else if (previousIsMisc && !items.misc && kitchenCopy){
                    // This divider takes isBold and isUnderline from the current item style,
                    // unlike the block divider above, which is always plain.
                    AidlUtil.getInstance().printText(lineDivider, 30F, isBold, isUnderline, 1)

                }
                prepBlock = currBlock
                previousIsMisc = items.misc
                // The quantity goes in front of the padded name. trim only strips the outer
                // spaces, so the gap between name and price inside the padded text is kept.
                itemName = "$qty${itemName.trim()}"
                AidlUtil.getInstance().printText(itemName, textSize, isBold, isUnderline, textAlign)
                if (!Validators.isNullOrEmpty(items.special_instruction)) {
                    val commentLine = "   Instruction: " + items.special_instruction
                    AidlUtil.getInstance().printText(commentLine, 30F, true, false, 0)

                }
                loop1 = items.order_item_addons
                if (loop1 != null && !loop1.isEmpty()) {
                    // The "Choose Your Base:" line is gated on items_subaddon visibility, but its
                    // size, style and alignment are read from items_header.
                    if (structure.items_subaddon!!.visibility) {

                        isBold = structure.items_header!!.style == "bold";
                        isUnderline = structure.items_header!!.style == "underline";
                        textSize =
                            when (structure.items_header!!.size) {
                                "size1" -> 40F
                                "size2" -> 50F
                                "size3" -> 60F
                                "size4" -> 70F
                                "size5" -> 80F
                                else -> 30F

                            };
                        textAlign =
                            when (structure.items_header!!.alignment) {
                                "center" -> 1
                                "right" -> 2
                                else -> 0
                            }

                        AidlUtil.getInstance().printText("Choose Your Base:", textSize, isBold, isUnderline, textAlign)
                    }
                    for (orderItemaddon in loop1) {
                        val dao: AddonDao = myApp!!.appDatabase!!.addonDao()
                        val addons = dao.list(orderItemaddon.addon_id)
                        // An addon whose addon_id has rows in the addon table is left off the
                        // ticket unless subAddonStatus is on. The lookup runs once per addon, on
                        // the thread that is printing.
                        if (addons != null && addons.size > 0 && !myApp!!.subAddonStatus) continue
                        var qtyAdd = orderItemaddon.quantity.toString()
                        var nameAdd = "" + orderItemaddon.addon_name
                        // The price column is blank on the kitchen copy and whenever the addon
                        // price or total is 0 or below, so free addons print without an amount.
                        var financialsAdd = if (kitchenCopy || (orderItemaddon.price <= 0.0f || orderItemaddon.total <= 0.0f)) "" else MyApp.df.format(orderItemaddon.total)

                        nameAdd = toNonNullString(if (kitchenCopy) getProductNameWithPad(nameAdd, financialsAdd.toString()!!, 25) else getProductNameWithPad(nameAdd, financialsAdd.toString()!!, 28))
                        qtyAdd = if (qtyAdd.length <= 1) " $qtyAdd " else if (qtyAdd.length <= 2) "$qtyAdd " else if (qtyAdd.length <= 3) "$qtyAdd " else if (qtyAdd.length <= 4) "$qtyAdd" else qtyAdd
                        // The quantity prefix is added only for quantity 2 and above. For example,
                        // quantity 1 of "Cheese" prints "Cheese", and quantity 2 prints "2 Cheese"
                        // followed by the padding.
                        val concate = if (orderItemaddon.quantity <= 1) nameAdd.trim() else qtyAdd + nameAdd.trim()
                        AidlUtil.getInstance().printText(concate, 30F, true, false, 0)
                    }
                }

                // order_item_ingredients must be non-null for every item, even an empty list; null
                // ends the job in the catch below.
                loop2 = items.order_item_ingredients!!
                for (orderItemIngredients in loop2) {
                    var nameAdd = toNonNullString(orderItemIngredients.ingredient_name)
                    // with and without are checked independently. When both are set the line reads
                    // "No " followed by the "Extra" text, for example "No   2 Extra Onion".
                    if (orderItemIngredients.with) {
                        nameAdd = "  " + orderItemIngredients.quantity + " Extra " + nameAdd
                    }
                    if (orderItemIngredients.without) {
                        nameAdd = "No $nameAdd"
                    }

                    nameAdd = toNonNullString(getSubaddonWithPad(nameAdd, 30))
                    AidlUtil.getInstance().printText(nameAdd, 30F, true, false, 0)
                }
            }
            AidlUtil.getInstance().printText(lineDivider, 30F, false, false, 0)
        }

        // The totals block is skipped entirely when printTotalInPrint is false. Gratuity,
        // discount, delivery and service charge lines print only when their amount is above 0, but
        // subtotal and total always print when visible.
        if (printTotalInPrint) {
                if (structure.subtotal!!.visibility) {
                    isBold = structure.subtotal!!.style == "bold";
                    isUnderline = structure.subtotal!!.style == "underline";
                    textSize =
                        when (structure.subtotal!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.subtotal!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }

                    AidlUtil.getInstance().printText(
                        "SubTotal :" + MyApp.df.format(orderDetail.sub_total),
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )
                }
                if (structure.gratuity!!.visibility) {
                    isBold = structure.gratuity!!.style == "bold";
                    isUnderline = structure.gratuity!!.style == "underline";
                    textSize =
                        when (structure.gratuity!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.gratuity!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                    if (orderDetail.gratuity > 0.0f) {

                        AidlUtil.getInstance().printText(
                            "Gratuity :" + MyApp.df.format(orderDetail.gratuity),
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
                if (structure.discount!!.visibility) {
                    isBold = structure.discount!!.style == "bold";
                    isUnderline = structure.discount!!.style == "underline";
                    textSize =
                        when (structure.discount!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.discount!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }

                    if (orderDetail.discount > 0.0f) {
                        AidlUtil.getInstance().printText(
                            "Discount :" + MyApp.df.format(orderDetail.discount),
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
                if (structure.delivery_charge!!.visibility) {
                    isBold = structure.delivery_charge!!.style == "bold";
                    isUnderline = structure.delivery_charge!!.style == "underline";
                    textSize =
                        when (structure.delivery_charge!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.delivery_charge!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }

                    if (orderDetail.delivery_charge > 0.0f) {
                        AidlUtil.getInstance().printText(
                            "Delivery charge :" + MyApp.df.format(orderDetail.delivery_charge),
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
                if (structure.service_charge!!.visibility) {
                    isBold = structure.service_charge!!.style == "bold";
                    isUnderline = structure.service_charge!!.style == "underline";
                    textSize =
                        when (structure.service_charge!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.service_charge!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }

                    if (orderDetail.service_charge > 0.0f) {
                        AidlUtil.getInstance().printText(
                            "Service charge :" + MyApp.df.format(orderDetail.service_charge),
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
                if (structure.grand_total!!.visibility) {
                    isBold = structure.grand_total!!.style == "bold";
                    isUnderline = structure.grand_total!!.style == "underline";
                    textSize =
                        when (structure.grand_total!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.grand_total!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                    // The printed total has the voucher amount already paid taken off. For
                    // example, a total of 25.00 with a 5.00 voucher payment prints "Total : "
                    // followed by 20.00 formatted by MyApp.df. The individual voucher payment is
                    // still listed in the payment details below.
                    AidlUtil.getInstance().printText(
                        "Total : " + MyApp.df.format(orderDetail.total-voucherPaymentDoneAmount),
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )
                }
                // One divider closes the totals block if any totals section is visible, even when
                // every amount line inside it was suppressed.
                if (structure.subtotal!!.visibility
                    || structure.discount!!.visibility
                    || structure.delivery_charge!!.visibility
                    || structure.service_charge!!.visibility
                    || structure.gratuity!!.visibility
                    || structure.grand_total!!.visibility)
                    AidlUtil.getInstance().printText(
                        "--------------------------------",
                        30F,
                        false,
                        false,
                        0
                    )
            }

            // The payment header does not depend on there being any payments, so it can print
            // alone.
            if (structure.payment_detail_header != null && structure.payment_detail_header!!.visibility) {
                isBold = structure.payment_detail_header!!.style == "bold";
                isUnderline = structure.payment_detail_header!!.style == "underline";
                textSize =
                    when (structure.payment_detail_header!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F

                    };
                textAlign =
                    when (structure.payment_detail_header!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }

                AidlUtil.getInstance().printText(
                    "Payment Details: ",
                    textSize,
                    isBold,
                    isUnderline,
                    textAlign
                )
            }

            // With payments present, a divider follows whether or not the payment lines themselves
            // are visible.
            if (orderDetail.order_payments != null && orderDetail.order_payments!!.size > 0) {
                if (structure.payment_detail != null && structure.payment_detail!!.visibility) {
                    isBold = structure.payment_detail!!.style == "bold";
                    isUnderline = structure.payment_detail!!.style == "underline";
                    textSize =
                        when (structure.payment_detail!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.payment_detail!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                    val loopOrderPayments: MutableList<OrderPayment> = orderDetail.order_payments!!
                    for (orderPayments in loopOrderPayments) {
                        // Cash and card lines take their label from settingMap. If the key is
                        // absent, string concatenation prints the text null in its place. Voucher
                        // payments get a fixed label and a trailing newline. Any method name other
                        // than cash or Voucher, ignoring case, is printed as a card payment.
                        val paymentTypeTitle: String =
                            if (orderPayments.payment_method_name.equals("cash", true)) {
                                settingMap["cash_payment_type"] + " Payment : " + MyApp.df.format(
                                    orderPayments.amount
                                )
                            } else if (orderPayments.payment_method_name.equals(
                                    "Voucher",
                                    true
                                )
                            ) {
                               "Paid Via Voucher: " + MyApp.df.format(orderPayments.amount) + "\n"
                            } else {
                                settingMap["card_payment_type"] + " Payment : " + MyApp.df.format(
                                    orderPayments.amount
                                )
                            }
                        AidlUtil.getInstance().printText(
                            paymentTypeTitle,
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                    AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                } else {
                    AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                }
            }
            if (structure.serve_by!!.visibility) {
                isBold = structure.serve_by!!.style == "bold";
                isUnderline = structure.serve_by!!.style == "underline";
                textSize =
                    when (structure.serve_by!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F

                    };
                textAlign =
                    when (structure.serve_by!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                // The username comes from the logged-in user. With no user, the line reads "Served
                // By: " followed by whatever toNonNullString returns.
                val serveText =
                    "Served By: " + toNonNullString(myApp?.getMyPreferences()?.getLoggedInUser()?.username)
                AidlUtil.getInstance().printText(serveText, textSize, isBold, isUnderline, textAlign)

                AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
            }
            if (structure.customer_detail != null) {
                if (structure.customer_detail!!.visibility) {
                    isBold = structure.customer_detail!!.style == "bold";
                    isUnderline = structure.customer_detail!!.style == "underline";
                    textSize =
                        when (structure.customer_detail!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.customer_detail!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }


                    if (!Validators.isNullOrEmpty(orderDetail.customer_name)) {
                        AidlUtil.getInstance().printText(
                            "Cust Name:" + orderDetail.customer_name,
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                    // customer must be non-null whenever customer_detail is visible, even if no
                    // customer field would be printed.
                    val customer: Customer = orderDetail.customer!!
                    if (!Validators.isNullOrEmpty(customer.mobile)) {
                        AidlUtil.getInstance().printText(
                            "Cust No:" + customer.mobile,
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                    var adresText: String? = null
                    if (orderType == 3) {
                        // The address is built only for order type 3. Each part is joined with
                        // toString, so a null field prints as the text null.
                        adresText = "Address : " + customer.house_no.toString() + "," + customer.street.toString() + ", " + customer.state.toString() + ", " + customer.country.toString() + ", " + customer.postcode.toString()

                        AidlUtil.getInstance().printText(
                            adresText,
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                    // The closing divider prints when at least one of name, mobile or address was
                    // printed. The address counts once it is built for type 3, whatever its parts
                    // hold.
                    if (!Validators.isNullOrEmpty(orderDetail.customer_name)) {
                        AidlUtil.getInstance().printText(
                            "--------------------------------",
                            30F,
                            false,
                            false,
                            0
                        )
                    } else if (!Validators.isNullOrEmpty(customer.mobile) || !Validators.isNullOrEmpty(
                            adresText
                        )
                    ) {
                        AidlUtil.getInstance().printText(
                            "--------------------------------",
                            30F,
                            false,
                            false,
                            0
                        )
                    }
                }
            }

            if (structure.payment_status != null) {
                if (structure.payment_status!!.visibility) {
                    isBold = structure.payment_status!!.style == "bold";
                    isUnderline = structure.payment_status!!.style == "underline";
                    textSize =
                        when (structure.payment_status!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.payment_status!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }



                    // orderPaymentStatus is evaluated up to three times with the same arguments:
                    // -1 is unpaid, 1 is paid and 0 is partial. Any other result prints no status
                    // line, but the divider below still prints.
                    if (CommonFunctions.orderPaymentStatus(
                            orderDetail.total,
                            orderDetail.total_paid
                        ) == -1
                    ) {
                        AidlUtil.getInstance().printText(
                            "Payment Status: " + settingMap["unpaid_payment_title"],
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    } else if (CommonFunctions.orderPaymentStatus(
                            orderDetail.total,
                            orderDetail.total_paid
                        ) == 1
                    ) {
                        AidlUtil.getInstance().printText(
                            "Payment Status: " + settingMap["paid_payment_title"],
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    } else if (CommonFunctions.orderPaymentStatus(
                            orderDetail.total,
                            orderDetail.total_paid
                        ) == 0
                    ) {
                        AidlUtil.getInstance().printText(
                            "Payment Status: " + settingMap["partial_payment_title"],
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                    AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                }
            }


            if (!Validators.isNullOrEmpty(orderDetail.comment)) {
                var commentLine = "Comment: " + orderDetail.comment
                // The order comment is larger on the kitchen copy, 40F against 30F on the bill.
                AidlUtil.getInstance().printText(commentLine, if (kitchenCopy) 40F else 30F, false, false, 0)

                AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
            }
            if (!Validators.isNullOrEmpty(orderDetail.delivery_collection_time_slot)) {
                // The label is joined to the time slot with no space or colon, and no divider
                // follows.
                var commentLine = "Requested Time" + orderDetail.delivery_collection_time_slot
                AidlUtil.getInstance().printText(commentLine, 40F, true, false, 0)
            }

            // The kitchen copy repeats the order-type banner, table number and order number at the
            // bottom. These repeats add a trailing newline to the table and order number lines.
            if (structure.footer_order_type != null) {
              if (structure.footer_order_type!!.visibility && kitchenCopy) {
                    isBold = structure.footer_order_type!!.style == "bold";
                    isUnderline = structure.footer_order_type!!.style == "underline";
                    textSize =
                        when (structure.footer_order_type!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F
                        };
                    textAlign =
                        when (structure.footer_order_type!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                if (!Validators.isNullOrEmpty(orderTypeHeading)) {
                    AidlUtil.getInstance().printText(
                        "** " + orderTypeHeading + " **",
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )
                }
                }
            }
            if (structure.footer_table_number != null) {
                if (structure.footer_table_number!!.visibility && kitchenCopy) {
                    isBold = structure.footer_table_number!!.style == "bold";
                    isUnderline = structure.footer_table_number!!.style == "underline";
                    textSize =
                        when (structure.footer_table_number!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F
                        };
                    textAlign =
                        when (structure.footer_table_number!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                    if (!Validators.isNullOrEmpty(orderDetail?.table_number)) {
                        AidlUtil.getInstance().printText(
                            "--------------------------------",
                            30F,
                            false,
                            false,
                            0
                        )

                        AidlUtil.getInstance().printText(
                            "Table No: " + orderDetail?.table_number + "\n",
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
            }
            if (structure.footer_order_number != null) {
                if (structure.footer_order_number!!.visibility && kitchenCopy) {
                    isBold = structure.footer_order_number!!.style == "bold";
                    isUnderline = structure.footer_order_number!!.style == "underline";
                    textSize =
                        when (structure.footer_order_number!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F
                        };
                    textAlign =
                        when (structure.footer_order_number!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                    if (Validators.isNullOrEmpty(orderDetail?.display_order_id)) {
                        if (orderDetail?._id != 0) {
                            AidlUtil.getInstance().printText(
                                "Order No: " + orderDetail?._id + "\n",
                                textSize,
                                isBold,
                                isUnderline,
                                textAlign
                            )
                        }
                    } else {

                        AidlUtil.getInstance().printText(
                            "Order No: " + orderDetail?.display_order_id + "\n",
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
            }
            if (structure.header_customer_name != null) {
                if (structure.header_customer_name!!.visibility) {
                    isBold = structure.header_customer_name!!.style == "bold";
                    isUnderline = structure.header_customer_name!!.style == "underline";
                    textSize =
                        when (structure.header_customer_name!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.header_customer_name!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                    // These equals calls are case-sensitive, unlike the header check, but for the
                    // digit ids "2" and "5" the result is the same.
                    if ((orderDetail?.order_type_id.equals("2")
                                || orderDetail?.order_type_id.equals("5"))
                        && !Validators.isNullOrEmpty(orderDetail?.customer_name)
                    ) {
                        AidlUtil.getInstance().printText(
                            "" + orderDetail?.customer_name,
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
            }
            // The receipt line is printed only when updated_at produced a formatted value.
            if (structure.receipt_time != null && structure.receipt_time!!.visibility && !Validators.isNullOrEmpty(
                    updateDate
                )
            ) {
                val style: String? = structure.receipt_time!!.style
                isBold = style == "bold"
                isUnderline = style == "underline"
                textSize = when (structure.receipt_time!!.size) {
                    "size1" -> 40F
                    "size2" -> 50F
                    "size3" -> 60F
                    "size4" -> 70F
                    "size5" -> 80F
                    else -> 30F
                }
                textAlign =
                    when (structure.receipt_time!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                AidlUtil.getInstance().printText(
                    "Receipt Date :" + updateDate,
                    textSize,
                    isBold,
                    isUnderline,
                    textAlign
                )
            }
            if (structure.footer != null) {
                if (structure.footer!!.visibility) {
                    isBold = structure.footer!!.style == "bold";
                    isUnderline = structure.footer!!.style == "underline";
                    textSize =
                        when (structure.footer!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.footer!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }

                    if (!Validators.isNullOrEmpty(footerA)) {
                        AidlUtil.getInstance().printText(footerA, textSize, isBold, isUnderline, textAlign)
                    }
                    if (!Validators.isNullOrEmpty(footerB)) {
                        AidlUtil.getInstance().printText(footerB, textSize, isBold, isUnderline, textAlign)
                    }
                }
            }
            // The payment link bitmap goes on the bill only, after two blank lines printed in
            // whatever style the last section set.
            if (!kitchenCopy && myApp?.getPaymentLinkBitmap() != null) {
                AidlUtil.getInstance().printText("\n\n", textSize, isBold, isUnderline, textAlign)
                AidlUtil.getInstance().printBitmap(myApp?.getPaymentLinkBitmap())
            }
            // myPreferences must be non-null. Because the cut comes after this call, a failure
            // here leaves the ticket uncut.
            setPrint(myPreferences!!, true)
            AidlUtil.getInstance().CutPaper()
        } catch (e: Exception) {
            // Errors are written to both LogUtils and standard output, and are not rethrown to the
            // caller.
            LogUtils.e("PRINT::" , Log.getStackTraceString(e))
            println(e)
        }
    }

    /**
     * Prints the block name centred through getBlockText with width 37 when one exists and
     * isBlockName is true. Otherwise it prints a plain centred divider.
     */
    private fun printBlockText(productDetail: OrderItem, isBlockName:Boolean){
        if(!Validators.isNullOrEmpty(productDetail.block_name) && isBlockName) {
            AidlUtil.getInstance().printText(
                myApp?.getBlockText(
                    37, toNonNullString(
                        productDetail.block_name
                    )
                ) + "\n", 30F, true, false, 1
            )
        }else{
            AidlUtil.getInstance().printText(
                "--------------------------------",
                30F,
                false,
                false,
                1
            )
        }
    }
}
