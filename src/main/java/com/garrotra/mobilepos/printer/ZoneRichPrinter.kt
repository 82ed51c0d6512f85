package com.garrotra.mobilepos.printer

import android.app.Activity
import android.graphics.Bitmap
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.ToastUtils
import com.garrotra.mobilepos.utils.Validators
import com.zqprintersdk.ZQPrinterSDK
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

// Prints receipts on a Zonerich network printer through the ZQPrinterSDK.
class ZoneRichPrinter(var activity: Activity?) {

    var zonerich: ZQPrinterSDK? = null
    var formatter: DecimalFormat = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
    /**
     * Stays -1 until a connect returns; only 0 is taken as a live connection by connectPrinter,
     * and disconnecting never resets it.
     */
    var nRet = -1
    /**
     * Read once per instance, when the printer object is built.
     */
    var printBlockBill: SiteSetting? = MyApp.ourInstance.findSetting("print_block_bill")

    init {
        zonerich = ZQPrinterSDK()
    }


    fun connectPrinter(ip: String) {
        try {
            // After an earlier successful connect, the old link is closed before reconnecting.
            // Since every print ends with a disconnect, this branch also runs between receipts.
            if (nRet == 0) {

                if (zonerich != null) {
                    disconnectPrinter()
                    // Port 9100 is always appended, so ip must be a bare host without a port.
                    nRet = zonerich!!.Prn_Connect(ip + ":9100", activity)
                } else {
                    zonerich = ZQPrinterSDK()
                    nRet = zonerich!!.Prn_Connect(ip + ":9100", activity)
                }
            } else {
                nRet = zonerich!!.Prn_Connect(ip + ":9100", activity)

            }
        } catch (e: Exception) {
            LogUtils.e("Zonerich Connection error", e.toString())
            ToastUtils.makeToast(activity, e.toString())
        }
    }

    private fun disconnectPrinter() {

        zonerich!!.Prn_Disconnect()
    }

    /**
     * Assumes a connection is open and closes it afterwards, so the next print needs
     * connectPrinter again.
     */
    fun openCashDrawer() {
        zonerich!!.Prn_OpenCashbox()

        disconnectPrinter()
    }

    private fun setPrint(myPreferences: MyPreferences, isPrint: Boolean) {

        myPreferences.saveIsPrintBill(isPrint)
    }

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


        // Any exception stops the rest of the receipt and skips the print flag and the disconnect;
        // it is only printed.
        try {
            if (bm != null) {
                zonerich!!.Prn_SetAlignment(1)
                zonerich!!.Prn_PrintBitmap(bm, 0) // Bitmap
                zonerich!!.Prn_PrintText("\n", 0, 0, 0)
            }



            // Alignments 0 and 1 go straight to the SDK. Any value of 2 or more is printed
            // unaligned, with each line padded by hand instead.
            if (headerAlignment < 2) {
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
                for (h in header) {
                    val modifier = padLeftSpace(h, 35)
                    zonerich!!.Prn_PrintText("${modifier}\n", 0, 2, 0)
                }
            }


            zonerich!!.Prn_PrintText(
                """
                $title

                """.trimIndent(),
                1, 2, 17
            )

            zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)



            // "£12.50\n" becomes "12.50 GBP". Only the pound sign and newlines are removed.
            val amount = amount.replace("£", "").replace("\n", "")
            val amount_final = "$amount GBP"

            // trimIndent leaves the value followed by two newlines, one blank line more than the
            // other blocks.
            zonerich!!.Prn_PrintText(
                """
                $amount_final


                """.trimIndent(),
                1, 2, 17
            )
            // For a single-line value, trimIndent leaves just the value and one newline.
            zonerich!!.Prn_PrintText(
                """
                $main_content

                """.trimIndent(),
                0, 0, 0
            )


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

            zonerich!!.Prn_PrintText("\n", 1, 0, 0)
            zonerich!!.Prn_PrintText("\n", 1, 0, 0)
            zonerich!!.Prn_PrintText("\n", 1, 0, 0)

            zonerich!!.Prn_LineFeed(3)
            // The bill is flagged as printed before the cut, so a failure at the cut still leaves
            // it flagged.
            setPrint(myPreferences!!, true)
            zonerich!!.Prn_CutPaper()

            disconnectPrinter()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Right-justifies str in n columns, for example "Shop" at 35 becomes 31 spaces then "Shop".
     * Longer strings are not cut, and a null str pads the text "null".
     */
    fun padLeftSpace(str: String?, n: Int): String {
        return String.format("%1\$" + n + "s", str)
    }

    /**
     * Not wrapped in try, so an SDK error or a null myPreferences is thrown to the caller, and the
     * disconnect is skipped.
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
        // An empty header or header1 prints nothing, not even a blank line.
        if (Validators.isNullOrEmpty(header).not()) {
            if (headerAlignment < 2) {
                zonerich!!.Prn_PrintText(
                    """
                $header

                """.trimIndent(),
                    headerAlignment, 2, 0
                )
            } else {
                val header = header.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                for (h in header) {
                    val modifier = padLeftSpace(h, 35)
                    zonerich!!.Prn_PrintText(
                        """
                        $modifier

                        """.trimIndent(),
                        0, 2, 0
                    )
                }
            }
        }
        if (Validators.isNullOrEmpty(header1).not()) {
            if (headerAlignment < 2) {
                zonerich!!.Prn_PrintText(
                    """
                $header1

                """.trimIndent(),
                    headerAlignment, 2, 0
                )
            } else {
                val header = header1.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                for (h in header) {
                    val modifier = padLeftSpace(h, 35)
                    zonerich!!.Prn_PrintText(
                        """
                        $modifier

                        """.trimIndent(),
                        0, 2, 0
                    )
                }
            }
        }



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

        // Subtotal and tip lines appear only when a tip is given; the grand total is always
        // printed.
        if (Validators.isNullOrEmpty(tip_amount).not()) {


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

        val grand_total_final = grand_total.replace("£", "") + " GBP"
        zonerich!!.Prn_PrintText(
            """
            $grand_total_final

            """.trimIndent(),
            1, 2, 17
        )


        zonerich!!.Prn_PrintText(
            """
            $main_content

            """.trimIndent(),
            0, 0, 0
        )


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

        zonerich!!.Prn_PrintText("\n", 1, 0, 0)
        zonerich!!.Prn_PrintText("\n", 1, 0, 0)
        zonerich!!.Prn_PrintText("\n", 1, 0, 0)

        zonerich!!.Prn_LineFeed(3)
        setPrint(myPreferences!!, true)
        zonerich!!.Prn_CutPaper()

        disconnectPrinter()

    }

}
