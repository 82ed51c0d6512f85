package com.garrotra.mobilepos.ui.reservation

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Scroll listener of the reservation list, given its layout manager and the screen.
 */
class ReservationScrollListener(
    private val manager: LinearLayoutManager,
    private val fragment: Reservation
) : RecyclerView.OnScrollListener()
