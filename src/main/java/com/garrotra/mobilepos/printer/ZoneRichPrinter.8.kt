package com.garrotra.mobilepos.printer

import android.graphics.Bitmap
import android.util.Log
import com.garrotra.mobilepos.data.model.Customer
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.Reservation
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.Constants
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.toNonNullString
import com.zqprintersdk.ZQPrinterSDK

class ZoneRichPrinter {

    private var zonerich: ZQPrinterSDK? = null;

    // Wraps the product name to the printer width, indenting wrapped lines by the quantity
    // length and placing the modifier at the end of the first line.
    private fun calculateNumberOfLines(
        productName: String,
        format: String,
        widthSize: Int,
        qty: String
    ): String {
        // An empty name leaves no words, so only qty is returned and no modifier is added. Double
        // spaces produce empty words inside the name.
        val basicFood = productName.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
        val modifier = "  " + format.trim { it <= ' ' }
        var splicedFinal = qty // Starts with the quantity column
        var helperLength = 1 // Current line number of the wrapped text
        var helperOne = 0 // Number of words appended so far
        val isSmallPrinter = widthSize == 0
        // widthSize 0 gives 48 columns per line and any other value gives 24, so the modifier
        // always ends at column 48 or 24.
        val availableSpace = if (isSmallPrinter) 48 else 24
        for (index in basicFood.indices) {
            helperOne++
            val nextString = basicFood[index]
            Log.e("finalPrice", "finalPrice $modifier" + "string to apend " + nextString.length)
            // splicedFinal holds every line built so far, so the limit grows with the line number
            // (48, 96, 144 for the 48-column width).
            if (splicedFinal.length < availableSpace * helperLength) {
                if ((splicedFinal + " " + nextString + modifier).length > availableSpace * helperLength) {
                    val spacesNeeded = availableSpace * helperLength - splicedFinal.length
                    if (helperLength == 1) {
                        // The first line is padded so the modifier ends exactly at the line limit.
                        // If spacesNeeded is smaller than the modifier, this range is empty and
                        // the modifier runs past the limit.
                        for (i in 0 until spacesNeeded - modifier.length) {
                            splicedFinal += " "
                        }
                        splicedFinal += modifier
                    } else {
                        for (i in 0 until spacesNeeded) {
                            splicedFinal += " "
                        }
                    }
                    helperLength += 1
                    splicedFinal = ("\n                    " + splicedFinal + "\n                    \n                    ").trimIndent()
                    for (i in 0 until qty.length) {
                        splicedFinal += " "
                    }
                }
            } else {
                // The text is already at or past this line's limit, so a new line starts before
                // the next word is appended.
                helperLength += 1
                splicedFinal = ("\n                " + splicedFinal + "\n                \n                ").trimIndent()
                for (i in 0 until qty.length) {
                    splicedFinal += " "
                }
            }

            splicedFinal += " $nextString"
            // This applies only when the name fits on one line. The modifier is right-aligned
            // after the last word. Example: qty "2" + " Chips" is 7 chars and modifier "  3.50" is
            // 6, so 35 spaces bring it to column 48. If the name wrapped, the modifier was already
            // placed on the first line.
            if (basicFood.size == helperOne && helperLength == 1) {
                // If the last word fills the line exactly, no modifier is printed.
                if (splicedFinal.length < availableSpace * helperLength && helperLength == 1) {
                    val spacesNeeded =
                        (availableSpace * helperLength - splicedFinal.length) - modifier.length
                    for (i in 0 until spacesNeeded) {
                        splicedFinal += " "
                    }
                    splicedFinal += modifier
                }
            }
        }

        return splicedFinal
    }

    private fun formatAddress(orderDetail: Order): String {
        var address = ""
        if (orderDetail.customer != null) {
            val customer: Customer = orderDetail.customer!!
            // House number prefixes the street only when present. Without a customer the address
            // is empty.
            if (!Validators.isNullOrEmpty(customer.house_no)) {
                address = customer.house_no.toString() + " " + customer.street.toString()
            } else {
                address = customer.street.toString().trimIndent()
            }

            if (!Validators.isNullOrEmpty(customer.city)) {
                address = address + " " + customer.city;
                // The postcode is added only when a city is present.
                if (!Validators.isNullOrEmpty(customer.postcode)) {
                    address = address + " " + customer.postcode;
                }
            }
        }
        return address;
    }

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
        // Any failure, including a null zonerich, is printed and swallowed. Nothing after the
        // failing call runs, so the bill flag is not saved.
        try {


            if (tiffintomLogo != null) {
                zonerich!!.Prn_SetAlignment(1)
                zonerich!!.Prn_PrintBitmap(tiffintomLogo, 0);
                zonerich!!.Prn_PrintText("\n", 0, 0, 0)
            }

            // Alignments 0 and 1 go straight to the printer. Higher values are emulated by padding
            // each header line to 35 and printing it with alignment 0.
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
                zonerich!!.Prn_PrintText(
                    "$title\n\n",
                    1,
                    0,
                    0x22
                );
            }
            zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)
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
                // A date containing 'z' in either case is read as Zulu. Any other date is read as
                // "yyyy-MM-dd HH:mm:ss". The time is shown on a 12-hour clock.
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

            zonerich!!.Prn_PrintText(
                "Diners     : ${reservation.diners}" + "\n", 0, 0, 0
            )

            // Deposit details appear only for non-online reservations. The amount is always
            // printed, while the type is printed only when it is non-empty.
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
                // trimIndent drops the source indent, so the label and the instruction print on
                // separate lines.
                zonerich!!.Prn_PrintText(
                    ("\n    Special Instructions : \n    "
                            + reservation.special_instruction + "\n    ").trimIndent() + "\n", 0, 0, 0
                )
                zonerich!!.Prn_PrintText("------------------------------------------------\n", 0, 0, 0)
            }

            zonerich!!.Prn_PrintText(footerA + "\n", 1, 0, 0);
            zonerich!!.Prn_PrintText(footerB + "\n", 1, 0, 0);
            zonerich!!.Prn_PrintText("\n", 1, 0, 0);
            zonerich!!.Prn_PrintText("\n", 1, 0, 0);
            zonerich!!.Prn_PrintText("\n", 1, 0, 0);

            zonerich!!.Prn_LineFeed(3);
            // The flag is saved before the cut and disconnect, so a failure in those calls still
            // leaves it set.
            myPreferences.saveIsPrintBill(true);
            zonerich!!.Prn_CutPaper();
            zonerich!!.Prn_Disconnect();


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
