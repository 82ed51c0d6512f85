package com.garrotra.mobilepos.printer

import android.content.Context
import android.graphics.Bitmap
import android.text.Html
import android.util.Log
import com.garrotra.mobilepos.data.model.OrderDetail
import com.garrotra.mobilepos.model.PrintSetting
import com.garrotra.mobilepos.model.PrintStructure
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.toNonNullString
import java.util.concurrent.Callable
import woyou.aidlservice.jiuiv5.IWoyouService

class SunmiPrinter(val context: Context) {
    
    /**
     * Stays null until the service is bound. While it is null, every print call throws a
     * NullPointerException, which printOrder catches.
     */
    private var woyouService: IWoyouService? = null
    private val myApp: MyApp

    private fun formatTotal(widthSize:Float, titleOfTotal: String, totalValue: String): String {
        // Total line width is 38 characters when widthSize is exactly 30f, otherwise 28. For
        // example, "Total" and "12.50" at 30f get 28 spaces between them. If the title and value
        // together exceed the width, the count is negative, the loop never runs, and no padding is
        // added.
        val length = if (widthSize == 30f) 38 else 28
        val numberOfStar = length - (titleOfTotal.length + totalValue.length)
        val sb = StringBuilder(titleOfTotal)
        for (i in 0 until numberOfStar) {
            sb.append(" ")
        }
        sb.append(totalValue)
        return sb.toString()
    }

