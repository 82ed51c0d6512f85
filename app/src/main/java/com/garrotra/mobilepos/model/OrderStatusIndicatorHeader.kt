package com.garrotra.mobilepos.model

/** A heading between the sections of the online order list. */
data class OrderStatusIndicatorHeader(var title: String?)
