package com.garrotra.mobilepos.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A payment method ("1" cash, "2" manual card, "3" cheque, "9" card reader, "10" MOTO, ...). */
@Entity
data class PaymentMethod(
    @PrimaryKey
    var id: String = "",
    var name: String? = null,
    var disabled: Boolean = false
)
