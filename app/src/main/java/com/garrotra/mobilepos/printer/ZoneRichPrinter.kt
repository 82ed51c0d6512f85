/*
 * Turns payment receipts, online and in-house order tickets, reservation slips and sales reports
 * into text and bitmap calls on the ZQPrinterSDK object held in zonerich. A caller first opens the
 * link with connectPrinter and then calls one print method. Most of these send their lines with
 * Prn_PrintText, feed, set the saved print flag through setPrint or saveIsPrintBill, cut the paper
 * and disconnect; printBitmap only cuts. Order tickets take their layout from a PrintStructure or
 * a list of PrintStyle entries, whose style, size and alignment strings become the numeric codes
 * passed to Prn_PrintText, while the padding helpers at the bottom line up names and prices in
 * fixed-width columns. printOrderFoodHub and printOrder print extra kitchen copies by reconnecting
 * and calling themselves with a lower count, then run the caller's nextMethod.
 */
package com.garrotra.mobilepos.printer

import android.app.Activity
import android.graphics.Bitmap
import android.util.Log
import com.garrotra.mobilepos.data.model.Addon
import com.garrotra.mobilepos.data.model.Customer
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.OrderDetail
import com.garrotra.mobilepos.data.model.Reservation
import com.garrotra.mobilepos.data.model.SalesReport
import com.garrotra.mobilepos.model.PrintSetting
import com.garrotra.mobilepos.model.PrintStructure
import com.garrotra.mobilepos.model.PrintStyle
import com.garrotra.mobilepos.model.ReportTextModel
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.model.User
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.Constants
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.ToastUtils
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.toNonNullString
import com.zqprintersdk.ZQPrinterSDK
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.Callable
import kotlin.math.min

// Prints receipts on a Zonerich network printer through the ZQPrinterSDK.
class ZoneRichPrinter(var activity: Activity?) {

    /**
     * The SDK handle used by every print call. It is created in init, and connectPrinter creates
     * it again only if it has become null. Each method reaches it with !!, so a null value throws
     * NullPointerException. The methods with a try block catch and log that exception;
     * printCardReaderReceipt, printBitmap, openCashDrawer and printFoodHubFullReport pass it on to
     * their caller.
     */
    var zonerich: ZQPrinterSDK? = null
    /**
     * Number format built for Locale.US, so prices use a dot as the decimal separator whatever the
     * device locale is. The order methods call applyPattern("0.00") on it before formatting item
     * and addon totals, and that pattern stays set on this shared object for later calls. For
     * example, 7 formats as "7.00" and 3.456 as "3.46".
     */
    var formatter: DecimalFormat = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
    /**
     * Holds the value returned by the last Prn_Connect, starting at -1. connectPrinter treats 0 as
     * a link that is still open and disconnects before connecting again. disconnectPrinter does
     * not reset this value, so while it stays 0 each later connectPrinter call goes through the
     * disconnect first.
     */
    var nRet = -1
    /**
     * Site setting read once, when the printer object is built. On customer copies, printOrderEpos
     * and printOrderEposFoodHubSequence draw a short rule between items of different blocks only
     * when its value is "yes", ignoring case. A null setting or any other value leaves the blocks
     * undivided.
     */
    var printBlockBill: SiteSetting? = MyApp.ourInstance.findSetting("print_block_bill")

    /**
     * Creating the SDK object here lets any method reach zonerich before connectPrinter is called;
     * no connection is opened until connectPrinter runs.
     */
    init {
        zonerich = ZQPrinterSDK()
    }


    /**
     * Connects by appending ":9100" to the given string, so "printer-host" becomes
     * "printer-host:9100". The result code is kept in nRet and is not returned to the caller.
     */
    fun connectPrinter(ip: String) {
        try {
            // When the last connect returned 0, the old link is closed before connecting again. A
            // repeat call therefore first ends the old link and then opens a new one on the same
            // SDK object.
            if (nRet == 0) {

                // If the field has been set to null, a new SDK object is created and connected
                // instead.
                if (zonerich != null) {
                    disconnectPrinter()
                    nRet = zonerich!!.Prn_Connect(ip + ":9100", activity)
                } else {
                    zonerich = ZQPrinterSDK()
                    nRet = zonerich!!.Prn_Connect(ip + ":9100", activity)
                }
            } else {
                // With any other nRet, including the starting -1, the current object connects
                // directly. A null zonerich throws here, and the catch below reports it.
                nRet = zonerich!!.Prn_Connect(ip + ":9100", activity)

            }
        } catch (e: Exception) {
            // Any exception is logged and shown as a toast on activity. nRet keeps its earlier
            // value, because the assignment never ran.
            LogUtils.e("Zonerich Connection error", e.toString())
            ToastUtils.makeToast(activity, e.toString())
        }
    }

    /**
     * Ends the SDK link without touching nRet. It runs after the payment receipts, the sales
     * report and the cash drawer; the order and reservation methods call Prn_Disconnect directly,
     * which is the same SDK call.
     */
    private fun disconnectPrinter() {

        zonerich!!.Prn_Disconnect()
    }

    /**
     * Sends Prn_OpenCashbox on the current link and then closes it, so any print after this needs
     * another connectPrinter. There is no try block, so a null zonerich or an SDK exception goes
     * to the caller.
     */
    fun openCashDrawer() {
        zonerich!!.Prn_OpenCashbox()

        disconnectPrinter()
    }

    /**
     * Saves the bill-printed flag. Every caller passes true, and each calls it after the content
     * is sent but before the paper is cut.
     */
    private fun setPrint(myPreferences: MyPreferences, isPrint: Boolean) {

        myPreferences.saveIsPrintBill(isPrint)
    }

