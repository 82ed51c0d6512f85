package com.garrotra.mobilepos.ui.order_history

/**
 * Shows the lists the last database load grouped: dine in, delivery, collection and waiting.
 * isHistory tells which tab the load was for.
 */
internal fun OrderHistory.refreshAdapters(isHistory: Boolean) {
    tablesAdapter.updateList(tables)
    deliveryAdapter.updateList(deliveries)
    takeawayAdapter.updateList(takeaways)
}

/**
 * After a pushed order was deleted locally: stops the spinner and reloads the active tab.
 */
internal fun refreshOrdersAfterDelete(fragment: OrderHistory) {
    if (!fragment.isAdded) return
    fragment.viewDataBinding?.swipeRefreshLayout?.isRefreshing = false
    fragment.getLatestOrdersFromDatabase(fragment.viewDataBinding!!.viewOrderHistory.isEnabled)
}
