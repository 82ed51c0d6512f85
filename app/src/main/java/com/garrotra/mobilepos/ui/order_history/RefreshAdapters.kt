/*
 * Extension helpers on the order history fragment that decide, after a database load, whether to
 * show the result or load again. Both take the active tab from whether viewOrderHistory is
 * enabled.
 */
package com.garrotra.mobilepos.ui.order_history

/**
 * Shows the lists the last database load grouped: dine in, delivery, collection and waiting.
 * isHistory tells which tab the load was for. A load for a tab that is no longer the active one does
 * not reach the lists: the active tab is loaded again, so that it ends up showing its own orders,
 * with whatever the other load merged, whichever load finishes last.
 */
internal fun OrderHistory.refreshAdapters(isHistory: Boolean) {
    // An enabled viewOrderHistory is read as the history tab being the one on screen.
    val showsHistory = viewDataBinding!!.viewOrderHistory.isEnabled
    if (isHistory != showsHistory) {
        getLatestOrdersFromDatabase(showsHistory)
        return
    }
    tablesAdapter.updateList(tables)
    deliveryAdapter.updateList(deliveries)
    takeawayAdapter.updateList(takeaways)
}

/**
 * After a pushed order was deleted locally: stops the spinner and reloads the active tab.
 */
internal fun refreshOrdersAfterDelete(fragment: OrderHistory) {
    // Returns early once the fragment is detached, before the binding is dereferenced with !!
    // below.
    if (!fragment.isAdded) return
    fragment.viewDataBinding?.swipeRefreshLayout?.isRefreshing = false
    fragment.getLatestOrdersFromDatabase(fragment.viewDataBinding!!.viewOrderHistory.isEnabled)
}
