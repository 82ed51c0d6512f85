package com.garrotra.mobilepos.printer

import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.utils.Validators

class ZoneRichPrinter {

    /**
     * Format address from customer address entity
     * Example: "Address : 12, Sample Street, Sample City, Sample State, 00000"
     * Handles multi-line wrapping for long addresses
     */
    private fun formatAddress(orderDetail: Order, widthSize: Int): String {
        // A widthSize of 0 selects a 48-column row; any other value selects 24 columns.
        val paperWidth = if(widthSize == 0) 48 else 24
        val addressLabel = "Address : "
        var address = addressLabel
        var lineCount = 1

        // Throws if the order has no customer. Each empty address part is skipped along with its
        // separator.
        if (!Validators.isNullOrEmpty(orderDetail.customer!!.house_no)) {
            if (("$addressLabel ${orderDetail.customer!!.house_no},").length > paperWidth) {
                // First line is too long, need to wrap
                val spacesNeeded = paperWidth - addressLabel.length
                repeat(spacesNeeded) { address += " " }
                lineCount++
                address = "\n                $address\n                \n                ".trimIndent()
            }
            address += "${orderDetail.customer!!.house_no}, "
        }

        if (!Validators.isNullOrEmpty(orderDetail.customer!!.street)) {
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
                    address = "\n                    $address\n                    \n                    ".trimIndent()
                }
                // Only the last street word gets the comma that separates it from the city.
                if (streets.size == wordIndex) {
                    address += "$street, "
                } else {
                    address += "$street "
                }

            }
        }

        if (!Validators.isNullOrEmpty(orderDetail.customer!!.city)) {
            if ("$address ${orderDetail.customer!!.city}, ".length > (paperWidth * lineCount)) {
                val spacesNeeded = (paperWidth * lineCount) - address.length
                repeat(spacesNeeded) { address += " " }
                lineCount++
                address = "\n                $address\n                \n                ".trimIndent()
            }
            address += "${orderDetail.customer!!.city}, "
        }

        if (!Validators.isNullOrEmpty(orderDetail.customer!!.state)) {
            if ("$address ${orderDetail.customer!!.state}, ".length > (paperWidth * lineCount)) {
                val spacesNeeded = (paperWidth * lineCount) - address.length
                repeat(spacesNeeded) { address += " " }
                lineCount++
                address = "\n                $address\n                \n                ".trimIndent()
            }
            address += "${orderDetail.customer!!.state}, "
        }

        if (!Validators.isNullOrEmpty(orderDetail.customer!!.postcode)) {
            if ("$address ${orderDetail.customer!!.postcode}, ".length > (paperWidth * lineCount)) {
                val spacesNeeded = (paperWidth * lineCount) - address.length
                repeat(spacesNeeded) { address += " " }
                // The postcode is the final part, so lineCount is no longer needed.
                address = "\n                $address\n                \n                ".trimIndent()
            }
            // The postcode ends the address with no trailing comma.
            address += "${orderDetail.customer!!.postcode}"
        }

        return address
    }

}
