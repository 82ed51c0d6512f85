/*
 * Prints a given set of order items as a bill on the configured receipt printer, then runs an
 * optional follow-up action. The NewOrder extension deep-copies the current order and puts the
 * supplied items into the copy. In split-by-person mode it also puts printableTotal into the copy.
 * It takes the print layout from the matching "Bill" or "Custom Bill" setting and sends the copy
 * to a printer helper chosen from the default printer's model name. The layout fields it writes
 * stay on NewOrder, and the follow-up runs after printing, or at once without printing when
 * isCallPostExecute is false.
 */
package com.garrotra.mobilepos.ui.new_order

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.OrderItem
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.toNonNullString
import java.util.Locale
import java.util.concurrent.Callable

internal fun NewOrder.printOrderItemsBlock(
    isCallPostExecute: Boolean,
    groupedOrderItems: ArrayList<OrderItem>,
    title: String,
    nextThing: Callable<Void>?
) {
    // The flag is raised in both branches, so it is set even when nothing gets printed.
    isPrintOrSendOrder = true
    if (isCallPostExecute) {
        try {
            // Deep copy of the current order so the printed items can be replaced
            val order = Gson().fromJson(Gson().toJson(this.order), Order::class.java)

            // In split-by-person mode the bill shows printableTotal, not the whole order's total.
            if (splitByPersonPrint){
                order.total = printableTotal
            }

            // Only the copy receives the grouped items, so this.order keeps its full item list.
            order.order_items = groupedOrderItems
            var printSettingName = ""
            // printSettings must be non-null. The loop does not stop at the first match, so a
            // matching setting later in the list overrides an earlier one. If nothing matches,
            // printSettingName stays empty, the layout fields keep their earlier values, and the
            // plain printOrderEpos path is taken.
            printSettings!!.let {
                for (setting in it) {
                    if (setting.name.equals("Bill", true) || setting.name.equals("Custom Bill", true)) {
                        printSettingName = setting.name
                        printStructure = setting.print_structure
                        listPrintStructure = setting.list_print_structure

                    }
                }
            }

            Log.e("defaultPrinter", "lowercaselowercase ${defaultPrinter!!.printer_model_name} ")
            // Models are matched by lowercase substring in this order: "88 h", then "t2" or
            // "sunmi", then "pos-80", "pos 80" or "yoke4". For example, "Sunmi T2" becomes "sunmi
            // t2" and takes the second branch. A model matching none of these prints nothing, but
            // the follow-up still runs.
            if (defaultPrinter!!.printer_model_name!!.lowercase(Locale.getDefault()).contains("88 h")) {
                // The printer is connected by its IP, and functionThatDelay(250) runs before any
                // print call.
                zoneRichPrinter!!.connectPrinter(defaultPrinter!!.ip!!)
                CommonFunctions.functionThatDelay(250)
                // Only the "Custom Bill" layout passes listPrintStructure, which must be non-null
                // on this printer.
                if (printSettingName.equals("Custom Bill", true)) {
                    zoneRichPrinter!!.printOrderEposFoodHubSequence(
                        myApp.businessLogo,
                        title,
                        ticketHeaderSetting?.value,
                        headerAlignment,//Int,
                        dateTimeModeInPrint,
                        printTotalInPrint,//Boolean,
                        order!!,//Order,
                        printStructure!!,
                        listPrintStructure!!,
                        footerA,//String?,
                        footerB,//String?,
                        footerHeading,//String?,
                        settingsMap,
                        false,
                        myApp.myPreferences,
                        voucherPaymentDoneAmount
                    )
                } else {
                    zoneRichPrinter!!.printOrderEpos(
                        myApp.businessLogo,
                        title,
                        ticketHeaderSetting?.value,
                        headerAlignment,//Int,
                        dateTimeModeInPrint,
                        printTotalInPrint,//Boolean,
                        order!!,//Order,
                        printStructure!!,
                        footerA,//String?,
                        footerB,//String?,
                        footerHeading,//String?,
                        settingsMap,
                        false,
                        myApp.myPreferences,
                        voucherPaymentDoneAmount
                    )
                }
            } else if (defaultPrinter!!.printer_model_name!!.lowercase().contains("t2") || defaultPrinter!!.printer_model_name!!.lowercase().contains("sunmi")) {
                if (printSettingName.equals("Custom Bill", true)) {
                    // sunmiPrinter is called null-safely, so a missing helper skips printing
                    // without error. A null listPrintStructure is sent as an empty list.
                    sunmiPrinter?.printOrderEposFoodHubSequence(
                        listPrintStructure ?: emptyList(),
                        myApp.businessLogo,//Bitmap?,
                        title,//String,
                        ticketHeaderSetting?.value,//String?,
                        headerAlignment,//Int,
                        dateTimeModeInPrint,
                        printTotalInPrint,//Boolean,
                        order!!, //Order,
                        printStructure!!,
                        footerA,//String?,
                        footerB,//String?,
                        footerHeading,//String?,
                        settingsMap,
                        false,
                        myPreferences,
                        voucherPaymentDoneAmount
                    )
                } else {
                    sunmiPrinter?.printOrderEpos(
                        myApp.businessLogo,
                        title,
                        ticketHeaderSetting?.value,
                        headerAlignment,//Int,
                        dateTimeModeInPrint,
                        printTotalInPrint,//Boolean,
                        order!!,//Order,
                        printStructure!!,
                        footerA,//String?,
                        footerB,//String?,
                        footerHeading,//String?,
                        settingsMap,
                        false,
                        myPreferences,
                        voucherPaymentDoneAmount
                    )
                }

            } else if (// CS20 YOKE4 printer
                defaultPrinter!!.printer_model_name!!.lowercase().contains("pos-80")
                ||
                defaultPrinter!!.printer_model_name!!.lowercase().contains("pos 80")
                ||
                defaultPrinter!!.printer_model_name!!.lowercase().contains("yoke4")
            ) {
                // This path always uses the FoodHub sequence whatever setting matched, and it
                // sends the footers as non-null strings.
                cs20PrintHelper?.printOrderEposFoodHubSequence(
                    listPrintStructure ?: emptyList(),
                    myApp.businessLogo,//Bitmap?,
                    title,//String,
                    ticketHeaderSetting?.value,//String?,
                    headerAlignment,//Int,
                    dateTimeModeInPrint,
                    printTotalInPrint,//Boolean,
                    order!!, //Order,
                    printStructure!!,
                    footerA.toNonNullString(),//String?,
                    footerB.toNonNullString(),//String?,
                    footerHeading.toNonNullString(),//String?,
                    settingsMap,
                    false,
                    myPreferences,
                    voucherPaymentDoneAmount
                )

            }
            // This reset runs after every printer branch, including when no model matched.
            myApp.isCashDrawerOpen = false
            // Exceptions from the follow-up are caught and logged here. In the non-printing branch
            // they are not caught.
            if (nextThing != null) try {
                nextThing.call()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (ex: JsonSyntaxException) {
            // Only JSON errors are handled here, and in that case the follow-up is skipped.
            ex.printStackTrace()
        }
    } else {
        nextThing?.call()
    }
}
