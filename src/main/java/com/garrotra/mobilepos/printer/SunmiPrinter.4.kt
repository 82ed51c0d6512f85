package com.garrotra.mobilepos.printer

import android.graphics.Bitmap
import android.text.Html
import android.util.Log
import com.garrotra.mobilepos.data.model.OrderDetail
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.toNonNullString
import woyou.aidlservice.jiuiv5.IWoyouService

class SunmiPrinter {
    private var myApp: MyApp? = null
    private var woyouService: IWoyouService? = null

    // Prints an order receipt; a kitchen copy uses larger text, short names and no prices.
    fun printOrder(bitmap: Bitmap?, orderDetail: OrderDetail, kitchenCopy: Boolean) {
        // Codes for getOnlineOrderType: 0 when order_type is empty, 1 for delivery, 2 for pickup.
        // Any other value stays -1, which hides both the header time and the "Requested for"
        // block.
        var orderType = -1
        if (Validators.isNullOrEmpty(orderDetail.order_type)) {
            orderType = 0
        } else if (orderDetail.order_type.equals("delivery", ignoreCase = true)) {
            orderType = 1
        } else if (orderDetail.order_type.equals("pickup", ignoreCase = true)) {
            orderType = 2
        }
        // Any exception, including a null woyouService, stops printing at that point. Lines
        // already sent stay on the paper, the paper is not cut, and the error only goes to stdout.
        try {
            // Bold stays on from here through the items and totals until the first boldOff call
            // further down.
            woyouService!!.sendRAWData(ESCUtil.boldOn(), null)

            if (bitmap != null) {
                woyouService!!.setAlignment(1, null)
                woyouService!!.printBitmap(bitmap, null)
                woyouService!!.printText("\n", null)
            }

            val currentDate: String = CommonFunctions.getCurrentTimeFormatted("dd-MM-yyyy")
            val orderDate: String = CommonFunctions.formatUnknownDateTime(
                orderDetail.created, PHP_DATE_TIME_FORMAT_ZULU,
                "dd-MM-yyyy"
            )
            // Both dates use dd-MM-yyyy, so the check is a plain string compare by calendar day.
            // An order created yesterday gets the warning.
            if (!currentDate.equals(orderDate, ignoreCase = true)) {
                woyouService!!.setFontSize(40F, null)
                woyouService!!.setAlignment(1, null)
                woyouService!!.printText("This Order Is Not For Today\n\n", null)
            }

            woyouService!!.setAlignment(1, null)
            woyouService!!.setFontSize(26F, null)
            woyouService!!.printText("\n\n", null)

            // Printed on every receipt, both the kitchen and the customer copy.
            woyouService!!.printText("orders.example sent you order\n\n", null)

            woyouService!!.setAlignment(1, null)
            woyouService!!.setFontSize(36F, null)
            woyouService!!.printText(CommonFunctions.getOnlineOrderType(orderType) + "\n", null)

            woyouService!!.setAlignment(1, null)
            woyouService!!.setFontSize(30F, null)
            // Html.fromHtml turns the <br> into a line break, so each rule is 32 dashes on its own
            // line.
            woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)

            woyouService!!.setFontSize(36F, null)
            woyouService!!.printText("ORDER NO: " + orderDetail.order_number + "\n", null)

            // Only delivery and pickup show the time under the order number. An empty order type
            // shows it only in the "Requested for" block.
            if (orderType > 0) {
                if (orderDetail.assoonas.equals("now", ignoreCase = true)) {
                    woyouService!!.printText("ASAP\n", null)
                } else {
                    woyouService!!.printText(
                        orderDetail.delivery_time.toString() + " " + CommonFunctions.formatUnknownDateTime(
                            orderDetail.delivery_date,
                            "yyyy-MM-dd",
                            "dd-MM-yyyy"
                        ) + "\n", null
                    )

                }
            }
            woyouService!!.setFontSize(30F, null)
            woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)

