package com.garrotra.mobilepos.data.model

/** An order status. */
class OrderStatuses