    /**
     * Prints a receipt from ready-made strings: an optional bitmap, the header, the title, the
     * amount in GBP, the main text, the date, a prompt line and two footers. It then feeds, sets
     * the print flag, cuts and disconnects. An exception stops the receipt where it happened and
     * is only printed as a stack trace, so a failure before the end also skips the cut and the
     * disconnect.
     */
    fun printMotoReceipt(
        bm: Bitmap?,
        title: String,
        header: String,
        headerAlignment: Int,
        amount: String,
        main_content: String,
        date_final: String,
        please: String,
        footer: String,
        footer1: String,
        myPreferences: MyPreferences?
    ) {


        try {
            if (bm != null) {
                // Alignment 1 is the code the layout mapping elsewhere gives to "center". It is
                // set before the bitmap, and the newline after the bitmap puts the following text
                // on a new line.
                zonerich!!.Prn_SetAlignment(1)
                zonerich!!.Prn_PrintBitmap(bm, 0) // Bitmap
                zonerich!!.Prn_PrintText("\n", 0, 0, 0)
            }



            // A headerAlignment of 0 or 1 goes straight to Prn_PrintText as the alignment. A value
            // of 2 or more is handled by splitting the header into lines and right-justifying each
            // one in 35 characters with padLeftSpace, sent with alignment 0 and text style 2.
            if (headerAlignment < 2) {
                // trimIndent drops the first and last blank lines of this raw string, leaving the
                // value plus one trailing newline, so a one-line header "Shop" is sent as
                // "Shop\n". Style 2 is the bold code used by the layout mapping.
                zonerich!!.Prn_PrintText(
                    """
                $header

                """.trimIndent(),
                    headerAlignment, 2, 0
                )
            } else {
                // Right-aligned header: each line is padded to the left by hand
                val header = header.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                // dropLastWhile removes trailing empty strings, so a header ending in "\n" does
                // not print a final line of 35 spaces. Empty lines in the middle of the header
                // still print as spaces.
                for (h in header) {
                    // padLeftSpace puts spaces before the line so that it ends at column 35; "High
                    // Street" (11 characters) gets 24 spaces. A line longer than 35 characters is
                    // sent whole.
                    val paddedLine = padLeftSpace(h, 35)
                    zonerich!!.Prn_PrintText("${paddedLine}\n", 0, 2, 0)
                }
            }


            // The title is centred (1), bold (2) and sent with size code 17. That is 16 or 1, the
            // same value the layout code builds for "size1".
            zonerich!!.Prn_PrintText(
                """
                $title

                """.trimIndent(),
                1, 2, 17
            )

            // This dashed rule marks the start of the amount block; printSeparator sends the same
            // rule.
            zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)



            // The pound sign and any line breaks are removed before " GBP" is added, so "£12.50\n"
            // prints as "12.50 GBP". Other currency symbols are left in place.
            val amount = amount.replace("£", "").replace("\n", "")
            val amount_final = "$amount GBP"

            // This raw string has two empty lines after the value, and trimIndent drops only the
            // last blank one. The amount is therefore followed by one empty line: "12.50 GBP\n\n".
            zonerich!!.Prn_PrintText(
                """
                $amount_final


                """.trimIndent(),
                1, 2, 17
            )
            // The main content goes out left-aligned and unstyled, with one newline added by the
            // template.
            zonerich!!.Prn_PrintText(
                """
                $main_content

                """.trimIndent(),
                0, 0, 0
            )


            // The date and the prompt are centred in plain text. Here the date comes first;
            // printCardReaderReceipt prints its prompt before the date.
            zonerich!!.Prn_PrintText(
                """
                $date_final

                """.trimIndent(),
                1, 0, 0)

            zonerich!!.Prn_PrintText(
                """
                $please

                """.trimIndent(),
                1, 0, 0
            )

            zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

            // Footers are sent even when they are empty, which leaves a blank centred line for
            // each one.
            zonerich!!.Prn_PrintText(
                """
                $footer

                """.trimIndent(),
                1, 0, 0
            )

            zonerich!!.Prn_PrintText(
                """
                $footer1

                """.trimIndent(),
                1, 0, 0
            )

            // Three blank lines plus Prn_LineFeed(3) add space below the last footer before the
            // cut.
            zonerich!!.Prn_PrintText("\n", 1, 0, 0)
            zonerich!!.Prn_PrintText("\n", 1, 0, 0)
            zonerich!!.Prn_PrintText("\n", 1, 0, 0)

            zonerich!!.Prn_LineFeed(3)
            // myPreferences!! throws when it is null. That happens after all the text is sent but
            // before the cut, so the catch then leaves the paper uncut and the link open.
            setPrint(myPreferences!!, true)
            zonerich!!.Prn_CutPaper()

            disconnectPrinter()

        } catch (e: Exception) {
            // Failures are only printed to the stack trace; the caller is not told that the
            // receipt failed.
            e.printStackTrace()
        }

    }

    /**
     * Builds a format such as "%1$35s", which right-justifies str in n characters. A longer str is
     * sent unchanged, and String.format turns a null str into the text "null".
     */
    fun padLeftSpace(str: String?, n: Int): String {
        return String.format("%1\$" + n + "s", str)
    }

    /**
     * Works like printMotoReceipt, but adds a second header, an optional reprint title and, when a
     * tip is given, the base amount and the tip above the grand total. There is no try block, so
     * an SDK exception or a null myPreferences goes to the caller and the link stays open.
     */
    fun printCardReaderReceipt(
        tiffintomLogo: Bitmap?,
        rePrintTitle: String,
        title: String,
        header: String,
        header1: String,
        headerAlignment: Int,
        actual_amount: String,
        tip_amount: String,
        grand_total: String,
        main_content: String,
        please: String,
        final_date: String,
        footer: String,
        footer1: String,
        myPreferences: MyPreferences?
    ) {

        if (tiffintomLogo != null) {
            zonerich!!.Prn_SetAlignment(1)
            zonerich!!.Prn_PrintBitmap(tiffintomLogo, 0) // Bitmap
            zonerich!!.Prn_PrintText("\n", 0, 0, 0)

        }
        // Each header is printed only when Validators.isNullOrEmpty reports content. The same
        // alignment rule as printMotoReceipt applies: 0 or 1 is used directly, and 2 or more
        // right-justifies each line in 35 characters.
        if (Validators.isNullOrEmpty(header).not()) {
            if (headerAlignment < 2) {
                zonerich!!.Prn_PrintText(
                    "$header\n",
                    headerAlignment, 2, 0
                )
            } else {
                val header = header.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                for (h in header) {
                    val paddedLine = padLeftSpace(h, 35)
                    zonerich!!.Prn_PrintText(
                        "$paddedLine\n",
                        0, 2, 0
                    )
                }
            }
        }
        // header1 follows header and uses the same headerAlignment, so both headers line up the
        // same way.
        if (Validators.isNullOrEmpty(header1).not()) {
            if (headerAlignment < 2) {
                zonerich!!.Prn_PrintText(
                    "$header1\n",
                    headerAlignment, 2, 0
                )
            } else {
                val header = header1.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                for (h in header) {
                    val paddedLine = padLeftSpace(h, 35)
                    zonerich!!.Prn_PrintText(
                        "$paddedLine\n",
                        0, 2, 0
                    )
                }
            }
        }



        // The reprint title appears above the title, with the same centred, bold, size 17 look,
        // and only when it is given.
        if (Validators.isNullOrEmpty(rePrintTitle).not()) {

            zonerich!!.Prn_PrintText(
                """
                $rePrintTitle

                """.trimIndent(),
                1, 2, 17)
        }
        zonerich!!.Prn_PrintText(
            """
            $title

            """.trimIndent(),
            1, 2, 17
        )

        zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

        // The base amount and tip lines appear only when tip_amount is non-empty; without a tip
        // the receipt shows only the grand total. These two lines use size code 16 instead of the
        // 17 used for the total.
        if (Validators.isNullOrEmpty(tip_amount).not()) {


            // Only the pound sign is removed here, so "£20.00" becomes "20.00 GBP". Unlike
            // printMotoReceipt, line breaks in the amount are kept.
            val actual_amount_final = actual_amount.replace("£", "") + " GBP"

            zonerich!!.Prn_PrintText(
                """
                $actual_amount_final

                """.trimIndent(),
                1, 2, 16
            )
            val tip_amount_final = tip_amount.replace("£", "") + " GBP"

            zonerich!!.Prn_PrintText(
                """
                $tip_amount_final

                """.trimIndent(),
                1, 2, 16
            )

        }

        // The grand total always prints at size 17. For example, a grand_total of "£22.50" gives
        // "22.50 GBP" below the two smaller lines when there is a tip.
        val grand_total_final = grand_total.replace("£", "") + " GBP"
        zonerich!!.Prn_PrintText(
            """
            $grand_total_final

            """.trimIndent(),
            1, 2, 17
        )


        // The main content is sent with one appended newline rather than through a raw-string
        // template, so a multi-line value keeps its own line breaks and indentation.
        zonerich!!.Prn_PrintText(
            "$main_content\n",
            0, 0, 0
        )


        // Here the prompt line comes before the date, the reverse of printMotoReceipt.
        zonerich!!.Prn_PrintText(
            """
            $please

            """.trimIndent(),
            1, 0, 0)


        zonerich!!.Prn_PrintText(
            """
            $final_date

            """.trimIndent(),
            1, 0, 0)


        zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

        zonerich!!.Prn_PrintText(
            """
            $footer

            """.trimIndent(),
            1, 0, 0
        )

        zonerich!!.Prn_PrintText(
            """
            $footer1

            """.trimIndent(),
            1, 0, 0
        )

        // Same finish as printMotoReceipt, in this order: three blank lines, a feed of 3, the
        // print flag, the cut and the disconnect.
        zonerich!!.Prn_PrintText("\n", 1, 0, 0)
        zonerich!!.Prn_PrintText("\n", 1, 0, 0)
        zonerich!!.Prn_PrintText("\n", 1, 0, 0)

        zonerich!!.Prn_LineFeed(3)
        // A null myPreferences throws here, after the text is sent but before the cut, and the
        // exception reaches the caller.
        setPrint(myPreferences!!, true)
        zonerich!!.Prn_CutPaper()

        disconnectPrinter()

    }

    /**
     * Prints an online order following the configured layout, then cuts the paper. A kitchen copy is
     * printed again, after reconnecting, while onlineOrderPrintCount is above one.
     */
    fun printOrderFoodHub(listPrintStructure: ArrayList<PrintStyle>, printSettings: List<PrintSetting>?, tiffintomLogo: Bitmap?, businessLogo: Bitmap?, orderDetail: OrderDetail, kitchenCopy: Boolean, myPreferences: MyPreferences?, orderTiffinTomLogo: Boolean, onlineOrderPrintCount: String, defaultIp: String?, nextMethod: Callable<Void?>) {

        // Order type code shared by the sections below: 0 when order_type is missing, 1 for
        // "delivery", 2 for "pickup" (both ignoring case) and -1 for any other value. Sections
        // test it as > 0, >= 0 or == 1, so an unknown type hides the date, the address and the
        // requested-for block.
        val orderType = if (Validators.isNullOrEmpty(orderDetail.order_type)) 0 else if (orderDetail.order_type.equals("delivery", ignoreCase = true)) 1 else if (orderDetail.order_type.equals("pickup", ignoreCase = true)) 2 else -1
        var separator: Boolean
        var all_separator: Boolean
        var price: Boolean
        // font and align are declared here but reset for each entry in the loop, so no style or
        // alignment carries over from one section to the next.
        var font = 0
        var align = 0
        // The pattern is set here because item prices below go through formatter.format; a
        // total_price of 7.5 prints as "7.50".
        formatter.applyPattern("0.00")

        try {
            // orderTiffinTomLogo chooses the bitmap: false prints tiffintomLogo and true prints
            // businessLogo. If the chosen bitmap is null, that is only logged and the other bitmap
            // is not used in its place. Both branches log the same messages.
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

            // Sections are printed in the order of listPrintStructure, and a key with no branch
            // below prints nothing. A key that appears more than once is printed each time.
            for (g in listPrintStructure.indices) {
                val key: String = listPrintStructure.get(g).key.toNonNullString()
                // Debug log of each entry; it has no effect on the printed output.
                Log.e("listPrintStructure", "listPrintStructure " + listPrintStructure.get(g).style + " size " + listPrintStructure.get(g).toString())
                // Character size: fontSize is the width (0, 16, 32, 48) and fontScale the height step (0 to 3)
                var fontSize = 0
                var fontScale = 0
                // Text style bits: bold 2, underline 4, reverse 8
                font = 0
                // A null or unknown style leaves font at 0, which is plain text. Only one of bold,
                // underline or reverse can be set per section.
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

                // The width and height parts are joined with "or" at print time, so "size2" gives
                // 32 or 2 = 34. A null or unknown size leaves both at 0, the normal size. fontSize
                // also chooses the layout width in formatTotal and in the item wrapping.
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
                // Alignment is reset for every entry: "center" gives 1, "right" gives 2, and
                // anything else, including null, gives 0.
                align = 0
                if (listPrintStructure.get(g).alignment == "center") {
                    align = 1
                } else if (listPrintStructure.get(g).alignment == "right") {
                    align = 2
                }

                // separator adds a rule after the section. all_separator adds a rule between items
                // in the items section. price decides whether item lines show their prices.
                separator = listPrintStructure.get(g).separator
                all_separator = listPrintStructure.get(g).all_separator
                price = listPrintStructure.get(g).price
                when (key) {
                    "online_grand_total" -> {
                        // Surcharges are printed just above the total, each on its own line and
                        // only when its amount is above 0; a null or empty list prints none.
                        // formatTotal lines up the name and the amount for the section's width.
                        if (orderDetail.surcharges != null && orderDetail.surcharges.isNotEmpty()) {
                            for (surChargesModel in orderDetail.surcharges) {
                                if (surChargesModel.surcharge_amount > 0) {
                                    zonerich!!.Prn_PrintText(formatTotal(fontSize, surChargesModel.surcharge_name + ": ", surChargesModel.surcharge_amount) + "\n", align, font, fontSize or fontScale)
                                }
                            }
                        }

                        // The total line uses the same layout. With size 0, if MyApp.df turns an
                        // order_grand_total of 12.5 into "12.50", the line is "Total: " padded to
                        // 39 characters, a space and "   12.50", 48 characters in all.
                        zonerich!!.Prn_PrintText(formatTotal(fontSize, "Total: ", orderDetail.order_grand_total) + "\n", align, font, fontSize or fontScale)

                        if (separator) printSeparator()
                    }
                    "online_order_no" -> {
                        // trimIndent drops the first and last blank lines of this string and
                        // empties the middle one. The text sent is "ORDER NO:", the number and one
                        // newline, e.g. "ORDER NO:1045\n".
                        zonerich!!.Prn_PrintText("\n                            ORDER NO:${orderDetail.order_number}\n                            \n                            ".trimIndent(),
                            align,
                            font,
                            fontSize or fontScale)

                        if (separator) printSeparator()
                    }
                    "online_title" -> {
                        // Both dates are turned into "dd-MM-yyyy" strings and compared as text.
                        // The warning prints when the order's created date differs from the
                        // device's current date.
                        val currentDate: String = CommonFunctions.getCurrentTimeFormatted("dd-MM-yyyy")
                        val order_date: String = CommonFunctions.formatUnknownDateTime(orderDetail.created, PHP_DATE_TIME_FORMAT_ZULU, "dd-MM-yyyy")
                        if (!currentDate.equals(order_date, ignoreCase = true)) {
                            zonerich!!.Prn_PrintText("This order is not for today" + "\n", align, font, fontSize or fontScale)
                        }
                        if (separator) printSeparator()
                    }
                    "online_site" -> {
                        // A fixed line of text that does not depend on the order; it has no
                        // separator check.
                        zonerich!!.Prn_PrintText("marketplace.example sent you order" + "\n", align, font, fontSize or fontScale)
                    }
                    "online_service_charge" -> {
                        // Printed only when the charge is above 0 and service_charge_status is not
                        // "no", ignoring case. A null status does not equal "no", so the charge is
                        // printed in that case.
                        if (orderDetail.service_charge > 0 && !"no".equals(orderDetail.service_charge_status, ignoreCase = true)) {
                            zonerich!!.Prn_PrintText(formatTotal(fontSize, "Service Charge:", orderDetail.service_charge) + "\n", align, font, fontSize or fontScale)
                            if (separator) printSeparator()
                        }
                    }

                    "online_receipt_time" -> {
                        // The receipt time is the device's current time at printing, not a time
                        // taken from the order, in 12-hour form with AM or PM.
                        zonerich!!.Prn_PrintText("Receipt Time:" + "\n", align, font, fontSize or fontScale)
                        zonerich!!.Prn_PrintText("${CommonFunctions.getCurrentTimeFormatted(
                            "dd/MM/yyyy hh:mm a"
                        )}\n", align, font, fontSize or fontScale)
                        if (separator) printSeparator()
                    }
                    "online_sub_total" -> {
                        // The subtotal prints even when it is 0, unlike the charges and offers
                        // that follow it.
                        zonerich!!.Prn_PrintText(formatTotal(fontSize, "SubTotal:", orderDetail.order_sub_total) + "\n", align, font, fontSize or fontScale)
                        if (separator) printSeparator()
                    }
                    "online_delivery_charge" -> {
                        // The delivery charge, offer and driver tip lines each print only when
                        // their amount is above 0. When a line is skipped, its separator is
                        // skipped too.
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
                        // The text for the type code comes from
                        // CommonFunctions.getOnlineOrderType, which is given the 0, 1, 2 or -1
                        // computed above.
                        zonerich!!.Prn_PrintText(CommonFunctions.getOnlineOrderType(orderType) + "\n", align, font, fontSize or fontScale)
                        if (separator) printSeparator()
                    }
                    "online_delivery_address" -> {

                        // Only delivery orders (type 1) print an address. It is sent as one block,
                        // with the newline added at its end.
                        if (orderType == 1) {
                            val address = orderDetail.address + "\n"
                            val addressParts = address.split("[\\\\s,]+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            val addressLines = StringBuilder()
                            for (part in addressParts) {
                                addressLines.append(part).append("\n")
                            }
                            if (!Validators.isNullOrEmpty(address)) {
                                zonerich!!.Prn_PrintText("$address", align, font, fontSize or fontScale)
                                if (separator) printSeparator()
                            }
                        }
                    }
                    "online_items" -> {
                        // Items from different print blocks are divided by a rule. The first item
                        // sets the current block. A null print_block_id neither starts a new block
                        // nor prints a rule, so items without a block get no rule before them.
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
                                zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)
                            }
                            // Kitchen copies use short_name when it has content and fall back to
                            // menu_name otherwise; customer copies use menu_name.
                            val menuName: String = if (kitchenCopy && !Validators.isNullOrEmpty(viewCart.short_name)) viewCart.short_name else viewCart.menu_name
                            // Pads the quantity column: one digit gives " 2x ", two digits "12x ",
                            // three "123x " and four "1234x". Quantities of five or more digits
                            // are left without the "x".
                            var quantity = "${viewCart.quantity}"
                            if (quantity.length <= 1) quantity = " ${quantity}x "
                            else if (quantity.length <= 2) quantity = "${quantity}x "
                            else if (quantity.length <= 3) quantity = "${quantity}x "
                            else if (quantity.length <= 4) quantity = "${quantity}x"

                            // With the price flag off, finalPrice is empty, and the wrapping below
                            // still reserves two spaces for it.
                            var finalPrice = ""
                            finalPrice = if (price) {
                                formatter.format(viewCart.total_price)
                            } else {
                                ""
                            }

                            var newMenuName: String
                            if (fontSize == 0 || fontSize == 16) {
                                // Wrap the name word by word; the price goes at the end of the first line
                                val menuNameWords = Regex(" ").split(menuName, 0).dropLastWhile { it.isEmpty() }
                                var index = 0
                                // Spaces around the formatted price are trimmed and two spaces are
                                // put in front, so the price keeps a two-space gap from the name.
                                finalPrice = "  " + finalPrice.trim { it <= ' ' }
                                val wordsLength = if (fontSize == 0) 48 else 24
                                var text = quantity
                                var lineNumber = 1
                                for (str in menuNameWords) {
                                    index++
                                    Log.e("finalPrice", "secondLine $text string to apend $menuName")
                                    // The next word is checked for fit only while the text is
                                    // short of the end of the current line. Otherwise a new line
                                    // is started before the word is added.
                                    if (text.length < lineNumber * wordsLength) {
                                        if (("$text $str$finalPrice").length > lineNumber * wordsLength) {
                                            val needToAppend = lineNumber * wordsLength - text.length
                                            if (lineNumber == 1) {
                                                val remain = needToAppend - finalPrice.length
                                                for (i in 0 until remain) {
                                                    text = text + " "
                                                }
                                                text = text + finalPrice
                                            }
                                            else for (i in 0 until needToAppend) {
                                                text = text + " "
                                            }
                                            ++lineNumber
                                            // The template adds a newline after the finished line.
                                            // The loop below then indents the next line by the
                                            // quantity width, so wrapped words line up under the
                                            // name.
                                            text = "\n                                            $text\n                                            \n                                            ".trimIndent()
                                            for (i in 0 until quantity.length) {
                                                text = text + " "
                                            }
                                        }
                                    } else {
                                        ++lineNumber
                                        text = "\n                                        $text\n                                        \n                                        ".trimIndent()
                                        for (i in 0 until quantity.length) {
                                            text = text + " "
                                        }
                                    }
                                    // Each word goes in with one leading space, which is why the
                                    // name starts one space after the quantity column.
                                    text = text + " $str"
                                    if (menuNameWords.size == index && lineNumber == 1) {
                                        if (text.length < lineNumber * wordsLength && lineNumber == 1) {
                                            val needToAppend = lineNumber * wordsLength - text.length - finalPrice.length
                                            for (i in 0 until needToAppend) {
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
                            // subaddons_name is a comma-separated list. Each entry is printed with
                            // a " - " prefix through getSubaddonWithPad, 35 characters wide on
                            // customer copies and 20 on kitchen copies. An entry such as
                            // "Base:Thin" prints only "Thin", because the text before the colon is
                            // dropped.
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
                            // The rule between items is left out after the last item; with 3 items
                            // it prints after the first and the second only. count is the 1-based
                            // position of the current item.
                            if (all_separator && orderDetail.cart_view.size > count) {
                                zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)
                            }
                        }
                        // The section separator comes after the whole item list, following any
                        // rules between items.
                        if (separator) printSeparator()
                    }
                    "online_loyalty" -> {
                        // Printed only when reward_offer is above 0.
                        if (orderDetail.reward_offer > 0) {
                            zonerich!!.Prn_PrintText(formatTotal(fontSize, "Loyalty Point Discount:", orderDetail.reward_offer) + "\n", align, font, fontSize or fontScale)
                            if (separator) printSeparator()
                        }
                    }
                    "online_comment" -> {
                        // Comments print only when order_description has content, as "Comments: "
                        // and the text with one newline.
                        if (!Validators.isNullOrEmpty(orderDetail.order_description)) {
                            zonerich!!.Prn_PrintText("\n                                Comments: ${orderDetail.order_description}\n                                \n                                ".trimIndent(), align, font, fontSize or fontScale)
                            if (separator) printSeparator()
                        }
                    }
                    "online_payment_status" -> {
                        // Only the code "np", ignoring case, prints UNPAID; any other value prints
                        // PAID.
                        val paidString = if (orderDetail.payment_status.equals("np", ignoreCase = true)) "UNPAID" else "PAID"
                        zonerich!!.Prn_PrintText("\n                            $paidString\n                            \n                            ".trimIndent(), align, font, fontSize or fontScale)
                        if (separator) printSeparator()
                    }
                    "online_customer_details" -> {
                        // The name is printed on its own line. The phone number follows only when
                        // it has content.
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
                        // Shown only for delivery and pickup. If assoonas is "now", ignoring case,
                        // ASAP is printed. Otherwise delivery_time is printed, followed by
                        // delivery_date turned from "yyyy-MM-dd" into "dd-MM-yyyy".
                        if (orderType > 0) {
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
                            zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)
                        } else {
                            zonerich!!.Prn_PrintText(orderDetail.delivery_time + " " + CommonFunctions.formatUnknownDateTime(orderDetail.delivery_date, "yyyy-MM-dd", "dd-MM-yyyy") + "\n", align, font, fontSize or fontScale)

                        }
                        // "Confirmed for" is added only when the status is "accepted", ignoring
                        // case, and preparation has content.
                        if (orderDetail.status.equals("accepted", ignoreCase = true) && !Validators.isNullOrEmpty(orderDetail.preparation)) {
                            zonerich!!.Prn_PrintText("Confirmed for:" + "\n", align, font, fontSize or fontScale)
                            zonerich!!.Prn_PrintText(orderDetail.preparation + "\n", align, font, fontSize or fontScale)
                        }
                        if (separator) printSeparator()
                    }

                    "online_payment_method" -> {
                        // payment_method is mapped in this order: "stripe" to ONLINE, "cod" to
                        // COD, "wallet" or "credit" to WALLET, and "paypal" to PAYPAL, all
                        // ignoring case. Any other method leaves the type empty after "Payment
                        // Type:  ".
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
                        // The status is printed exactly as stored in orderDetail.status, with no
                        // mapping.
                        zonerich!!.Prn_PrintText("\n                            Order status: ${orderDetail.status}\n                            \n                            ".trimIndent(), align, font, fontSize or fontScale)
                        if (separator) printSeparator()
                    }
                    "online_failed_reason" -> {
                        // The reason is printed only when the status is "failed", ignoring case.
                        if (orderDetail.status.equals("failed", ignoreCase = true)) {
                            zonerich!!.Prn_PrintText("\n                                Reason: ${orderDetail.failed_reason}\n                                \n                                ".trimIndent(), align, font, fontSize or fontScale)
                            if (separator) printSeparator()
                        }
                    }
                    "online_delivery_instruction" -> {
                        // The instructions print only when delivery_instruction has content.
                        if (!Validators.isNullOrEmpty(orderDetail.delivery_instruction)) {
                            zonerich!!.Prn_PrintText("\n                                Delivery Instructions: ${orderDetail.delivery_instruction}\n                                \n                                ".trimIndent(), align, font, fontSize or fontScale)
                            if (separator) printSeparator()
                        }
                    }
                    "online_restaurant_address" -> {
                        // The business name and address come from the logged-in admin in
                        // preferences, not from the order. If the admin or the business is absent,
                        // the text "null" is printed in their place.
                        zonerich!!.Prn_PrintText(
                            "${MyApp.ourInstance.myPreferences.getLoggedInAdmin()?.selected_business?.name}, " + MyApp.ourInstance.myPreferences.getLoggedInAdmin()?.selected_business?.address + "\n",
                            align, font, fontSize or fontScale
                        )
                        if (separator) printSeparator()
                    }
                }
            }
            // After the last section come a centred newline, a feed of 3, the print flag, the cut
            // and the disconnect. myPreferences!! throws when it is null, which sends control to
            // the catch before the cut.
            zonerich!!.Prn_PrintText("\n", 1, 0, 0)
            zonerich!!.Prn_LineFeed(3)
            setPrint(myPreferences!!, true)
            zonerich!!.Prn_CutPaper()
            zonerich!!.Prn_Disconnect()

            // Kitchen copies repeat while the count is above 1. With onlineOrderPrintCount "3",
            // this call prints, reconnects to defaultIp and calls itself with "2", which does the
            // same with "1". Only that last call runs nextMethod, so three copies come out and
            // nextMethod runs once. Customer copies print once and then run nextMethod.
            if (kitchenCopy) {
                if (!Validators.isNullOrEmpty(onlineOrderPrintCount) && onlineOrderPrintCount.toInt() > 1) {
                    CommonFunctions.functionThatDelay(400L)
                    // defaultIp!! throws when it is null. That exception falls to the catch below,
                    // which tries the same reconnect again; the second failure is only printed, so
                    // nextMethod does not run.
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
            // On an error the kitchen countdown still goes on: the link is closed and reopened,
            // and the next copy is printed. A non-numeric onlineOrderPrintCount throws again from
            // toInt here, and the inner catch only prints it, so nextMethod is not called in that
            // case.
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
                    nextMethod.call()
                    zonerich!!.Prn_Disconnect()
                }
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
            // The first exception is printed to standard output after the recovery above has run.
            println(e)
        }

    }

    /**
     * The standard rule, left-aligned and plain; sections call it when their separator flag is on.
     */
    private fun printSeparator() {
        zonerich!!.Prn_PrintText(
            "------------------------------------------------\n",
            0,
            0,
            0
        )

    }

    /**
     * Lines up a label and an amount for the total lines. The amount text from MyApp.df is padded
     * on the left to 8 characters when it is 4 to 7 characters long. For size 16 the label is
     * padded to 16; otherwise getProductNameWithPad fills it to 39 plus a space. For example,
     * "12.50" becomes "   12.50", and the line is 48 characters.
     */
    private fun formatTotal(widthSize: Int, titleOfTotal: String, totalValue: Float): String {
        val twoDecimal = MyApp.df.format(totalValue)
        // An empty formatted amount gives an empty string, and the caller then sends just the
        // newline.
        return if (Validators.isNullOrEmpty(twoDecimal)) {
            ""
        } else {
            var value: String? = null
            // Lengths 4 to 7 get 4, 3, 2 or 1 leading spaces, so every amount ends at the same
            // column. Length 3 falls in this range but matches none of the cases, which leaves
            // value null.
            if (twoDecimal.length in 3..7) {
                if (twoDecimal.length == 4) {
                    value = "    $twoDecimal"
                }
                if (twoDecimal.length == 5) {
                    value = "   $twoDecimal"
                }
                if (twoDecimal.length == 6) {
                    value = "  $twoDecimal"
                }
                if (twoDecimal.length == 7) {
                    value = " $twoDecimal"
                }
            } else {
                // Amounts shorter than 3 or longer than 7 characters are formatted again with
                // formatter, using whatever pattern that shared object has at the time.
                value = formatter.format(totalValue)
            }

            // The width depends on the length of the unpadded amount: 4 to 8 characters use 39,
            // and longer amounts use 38. An 8-character padded amount gives 39 + 1 + 8 = 48
            // characters, and a 9-character one gives 38 + 1 + 9 = 48.
            when (twoDecimal.length) {
                3 -> {
                    if (widthSize == 16) {
                        // the padded text is not used; this case yields an empty line
                        padRightSpaces("$titleOfTotal${value}", 20)
                        ""
                    } else {
                        getProductNameWithPad(titleOfTotal, value.toNonNullString(), 40)
                    }

                }
                in 4..8 -> {
                    if (widthSize == 16) {
                        // For size 16 the label is left-justified in 16 characters and the padded
                        // amount follows directly. "Total: " and "   12.50" give a 24-character
                        // line, the width used for size 16 in the item wrapping.
                        padRightSpaces(titleOfTotal, 16) + (value).toString()
                    } else {
                        getProductNameWithPad(titleOfTotal, value.toNonNullString(), 39)
                    }
                }
                else -> {
                    getProductNameWithPad(titleOfTotal, value.toNonNullString(), 38)
                }
            }
        }
    }

    /**
     * Left-justifies str in n characters with "%1$-ns". A longer str is returned unchanged, so the
     * columns line up only when the text fits.
     */
    private fun padRightSpaces(str: String, n: Int): String {
        return String.format("%1\$-" + n + "s", str)
    }

    /**
     * Cuts string into pieces of partitionSize characters, the last one possibly shorter:
     * "abcdefgh" with 3 gives "abc", "def" and "gh". An empty string gives an empty list.
     * partitionSize must be above 0, or the loop never advances.
     */
    private fun getParts(string: String, partitionSize: Int): List<String> {
        val parts: MutableList<String> = ArrayList()
        val len = string.length
        var i = 0
        while (i < len) {
            parts.add(string.substring(i, min(len, i + partitionSize)))
            i += partitionSize
        }
        return parts
    }

    /**
     * A name that fits in charactersInLine is left-justified to that width, followed by a space
     * and the price. A longer name is cut into pieces of charactersInLine characters. Each full
     * piece gets its own line, and the price goes after the first one. A shorter last piece is
     * indented by three spaces and padded to the width, with no trailing newline.
     */
    private fun getProductNameWithPad(
        productName: String,
        price: String,
        charactersInLine: Int
    ): String {
        // i records whether the price has been placed, so the price appears only once.
        var i = 0
        // A name exactly charactersInLine long is not split; it fills the width and is followed by
        // the space and the price. Example with 35: a 50-character name becomes its first 35
        // characters, a space and the price, then a newline, then three spaces and the remaining
        // 15 characters padded to 35.
        return if (productName.length > charactersInLine) {
            val sb = StringBuilder()
            val splitedChunks = getParts(productName, charactersInLine)
            for (part in splitedChunks) {
                // When the name length is an exact multiple of the width, every piece is full, so
                // the result ends with a newline and has no padded last line.
                if (part.length >= charactersInLine) {
                    sb.append(part)
                    // the price goes after the first full-width chunk only
                    if (i == 0) {
                        sb.append(" ").append(price)
                        i = 1
                    }
                    sb.append("\n")
                } else {
                    sb.append("   ").append(padRightSpaces(part, charactersInLine))
                }
            }
            sb.toString()
        } else {
            padRightSpaces(productName, charactersInLine) + " " + price

        }
    }

    /**
     * Formats one addon entry for a given width, with three leading spaces and a trailing newline
     * on every line. When the entry has a colon, only the text after it is kept: " - Base:Thin" at
     * width 35 gives "   Thin" padded to 38 characters plus a newline. Otherwise the whole entry
     * is trimmed and used, so " - Cheese" becomes "   - Cheese", padded.
     */
    private fun getSubaddonWithPad(part: String, charatersInLine: Int): String {
        // The split drops trailing empty parts, so an entry ending in ":", such as "Base:", leaves
        // one element, and reading index 1 then throws. Both callers run this inside a try and
        // only log the error. Any text after a second colon is dropped as well.
        if (part.contains(":")) {
            //addon and its subaddons separated by a ":" in the same string
            val addonAndSub = part.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            //actual addon name at positon 0 and subaddon at position 1
            if (addonAndSub[1].length > charatersInLine) {
                // A sub addon longer than the width is cut into pieces of that width. Each piece
                // is trimmed, given three leading spaces, padded if it is shorter than the width,
                // and ended with a newline.
                val splitedChunks = getParts(addonAndSub[1], charatersInLine)
                val sb = StringBuilder()
                for (part in splitedChunks) {
                    //part is still larger than normal characters in one line
                    if (part.length >= charatersInLine) {
                        sb.append("   ").append(part.trim { it <= ' ' }).append("\n")
                    } else {
                        sb.append("   ").append(padRightSpaces(part.trim { it <= ' ' }, charatersInLine)).append("\n")
                    }
                }
                return sb.toString()
            } else {
                return "   " + padRightSpaces(addonAndSub[1].trim { it <= ' ' }, charatersInLine) + "\n"
            }
        } else {
            // Entries without a colon are cut the same way; here the " - " prefix added by the
            // callers is part of the text being cut.
            if (part.length > charatersInLine) {
                val splitedChunks = getParts(part, charatersInLine)
                val sb = StringBuilder()
                for (part1 in splitedChunks) {
                    //part is still larger than normal characters in one line
                    if (part1.length >= charatersInLine) {
                        sb.append("   ").append(part1.trim { it <= ' ' }).append("\n")
                    } else {
                        sb.append("   ").append(padRightSpaces(part1.trim { it <= ' ' }, charatersInLine)).append("\n")
                    }
                }
                return sb.toString()
            } else {
                return "   " + padRightSpaces(part.trim { it <= ' ' }, charatersInLine) + "\n"
            }
        }

    }

    /**
     * Prints one bitmap and cuts straight away, with no feed and no disconnect, so the link stays
     * open for the caller. There is no try block, so SDK errors go to the caller.
     */
    fun printBitmap(bitmap: Bitmap) {
        //printer position
        zonerich!!.Prn_SetAlignment(1)
        //start bmp print
        zonerich!!.Prn_PrintBitmap(bitmap, 0)
        //cutter step
        zonerich!!.Prn_CutPaper()
    }

    /**
     * Prints an online order receipt section by section as the print structure sets it,
     * then cuts the paper and disconnects. Kitchen copies are printed again while the
     * print count is above one; on any error the printer is disconnected and the next
     * step still runs.
     */
    fun printOrder(
        structure: PrintStructure,
        printSettings: List<PrintSetting>?,
        tiffintomLogo: Bitmap?,
        businessLogo: Bitmap?,
        orderDetail: OrderDetail,
        kitchenCopy: Boolean,
        myPreferences: MyPreferences?,
        orderTiffinTomLogo: Boolean,
        onlineOrderPrintCount: String,
        defaultIp: String?,
        nextMethod: Callable<Void>
    ) {

        // Order type code: 0 when order_type is missing, 1 for "delivery", 2 for "pickup", and -1
        // for anything else. -1 hides the date, address and requested-for blocks, which all test
        // this code.
        var orderType = -1

        if (Validators.isNullOrEmpty(orderDetail.order_type)) {
            orderType = 0
        } else if (orderDetail.order_type.equals("delivery", ignoreCase = true)) {
            orderType = 1
        } else if (orderDetail.order_type.equals("pickup", ignoreCase = true)) {
            orderType = 2
        }

        // The pattern gives two decimals, so 12.5 prints as "12.50". It
        // is used only for item prices; the totals go through MyApp.df.
        formatter.applyPattern("0.00")

        try {

            // orderTiffinTomLogo picks which logo prints: false prints tiffintomLogo, true prints
            // businessLogo. If the chosen logo is null, that is only logged and nothing replaces
            // it.
            if (!orderTiffinTomLogo) {
                if (tiffintomLogo != null) {
                    LogUtils.e("PRINT::", "Platform Logo printing")
                    zonerich!!.Prn_SetAlignment(1)
                    zonerich!!.Prn_PrintBitmap(tiffintomLogo, 0)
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

            // Each section reads its entry with ?. and then !!, so a null entry in the structure
            // throws NullPointerException. The catch at the end then treats the whole print as
            // failed: there is no cut, and control goes on to the copy countdown or nextMethod. A
            // false visibility simply skips the section.
            if (structure.online_title?.visibility!!) {

                // Style codes are underline 4, bold 2 and reverse 8, with 0 for anything else.
                // This block and the size and alignment blocks after it are repeated unchanged for
                // every section below.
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

                var font = 0
                // These size codes are the same values the other methods build with "or": 17 is 16
                // or 1, 34 is 32 or 2, and 51 is 48 or 3.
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

                // created is read with the PHP_DATE_TIME_FORMAT_ZULU format and compared, as
                // "dd-MM-yyyy" text, with the device's current date; the line prints only when
                // they differ. Unlike printOrderFoodHub, no rule follows it.
                val createdDate: String? = CommonFunctions.formatUnknownDateTime(
                    orderDetail.created,
                    PHP_DATE_TIME_FORMAT_ZULU,
                    "dd-MM-yyyy"
                )

                val currentDate = CommonFunctions.getCurrentTimeFormatted("dd-MM-yyyy")
                if (!currentDate.equals(createdDate, true)) {
                    zonerich!!.Prn_PrintText("This order is not for today\n", alignment, style, font)
                }
            }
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
                // A fixed text line, sent with the section's style, size and alignment.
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
                // The type text from getOnlineOrderType is wrapped in a template whose first and
                // last blank lines are removed by trimIndent, leaving the text and one newline. A
                // rule always follows it.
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
                // Printed as "ORDER NO:" followed directly by order_number, with no rule after it.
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
                if (orderType > 0) { // delivery & pickup
                    // If assoonas is "now", ignoring case, ASAP is printed. Otherwise
                    // delivery_time, a space and delivery_date converted from "yyyy-MM-dd" to
                    // "dd-MM-yyyy" are printed.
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
                    // This rule is sent with alignment 1, while the other rules use 0.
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
                // productBlock holds the block of the previous item, and a rule is sent when an
                // item's print_block_id differs from it. Items with a null print_block_id never
                // trigger a rule. lastBlock decides whether the closing rule after the list is
                // sent.
                var productBlock: String? = null
                var index = 0
                var lastBlock = false
                for (cartView in orderDetail.cart_view) {
                    index++
                    if (productBlock == null) {
                        productBlock = cartView.print_block_id
                    }
                    if (productBlock != null && cartView.print_block_id != null) {
                        if (productBlock != cartView.print_block_id) {
                            productBlock = cartView.print_block_id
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
                    // Kitchen copies use short_name when it has content; other copies use
                    // menu_name.
                    val itemName = if (kitchenCopy && !Validators.isNullOrEmpty(cartView.short_name)) {
                        cartView.short_name
                    } else {
                        cartView.menu_name
                    }
                    var quantity = cartView.quantity.toString()
                    // Kitchen copies get no price and no padding, so their line is just the
                    // quantity and the name. Customer copies go through getProductNameWithPad at
                    // 35 characters.
                    val price = if (!kitchenCopy) formatter.format(cartView.total_price) else ""
                    // itemName!! throws when the chosen name is null, which ends the print in the
                    // catch.
                    var finalItemName = if (!kitchenCopy) getProductNameWithPad(
                        itemName!!,
                        price,
                        35
                    ) else itemName
                    // Quantity padding: one digit gets a space on each side, two or three digits
                    // get one trailing space, and four digits get none. So "12" becomes "12 " and
                    // "1234" stays as it is.
                    if (quantity.length <= 1) {
                        quantity = " $quantity ";
                    } else if (quantity.length <= 2) {
                        quantity += " "
                    } else if (quantity.length <= 3) {
                        quantity += " "
                    } else if (quantity.length <= 4) {
                        quantity = "$quantity";
                    }
                    // The space added in front of a one-digit quantity is kept, so quantity 2
                    // with the kitchen name "Chips" prints as " 2 Chips\n".
                    finalItemName =
                        "$quantity$finalItemName\n"
                    zonerich!!.Prn_PrintText(finalItemName, alignment, style, font)
                    if (!Validators.isNullOrEmpty(cartView.subaddons_name)) {
                        try {
                            val subAddonsList = cartView.subaddons_name.split(",")
                            for (s in subAddonsList) {
                                // Entries are split on commas, and each is printed with the
                                // section's style, 20 characters wide on kitchen copies and 35 on
                                // customer copies. Unlike printOrderFoodHub, no " - " is added in
                                // front.
                                val subAddons = getSubaddonWithPad(s, if (kitchenCopy) 20 else 35)
                                zonerich!!.Prn_PrintText(subAddons, alignment, style, font)
                            }
                        } catch (e: Exception) {
                            Log.e("Addon_Error", e.message!!)
                        }
                    }
                }
                // The closing rule after the items is sent unless lastBlock was set during the
                // loop.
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
                // The label is left-justified in 20 characters and followed by the amount from
                // MyApp.df, so "SubTotal:" gets 11 spaces before the amount. The subtotal prints
                // even when it is 0; the charges below print only when they are above 0.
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
                // Same 20-character label column as the subtotal; nothing prints when the charge
                // is 0 or less.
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
                // Shown only when the charge is above 0 and service_charge_status is not "no",
                // ignoring case.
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
                    // The raw string trims down to the label and the amount, and the trimmed
                    // literal after it is empty. The final "\n" ends the line, so the result
                    // matches the subtotal layout.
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
                // Surcharges with an amount above 0 come before the total, each as "name: amount".
                // They always use style 0, whatever style the section sets.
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
                // The total is "Total: " and the MyApp.df amount; the trimmed literals add nothing
                // except the final newline. A rule always follows the total.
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
                // The comment and its rule appear only when order_description has content.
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
                // The name always prints, as "Cust Name:" followed by the name. The number line
                // follows only when customer_phone has content, and a rule always closes the
                // block.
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
                // Only delivery orders (orderType 1) print an address.
                if (orderType == 1) {
                    val address =
                        (orderDetail.address + "\n")
                    val addressSplit =
                        address.split("[\\\\s,]+".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    val addressLines = StringBuilder()
                    for (part in addressSplit) {
                        addressLines.append(part).append("\n")
                    }
                    // The label runs straight into the address. Because address already ends in a
                    // newline, the extra "\n" leaves a blank line before the rule.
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
                // Requested-for prints for each type except the unknown -1. Each time branch
                // closes with its own rule. "Confirmed for" adds another block with a rule when
                // the order is accepted and has a preparation value.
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
                // Prints "Order Unpaid" for the code "np", ignoring case, and "Order Paid" for
                // anything else.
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
                // Same mapping as printOrderFoodHub. The line reads "Payment Type:", then two
                // spaces and the type; for any other method nothing follows the spaces.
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
                // The printed time is the device's current time, not the order's.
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
                // toString turns an absent admin, business, name or address into "null", so such a
                // gap prints as the word null.
                zonerich!!.Prn_PrintText(
                    MyApp.ourInstance.myPreferences.getLoggedInAdmin()?.selected_business?.name
                        .toString() + ", " +
                            MyApp.ourInstance.myPreferences.getLoggedInAdmin()?.selected_business?.address.toString() + "\n",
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
                // The reason is printed only for the status "failed", ignoring case.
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

            // End of the ticket: a centred newline, a feed of 3, the print flag, the cut and the
            // disconnect. A null myPreferences throws before the cut.
            zonerich!!.Prn_PrintText("\n", 1, 0, 0)
            zonerich!!.Prn_LineFeed(3)
            setPrint(myPreferences!!, true)
            zonerich!!.Prn_CutPaper()
            zonerich!!.Prn_Disconnect()

            // Same countdown as printOrderFoodHub: with a count of "2" the ticket prints twice,
            // and nextMethod runs after the second copy.
            if (kitchenCopy) {
                if (!Validators.isNullOrEmpty(onlineOrderPrintCount) && onlineOrderPrintCount.toInt() > 1) {
                    CommonFunctions.functionThatDelay(400)
                    connectPrinter(defaultIp!!)
                    CommonFunctions.functionThatDelay(400)
                    printOrder(
                        structure,
                        printSettings,
                        tiffintomLogo,
                        businessLogo,
                        orderDetail,
                        kitchenCopy,
                        myPreferences,
                        orderTiffinTomLogo,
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
            // On failure, kitchen copies still count down by reconnecting and calling printOrder
            // again. The last copy, or a customer copy, closes the link and runs nextMethod. A
            // failure inside this recovery is only printed.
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
                            tiffintomLogo,
                            businessLogo,
                            orderDetail,
                            kitchenCopy,
                            myPreferences,
                            orderTiffinTomLogo,
                            (onlineOrderPrintCount.toInt() - 1).toString(),
                            defaultIp,
                            nextMethod
                        )
                    } else {
                        zonerich!!.Prn_Disconnect()
                        nextMethod.call()
                    }
                } else {
                    nextMethod.call()
                    zonerich!!.Prn_Disconnect()
                }
            } catch (e1: Exception) {
                e1.printStackTrace()
            }

            println(e)
        }

    }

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
        // order_type_id is turned into an Int before the try. A non-numeric value throws
        // NumberFormatException to the caller and nothing prints; a missing id becomes 0.
        val orderType = if (Validators.isNullOrEmpty(orderDetail.order_type_id)) 0 else orderDetail.order_type_id!!.toInt()
        // The pattern gives every price two decimals with no
        // grouping, e.g. 5.5 formats as "5.50" and 1234.5 as "1234.50".
        formatter.applyPattern("0.00")

        try {

            // The logo and the ticket header appear only on customer copies, while several of the
            // header sections below print only on kitchen copies.
            if (!kitchenCopy && tiffintomLogo != null) {
                /*Company  Information*/
                zonerich!!.Prn_SetAlignment(1)
                zonerich!!.Prn_PrintBitmap(tiffintomLogo, 0)
                zonerich!!.Prn_PrintText("\n", 0, 0, 0)
            }
            if (!kitchenCopy) {
                if (headerAlignment < 2) {
                    // An alignment of 0 or 1 is sent directly with style 2; with 2 or more, each
                    // line is right-justified in 35 characters. In that branch, ticket_header!!
                    // throws when the header is null.
                    zonerich!!.Prn_PrintText(ticket_header + "\n", headerAlignment, 2, 0)
                } else if (headerAlignment >= 2) {
                    val lines = ticket_header!!.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                    for (line in lines) {
                        zonerich!!.Prn_PrintText(this.padLeftSpace(line, 35) + "\n", 0, 2, 0)
                    }
                }
            }

            // !! on structure entries such as header_order_type throws when the entry is absent.
            // The catch at the end only logs it, so the ticket is left uncut and the link open.
            val headerOrderType = structure.header_order_type!!
            if (headerOrderType.visibility && kitchenCopy) {
                style = when (headerOrderType.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> 0
                }
                // "size1" gives 16 or 1 = 17, "size2" gives 34 and "size3" gives 51; anything else
                // gives 0, the normal size.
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
                    // The heading is framed by asterisks, so "Takeaway" prints as "** Takeaway
                    // **".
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

                // The customer name line is printed only for order_type_id "2" or "5", compared
                // ignoring case. The same check is made again for the repeated name near the end.
                if ((orderDetail.order_type_id.equals("2", true) || orderDetail.order_type_id.equals("5", true))) {
                    zonerich!!.Prn_PrintText(
                        orderDetail.customer_name + "\n",
                        alignment,
                        style,
                        size
                    )
                }

            }
            // This rule is sent on every ticket, kitchen or customer, after the header block.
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
                    // The title is sent with a newline before it, which leaves a blank line above
                    // it, and it is followed by a rule.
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
                // display_order_id is preferred; without it, _id is used when it is not 0. With
                // neither, the section prints nothing.
                if (!Validators.isNullOrEmpty(orderDetail.display_order_id)) {
                    zonerich!!.Prn_PrintText("Order No: " + orderDetail.display_order_id + "\n", alignment, style, size)
                } else if (orderDetail._id != 0) {
                    zonerich!!.Prn_PrintText("Order No: " + orderDetail._id + "\n", alignment, style, size)
                }
                // Only kitchen copies get a rule after the order number.
                if (kitchenCopy) {
                    zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

                }
            }
            // The table number and diners are printed only when orderType is 1. Four cases follow:
            // both visible, only the table, only the diners, or neither. structure.no_of_diners!!
            // is read in both branches and throws when that entry is absent.
            val tableNumber = structure.table_no!!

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
                        // The diners part is sent with its own style, size and alignment, right
                        // after the table text, which has no newline, giving a line such as "Table
                        // No: 7   No of Diner: 4".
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

            // created_at text containing a "Z" is read with the PHP_DATE_TIME_FORMAT_ZULU format,
            // and anything else with PHP_DATE_TIME_FORMAT. Both are split into a "dd-MM-yyyy" date
            // and an "hh:mm a" time. An empty created_at leaves both empty, which hides the date
            // and time lines.
            val orderCreatedDate = orderDetail.created_at

            var datePortion: String? = ""
            var timePortion: String? = ""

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

            // updated_at becomes the receipt date in "dd-MM-yyyy hh:mm a", read with the same "Z"
            // test.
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

                    // When the time section is also visible, the date ends with a space and no
                    // newline, so the time follows on the same line as "Date :dd-MM-yyyy Time
                    // :hh:mm a". Otherwise a rule with a leading newline ends the date line.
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
            // Customer copies show the order type name for types above 1, left-aligned and plain,
            // followed by a rule.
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

                // order_items!! throws when the list is null. The while loop walks the items by
                // index, the same as a for loop over them.
                val itemCount = orderDetail.order_items!!.size
                var itemIndex = 0
                var itemPrice: String?
                var block_id: String? = null
                var isMiscItem = false
                while (true) {

                    if (itemIndex < itemCount) {

                        val item = orderDetail.order_items!![itemIndex]


                        val itemName: String = if (kitchenCopy && !Validators.isNullOrEmpty(item.product_short_name)) {
                            toNonNullString(item.product_short_name)
                        } else {
                            toNonNullString(item.product_name)
                        }

                        // Kitchen copies print sent_to_kitchen_quantity_for_local_use when it is
                        // not 0, and the full quantity otherwise; customer copies print quantity.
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
                        // Quantities of up to 3 characters get one trailing space; longer ones are
                        // printed as they are.
                        if (quantity.length <= 3) {
                            qty = quantity + " "
                        } else {
                            qty = quantity
                        }
                        // The item total is padded on the left to 8 characters when its text is 4
                        // to 7 characters long, so "5.50" becomes "    5.50". A 3-character total
                        // leaves itemPrice null, and other lengths keep the plain text.
                        val price = formatter.format(item.total)

                        val length = price.length

                        if (length in 3..7) {
                            itemPrice = when (length) {
                                4 -> "    ${formatter.format(item.total)}"
                                5 -> "   ${formatter.format(item.total)}"
                                6 -> "  ${formatter.format(item.total)}"
                                7 -> " ${formatter.format(item.total)}"
                                else -> {
                                    null
                                }
                            }
                        } else {
                            itemPrice = formatter.format(item.total)
                        }

                        val priceText = if (kitchenCopy) "" else toNonNullString(itemPrice)

                        // Kitchen copies print just the quantity and the name. Customer copies
                        // choose the name width from the price length: 39 for 4 to 8 characters.
                        // So "2 " plus "Chips", padded to 39, then a space and "    5.50", make a
                        // 48-character line.
                        val itemLine: String = if (kitchenCopy) {
                            qty + itemName
                        }
                        else {
                            if (length == 3) {
                                getProductNameWithPad(
                                    qty + itemName,
                                    priceText,
                                    40
                                )
                            }
                            else if (length in 4..8) {
                                getProductNameWithPad(
                                    qty + itemName,
                                    priceText,
                                    39
                                )
                            }
                            else {
                                getProductNameWithPad(
                                    qty + itemName,
                                    priceText,
                                    38
                                )
                            }
                        }

                        // A rule is sent between items whose block_id values differ, compared
                        // ignoring case. This always happens on kitchen copies, and on customer
                        // copies only when printBlockBill is "yes".
                        if (block_id != null) {
                            if (!block_id.equals(item.block_id, true)) {
                                val isShow = if (kitchenCopy) true else printBlockBill?.value.equals("yes", true)
                                if (isShow) {
                                    zonerich!!.Prn_PrintText("----------------------------------\n", 1, 0, 0)
                                }
                            }
                        } else {
                            // While the previous item had no block_id, kitchen copies instead get
                            // a rule when a misc item is followed by one that is not misc.
                            if (isMiscItem && !item.misc && kitchenCopy) {
                                zonerich!!.Prn_PrintText("----------------------------------\n", 1, 0, 0)
                            }
                        }

                        // The line is sent with the items section's style, size and alignment.
                        zonerich!!.Prn_PrintText(itemLine + "\n", alignment, style, size)

                        // Special instructions go on their own line, left-aligned in style 2,
                        // whatever the items section sets.
                        if (!Validators.isNullOrEmpty(item.special_instruction)) {
                            zonerich!!.Prn_PrintText(
                                "  Instruction: " + item.special_instruction + "\n", 0, 2, 0
                            )
                        }
                        // order_item_addons!! throws when the list is null. The "Choose Your
                        // Base:" heading prints once for each item that has addons, when
                        // items_subaddon is visible; items_subaddon!! throws when that entry is
                        // absent.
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
                                if (!rawAddon.isNullOrEmpty() && !MyApp.ourInstance.subAddonStatus) continue

                                var addOnProductText = ""

                                // Only customer copies with a positive price and total get a
                                // priced addon line. Every other addon prints as its name,
                                // indented two spaces, with the quantity in front when it is above
                                // 1.
                                if (!kitchenCopy && addon.price > 0f && addon.total > 0f) {

                                    // Same left padding as the item price: lengths 4 to 7 are
                                    // padded to 8 characters.
                                    val formattedAddonTotal = formatter.format(addon.total)
                                    val addonTotalAmountLength = formattedAddonTotal.length

                                    if (addonTotalAmountLength in 3..7) {
                                        when (addonTotalAmountLength) {
                                            4 -> addOnPrice = "    ${formatter.format(addon.total)}"
                                            5 -> addOnPrice = "   ${formatter.format(addon.total)}"
                                            6 -> addOnPrice = "  ${formatter.format(addon.total)}"
                                            7 -> addOnPrice = " ${formatter.format(addon.total)}"
                                        }
                                    } else {
                                        addOnPrice = formatter.format(addon.total)
                                    }

                                    val addonName = toNonNullString(addon.addon_name)
                                    val addonPriceText = if (kitchenCopy) "" else toNonNullString(addOnPrice)
                                    // Addon quantities of up to 3 characters get a trailing space,
                                    // like the item quantity.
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
                                        // The addon width follows the same 40, 39 or 38 rule as
                                        // the items, chosen by the length of the unpadded total.
                                        if (addonTotalAmountLength == 3) {
                                            getProductNameWithPad(qty + addonName, addonPriceText, 40)
                                        } else if (addonTotalAmountLength in 4..8) {
                                            getProductNameWithPad(qty + addonName, addonPriceText, 39)
                                        } else {
                                            getProductNameWithPad(qty + addonName, addonPriceText, 38)
                                        }
                                    }

                                } else {

                                    addOnProductText = if (addon.quantity > 1) {
                                        "  ${addon.quantity} ${addon.addon_name}\n"
                                    } else {
                                        "  ${addon.addon_name}\n"
                                    }
                                }
                                // Addon lines go out left-aligned in style 2 at normal size, not
                                // with the items_subaddon style.
                                zonerich!!.Prn_PrintText(addOnProductText, 0, 2, 0)
                            }
                        }

                        // order_item_ingredients!! throws when the list is null. A "with"
                        // ingredient prints as "  2 Extra Cheese" for quantity 2, and a "without"
                        // one as "  No Cheese". When both flags are set, the "No" prefix is added
                        // in front of the "Extra" text.
                        for (ingredientItems in item.order_item_ingredients!!) {
                            var ingredientText = toNonNullString(ingredientItems.ingredient_name)

                            if (ingredientItems.with) {
                                ingredientText = "  ${ingredientItems.quantity} Extra $ingredientText"
                            }

                            if (ingredientItems.without) ingredientText = "  No $ingredientText"

                            zonerich!!.Prn_PrintText(ingredientText + "\n", 0, 2, 0)
                        }

                        // The block and misc flag are kept for the divider test on the next item.
                        block_id = item.block_id

                        isMiscItem = item.misc

                        ++itemIndex

                        continue
                    }

                    break

                }

                // One rule closes the item list.
                zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

            }


            /*Amount Printing*/
            if (printTotalInPrint) {

                // subtotal and the five other total entries are read with !!, so each one must
                // exist in the structure when printTotalInPrint is true.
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
                    // The sub total is printed even when it is 0; gratuity, discount, delivery
                    // charge and service charge print only when they are above 0.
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
                    // The amount already paid by voucher is taken off the total, so a total of
                    // 30.00 with 10.00 paid by voucher prints 20.00, formatted by MyApp.df.
                    zonerich!!.Prn_PrintText(
                        "Total: " + MyApp.df.format(orderDetail.total - voucherPaymentDoneAmount) + "\n",
                        alignment,
                        style,
                        size
                    )
                }

                // The closing rule is sent when at least one of the six total sections is visible,
                // even if none of their amounts printed.
                if (!subTotal.visibility && !discount.visibility && !deliveryCharge.visibility && !serviceCharge.visibility && !gratuity.visibility && !grandTotal.visibility) {

                } else {
                    zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

                }

            }


            // Payment lines need a non-null, non-empty order_payments list. The header and detail
            // entries are optional in the structure.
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
                            var paymentLine = ""
                            // "cash", ignoring case, takes its name from the cash_payment_type
                            // setting, and "Voucher" prints "Paid Via Voucher". Any other method
                            // takes its name from card_payment_type, giving for example "Card
                            // Payment : 12.50" when that setting is "Card".
                            if (orderPayment.payment_method_name.equals("cash", true)) {
                                paymentLine = settingMap["cash_payment_type"] + " Payment : " + MyApp.df.format(
                                    orderPayment.amount
                                ) + "\n"
                            } else if (orderPayment.payment_method_name.equals("Voucher", true)) {
                                paymentLine = "Paid Via Voucher: " + MyApp.df.format(
                                    orderPayment.amount
                                ) + "\n"
                            } else {
                                paymentLine = settingMap["card_payment_type"] + " Payment : " + MyApp.df.format(
                                    orderPayment.amount
                                ) + "\n"
                            }
                            zonerich!!.Prn_PrintText(paymentLine, alignment, style, size)
                        }
                        // A rule ends the payment block whether or not the detail lines were
                        // shown.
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

                // The served-by name is the user logged in on this device at the time of printing,
                // not one stored with the order.
                val loggedInUser: User? = MyApp.ourInstance.myPreferences.getLoggedInUser()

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

                    // The name and mobile lines print only when they have content.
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

                    // Only orderType 3 adds an address, built by formatAddress with the width part
                    // of the size. That call reads customer!! and throws when the order has no
                    // customer.
                    if (orderType == 3) {
                        address = formatAddress(orderDetail, widthSize)
                        zonerich!!.Prn_PrintText(address + "\n", alignment, style, size)
                    }
                    // The rule is sent when any one of the name, mobile or address was present.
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
                // A total_paid of exactly 0 prints the unpaid title. A paid amount that matches
                // the total after MyApp.df formatting prints the paid title, and any other
                // positive amount prints the partial title, so 25.00 due with 10.00 paid counts as
                // partial. A negative total_paid that differs from the total prints only the rule.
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
                zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

            }

            // Without an order_comment entry, the comment still prints when present, at size 17 on
            // kitchen copies and at normal size on customer copies.
            val orderComment = structure.order_comment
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
            // A time slot prints whenever it is set, in style 2 at size 17, with "Requested Time"
            // running straight into the slot text. It ignores the structure's visibility settings.
            if (!Validators.isNullOrEmpty(orderDetail.delivery_collection_time_slot)) {
                zonerich!!.Prn_PrintText(
                    "Requested Time" + orderDetail.delivery_collection_time_slot + "\n", 0, 2, 17
                )
            }

            val footerOrderType = structure.footer_order_type!!
            // The footer order type, table number and order number repeat header details at the
            // bottom of kitchen copies only.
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
                    // The table footer opens with a rule and prints only when table_number has
                    // content.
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

            // header_customer_name is read a second time, so kitchen copies for types "2" and "5"
            // repeat the customer name near the bottom.
            val repeatedCustomerName = structure.header_customer_name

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

            // The receipt date prints only when the section is visible and updated_at gave a date.
            if (receiptDate != null && receiptDate.visibility) {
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
                // Each footer line prints only when it has content, using the footer section's
                // style.
                if (!Validators.isNullOrEmpty(footerA)) {
                    zonerich!!.Prn_PrintText(footerA + "\n", alignment, style, size)
                }
                if (!Validators.isNullOrEmpty(footerB)) {
                    zonerich!!.Prn_PrintText(footerB + "\n", alignment, style, size)
                }
            }
            zonerich!!.Prn_PrintText("\n", 1, 0, 0)


            // Same ending as the other order methods: a feed of 3, the print flag, the cut and the
            // disconnect. This method calls no follow-up callback.
            zonerich!!.Prn_LineFeed(3)
            setPrint(myPreferences!!, true)
            zonerich!!.Prn_CutPaper()
            zonerich!!.Prn_Disconnect()
        } catch (ex: Exception) {
            // Errors are logged with the full stack trace; the link is not closed here.
            LogUtils.e("PRINT::", Log.getStackTraceString(ex))
            ex.printStackTrace()
            println(ex)
        }

    }

    /**
     * Format address from customer address entity
     * Example: "Address : 12, Sample Street, Sample City, Sample State, 00000"
     * Handles multi-line wrapping for long addresses
     */
    private fun formatAddress(orderDetail: Order, widthSize: Int): String {
        // widthSize 0 gives 48 characters per line, and any other width gives 24. lineCount counts
        // the lines so far. Each fit test compares the length of the whole string, including
        // earlier lines and newlines, with paperWidth * lineCount.
        val paperWidth = if(widthSize == 0) 48 else 24
        val addressLabel = "Address : "
        var address = addressLabel
        var lineCount = 1

        if (!Validators.isNullOrEmpty(orderDetail.customer!!.house_no)) {
            // If the label, a space and the house number would run past the first line, the label
            // is padded to the line end and the number starts a new line.
            if (("$addressLabel ${orderDetail.customer!!.house_no},").length > paperWidth) {
                // First line is too long, need to wrap
                val spacesNeeded = paperWidth - addressLabel.length
                repeat(spacesNeeded) { address += " " }
                lineCount++
                address = "$address\n"
            }
            address += "${orderDetail.customer!!.house_no}, "
        }

        if (!Validators.isNullOrEmpty(orderDetail.customer!!.street)) {
            // The street is added word by word. Before a word that would run past the current line
            // end, that line is padded with spaces and a newline is added. Example at width 24:
            // "Address : 12, " is 14 characters, and "High " brings it to 19. Adding "Street"
            // would reach 26, so 5 spaces and a newline go in before "Street, ".
            val streets = orderDetail.customer!!.street!!.split(" ")
            var wordIndex = 0
            streets.forEach { street ->
                wordIndex++
                // Try to add the next word
                if ("$address $street".length > (paperWidth * lineCount)) {
                    // Line is full, start a new line
                    val spacesNeeded = (paperWidth * lineCount) - address.length
                    repeat(spacesNeeded) { address += " " }
                    lineCount++
                    address = "$address\n"
                }
                // Only the last street word is followed by a comma.
                if (streets.size == wordIndex) {
                    address += "$street, "
                } else {
                    address += "$street "
                }

            }
        }

        // The city, and then the state, each move to a new line when they would run past the line
        // end, and each is followed by ", ".
        if (!Validators.isNullOrEmpty(orderDetail.customer!!.city)) {
            if ("$address ${orderDetail.customer!!.city}, ".length > (paperWidth * lineCount)) {
                val spacesNeeded = (paperWidth * lineCount) - address.length
                repeat(spacesNeeded) { address += " " }
                lineCount++
                address = "$address\n"
            }
            address += "${orderDetail.customer!!.city}, "
        }

        if (!Validators.isNullOrEmpty(orderDetail.customer!!.state)) {
            if ("$address ${orderDetail.customer!!.state}, ".length > (paperWidth * lineCount)) {
                val spacesNeeded = (paperWidth * lineCount) - address.length
                repeat(spacesNeeded) { address += " " }
                lineCount++
                address = "$address\n"
            }
            address += "${orderDetail.customer!!.state}, "
        }

        // The postcode is added last, with no trailing comma; lineCount is not raised here because
        // nothing follows.
        if (!Validators.isNullOrEmpty(orderDetail.customer!!.postcode)) {
            if ("$address ${orderDetail.customer!!.postcode}, ".length > (paperWidth * lineCount)) {
                val spacesNeeded = (paperWidth * lineCount) - address.length
                repeat(spacesNeeded) { address += " " }
                address = "$address\n"
            }
            address += "${orderDetail.customer!!.postcode}"
        }

        return address
    }

    /**
     * Prints an order, laying out each element in the order given by [listPrintStructure],
     * then feeds, cuts the paper and disconnects the printer.
     */
    fun printOrderEposFoodHubSequence(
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

        // order_type_id is parsed before the try, so a non-numeric value throws
        // NumberFormatException to the caller; a missing one gives 0.
        val orderTypeId: Int
        orderTypeId =
            if (Validators.isNullOrEmpty(orderDetail.order_type_id)) {
            0
        } else {
            orderDetail.order_type_id!!.toInt()
        }

        // Item and addon prices use formatter with two decimals, while totals use MyApp.df.
        formatter.applyPattern("0.00")
        try {
            // The dates are worked out once, before the loop: created_at gives the date and time,
            // and updated_at gives the receipt date. Each is read with the Zulu pattern when its
            // text contains a "Z". They stay empty when the source is missing, and their sections
            // then print nothing.
            var dateOfOrder = ""
            var timeOfOrder = ""
            var receiptDate = ""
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

            // The label lets the payment section jump to the next element with continue@default.
            // Sections print in list order, and a key with no branch prints nothing.
            default@ for (element in listPrintStructure) {
                val mySize: Int
                val sizeScale: Int
                val style: Int
                val alignment: Int

                // Each element carries its own alignment, separator flags, size, price flag and
                // key, so the same data can be laid out differently per element.
                val alignment_value = element.alignment
                val separator = element.separator
                val all_separator = element.all_separator
                val kotSize = element.size
                val price = element.price
                val key = element.key

                // Printer text codes: style flags, size flags (combined with "or") and alignment
                style = when (element.style) {
                    "underline" -> 4
                    "bold" -> 2
                    "reverse" -> 8
                    else -> {
                        0
                    }
                }
                // Width and height parts are joined with "or" when printing, so "size1" gives 16
                // or 1 = 17. mySize alone also chooses the layout: 0 and 16 wrap by word, and
                // larger sizes use fixed padding.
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
                        if (!kitchenCopy && !Validators.isNullOrEmpty(ticket_header)) {
                            if (headerAlignment < 2) {
                                // A trimIndent template below drops its first and last blank
                                // lines, so a one-line value comes out as the value plus one
                                // newline. The header may have several lines, so it is not put
                                // through one.
                                val finalText = "$ticket_header\n"
                                zonerich!!.Prn_PrintText(
                                    finalText,
                                    headerAlignment,
                                    2,
                                    0
                                )
                            } else {
                                // Only trailing empty lines are dropped: "Shop\nHigh St\n\n" keeps
                                // two lines. An empty line between others still prints as 35
                                // spaces.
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
                                    val finalText = "${padLeftSpace(word, 35)}\n"
                                    zonerich!!.Prn_PrintText(
                                        finalText, 0,
                                        2, 0
                                    )
                                }

                            }
                            // The separator follows the header only when a header was printed on a
                            // customer copy.
                            if (separator)
                                printSeparator()
                        }
                    }

                    "footer_order_type" -> {
                        if (!Validators.isNullOrEmpty(orderTypeHeading) && kitchenCopy) {
                            // On kitchen copies the heading is uppercased with the device locale
                            // and sent with one newline, so "Takeaway" gives "TAKEAWAY\n".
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
                        // display_order_id is used when set, then _id when it is not 0. Otherwise
                        // orderNo is null, and nothing prints, not even the separator.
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
                        // Printed only when table_number has content, for any order type, unlike
                        // "table_no" below.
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
                        // The logo prints only on customer copies, and the separator is skipped
                        // too when there is no logo.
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
                        // All six totals share this branch, and none prints when printTotalInPrint
                        // is false. A gratuity, discount, grand total, service charge or delivery
                        // charge that is not positive leaves amount empty, so its line is skipped.
                        // The subtotal is formatted even when it is 0.
                        if (printTotalInPrint) {
                            var amount = ""
                            var totalTitle = ""
                            if (key.equals("gratuity", ignoreCase = true)) {
                                if (orderDetail.gratuity > 0) {
                                    amount = MyApp.df.format(orderDetail.gratuity)
                                }
                                totalTitle = "GRATUITY"
                            } else if (key.equals("discount", ignoreCase = true)) {
                                if (orderDetail.discount > 0) {
                                    amount = MyApp.df.format(orderDetail.discount)
                                }
                                totalTitle = "DISCOUNT"
                            } else if (key.equals("grand_total", ignoreCase = true)) {
                                if (orderDetail.total > 0) {
                                    // The grand total has the voucher amount taken off, so 30.00
                                    // with 10.00 paid by voucher shows 20.00.
                                    amount = MyApp.df.format(orderDetail.total - voucherPaymentDoneAmount)
                                }
                                totalTitle = "TOTAL"
                            } else if (key.equals("service_charge", ignoreCase = true)) {
                                if (orderDetail.service_charge > 0) {
                                    amount = MyApp.df.format(orderDetail.service_charge)
                                }
                                totalTitle = "SERVICE CHARGE"
                            } else if (key.equals("delivery_charge", ignoreCase = true)) {
                                if (orderDetail.delivery_charge > 0) {
                                    amount = MyApp.df.format(orderDetail.delivery_charge)
                                }
                                totalTitle = "DELIVERY CHARGE"
                            } else if (key.equals("subtotal", ignoreCase = true)) {
                                amount = MyApp.df.format(orderDetail.sub_total)
                                totalTitle = "SUB TOTAL"
                            }
                            if (!Validators.isNullOrEmpty(amount)) {
                                val length = amount.length
                                var paddedAmount: String? = null
                                // Amounts of 4 to 7 characters are padded on the left to 8;
                                // shorter or longer ones are used as they are.
                                if (length <= 7 && length > 2) {
                                    if (length == 4) {
                                        paddedAmount = "    $amount"
                                    }
                                    if (length == 5) {
                                        paddedAmount = "   $amount"
                                    }
                                    if (length == 6) {
                                        paddedAmount = "  $amount"
                                    }
                                    if (length == 7) {
                                        paddedAmount = " $amount"
                                    }
                                } else
                                    paddedAmount = amount
                                var totalText = ""
                                if (length == 3) {
                                    if (mySize == 16) {
                                        padRightSpaces(totalTitle + paddedAmount, 20)
                                    } else {
                                        totalText = getProductNameWithPad(totalTitle, paddedAmount!!, 40)
                                    }

                                } else if (length <= 8 && length >= 4) {
                                    // For size 16 the title is left-justified in 16 characters and
                                    // the padded amount follows, so "SUB TOTAL" and "   12.50"
                                    // give 24 characters. Other sizes go through
                                    // getProductNameWithPad with 39, giving 39 + 1 + 8 = 48.
                                    totalText = if (mySize == 16) {
                                        padRightSpaces(totalTitle, 16) + paddedAmount
                                    } else {
                                        getProductNameWithPad(totalTitle, paddedAmount!!, 39)
                                    }

                                } else {
                                    // Amounts longer than 8 characters use width 38, so a
                                    // 9-character amount gives 38 + 1 + 9 = 48.
                                    totalText = getProductNameWithPad(totalTitle, paddedAmount!!, 38)
                                }
                                // The template adds one newline to the finished line.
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
                        if (!Validators.isNullOrEmpty(title) && kitchenCopy) {
                            // After trimIndent this template keeps one empty line above the title,
                            // so kitchen copies get "\n" + title + "\n".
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
                        // Kitchen copies print the customer name here for every order type, unlike
                        // the repeat at the end, which is limited to types "2" and "5".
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
                        // The order number is printed bare, with no "Order No:" label, and _id is
                        // used even when it is 0.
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
                        // The diners and the table number print only for orderTypeId 1.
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
                        if (!Validators.isNullOrEmpty(dateOfOrder)) {
                            // Whether the date line ends here depends on structure.order_time, not
                            // on the list. When that entry is visible, the date ends in a space so
                            // that a later "order_time" element continues the line, and the
                            // separator is skipped.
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
                        // When both are printed, the time ends the line that the date started.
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
                        // A time slot prints after the comment whenever it is set, even without a
                        // comment. It is bold, size 17 and left-aligned, with no separator.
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
                        // Customer block: the name if present, then a formatted address for
                        // orderTypeId 3, then the mobile. The separator is sent only when the
                        // order has a customer object and at least one of the three was present.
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
                        val delivery_address = if (orderTypeId == 3) {
                            // The one-argument formatAddress joins the parts with spaces and does
                            // not wrap. A null customer gives an empty address, which still prints
                            // as a blank line.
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
                        // Served By uses the user logged in on this device at the time of
                        // printing; the separator follows when its flag is on.
                        val servedby = """
                            Served By: ${MyApp.ourInstance.myPreferences.getLoggedInUser()?.username}
                            
                            """.trimIndent()
                        zonerich!!.Prn_PrintText(servedby, alignment, style, mySize or sizeScale)
                        if (separator)
                            printSeparator()
                    }

                    "payment_status" -> {
                        // The three titles come from settingMap and are uppercased; a missing key
                        // throws from !!. A total_paid of 0 counts as unpaid, a total that matches
                        // after MyApp.df formatting as paid, and other positive amounts as
                        // partial. The separator follows whenever its flag is on.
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
                        // Without a payment list, the element is skipped through the labelled
                        // continue; an empty list also prints nothing.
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
                            // Payment lines need structure.payment_detail to be visible as well as
                            // this element, and payment_detail!! throws when that entry is absent.
                            // Each line takes its name from the cash_payment_type or
                            // card_payment_type setting, or reads "Paid Via Voucher".
                            if (structure.payment_detail!!.visibility) {
                                if (key == "payment_detail") {
                                    zonerich!!.Prn_PrintText(
                                        "Payment Details: " + "\n",
                                        alignment,
                                        style,
                                        mySize or sizeScale
                                    )
                                    orderDetail.order_payments?.forEach {
                                        var paymentDetail = it.payment_method_name
                                        val payment = it.amount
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

                        // finalText is reused for each item's line. Block rules are drawn only
                        // when all_separator is off; with it on, a full rule goes between items
                        // instead.
                        var finalText = ""
                        Log.e("priceInItems", "priceInItems $price")

                        var preBlockId: String? = null
                        var isItemMisc = false
                        var i = 0
                        for (item in orderDetail.order_items!!) {
                            i++
                            var quantity: String
                            // Kitchen copies use product_short_name when it is set.
                            val itemName = if (kitchenCopy && !Validators.isNullOrEmpty(item.product_short_name)) {
                                item.product_short_name
                            }else{
                                item.product_name
                            }
                            if (!kitchenCopy) {
                                quantity = item.quantity.toString()
                            } else {
                                // Kitchen copies print the quantity sent to the kitchen when it is
                                // not 0.
                                quantity = if (item.sent_to_kitchen_quantity_for_local_use == 0) {
                                    item.quantity.toString()
                                } else {
                                    item.sent_to_kitchen_quantity_for_local_use.toString()
                                }
                            }
                            // Quantity column: "2" becomes "2x ", "12" becomes "12x", "123"
                            // becomes "123x " and "1234" becomes "1234x". One- and two-digit
                            // quantities both take 3 characters.
                            if (quantity.length <= 1) {

                                quantity += "x "
                            } else if (quantity.length <= 2) {
                                quantity += "x"
                            } else if (quantity.length <= 3) {
                                quantity += "x "
                            } else if (quantity.length <= 4) {
                                quantity += "x"
                            }
                            var itemText = ""

                            // The length of the formatted total chooses the padding width even
                            // when prices are hidden, and myTotal stays empty when the price flag
                            // is off.
                            val totalLength = formatter.format(item.total).length
                            var myTotal = if (price) formatter.format(item.total) else ""
                            var str_total = if (price) toNonNullString(myTotal) else ""
                            // Sizes 0 and 16 wrap the name word by word through
                            // calculateNumberOfLines. itemName!! throws when the chosen name is
                            // null.
                            if(mySize == 16 || mySize == 0) {

                                    itemText = calculateNumberOfLines(
                                        itemName!!,
                                        myTotal,
                                        mySize,
                                        quantity
                                    )
                            }else {
                                // Larger sizes put the quantity and name in 40, 39 or 38
                                // characters, chosen by the price length, followed by a space and
                                // the price.
                                if (totalLength == 3) {
                                    val paddingSize = 40
                                    val paddedProductNameStr = quantity + itemName
                                    itemText =
                                        getProductNameWithPad(paddedProductNameStr, str_total, paddingSize)
                                } else if (totalLength >= 4 && totalLength < 9) {
                                    val paddingSize = 39
                                    val paddedProductNameStr = quantity + itemName
                                    itemText =
                                        getProductNameWithPad(paddedProductNameStr, str_total, paddingSize)
                                } else {
                                    val paddingSize = 38
                                    val paddedProductNameStr = quantity + itemName
                                    itemText =
                                        getProductNameWithPad(paddedProductNameStr, str_total, paddingSize)
                                }
                            }
                            if (!all_separator) {
                                if (preBlockId != null) {
                                    // With block rules on, a change of block_id, ignoring case,
                                    // prints a short centred rule. This always happens on kitchen
                                    // copies, and on customer copies only when printBlockBill is
                                    // "yes".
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
                                    // Before any item with a block_id has been seen, kitchen
                                    // copies get a rule when a misc item is followed by one that
                                    // is not misc.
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
                            finalText = itemText + "\n"
                            zonerich!!.Prn_PrintText(finalText, alignment, style, mySize or sizeScale)
                            // Special instruction lines are bold and left-aligned, whatever the
                            // items style is.
                            if (!Validators.isNullOrEmpty(item.special_instruction)) {
                                val specialInstruction = "  Instruction: " + item.special_instruction + "\n"
                                zonerich!!.Prn_PrintText(
                                    specialInstruction,
                                    0,
                                    2, 0
                                )
                            }
                            // Addon printing
                            if (item.order_item_addons!!.isNotEmpty()) {
                                // items_subaddon!! throws when an item has addons but the
                                // structure has no such entry.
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
                                        // Addon sizes 32 and 48 use fixed padding; sizes 0 and 16
                                        // use word wrapping through calculateNumberOfLines.
                                        if (sub_size != 0 && sub_size != 16)
                                        {
                                            // Priced addon lines appear only on customer copies
                                            // with a positive price and total. The price is padded
                                            // like the item price, and myTotal is overwritten with
                                            // it.
                                            val final_addonsname = if (!kitchenCopy && (addon.price > 0 && addon.total > 0)) {

                                                // price_count is the length of the addon's total; it
                                                // picks the left padding and the pad width (40, 39
                                                // or 38).
                                                val price_count = formatter.format(addon.total).length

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
                                                var quantityPrefix = "" + addon.quantity
                                                if (!kitchenCopy) {
                                                    price_addon = toNonNullString(myTotal)
                                                }
                                                // Addon quantity prefix: "- 2x " for up to three
                                                // digits, and "- 1234x" for four.
                                                if (quantityPrefix.length <= 1) {
                                                    quantityPrefix = "- $quantityPrefix" + "x "
                                                } else if (quantityPrefix.length <= 2) {
                                                    quantityPrefix = "- $quantityPrefix" + "x "
                                                } else if (quantityPrefix.length <= 3) {
                                                    quantityPrefix = "- $quantityPrefix" + "x "
                                                } else if (quantityPrefix.length <= 4) {
                                                    quantityPrefix = "- $quantityPrefix" + "x"
                                                }
                                                if (kitchenCopy) {
                                                    quantityPrefix + addonname
                                                } else {
                                                    if (price_count == 3) {
                                                        val paddingSize = 40
                                                        val paddedProductNameStr = quantityPrefix + addonname
                                                        getProductNameWithPad(paddedProductNameStr, price_addon, paddingSize)
                                                    } else if (price_count >= 4 && price_count < 9) {
                                                        val paddingSize = 39
                                                        val paddedProductNameStr = quantityPrefix + addonname
                                                        getProductNameWithPad(paddedProductNameStr, price_addon, paddingSize)
                                                    } else {

                                                        val paddingSize = 38
                                                        val paddedProductNameStr = quantityPrefix + addonname
                                                        getProductNameWithPad(paddedProductNameStr, price_addon, paddingSize)
                                                    }
                                                }
                                            } else if (addon.quantity > 1) {
                                                ("- " + addon.quantity.toString() + "x " + addon.addon_name + " ").trimIndent() + "\n"

                                            } else {

                                                // When sub addons are enabled, a parent addon that
                                                // has sub addons prints only its name. trimIndent
                                                // strips the two leading spaces, so "  Bases" is
                                                // sent as "Bases\n". Other addons print as "- 1x
                                                // Name".
                                                if (addonList?.isNotEmpty() == true && MyApp.ourInstance.subAddonStatus) {
                                                    ("  " + addon.addon_name).trimIndent() + "\n"
                                                } else {
                                                    ("- " + "1" + "x" + " " + addon.addon_name + " ").trimIndent() + "\n"
                                                }
                                            }
                                            // Sent with the items_subaddon style, size and
                                            // alignment.
                                            zonerich!!.Prn_PrintText(
                                                final_addonsname,
                                                sub_alignment,
                                                sub_style,
                                                sub_size or sub_scale
                                            )
                                        }else{
                                            // For sizes 0 and 16 the prefix is "  - 2x" for a
                                            // quantity above 1 and "  -   " otherwise. Both are 6
                                            // characters for one-digit quantities, so the names
                                            // line up.
                                            val final_addonsname = if (!kitchenCopy && (addon.price > 0 && addon.total > 0)) {
                                                val addonname = toNonNullString(addon.addon_name)
                                                val price_addon = formatter.format(addon.total)

                                                var quantityPrefix: String? = null

                                                if (addon.quantity > 1) {
                                                    quantityPrefix = "  -" + " " + addon.quantity + "x"

                                                } else {
                                                    quantityPrefix = "  -" + "   "

                                                }
                                                calculateNumberOfLines(addonname, price_addon, sub_size, quantityPrefix)

                                            } else if (addon.quantity > 1) {
                                                val quantityPrefix = "  - " + addon.quantity.toString() + "x"
                                                val addonname = addon.addon_name ?: ""
                                                val price_addon = ""

                                                calculateNumberOfLines(addonname, price_addon, sub_size, quantityPrefix)

                                            } else {

                                                // With sub addons enabled, a parent addon prints
                                                // with no prefix at all.
                                                if (addonList?.isNotEmpty() == true && MyApp.ourInstance.subAddonStatus) {
                                                    calculateNumberOfLines(toNonNullString(addon.addon_name), "", sub_size, "")
                                                } else {
                                                    val price_addon = ""

                                                    val addonname = toNonNullString(addon.addon_name)
                                                    calculateNumberOfLines(addonname, price_addon, sub_size, "  -   ")
                                                }
                                            }
                                            // The template adds one newline after a one-line
                                            // result.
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
                                if (ingredient.with) {
                                    ingredientName = "  ${ingredient.quantity} Extra " + ingredientName
                                }
                                if (ingredient.without) {
                                    ingredientName = "  No " + ingredientName
                                }
                                zonerich!!.Prn_PrintText(
                                    ingredientName + "\n",
                                    0,
                                    2, 0
                                )
                            }
                            // Kept for the block and misc tests on the next item.
                            isItemMisc = item.misc
                            preBlockId = item.block_id
                            // The full rule goes between items, not after the last one, so with 3
                            // items it prints twice.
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
                                val footer = "$footerA\n"
                                zonerich!!.Prn_PrintText(
                                    footer, alignment, style, mySize or sizeScale
                                )
                            }
                            if (!Validators.isNullOrEmpty(footerB)) {
                                val footerb = "$footerB\n"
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
            // mySize_item starts at 16, so "size1" keeps it and gives 16 or 1 = 17 below.
            var mySize_item = 16

            if (printTotalInPrint) {
                // When the structure has no order_comment entry, a comment still prints after the
                // list, but only when printTotalInPrint is true; kitchen copies use size 17.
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


            // Kitchen copies for types "2" and "5" repeat the customer name at the very end,
            // outside the list order.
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

            // End: a feed of 3, the print flag, the cut and the disconnect. A null myPreferences
            // throws before the cut, and the catch only logs it.
            zonerich!!.Prn_LineFeed(3)
            setPrint(myPreferences!!, true)
            zonerich!!.Prn_CutPaper()
            zonerich!!.Prn_Disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("PRINT::", Log.getStackTraceString(e))
            println(e)
        }
    }

    // Wraps the product name to the printer width, indenting wrapped lines by the quantity
    // length and placing the modifier at the end of the first line.
    private fun calculateNumberOfLines(
        productName: String,
        price: String,
        widthSize: Int,
        qty: String
    ): String {
        // Trailing empty words are dropped. Double spaces inside the name leave empty words, and
        // each one still adds a space.
        val words = productName.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
        val modifier = "  " + price.trim { it <= ' ' }
        var splicedFinal = qty // Starts with the quantity column
        var lineNumber = 1 // Current line number of the wrapped text
        var wordCount = 0 // Number of words appended so far
        val isSmallPrinter = widthSize == 0
        val availableSpace = if (isSmallPrinter) 48 else 24
        for (index in words.indices) {
            wordCount++
            val word = words[index]
            Log.e("finalPrice", "finalPrice $modifier" + "string to apend " + word.length)
            // A word is tested for fit only while the text is short of the current line end. Once
            // the text reaches or passes that point, a new line starts before the word.
            if (splicedFinal.length < availableSpace * lineNumber) {
                if ((splicedFinal + " " + word + modifier).length > availableSpace * lineNumber) {
                    val spacesNeeded = availableSpace * lineNumber - splicedFinal.length
                    if (lineNumber == 1) {
                        for (i in 0 until spacesNeeded - modifier.length) {
                            splicedFinal += " "
                        }
                        splicedFinal += modifier
                    } else {
                        for (i in 0 until spacesNeeded) {
                            splicedFinal += " "
                        }
                    }
                    lineNumber += 1
                    splicedFinal = (splicedFinal + "\n")
                    // The new line is indented by the width of the quantity, so wrapped words line
                    // up under the name.
                    for (i in 0 until qty.length) {
                        splicedFinal += " "
                    }
                }
            } else {
                lineNumber += 1
                splicedFinal = (splicedFinal + "\n")
                for (i in 0 until qty.length) {
                    splicedFinal += " "
                }
            }

            splicedFinal += " $word"
            if (words.size == wordCount && lineNumber == 1) {
                if (splicedFinal.length < availableSpace * lineNumber && lineNumber == 1) {
                    val spacesNeeded =
                        (availableSpace * lineNumber - splicedFinal.length) - modifier.length
                    for (i in 0 until spacesNeeded) {
                        splicedFinal += " "
                    }
                    splicedFinal += modifier
                }
            }
        }

        return splicedFinal
    }

    /**
     * Joins the house number, street, city and postcode with single spaces, with no state and no
     * wrapping, giving for example "12 High Street Town". The postcode is added only when there is
     * a city, and a missing customer gives an empty string.
     */
    private fun formatAddress(orderDetail: Order): String {
        var address = ""
        if (orderDetail.customer != null) {
            val customer: Customer = orderDetail.customer!!
            if (!Validators.isNullOrEmpty(customer.house_no)) {
                address = customer.house_no.toString() + " " + customer.street.toString()
            } else {
                address = customer.street.toString().trimIndent()
            }

            if (!Validators.isNullOrEmpty(customer.city)) {
                address = address + " " + customer.city;
                if (!Validators.isNullOrEmpty(customer.postcode)) {
                    address = address + " " + customer.postcode;
                }
            }
        }
        return address;
    }

    /**
     * Prints a reservation slip: optional logo, header, title, customer name and phone, date and
     * time, diners, deposit details for reservations not made online, special instructions and two
     * footers. It then feeds, saves the print flag, cuts and disconnects. Errors are only printed
     * as a stack trace, and the rest of the slip is not sent.
     */
    fun printReservation(
        tiffintomLogo: Bitmap?,
        title: String,
        ticket_header: String,
        headerAlignment: Int,
        reservation: Reservation,
        footerA: String,
        footerB: String,
        myPreferences: MyPreferences
    ) {
        try {


            if (tiffintomLogo != null) {
                zonerich!!.Prn_SetAlignment(1)
                zonerich!!.Prn_PrintBitmap(tiffintomLogo, 0);
                zonerich!!.Prn_PrintText("\n", 0, 0, 0)
            }

            // Header handling matches the order tickets: 0 or 1 is the alignment, and 2 or more
            // right-justifies each line in 35 characters.
            if (headerAlignment < 2) {
                zonerich!!.Prn_PrintText(
                    "$ticket_header\n",
                    headerAlignment,
                    2,
                    0
                );
            } else {
                val lines =
                    ticket_header.split("\n").dropLastWhile { it.isEmpty() }.toMutableList()
                for (line in lines) {
                    var lineWithPadding = padLeftSpace(line, 35)

                    zonerich!!.Prn_PrintText(
                        "${lineWithPadding}\n",
                        0,
                        2,
                        0
                    );
                }
            }
            if (!Validators.isNullOrEmpty(title)) {
                // 0x22 is 34, the size code the layout mapping builds for "size2". The title is
                // centred and plain, and is followed by an empty line.
                zonerich!!.Prn_PrintText(
                    "$title\n\n",
                    1,
                    0,
                    0x22
                );
            }
            zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)
            // The customer name line always prints, even when the name is empty.
            val customernameLine =
                "Customer Name: ${reservation.customer_name}";
            zonerich!!.Prn_PrintText(customernameLine + "\n", 0, 0, 0)

            if (!Validators.isNullOrEmpty(reservation.telephone)) {
                val customerNumberLine =
                    "Customer Number: ${reservation.telephone}";
                zonerich!!.Prn_PrintText(customerNumberLine + "\n", 0, 0, 0)
            }
            zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

            if (!Validators.isNullOrEmpty(reservation.reservation_date_time)) {
                // A "z" anywhere in the text, in either case, selects the Zulu pattern; otherwise
                // "yyyy-MM-dd HH:mm:ss" is used. The date and the time go on separate lines.
                if (toNonNullString(reservation.reservation_date_time).lowercase().contains("z")) {
                    zonerich!!.Prn_PrintText(
                        "Reservation Date : ${
                            CommonFunctions.formatUnknownDateTime(
                                reservation.reservation_date_time,
                                Constants.PHP_DATE_TIME_FORMAT_ZULU, "dd/MM/yyyy"
                            )
                        }" + "\n", 0, 0, 0
                    )
                    zonerich!!.Prn_PrintText(
                        "Reservation Time : ${
                            CommonFunctions.formatUnknownDateTime(
                                reservation.reservation_date_time,
                                Constants.PHP_DATE_TIME_FORMAT_ZULU, "hh:mm a"
                            )
                        }" + "\n", 0, 0, 0
                    )
                } else {
                    zonerich!!.Prn_PrintText(
                        "Reservation Date : ${
                            CommonFunctions.formatUnknownDateTime(
                                reservation.reservation_date_time,
                                "yyyy-MM-dd HH:mm:ss", "dd/MM/yyyy"
                            )
                        }" + "\n", 0, 0, 0
                    )
                    zonerich!!.Prn_PrintText(
                        "Reservation Time : ${
                            CommonFunctions.formatUnknownDateTime(
                                reservation.reservation_date_time,
                                "yyyy-MM-dd HH:mm:ss", "hh:mm a"
                            )
                        }" + "\n", 0, 0, 0
                    )
                }
            }

            // The diners line always prints.
            zonerich!!.Prn_PrintText(
                "Diners     : ${reservation.diners}" + "\n", 0, 0, 0
            )

            // Deposit type and amount appear only when online_reservation is false. The amount
            // prints even when the type is empty.
            if (!reservation.online_reservation) {
                if (!Validators.isNullOrEmpty(reservation.deposit_type)) {
                    zonerich!!.Prn_PrintText(
                        "Deposit Type     : ${reservation.deposit_type}" + "\n",
                        0,
                        0,
                        0
                    );
                }

                zonerich!!.Prn_PrintText(
                    "Deposit Amount   : ${reservation.deposit_amount}" + "\n",
                    0,
                    0,
                    0
                );
            }

            zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)

            if (!Validators.isNullOrEmpty(reservation.special_instruction)) {
                // trimIndent drops the leading and trailing blank lines, so this sends "Special
                // Instructions : ", a newline and the instruction, followed by a final newline.
                zonerich!!.Prn_PrintText(
                    ("\n    Special Instructions : \n    "
                            + reservation.special_instruction + "\n    ").trimIndent() + "\n", 0, 0, 0
                )
                zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)
            }

            // Both footers print even when empty, each as a centred blank line.
            zonerich!!.Prn_PrintText(footerA + "\n", 1, 0, 0);
            zonerich!!.Prn_PrintText(footerB + "\n", 1, 0, 0);
            zonerich!!.Prn_PrintText("\n", 1, 0, 0);
            zonerich!!.Prn_PrintText("\n", 1, 0, 0);
            zonerich!!.Prn_PrintText("\n", 1, 0, 0);

            zonerich!!.Prn_LineFeed(3);
            // saveIsPrintBill is called directly here, with the same effect as setPrint.
            myPreferences.saveIsPrintBill(true);
            zonerich!!.Prn_CutPaper();
            zonerich!!.Prn_Disconnect();


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Prints a sales report: logo, header, title, date, device name, user, the Orders and Price
     * column headings, one row per report entry, a rule and two footers. It finishes with the
     * feed, print flag, cut and disconnect. There is no try block, so any SDK error goes to the
     * caller and the link stays open.
     */
    fun printFoodHubFullReport(
        bm: Bitmap?,
        header: String,
        headerAlignment: Int,
        title: String,
        date: String,
        user: String,
        data: ArrayList<Any>,
        footerA: String,
        footerB: String, myPreferences: MyPreferences
    ) {
        if (bm != null) {
            zonerich!!.Prn_SetAlignment(1)
            zonerich!!.Prn_PrintBitmap(bm, 0)
            zonerich!!.Prn_PrintText(
                "\n",
                0,
                0,
                0
            )
        }
        if (headerAlignment < 2) {
            zonerich!!.Prn_PrintText(
                header + "\n",
                headerAlignment,
                2,
                0
            )
        } else {
            header.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().forEach {
                zonerich!!.Prn_PrintText(
                    padLeftSpace(it, 35) + "\n",
                    0,
                    2,
                    0
                )
            }
        }


        if (!Validators.isNullOrEmpty(title)) {
            zonerich!!.Prn_PrintText(
                title + "\n",
                1,
                2,
                17
            )
        }
        zonerich!!.Prn_PrintText(
            "------------------------------------------------\n",
            0,
            0,
            0
        )
        if (!Validators.isNullOrEmpty(date)) {

            zonerich!!.Prn_PrintText(
                "$date\n",
                1,
                2,
                0
            )

            zonerich!!.Prn_PrintText(
                "------------------------------------------------\n",
                0,
                0,
                0
            )
        }
        // The registered device name line prints only when the device has a name;
        // getRegisteredDevice is called a second time to build the text.
        myPreferences.getRegisteredDevice().let {
            if (!Validators.isNullOrEmpty(it?.name)) {
                zonerich!!.Prn_PrintText(
                    "${myPreferences.getRegisteredDevice()?.name}\n",
                    1,
                    2,
                    0
                )

                zonerich!!.Prn_PrintText(
                    "------------------------------------------------\n",
                    0,
                    0,
                    0
                )
            }
        }
        if (!Validators.isNullOrEmpty(user)) {
            zonerich!!.Prn_PrintText(
                "User name: $user\n",
                0,
                2,
                0
            )
            zonerich!!.Prn_PrintText(
                "------------------------------------------------\n",
                0,
                0,
                0
            )
        }

        // reportHeader(0) gives 32 spaces, "Orders  " and "   Price", 48 characters in all, which
        // places the column titles over the values from reportDetail.
        zonerich!!.Prn_PrintText(
            "${reportHeader(0)}\n",
            0,
            2,
            0
        )
        zonerich!!.Prn_PrintText(
            "------------------------------------------------\n",
            0,
            0,
            0
        )


        // Entries of any type other than ReportTextModel and SalesReport are ignored.
        data.forEach {

            // A ReportTextModel becomes one row. A header prints its title. A value containing
            // MyApp.currencySymbol goes to the price column, and any other value to the orders
            // column. Without a value, orderCount and totalPrice fill the columns; when both are
            // empty, the title is padded to 35 and followed only by a space.
            if (it is ReportTextModel) {

                // Values holding the currency symbol go to the price column, others to the orders column
                val value =
                    if (it.isHeader) "${it.title}" else if (!Validators.isNullOrEmpty(it.value)) if (it.value.toNonNullString()
                            .contains(MyApp.currencySymbol)
                    ) reportDetail(
                        0,
                        "",
                        "${it.value.toNonNullString()}",
                        it.title.toNonNullString()
                    ) else reportDetail(
                        0,
                        "${it.value.toNonNullString()}",
                        "",
                        it.title.toNonNullString()
                    ) else {
                        if (Validators.isNullOrEmpty(it.totalPrice) && Validators.isNullOrEmpty(it.orderCount)) getProductNameWithPad(
                            it.title.toNonNullString(),
                            "", 35
                        ) else reportDetail(
                            0,
                            "${it.orderCount.toNonNullString()}",
                            "${it.totalPrice.toNonNullString()}",
                            it.title.toNonNullString()
                        )
                    }

                // Headers are framed by rules and printed bold; other rows are plain.
                if (it.isHeader) {
                    zonerich!!.Prn_PrintText(
                        "------------------------------------------------\n",
                        0,
                        0,
                        0
                    )

                    zonerich!!.Prn_PrintText(
                        "$value\n",
                        0,
                        2,
                        0
                    )


                    zonerich!!.Prn_PrintText(
                        "------------------------------------------------\n",
                        0,
                        0,
                        0
                    )
                } else zonerich!!.Prn_PrintText(
                    "$value\n",
                    0,
                    0,
                    0
                )

            }
            if (it is SalesReport) {
                with(it) {


                    // Sales rows fall back to category_name when product_name is empty, and the
                    // count follows an "x": "Chips" with count 3 gives "Chipsx(3)". The row is
                    // padded to 35, with the total after it.
                    var productName = product_name.toNonNullString()
                    if (Validators.isNullOrEmpty(productName)) productName = category_name.toNonNullString()


                    val name = productName + "x" + "($count)"
                    val price: String = total


                    val row = getProductNameWithPad(name, price, 35)

                    zonerich!!.Prn_PrintText(
                        "$row\n",
                        0,
                        0,
                        0
                    )


                }
            }
        }

        zonerich!!.Prn_PrintText(
            "------------------------------------------------\n",
            0,
            0,
            0
        )

        zonerich!!.Prn_PrintText("$footerA\n", 1, 0, 0)
        zonerich!!.Prn_PrintText("$footerB\n", 1, 0, 0)

        zonerich!!.Prn_PrintText("\n", 1, 0, 0)
        zonerich!!.Prn_PrintText("\n", 1, 0, 0)
        zonerich!!.Prn_PrintText("\n", 1, 0, 0)
        zonerich!!.Prn_LineFeed(3)
        setPrint(myPreferences, true)
        zonerich!!.Prn_CutPaper()

        // Closes the link through disconnectPrinter once the paper is cut.
        disconnectPrinter()
    }

    // Column header line: left padding followed by the Orders and Price titles
    private fun reportHeader(widthSize: Int): String {
        // widthSize 0 gives 32 leading spaces and any other value 10. The titles add 16
        // characters, so the header is 48 or 26 characters long.
        val size = if (widthSize == 0) 32 else 10
        var header: String = ""
        for (i in 0 until size) {
            header = header + " "
        }

        val ordersTitle = "Orders  "

        header = header + ordersTitle

        val priceTitle = "   Price"

        header = header + priceTitle

        Log.e(
            "orderPriceTitle",
            "orderPriceTitleorderPriceTitle " + header.length
        )
        return header
    }


    // Detail line: padded title, then orders and price right-aligned in 10-character columns ("-" when empty)
    private fun reportDetail(
        widthSize: Int,
        ordersValue: String,
        priceValue: String,
        titleValue: String
    ): String {


        // The title is left-justified in 28 characters for widthSize 0 and in 10 otherwise. A
        // longer title is not cut and pushes the columns to the right.
        val titleSize = if (widthSize == 0) 28 else 10
        val titleLength = titleSize - titleValue.length


        var titleValues: String = ""
        titleValues = titleValues + titleValue

        for (i in 0 until titleLength) {
            titleValues = titleValues + " "
        }

        Log.e(
            "orderPriceTitle",
            "titleLengthtitleLength " + titleValues.length
        )

        // Each column is 10 wide, and an empty orders value prints 9 spaces and "-". For example,
        // title "Cash", orders "5" and price "20.00" give "Cash" plus 24 spaces, then 9 spaces and
        // "5", then 5 spaces and "20.00", 48 characters in all.
        titleValues = if (Validators.isNullOrEmpty(ordersValue)) {
            for (i in 0 until 9) {
                titleValues = titleValues + " "
            }
            titleValues + "-"

        } else {
            // A value longer than 10 characters gets no padding and shifts the price column to the
            // right.
            val ordersSize = 10 - ordersValue.length
            for (i in 0 until ordersSize) {
                titleValues = titleValues + " "
            }
            titleValues + ordersValue

        }


        titleValues = if (Validators.isNullOrEmpty(priceValue)) {
            for (i in 0 until 9) {
                titleValues = titleValues + " "
            }
            titleValues + "-"

        } else {
            val priceValueSize = 10 - priceValue.length
            for (i in 0 until priceValueSize) {
                titleValues = titleValues + " "
            }
            titleValues + priceValue
        }

        Log.e(
            "orderPriceTitle",
            "orderPriceTitleorderPriceTitle " + titleValues.length
        )

        return titleValues

    }
}
