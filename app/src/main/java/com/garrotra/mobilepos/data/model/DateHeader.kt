package com.garrotra.mobilepos.data.model

/** A date heading in a list of bookings. */
data class DateHeader(val date: String)
