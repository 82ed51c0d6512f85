package com.garrotra.mobilepos.printer

import android.graphics.Bitmap
import android.util.Log
import com.garrotra.mobilepos.data.model.SalesReport
import com.garrotra.mobilepos.model.ReportTextModel
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.toNonNullString
import com.zqprintersdk.ZQPrinterSDK

/**
 * Every method here dereferences zonerich with !!, so a report printed before zonerich is assigned
 * throws NullPointerException.
 */
class ZoneRichPrinter {
    private var zonerich: ZQPrinterSDK? = null

    /**
     * Prints in a fixed order: optional bitmap, header, title, date, device name, user, column
     * header, rows, footers, then feed, cut and disconnect. The printer is disconnected at the end
     * of every call.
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
        // Alignments 0 and 1 go straight to the printer. Any higher value prints each header line
        // on its own with alignment 0, after padLeftSpace(it, 35).
        if (headerAlignment < 2) {
            zonerich!!.Prn_PrintText(
                header + "\n",
                headerAlignment,
                2,
                0
            )
        } else {
            // dropLastWhile removes the empty pieces a trailing newline leaves, so "A\nB\n" prints
            // two lines and no blank one.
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
        // The device name and its separator are printed only when the registered device has a
        // non-empty name.
        myPreferences.registeredDevice.let {
            if (!Validators.isNullOrEmpty(it?.name)) {
                zonerich!!.Prn_PrintText(
                    "${myPreferences.registeredDevice?.name}\n",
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


        // Items that are neither ReportTextModel nor SalesReport are skipped without output.
        data.forEach {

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
                        // A row with no value, count or price prints its title alone, with an
                        // empty right side.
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

                // Header rows are boxed between two separators.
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


                    var productName = product_name.toNonNullString()
                    // Rows without a product name are labelled with their category name instead.
                    if (Validators.isNullOrEmpty(productName)) productName = category_name.toNonNullString()


                    // For example, product "Tea" with count 3 gives "Teax(3)".
                    val name = productName + "x" + "($count)"
                    val price: String = total


                    val header = getProductNameWithPad(name, price, 35)

                    zonerich!!.Prn_PrintText(
                        "$header\n",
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

        // The three blank lines and the three-line feed all run before setPrint and the paper cut.
        zonerich!!.Prn_PrintText("\n", 1, 0, 0)
        zonerich!!.Prn_PrintText("\n", 1, 0, 0)
        zonerich!!.Prn_PrintText("\n", 1, 0, 0)
        zonerich!!.Prn_LineFeed(3)
        setPrint(myPreferences, true)
        zonerich!!.Prn_CutPaper()

        disconnectPrinter()
    }

    // Column header line: left padding followed by the Orders and Price titles
    private fun reportHeader(widthSize: Int): String {
        // 32 spaces + "Orders  " (8) + "   Price" (8) = 48 characters, the width of the dashed
        // separators. Any other widthSize gives 10 + 16 = 26.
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


        // The 28-character title plus two 10-character columns make 48. For example, "Tea", "5",
        // "12.50" gives "Tea", 25 spaces, 9 spaces, "5", 5 spaces, "12.50". A title over 28 or a
        // value over 10 characters gets no padding, so the line runs past 48 and the columns
        // shift.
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

        // An empty value still fills its column: 9 spaces plus "-" is 10 characters.
        titleValues = if (Validators.isNullOrEmpty(ordersValue)) {
            for (i in 0 until 9) {
                titleValues = titleValues + " "
            }
            titleValues + "-"

        } else {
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
