/*
 * Offers the one navigation action from reservations to the reservation history screen, which
 * takes no arguments.
 */
package com.garrotra.mobilepos.ui.reservation

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garrotra.mobilepos.R

class ReservationDirections private constructor() {
  companion object {
    public fun actionReservationToReservationHistory(): NavDirections =
        ActionOnlyNavDirections(R.id.action_reservation_to_reservationHistory)
  }
}
