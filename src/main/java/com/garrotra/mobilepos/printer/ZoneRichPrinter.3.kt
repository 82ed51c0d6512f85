package com.garrotra.mobilepos.printer

import android.graphics.Bitmap
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.toNonNullString
import com.zqprintersdk.ZQPrinterSDK
import java.text.DecimalFormat
import kotlin.math.min

class ZoneRichPrinter {

    private lateinit var formatter: DecimalFormat

    private var zonerich: ZQPrinterSDK? = null

    /**
     * 48 dashes fill one full line, followed by a newline.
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
     * Returns "" when the formatted amount is null or empty; otherwise the title and amount are
     * laid out on one line whose width depends on whether widthSize is 16.
     */
    private fun formatTotal(widthSize: Int, titleOfTotal: String, totalValue: Float): String {
        val twoDecimal = MyApp.df.format(totalValue)
        val itemCost = if (Validators.isNullOrEmpty(twoDecimal)) {
            ""
        } else {
            var value: String? = null
            // Amounts of 4 to 7 characters are left-padded to 8, e.g. "12.50" (5 characters)
            // becomes "   12.50"; longer amounts come from formatter without padding.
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
                val twoDecimalFormat = formatter.format(totalValue)
                value = twoDecimalFormat
            }

            val totalResultString = when (twoDecimal.length) {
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
                    // For widthSize 16 the title is padded to 16 columns and the amount is
                    // appended straight after it.
                    if (widthSize == 16) {
                        padRightSpaces(titleOfTotal, 16) + (value).toString()
                    } else {
                        getProductNameWithPad(titleOfTotal, value.toNonNullString(), 39)
                    }
                }
                else -> {
                    getProductNameWithPad(titleOfTotal, value.toNonNullString(), 38)
                }
            }
            totalResultString
        }
        return itemCost
    }

    /**
     * Pads with trailing spaces to at least n characters; a longer string is returned whole and is
     * never cut.
     */
    private fun padRightSpaces(str: String, n: Int): String {
        return String.format("%1\$-" + n + "s", str)
    }

    /**
     * The last chunk may be shorter than partitionSize, and an empty string gives an empty list.
     * For example, length 90 with size 40 gives chunks of 40, 40 and 10.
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

    private fun getProductNameWithPad(
        productName: String,
        price: String,
        charactersInLine: Int
    ): String {
        var i = 0
        // A long name is split into lines of charactersInLine; the shorter trailing chunk is
        // indented three spaces and gets no newline.
        return if (productName.length > charactersInLine) {
            val sb = StringBuilder()
            val splitedChunks = getParts(productName, charactersInLine)
            for (part in splitedChunks) {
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
     * Every returned line is indented three spaces and ends with "\n"; when a ":" is present only
     * the text after it is printed.
     */
    private fun getSubaddonWithPad(part: String, charatersInLine: Int): String {
        if (part.contains(":")) {
            //addon and its subaddons separated by a ":" in the same string
            val addonAndSub = part.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            //actual addon name at positon 0 and subaddon at position 1
            if (addonAndSub[1].length > charatersInLine) {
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
     * The cut is issued after the bitmap so the image is printed before the paper is cut.
     */
    fun printBitmap(bitmap: Bitmap) {
        //printer position
        zonerich!!.Prn_SetAlignment(1)
        //start bmp print
        zonerich!!.Prn_PrintBitmap(bitmap, 0)
        //cutter step
        zonerich!!.Prn_CutPaper()
    }

}
