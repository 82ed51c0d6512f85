package com.garrotra.mobilepos.printer

import android.graphics.Bitmap
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.Reservation
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.Constants
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.toNonNullString

class SunmiPrinter {
    /**
     * Renders one sub-addon line indented by three spaces and padded to charatersInLine. For
     * "Size:Large" only "Large" is printed; text wider than the line is broken into several lines.
     */
    private fun getSubaddonWithPad(part: String, charatersInLine: Int): String {
        if (part.contains(":")) {
            // Split on ':' and drop trailing empty segments
            val split = part.split(":").let { list ->
                if (list.isNotEmpty()) {
                    // Walks the list backwards to find the last non-empty segment and keeps
                    // everything up to it, so "a:b::" becomes [a, b]; if every segment is empty
                    // the result is empty.
                    for (index in list.listIterator(list.size).let {
                        object : Iterator<IndexedValue<String>> {
                            override fun hasNext() = it.hasPrevious()
                            override fun next(): IndexedValue<String> {
                                val index = it.previousIndex()
                                val value = it.previous()
                                return IndexedValue(index, value)
                            }
                        }
                    }) {
                        if (index.value.isNotEmpty()) {
                            return@let list.take(index.index + 1)
                        }
                    }
                }
                emptyList()
            }.toTypedArray()
            // Only the segment between the first and second ':' is rendered; anything after a
            // second ':' is dropped.
            if (split[1].length > charatersInLine) {
                val stringBuilder = StringBuilder()
                val partsList = getParts(split[1], charatersInLine)!!
                val partsCount = partsList.size
                var index = 0
                partsList.forEach {
                    // Chunks that already fill the width are only trimmed, while shorter ones are
                    // padded, so every line ends at the same column.
                    if (it.length >= charatersInLine) {
                        stringBuilder.append("   ${it.trim { it <= ' ' }}")
                    } else {
                        stringBuilder.append(
                            "   ${
                                padRightSpaces(
                                    it.trim { it <= ' ' },
                                    charatersInLine
                                )
                            }"
                        )
                    }
                    // The newline goes between chunks only, so the result never ends with a line
                    // break.
                    if (index++ < partsCount - 1) {
                        stringBuilder.appendLine()
                    }
                }
                return stringBuilder.toString()
            } else {
                return StringBuilder().append(
                    "   ${
                        padRightSpaces(
                            split[1].trim { it <= ' ' },
                            charatersInLine
                        )
                    }"
                ).toString()
            }
        } else {
            if (part.length > charatersInLine) {
                val stringBuilder = StringBuilder()
                val partsList = getParts(part, charatersInLine)!!
                val partsCount = partsList.size
                var index = 0
                partsList.forEach {
                    if (it.length >= charatersInLine) {
                        stringBuilder.append("   ${it.trim { it <= ' ' }}")
                    } else {
                        stringBuilder.append(
                            "   ${
                                padRightSpaces(
                                    it.trim { it <= ' ' },
                                    charatersInLine
                                )
                            }"
                        )
                    }
                    if (index++ < partsCount - 1) {
                        stringBuilder.appendLine()
                    }
                }
                return stringBuilder.toString()
            } else {
                return StringBuilder().append("   ${padRightSpaces(part.trim { it <= ' ' }, charatersInLine)}")
                    .toString()
            }
        }
    }

    private fun formatAddress(orderDetail: Order): String {
        // The house number is optional; without it the street stands alone.
        var fullAddress = if (Validators.isNullOrEmpty(orderDetail.customer!!.house_no)) {
            orderDetail.customer!!.street.toString().trimIndent()
        } else {
            orderDetail.customer!!.house_no + " " + orderDetail.customer!!.street
        }
        // The postcode is appended only when a city is present, giving "12 High St London N1" but
        // never "12 High St N1".
        if (!Validators.isNullOrEmpty(orderDetail.customer!!.city)) {
            fullAddress += " " + orderDetail.customer!!.city
            if (!Validators.isNullOrEmpty(orderDetail.customer!!.postcode)) fullAddress += " " + orderDetail.customer!!.postcode
        }
        return fullAddress
    }

    fun printReservation(
        tiffintomLogo: Bitmap?,
        title: String?,
        ticket_header: String?,
        headerAlignment: Int,
        reservation: Reservation,
        footerA: String?,
        footerB: String?,
        myPreferences: MyPreferences?
    ) {
        // Any exception stops printing at that point and is only logged; lines already sent stay
        // printed and the paper is not cut.
        try {
            // The logo is optional; a null bitmap skips it.
            tiffintomLogo?.let {
                AidlUtil.getInstance().printBitmap(it)
            }

            AidlUtil.getInstance().printText(
                ticket_header,
                16 * 2,
                true,
                false,
                headerAlignment
            )
            if (!Validators.isNullOrEmpty(title)) {
                AidlUtil.getInstance().printText(title, 20 * 2, true, false, 1)
            }
            AidlUtil.getInstance().printText(
                "-------------------------------------",
                15 * 2,
                false,
                false,
                1
            )

            AidlUtil.getInstance()
                .printText(
                    "Customer Name" + ": " + reservation.customer_name,
                    16 * 2,
                    false,
                    false,
                    0
                )

            if (!Validators.isNullOrEmpty(reservation.telephone)) {
                AidlUtil.getInstance()
                    .printText(
                        "Customer Number  : " + reservation.telephone,
                        16 * 2,
                        false,
                        false,
                        0
                    )
            }

            AidlUtil.getInstance().printText(
                "-------------------------------------",
                15 * 2,
                false,
                false,
                1
            )
            // A 'z' anywhere in the timestamp, in either case, selects the Zulu pattern; otherwise
            // "yyyy-MM-dd HH:mm:ss" is expected. Both branches print the date as dd/MM/yyyy and
            // the time in 12-hour form with AM/PM.
            if (toNonNullString(reservation.reservation_date_time).lowercase()
                    .contains("z")
            ) {
                AidlUtil.getInstance().printText(
                    "Reservation Date" + " : " + CommonFunctions.formatUnknownDateTime(
                        reservation.reservation_date_time,
                        inputPattern = Constants.PHP_DATE_TIME_FORMAT_ZULU,
                        outputPattern = "dd/MM/yyyy"
                    ),
                    16 * 2,
                    false,
                    false,
                    0
                )

                AidlUtil.getInstance().printText(
                    "Reservation Time" + " : " + CommonFunctions.formatUnknownDateTime(
                        reservation.reservation_date_time,
                        inputPattern = Constants.PHP_DATE_TIME_FORMAT_ZULU,
                        outputPattern = "hh:mm a"
                    ),
                    16 * 2,
                    false,
                    false,
                    0
                )
            } else {
                AidlUtil.getInstance().printText(
                    "Reservation Date" + " : " + CommonFunctions.formatUnknownDateTime(
                        reservation.reservation_date_time,
                        inputPattern = "yyyy-MM-dd HH:mm:ss",
                        outputPattern = "dd/MM/yyyy"
                    ),
                    16 * 2,
                    false,
                    false,
                    0
                )

                AidlUtil.getInstance().printText(
                    "Reservation Time" + " : " + CommonFunctions.formatUnknownDateTime(
                        reservation.reservation_date_time,
                        inputPattern = "yyyy-MM-dd HH:mm:ss",
                        outputPattern = "hh:mm a"
                    ),
                    16 * 2,
                    false,
                    false,
                    0
                )
            }

            AidlUtil.getInstance()
                .printText(
                    " Diners" + "     : " + reservation.diners,
                    16 * 2,
                    false,
                    false,
                    0
                )

            // Deposit lines appear only for reservations not made online, and the amount prints
            // even when the type is empty.
            if (!reservation.online_reservation) {
                if (!Validators.isNullOrEmpty(reservation.deposit_type)) {
                    AidlUtil.getInstance()
                        .printText(
                            "Deposit Type" + "     : " + reservation.deposit_type,
                            16 * 2,
                            false,
                            false,
                            0
                        )
                }
                AidlUtil.getInstance()
                    .printText(
                        "Deposit Amount" + "   : " + reservation.deposit_amount,
                        16 * 2,
                        false,
                        false,
                        0
                    )
            }
            AidlUtil.getInstance()
                .printText(
                    "-------------------------------------",
                    15 * 2,
                    false,
                    false,
                    1
                )

            // This section and its divider are printed only when instructions exist, so the ticket
            // has no empty block.
            if (!Validators.isNullOrEmpty(reservation.special_instruction)) {
                AidlUtil.getInstance()
                    .printText(
                        "Special Instructions : " + reservation.special_instruction,
                        16 * 2,
                        false,
                        false,
                        0
                    )

                AidlUtil.getInstance()
                    .printText(
                        "-------------------------------------",
                        15 * 2,
                        false,
                        false,
                        1
                    )
            }

            AidlUtil.getInstance().printText(footerA, 16 * 2, true, false, 1)
            AidlUtil.getInstance().printText(footerB, 16 * 2, true, false, 1)

            // A null myPreferences throws here and the catch below swallows it, so the paper is
            // then not cut.
            setPrint(myPreferences!!, true)
            AidlUtil.getInstance().CutPaper()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
