package com.garrotra.mobilepos.model

/** Online orders by state, delivery/collection and dine-in apart. */
data class RestaurantOrderResponse(
    var pending_orders: List<RestaurantOrder>? = null,
    var pending_dinein_orders: List<RestaurantOrder>? = null,
    var accepted_orders: List<RestaurantOrder>? = null,
    var accepted_dinein_orders: List<RestaurantOrder>? = null,
    var completed_orders: List<RestaurantOrder>? = null,
    var completed_dinein_orders: List<RestaurantOrder>? = null
)
