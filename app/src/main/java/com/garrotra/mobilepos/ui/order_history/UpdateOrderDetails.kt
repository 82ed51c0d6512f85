/*
 * Copies fetched items, payments and customer onto an order and pushes the same item and payment
 * lists to their adapters, so the shown details match the order.
 */
package com.garrotra.mobilepos.ui.order_history

import com.garrotra.mobilepos.adapter.OrderHistoryItemsAdapter
import com.garrotra.mobilepos.adapter.OrderPaymentsAdapter
import com.garrotra.mobilepos.data.model.Customer
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.OrderItem
import com.garrotra.mobilepos.data.model.OrderPayment

internal fun updateOrderDetails(
    tempOrder: Order,
    orderItem: java.util.ArrayList<OrderItem>?,
    orderPayment: java.util.ArrayList<OrderPayment>?,
    customer: Customer?,
    orderPaymentsAdapter: OrderPaymentsAdapter,
    orderItemsAdapter: OrderHistoryItemsAdapter
) {
    // A null argument replaces the order's existing value rather than keeping it.
    tempOrder.order_items = orderItem
    tempOrder.order_payments = orderPayment
    tempOrder.customer = customer
    orderPaymentsAdapter.updateListAndNotify(orderPayment)
    orderItemsAdapter.updateListAndNotify(orderItem)
}