            // This size is replaced for each item line below, so it only holds if the cart is
            // empty.
            if (kitchenCopy) {
                woyouService!!.setFontSize(40F, null)
            } else {
                woyouService!!.setFontSize(30F, null)
            }
            woyouService!!.setAlignment(0, null)
            for (item in orderDetail.cart_view)
            {
                // The kitchen copy uses short_name when one is set and falls back to menu_name
                // otherwise.
                val itemNameToPrint: String = if (kitchenCopy && !Validators.isNullOrEmpty(item.short_name)) item.short_name else item.menu_name
                var strQuantity: String = item.quantity.toString()
                // The kitchen copy fits fewer characters per line because its item font is larger
                // (36 against 30). Its price column is empty.
                val charactersInLine: Int = if (kitchenCopy) 20 else 28
                val strMenuWithPrice: String = toNonNullString(getProductNameWithPad(
                        itemNameToPrint,
                        if (!kitchenCopy) MyApp.df.format(
                            item.total_price
                        ) else "",
                        charactersInLine
                    ))
                // Pads the quantity so names line up. For example "1" becomes " 1 ", "12" becomes
                // "12 " and "123" becomes "123 ", while four digits stay as they are.
                if (strQuantity.length <= 1) strQuantity = " $strQuantity " else if (strQuantity.length <= 2) strQuantity = "$strQuantity " else if (strQuantity.length <= 3) strQuantity += " " else if (strQuantity.length <= 4) strQuantity = "$strQuantity"

                // strQuantity now holds the whole item line: the padded quantity, then the name
                // and price.
                strQuantity += "$strMenuWithPrice\n"
                val textWidth: Float = if (kitchenCopy) {
                    36f
                } else {
                    30f
                }
                woyouService!!.setAlignment(0, null)
                woyouService!!.setFontSize(textWidth, null)
                woyouService!!.printText(strQuantity, null) //printItem
                if (!Validators.isNullOrEmpty(item.subaddons_name)) {
                    // A failure here skips only the remaining add-ons of this item. Later items
                    // still print.
                    try {
                        val addons: String = item.subaddons_name
                        // Splits on commas with no trimming, so a space after a comma stays at the
                        // start of the add-on name.
                        val arr: List<String> = addons.split(",")
                        for (addon in arr) {
                            val padSubText: Int
                            val fontSize: Float
                            if (kitchenCopy) {
                                fontSize = 36f
                                // The kitchen copy gets a narrower add-on width because its font
                                // is larger.
                                padSubText = 16
                            } else {
                                fontSize = 30f
                                padSubText = 20
                            }
                            val modAddon: String = getSubaddonWithPadOnline(toNonNullString(addon), padSubText)
                            woyouService!!.setAlignment(0, null)
                            woyouService!!.setFontSize(fontSize, null)
                            woyouService!!.printText(toNonNullString(modAddon), null) //printAddon
                        }
                    } catch (e: Exception) {
                        Log.e("Addon_Error", e.message!!)
                    }
                }
            }

