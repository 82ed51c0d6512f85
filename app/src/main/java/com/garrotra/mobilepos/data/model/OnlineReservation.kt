package com.garrotra.mobilepos.data.model

/** A booking made online, as the server sends it. */
data class OnlineReservation(
    var id: String? = null,
    var status: String? = null,
    var customer_name: String? = null,
    var booking_phone: String? = null,
    var booking_email: String? = null,
    var booking_date: String? = null,
    var booking_time: String? = null,
    var guest_count: String? = null,
    var booking_instruction: String? = null,
    var cancel_reason: String? = null
)
