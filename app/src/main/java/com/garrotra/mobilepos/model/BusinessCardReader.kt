package com.garrotra.mobilepos.model

/** A card reader of the business ("internet", "stripebluetooth", "posbluetooth", "TAPTOPAY"). */
data class BusinessCardReader(
    var id: String? = null,
    var name: String? = null,
    var connectivity: String? = null,
    var serial_number: String? = null,
    var s_location_id: String? = null,
    var s_terminal_id: String? = null
)
