/*
 * Each handler gets the tapped view along with the row's adapter position and its order, so one
 * handler can serve every tappable view.
 */
package com.garrotra.mobilepos.ui.online_order

import android.view.View
import com.garrotra.mobilepos.model.RestaurantOrder

/**
 * Tap on a view of an online order row (chip, view link or card, print icon, RTC chip).
 */
interface RecyclerItemViewClickListener {
    fun onItemClick(v: View, position: Int, item: RestaurantOrder)
}
