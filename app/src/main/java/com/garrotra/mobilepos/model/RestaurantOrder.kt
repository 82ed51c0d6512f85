package com.garrotra.mobilepos.model

import com.garrotra.mobilepos.data.model.OrderDetail

/** An online order in a list, whole as the server sends it. An empty order_type means dine-in. */
typealias RestaurantOrder = OrderDetail