    fun printOrder(structure: PrintStructure, printSettings:List<PrintSetting>?, tiffintomBitmap: Bitmap?, businessLogo: Bitmap?, orderDetail: OrderDetail, kitchenCopy:Boolean, orderTiffinTomLogo:Boolean, onlineOrderPrintCount:String, nextMethod: Callable<Void>){
        // Maps the order type to a code: 0 for empty, 1 for delivery, 2 for pickup, -1 for
        // anything else. The date line needs a code above 0, the address needs exactly 1, and
        // "Requested for" needs 0 or above, so an unknown type hides all three.
        val orderType = if(Validators.isNullOrEmpty(orderDetail.order_type)) 0 else if(orderDetail.order_type.equals("delivery",true)) 1 else
            if(orderDetail.order_type.equals("pickup",true)) 2 else -1

        try {
            // Bold is turned on once here and stays on for every section until a later boldOff.
            woyouService!!.sendRAWData(ESCUtil.boldOn(), null)

            // A false orderTiffinTomLogo prints tiffintomBitmap, and a true one prints
            // businessLogo. If the chosen bitmap is null, no logo is printed.
            if(!orderTiffinTomLogo && tiffintomBitmap!=null){
                woyouService!!.setAlignment(1,null)
                woyouService!!.printBitmap(tiffintomBitmap,null)
                woyouService!!.printText("\n", null)
            }
            else if(orderTiffinTomLogo && businessLogo!=null){
                woyouService!!.setAlignment(1,null)
                woyouService!!.printBitmap(businessLogo,null)
                woyouService!!.printText("\n", null)
            }

            // Today's date and the order's creation date are compared as dd-MM-yyyy strings, so
            // only the calendar day matters, not the time.
            if(structure.online_title!!.visibility){
                val todaysDate = CommonFunctions.getCurrentTimeFormatted("dd-MM-yyyy")
                val orderDate = CommonFunctions.formatUnknownDateTime(orderDetail.created, PHP_DATE_TIME_FORMAT_ZULU, "dd-MM-yyyy")
                if(!todaysDate.equals(orderDate,true)){
                    woyouService!!.setFontSize(40f, null)
                    woyouService!!.setAlignment(1,null)
                    woyouService!!.printText("This Order Is Not For Today\n\n", null)
                }
            }

            if(structure.online_site!!.visibility) {
                woyouService!!.setAlignment(1,null)
                woyouService!!.setFontSize(26f, null)
                woyouService!!.printText("ordersite.example sent you order\n\n", null)
            }

            if(structure.online_order_type!!.visibility){
                woyouService!!.setAlignment(1,null)
                woyouService!!.setFontSize(36f, null)
                woyouService!!.printText("${CommonFunctions.getOnlineOrderType(orderType)}"+"\n", null)
                woyouService!!.setAlignment(1,null)
                woyouService!!.setFontSize(30f, null)
                // Html.fromHtml turns the trailing <br> into a line break, so this prints 32
                // dashes and ends the line.
                woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
            }

            if(structure.online_order_no!!.visibility){
                woyouService!!.setFontSize(36f, null)
                woyouService!!.printText("ORDER NO: ${orderDetail.order_number}"+"\n", null)
            }

            if(structure.online_order_date!!.visibility){

                if(orderType>0) {
                    if (orderDetail.assoonas.equals("now", true)) {
                        woyouService!!.printText("ASAP\n", null)
                    } else {
                        woyouService!!.printText(
                            "${orderDetail.delivery_time} ${
                                CommonFunctions.formatUnknownDateTime(
                                    orderDetail.delivery_date,
                                    "yyyy-MM-dd",
                                    "dd-MM-yyyy"
                                )
                            }" + "\n", null
                        )
                    }
                }
                woyouService!!.setFontSize(30f, null)
                woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
            }

            // This is the only section that tolerates a null structure entry. Every other section
            // throws through its !! and falls into the outer catch.
            if(structure.online_items!=null && structure.online_items!!.visibility) {
                if(kitchenCopy) woyouService!!.setFontSize(40f, null) else woyouService!!.setFontSize(30f, null)
                woyouService!!.setAlignment(0,null)
                var topPoint = 0
                var lastPrintBlockId:String? = null
                var isDividerAddedForAtEnd = false
                orderDetail.cart_view.forEach {
                    // topPoint is the 1-based position of the current item. With 5 items, the end
                    // flag is set only when a new block starts at the 4th item.
                    topPoint++
                    if(lastPrintBlockId==null)
                        lastPrintBlockId = it.print_block_id

                    // A new print block starts: separate it from the previous one
                    if(it.print_block_id!=null && lastPrintBlockId!=it.print_block_id) {
                        lastPrintBlockId = it.print_block_id
                        if (orderDetail.cart_view.size - 1==topPoint)
                            isDividerAddedForAtEnd = true
                        printSeparator()
                    }

                    var fontSize: Float

                    // Kitchen copies use short_name when it is present, and fall back to
                    // menu_name.
                    var foodName = if (kitchenCopy && !Validators.isNullOrEmpty(it.short_name)) it.short_name else it.menu_name
                    var foodQuantity = it.quantity.toString()
                    val price = if (kitchenCopy) "" else MyApp.df.format(it.total_price)
                    // Pads the quantity column. A single digit becomes " 5 ", 2 to 4 digits get a
                    // trailing space, and longer quantities are left as they are.
                    if (foodQuantity.length <= 1) {
                        foodQuantity = " $foodQuantity "
                    } else if (foodQuantity.length <= 2) {
                        foodQuantity = "$foodQuantity "
                    } else if (foodQuantity.length <= 3) {
                        foodQuantity = "$foodQuantity "
                    } else if (foodQuantity.length <= 4) {
                        foodQuantity = "$foodQuantity"
                    }

                    // Width for the name and price pad is 20 on kitchen copies, where the price is
                    // always empty, and 28 otherwise.
                    val splitItemPriceLength = if (kitchenCopy) 20 else 28

                    foodName = getProductNameWithPad(foodName,price,splitItemPriceLength).toNonNullString()
                    val text = "$foodQuantity$foodName" + "\n"
                    fontSize = if (kitchenCopy) 36f else 30f
                    woyouService!!.setAlignment(0, null)
                    woyouService!!.setFontSize(fontSize, null)
                    woyouService!!.printText(text, null)

                    // Addon failures are caught for each item, so one bad addon string does not
                    // stop the remaining items or totals.
                    try {
                        if (!Validators.isNullOrEmpty(it.subaddons_name)){
                            // subaddons_name is a comma-separated list, and each entry is padded
                            // and printed separately.
                            val addonsName = it.subaddons_name.toNonNullString().split(",")
                            addonsName.forEach { addosn ->
                                fontSize = if (kitchenCopy) 36f else 30f
                                val addsonEdge = if (kitchenCopy) 16 else 20
                                val subaddon = getSubaddonWithPadOnline(addosn.toNonNullString(),addsonEdge)
                                woyouService!!.setAlignment(0, null)
                                woyouService!!.setFontSize(fontSize, null)
                                woyouService!!.printText(subaddon.toNonNullString(), null)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("Addon_Error", e.message!!)
                    }
                }

                // The closing divider is skipped only when the flag above was set.
                if (!isDividerAddedForAtEnd) {
                    woyouService!!.setAlignment(1,null)
                    woyouService!!.setFontSize(30f, null)
                    woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
                }
            }

            // Labels are left-justified to 25 characters before the currency symbol, so the
            // amounts line up. Longer labels are not truncated.
            if(structure.online_sub_total!!.visibility){
                woyouService!!.setAlignment(0, null)
                woyouService!!.setFontSize(32f, null)
                woyouService!!.printText(
                    "${padRightSpaces("SubTotal:",25)}${
                        MyApp.currencySymbol
                    }${MyApp.df.format(orderDetail.order_sub_total)}" + "\n",
                    null
                )
            }

            // Zero or negative charges are left off the receipt entirely.
            if(structure.online_delivery_charge!!.visibility && orderDetail.delivery_charge>0){
                woyouService!!.printText(
                    "${padRightSpaces("Delivery Charge:",25)}${
                        MyApp.currencySymbol}${
                        MyApp.df.format(orderDetail.delivery_charge)}" + "\n",null
                )
            }

            // The service charge is also hidden when service_charge_status is "no", in any case.
            if(structure.online_service_charge!!.visibility && orderDetail.service_charge >0 && !"no".equals(orderDetail.service_charge_status, ignoreCase = true)){
                woyouService!!.printText(
                    "${padRightSpaces("Service Charge:",25)}${
                        MyApp.currencySymbol}${
                        MyApp.df.format(orderDetail.service_charge)}" + "\n",null
                )
            }