            woyouService!!.setAlignment(1, null)
            woyouService!!.setFontSize(30F, null)
            woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)

            woyouService!!.setAlignment(0, null)
            woyouService!!.setFontSize(32F, null)
            // Each label is padded to 25 characters so amounts start in the same column. For
            // example "SubTotal:" gets 16 spaces added.
            woyouService!!.printText(
                padRightSpaces(
                    "SubTotal:",
                    25
                ) + MyApp.currencySymbol + MyApp.df.format(
                    orderDetail.order_sub_total
                ) + "\n", null
            )
            // Zero or negative charges and discounts are left off the receipt.
            if (orderDetail.delivery_charge > 0) {
                woyouService!!.printText(
                    padRightSpaces(
                        "Delivery Charge:",
                        25
                    ) + MyApp.currencySymbol + MyApp.df.format(
                        orderDetail.delivery_charge
                    ) + "\n", null
                )
            }
            if (orderDetail.offer_amount > 0) {
                woyouService!!.printText(
                    padRightSpaces(
                        "Offer:",
                        25
                    ) + MyApp.currencySymbol + MyApp.df.format(
                        orderDetail.offer_amount
                    ) + "\n", null
                )
            }
            // Printed when the charge is above zero, unless service_charge_status is "no" in any
            // case. A null status still prints the charge.
            if (orderDetail.service_charge > 0 && !"no".equals(
                    orderDetail.service_charge_status,
                    ignoreCase = true
                )
            ) {
                woyouService!!.printText(
                    padRightSpaces(
                        "Service Charge:",
                        25
                    ) + MyApp.currencySymbol + MyApp.df.format(
                        orderDetail.service_charge
                    ) + "\n", null
                )
            }
            if (orderDetail.driver_tip > 0) {
                woyouService!!.printText(
                    padRightSpaces(
                        "Driver Tip:",
                        25
                    ) + MyApp.currencySymbol + MyApp.df.format(
                        orderDetail.driver_tip
                    ) + "\n", null
                )
            }
            if (orderDetail.reward_offer > 0) {
                woyouService!!.printText(
                    padRightSpaces(
                        "Loyalty Point Discount:",
                        25
                    ) + MyApp.currencySymbol + MyApp.df.format(
                        orderDetail.reward_offer
                    ) + "\n", null
                )
            }

            // The grand total uses a larger font. The size goes back to 30 right after it.
            woyouService!!.setFontSize(36F, null)
            woyouService!!.printText(
                padRightSpaces(
                    "Total:  ",
                    25
                ) + MyApp.currencySymbol + MyApp.df.format(
                    orderDetail.order_grand_total
                ) + "\n", null
            )
            woyouService!!.setFontSize(30F, null)

            woyouService!!.setAlignment(1, null)
            woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)
            woyouService!!.setAlignment(0, null)

            if (!Validators.isNullOrEmpty(orderDetail.order_description)) {
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                woyouService!!.setFontSize(if (kitchenCopy) 40F else 32F, null)
                woyouService!!.printText(
                    "Comments: " + orderDetail.order_description + "\n",
                    null
                )
                woyouService!!.sendRAWData(ESCUtil.boldOff(), null)

                woyouService!!.setAlignment(1, null)
                woyouService!!.setFontSize(26F, null)
                woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)

            }
            if (!Validators.isNullOrEmpty(orderDetail.delivery_instruction)) {
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                woyouService!!.setFontSize(32F, null)
                woyouService!!.printText(
                    "Delivery Instructions: " + orderDetail.delivery_instruction + "\n",
                    null
                )
                woyouService!!.sendRAWData(ESCUtil.boldOff(), null)

                woyouService!!.setAlignment(1, null)
                woyouService!!.setFontSize(26F, null)
                woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)
            }

            woyouService!!.setAlignment(0, null)
            woyouService!!.setFontSize(32F, null)
            woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
            woyouService!!.printText("Cust Name: " + orderDetail.customer_name + "\n", null)
            if (!Validators.isNullOrEmpty(orderDetail.customer_phone)) {
                woyouService!!.printText("Cust No: " + orderDetail.customer_phone + "\n", null)
            }
            woyouService!!.sendRAWData(ESCUtil.boldOff(), null)

            woyouService!!.setAlignment(1, null)
            woyouService!!.setFontSize(30F, null)
            woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)

            // The address block appears only for delivery orders (orderType 1).
            if (orderType == 1) {
                val orderAddress = orderDetail.address + "\n"
                val array: Array<String> =
                    orderAddress.split("[\\\\s,]+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val builder = StringBuilder()
                for (part in array) {
                    builder.append(part).append("\n")
                }
                woyouService!!.setFontSize(32f, null)
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)

                woyouService!!.setAlignment(0, null)
                woyouService!!.printText("Del. address: $orderAddress", null)

                woyouService!!.sendRAWData(ESCUtil.boldOff(), null)

                woyouService!!.setFontSize(26F, null)
                woyouService!!.setAlignment(1, null)
                woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)

            }

            // Runs for empty, delivery and pickup order types, but not for unrecognised ones (-1).
            if (orderType >= 0) {
                woyouService!!.setAlignment(0, null)
                woyouService!!.setFontSize(36F, null)
                woyouService!!.setAlignment(0, null)
                woyouService!!.printText("Requested for: ", null)
                if (orderDetail.assoonas.equals("now", ignoreCase = true)) {
                    woyouService!!.printText("ASAP\n", null)
                } else {
                    woyouService!!.printText(
                        orderDetail.delivery_time.toString() + " " + CommonFunctions.formatUnknownDateTime(
                            orderDetail.delivery_date,
                            "yyyy-MM-dd",
                            "dd-MM-yyyy"
                        ) + "\n", null
                    )
                }

                woyouService!!.setFontSize(26F, null)
                woyouService!!.setAlignment(1, null)
                woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)

                woyouService!!.setAlignment(0, null)
                // "Confirmed for" needs both an accepted status and a non-empty preparation value.
                if (orderDetail.status.equals("accepted", ignoreCase = true)
                    && !Validators.isNullOrEmpty(orderDetail.preparation)
                ) {
                    woyouService!!.setFontSize(36F, null)
                    woyouService!!.setAlignment(0, null)
                    woyouService!!.printText("Confirmed for: ", null)
                    woyouService!!.printText(orderDetail.preparation + "\n", null)

                    woyouService!!.setFontSize(26F, null)
                    woyouService!!.setAlignment(1, null)
                    woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)
                }
            }

            woyouService!!.setAlignment(0, null)

            woyouService!!.setFontSize(36F, null)
            woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
            // Only "np", in any case, counts as unpaid. Every other value, including an empty one,
            // prints "Paid".
            val paymentStatus: String =
                if (orderDetail.payment_status.equals("np", ignoreCase = true)) "Unpaid" else "Paid"
            woyouService!!.printText("Order $paymentStatus\n", null)
            woyouService!!.sendRAWData(ESCUtil.boldOff(), null)

            woyouService!!.setFontSize(26F, null)
            // Stays empty for any method not listed below. "wallet" and "credit" both print as
            // WALLET.
            var paymentMethod = ""
            if (orderDetail.payment_method.equals("stripe", ignoreCase = true)) {
                paymentMethod = "ONLINE"
            }
            if (orderDetail.payment_method.equals("cod", ignoreCase = true)) {
                paymentMethod = "COD"
            }
            if (orderDetail.payment_method.equals("wallet", ignoreCase = true) || orderDetail.payment_method.equals("credit",ignoreCase = true)) {
                paymentMethod = "WALLET"
            }
            if (orderDetail.payment_method.equals("paypal", ignoreCase = true)) {
                paymentMethod = "PAYPAL"
            }
            woyouService!!.printText(" Payment Type : $paymentMethod\n", null)
            woyouService!!.setFontSize(30F, null)
            woyouService!!.setAlignment(1, null)
            woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)

            woyouService!!.sendRAWData(ESCUtil.boldOn(), null);
            woyouService!!.setAlignment(0, null)
            woyouService!!.setFontSize(32F, null)
            woyouService!!.printText("Receipt Time:\n", null)
            // This time uses a 12-hour clock with an AM/PM marker, unlike the day-only dates
            // above.
            woyouService!!.printText("" + CommonFunctions.getCurrentTimeFormatted("dd/MM/yyyy hh:mm a") + "\n", null)
            woyouService!!.sendRAWData(ESCUtil.boldOff(), null);

            woyouService!!.printText("Order status: " + orderDetail.status + "\n", null)
            // This compare is case-sensitive, so only the exact value "failed" prints a reason.
            if (orderDetail.status.equals("failed")) {
                woyouService!!.printText("Reason: " + orderDetail.failed_reason + "\n", null)
            }
            woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
            woyouService!!.setFontSize(28F, null)
            // If there is no logged-in admin or selected business, this throws. The catch then
            // stops printing before the thanks line and the paper cut.
            woyouService!!.printText(
                myApp!!.myPreferences.loggedInAdmin?.selected_business!!.name + ", " +
                        myApp!!.myPreferences.loggedInAdmin?.selected_business!!.address + "\n", null
            )
            woyouService!!.printText("Thanks!\n", null)
            // Feeds three blank lines before the cut so the last printed lines end up above the
            // cut.
            woyouService!!.lineWrap(3, null)
            woyouService!!.sendRAWData(ESCUtil.cutPaper(), null)
        } catch (e: Exception) {
            System.out.println(e)
        }
    }
}
