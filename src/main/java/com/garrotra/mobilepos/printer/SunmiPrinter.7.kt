package com.garrotra.mobilepos.printer

import android.util.Log
import java.text.DecimalFormat

// This excerpt is part of the SunmiPrinter class. It holds the receipt line-wrapping and
// padding helpers. Member used here and declared elsewhere in the class:
//   fun padRightSpaces(str: String, n: Int): String
class SunmiPrinter {

    var formatter: DecimalFormat

    fun printSeparator(
    ) {
        AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
    }

    // Wraps the quantity and product name word by word into lines of the width for the
    // given text size, placing the price at the end of the first line.
    private fun calculteNumberOfLines(
        productName: String,
        price: String,
        size: Float,
        qty: String
    ): String {
        // Only trailing empty pieces are dropped, so double spaces inside the name still produce
        // empty words.
        val list = productName.split(" ").dropLastWhile { it.isEmpty() }
        var finalPrice = ""
        var charatersInLine = 0
        // Width in characters per printed line: 38 at size 30, 28 at size 40, 22 for any other
        // size.
        if (size == 30F) {
            charatersInLine = 38
        } else if (size == 40F) {
            charatersInLine = 28
        } else {
            charatersInLine = 22
        }
        finalPrice = "  " + price
        var line = 1
        var finalString = qty
        var wordCount = 0
        for (string in list) {
            wordCount++
            val len = string.length
            Log.e("finalPrice", "finalPrice $finalPrice" + "string to apend " + len)
            // The limit grows with each line because finalString holds every earlier line too. At
            // width 38, the second line is checked against 76.
            val max_characters_in_line = charatersInLine * line
            if (finalString.length < max_characters_in_line) {
                val length = (finalString + " " + string + finalPrice).length
                if (length > max_characters_in_line) {
                    var extraChar = max_characters_in_line - finalString.length
                    if (line == 1) {
                        // The first line is padded so the price ends at the line limit. For
                        // example, price "5.00" becomes "  5.00" (6 chars), so a 20-char line gets
                        // 12 spaces.
                        extraChar = extraChar - finalPrice.length
                        for (char in 0 until extraChar) {
                            finalString = "$finalString "
                        }
                        finalString = finalString + finalPrice
                    } else {
                        for (char in 0 until extraChar) {
                            finalString = "$finalString "
                        }
                    }
                    line++

                    finalString =
                        ("\n                    " + finalString + "\n                    \n                    ").trimIndent()
                    var quantitySpace = 0
                    // Indents the next line by the length of qty so wrapped words sit under the
                    // product name.
                    while (qty.length > quantitySpace) {
                        finalString = "$finalString "
                        quantitySpace++
                    }
                }

            } else {
                line++
                finalString =
                    ("\n                " + finalString + "\n                \n                ").trimIndent()
                var quantitySpace = 0
                while (qty.length > quantitySpace) {
                    finalString = "$finalString "
                    quantitySpace++
                }
            }
            finalString = finalString + " " + string
            // A name that fits on one line gets its padded price here, after the last word.
            if (list.size == wordCount && line == 1) {

                if (finalString.length < max_characters_in_line) {
                    if (line == 1) {
                        var extraChar = max_characters_in_line - finalString.length
                        extraChar = extraChar - finalPrice.length
                        for (char in 0 until extraChar) {
                            finalString = "$finalString "
                        }
                        finalString = finalString + finalPrice
                    }

                }
            }
        }

        return finalString
    }

    private fun getSubaddonWithPadOnline(productName: String, charactersInLine: Int): String {

        // Only the text between the first and second colon is printed.
        if (productName.contains(":")) {
            val subAddons = productName.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
            if (subAddons[1].length > charactersInLine) {
                val sb = StringBuilder()
                val parts: List<String> = getParts(subAddons[1], charactersInLine)
                for (part in parts) {
                    // Full-width chunks are printed without padding. Each chunk gets a three-space
                    // indent.
                    if (part.length >= charactersInLine) {
                        sb.append("   ").append(part.trim { it <= ' ' })
                            .append("\n")

                    } else {
                        sb.append("   ").append(padRightSpaces(part.trim { it <= ' ' }, charactersInLine)).append("\n")
                    }
                }
                return sb.toString()
            } else {
                val sb = StringBuilder()
                    sb.append("   ").append(padRightSpaces(subAddons[1].trim { it <= ' ' }, charactersInLine)).append("\n")
                return sb.toString()
            }

        } else {
            if (productName.length > charactersInLine) {
                val sb = StringBuilder()
                val parts: List<String> = getParts(productName, charactersInLine)
                for (part in parts) {
                    if (part.length >= charactersInLine) {
                        sb.append("   ").append(part.trim { it <= ' ' })
                            .append("\n")

                    } else {
                        sb.append("   ").append(padRightSpaces(part.trim { it <= ' ' }, charactersInLine)).append("\n")
                    }
                }
                return sb.toString()
            } else {
                val sb = StringBuilder()

                    sb.append("   ").append(padRightSpaces(productName.trim { it <= ' ' }, charactersInLine)).append("\n")

                return sb.toString()
            }
        }
    }

    private fun getProductNameWithPad(
        productName: String,
        price: String,
        charactersInLine: Int
    ): String {

        if (productName.length > charactersInLine) {
            val sb = StringBuilder()
            val parts: List<String> = getParts(productName, charactersInLine)
            var check = false
            for (part in parts) {
                // The price follows the first full-width chunk only. A shorter final chunk is
                // indented, padded and left without a trailing newline.
                if (part.length >= charactersInLine) {
                    sb.append(part)
                    if (!check) {
                        sb.append(" ").append(price)
                        check = true

                    }
                    sb.append("\n")
                } else {
                    sb.append("   ").append(padRightSpaces(part, charactersInLine))
                }
            }
            return sb.toString()
        } else {

            // Names that fit are padded to the full width so the price starts at the same column.
            return padRightSpaces(productName, charactersInLine).toString() + " " + price
        }
    }

    /**
     * Splits into fixed-size chunks where only the last may be shorter. For example, "abcdefg"
     * with size 3 gives "abc", "def", "g". An empty string gives an empty list. partitionSize must
     * be positive or the loop never advances.
     */
    private fun getParts(string: String, partitionSize: Int): List<String> {
        val parts: MutableList<String> = ArrayList()
        val len: Int = string.length
        var i = 0
        while (i < len) {
            parts.add(string.substring(i, Math.min(len, i + partitionSize)))
            i += partitionSize
        }
        return parts
    }

}