            if(structure.online_driver_tip!!.visibility && orderDetail.driver_tip>0){
                woyouService!!.printText(
                    "${padRightSpaces("Driver Tip:",25)}${
                        MyApp.currencySymbol}${
                        MyApp.df.format(orderDetail.driver_tip)}" + "\n",null
                )
            }

            if(structure.online_loyalty!!.visibility && orderDetail.reward_offer>0){
                woyouService!!.printText(
                    "${padRightSpaces("Loyalty Point Discount:",25)}${
                        MyApp.currencySymbol}${
                        MyApp.df.format(orderDetail.reward_offer)}" + "\n",null
                )
            }

            if(structure.online_offer!!.visibility && orderDetail.offer_amount>0){
                woyouService!!.printText(
                    "${padRightSpaces("Offer:",25)}${
                        MyApp.currencySymbol}${
                        MyApp.df.format(orderDetail.offer_amount)}" + "\n",null
                )
            }

            // Surcharges have no visibility switch of their own. Every positive surcharge prints
            // with its name padded to 16 characters.
            orderDetail.surcharges?.let {
                if (it.isNotEmpty()) {
                    it.forEach { surcharge ->
                        if(surcharge.surcharge_amount>0){
                            woyouService!!.printText(
                                "${padRightSpaces(surcharge.surcharge_name,16)}${
                                    MyApp.currencySymbol}${
                                    MyApp.df.format(surcharge.surcharge_amount)}" + "\n",null
                            )
                        }
                    }
                }
            }

            if(structure.online_grand_total!!.visibility) {
                woyouService!!.setFontSize(36f, null)
                woyouService!!.printText(
                    "${padRightSpaces("Total:  ",25)}${
                        MyApp.currencySymbol
                    }${MyApp.df.format(orderDetail.order_grand_total)}" + "\n",
                    null
                )
                woyouService!!.setFontSize(30f, null)
                woyouService!!.setAlignment(1,null)
                woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
            }

            if (structure.online_comment!!.visibility) {
                woyouService!!.setAlignment(0,null)
                if (!Validators.isNullOrEmpty(orderDetail.order_description)) {
                    woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                    woyouService!!.setFontSize(if(kitchenCopy) 40f else 32f, null)
                    woyouService!!.printText("Comments: ${orderDetail.order_description}" + "\n", null)
                    woyouService!!.sendRAWData(ESCUtil.boldOff(), null)
                    woyouService!!.setAlignment(1,null)
                    woyouService!!.setFontSize(26f, null)
                    woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
                }
            }

            if (structure.online_delivery_instruction!!.visibility && !Validators.isNullOrEmpty(orderDetail.delivery_instruction)) {
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                woyouService!!.setFontSize(32f, null)
                woyouService!!.printText("Delivery Instructions: ${orderDetail.delivery_instruction}" + "\n", null)
                woyouService!!.sendRAWData(ESCUtil.boldOff(), null)
                woyouService!!.setAlignment(1,null)
                woyouService!!.setFontSize(26f, null)
                woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
            }

            if(structure.online_customer_details!!.visibility) {
                woyouService!!.setAlignment(0,null)
                woyouService!!.setFontSize(32f, null)
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                woyouService!!.printText("Cust Name: ${orderDetail.customer_name}" + "\n", null)
                if (!Validators.isNullOrEmpty(orderDetail.customer_phone)) {
                    woyouService!!.printText("Cust No: ${orderDetail.customer_phone}" + "\n", null)
                }
                woyouService!!.sendRAWData(ESCUtil.boldOff(), null)
                woyouService!!.setAlignment(1,null)
                woyouService!!.setFontSize(30f, null)
                woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
            }
            if(structure.online_delivery_address!!.visibility && orderType == 1) {
                val list = Regex("[\\\\s,]+").split("${orderDetail.address}\n", 0)
                val firstPrintWord = list.take(list.indexOfLast { it.isNotEmpty() } + 1).toTypedArray()
                var orderAddress = ""
                firstPrintWord.forEach {
                    orderAddress = "$orderAddress" + it + "\n"
                }
                woyouService!!.setFontSize(32f, null)
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                woyouService!!.setAlignment(0,null)
                woyouService!!.printText("Del. address: ${orderDetail.address}" + "\n", null)
                woyouService!!.sendRAWData(ESCUtil.boldOff(), null)
                woyouService!!.setFontSize(26f, null)
                woyouService!!.setAlignment(1,null)
                woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
            }

            // Type -1 is excluded here, but an empty order type (code 0) still prints "Requested
            // for".
            if(structure.online_requested_for!!.visibility && orderType>=0) {
                woyouService!!.setAlignment(0,null)
                woyouService!!.setFontSize(36f, null)
                woyouService!!.setAlignment(0, null)
                woyouService!!.printText("Requested for: ", null)

                if (orderDetail.assoonas.equals("now", true)) {
                    woyouService!!.printText("ASAP\n", null)
                } else {
                    woyouService!!.printText(
                        "${orderDetail.delivery_time} ${
                            CommonFunctions.formatUnknownDateTime(
                                orderDetail.delivery_date,
                                "yyyy-MM-dd",
                                "dd-MM-yyyy"
                            )
                        }" + "\n", null
                    )
                }
                woyouService!!.setFontSize(26f, null)
                woyouService!!.setAlignment(1,null)
                woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)

                woyouService!!.setAlignment(0,null)
                // The confirmed time appears only for accepted orders that have a preparation
                // value.
                if (orderDetail.status.equals("accepted", true) && !Validators.isNullOrEmpty(orderDetail.preparation)) {
                    woyouService!!.setFontSize(36f, null)
                    woyouService!!.setAlignment(0,null)
                    woyouService!!.printText("Confirmed for: ", null)
                    woyouService!!.printText("${orderDetail.preparation}" + "\n", null)
                    woyouService!!.setFontSize(26f, null)
                    woyouService!!.setAlignment(1,null)
                    woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
                }
            }

            if(structure.online_payment_status!!.visibility){
                woyouService!!.setAlignment(0,null)
                woyouService!!.setFontSize(36f, null)
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                // Only "np" counts as unpaid, so any other value, including an empty one, prints
                // "Paid".
                woyouService!!.printText("Order " + (if (orderDetail.payment_status.equals("np",true)) "Unpaid" else "Paid") + "\n", null)
                woyouService!!.sendRAWData(ESCUtil.boldOff(), null)
            }

            if(structure.online_payment_method!!.visibility){
                woyouService!!.setFontSize(26f, null)
                // Later matches override earlier ones. Both "wallet" and "credit" map to WALLET,
                // and an unmatched method prints an empty type.
                var paymentTypeStr = if (orderDetail.payment_method.equals("stripe",true)) "ONLINE" else ""
                paymentTypeStr = if (orderDetail.payment_method.equals("cod",true)) "COD" else paymentTypeStr
                paymentTypeStr = if (orderDetail.payment_method.equals("wallet",true) || orderDetail.payment_method.equals("credit",true)) "WALLET" else paymentTypeStr
                paymentTypeStr = if (orderDetail.payment_method.equals("paypal",true)) "PAYPAL" else paymentTypeStr
                woyouService!!.printText(" Payment Type : ${paymentTypeStr}" + "\n", null)
                woyouService!!.setFontSize(30f, null)

                woyouService!!.setAlignment(1,null)
                woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
            }

            if(structure.online_receipt_time!!.visibility) {
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                woyouService!!.setAlignment(0,null)
                woyouService!!.setFontSize(32f, null)
                woyouService!!.printText("Receipt Time:\n", null)
                // This is the time of printing, not the time the order was created.
                woyouService!!.printText("${CommonFunctions.getCurrentTimeFormatted("dd/MM/yyyy hh:mm a")}\n", null)
                woyouService!!.sendRAWData(ESCUtil.boldOff(), null)
            }

            if(structure.online_order_status!!.visibility) {
                woyouService!!.printText("Order status: ${orderDetail.status}\n", null)
                // When both the status and failed-reason sections are visible, a failed order
                // prints its reason twice.
                if(orderDetail.status.equals("failed",true))
                    woyouService!!.printText("Reason: ${orderDetail.failed_reason}\n", null)
            }

            if(structure.online_restaurant_address!!.visibility) {
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                woyouService!!.setFontSize(28f, null)
                // Throws if there is no logged-in admin or no selected business. The outer catch
                // then skips the remaining sections and the cut.
                woyouService!!.printText("${myApp.myPreferences.loggedInAdmin?.selected_business!!.name}, ${myApp.myPreferences.loggedInAdmin?.selected_business!!.address}\n", null)
            }

            if(structure.online_failed_reason!!.visibility && orderDetail.status.equals("failed",true)) {
                woyouService!!.printText("Reason: ${orderDetail.failed_reason}\n", null)
            }

            if(structure.online_footer!!.visibility) {
                woyouService!!.printText("Thanks!\n", null)
            }

            woyouService!!.lineWrap(3, null)
            // The cut is sent only after every enabled section has printed, so an exception
            // earlier leaves the receipt uncut.
            woyouService!!.sendRAWData(ESCUtil.cutPaper(), null)

            // Kitchen copies are printed again until the requested count is used up
            if(kitchenCopy){
                if(!Validators.isNullOrEmpty(onlineOrderPrintCount) && onlineOrderPrintCount.toInt()>1){
                    CommonFunctions.functionThatDelay(100)
                    // Each recursive call prints one more copy with the count lowered by one, so a
                    // count of "3" prints three receipts. nextMethod runs only once, after the
                    // last copy, and it also runs when kitchenCopy is false.
                    printOrder(structure, printSettings, tiffintomBitmap, businessLogo, orderDetail, kitchenCopy, orderTiffinTomLogo, (onlineOrderPrintCount.toInt()-1).toString(), nextMethod)
                } else
                    nextMethod.call()
            }
            else
                nextMethod.call()

        }catch (e : Exception){
            // Any exception from a section also lands here, including the !! on a structure entry
            // or on woyouService. The rest of that receipt is skipped with no cut, but the copy
            // chain and nextMethod still continue, so the caller is not left waiting.
            println(e)
            try {
                if(kitchenCopy){
                    if(!Validators.isNullOrEmpty(onlineOrderPrintCount) && onlineOrderPrintCount.toInt()>1) {
                        CommonFunctions.functionThatDelay(100)
                        printOrder(
                            structure,
                            printSettings,
                            tiffintomBitmap,
                            businessLogo,
                            orderDetail,
                            kitchenCopy,
                            orderTiffinTomLogo,
                            (onlineOrderPrintCount.toInt() - 1).toString(),
                            nextMethod
                        )
                    }
                    else
                        nextMethod.call()
                }
                else
                    nextMethod.call()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
    fun padRightSpaces(str: String?, n: Int): String {
        // Left-justifies str in a field of n characters, so "Offer:" with n = 25 gives 6
        // characters plus 19 spaces. Longer strings are kept whole, a null prints as "null", and n
        // must be positive or the format string is invalid.
        return java.lang.String.format("%1\$-" + n + "s", str)
    }


    fun padLeftSpace(str: String?, n: Int): String? {
        // Right-justifies str in n characters, with the same rules as padRightSpaces.
        return java.lang.String.format("%1\$" + n + "s", str)
    }

}
