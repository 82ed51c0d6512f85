/*
 * Feeds a RecyclerView from one mixed list. getItemViewType returns a layout id,
 * onCreateViewHolder inflates that id directly and picks the holder from it, and onBindViewHolder
 * casts the item to match the holder it was given. notifyBookingList replaces the whole list and
 * redraws every row.
 */
package com.garrotra.mobilepos.ui.reservation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.DateHeader
import com.garrotra.mobilepos.data.model.OnlineReservation
import com.garrotra.mobilepos.data.model.Reservation

/**
 * Reservation list: date header rows followed by their bookings, online (OnlineReservation) or
 * in-house (Reservation). The rows are a copy of the list given, so the caller's list is never
 * changed. A tap on a booking hands it to onClick.
 */
class StickyReservationHeaderAdapter(
    items: ArrayList<Any>,
    private val onClick: (Any) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A private copy; after construction only notifyBookingList changes it.
     */
    private val items = ArrayList<Any>(items)

    fun notifyBookingList(list: List<Any>) {
        items.clear()
        items.addAll(list)
        // Redraws all rows at once, with no per-item change animations.
        notifyDataSetChanged()
    }

    /**
     * The layout id doubles as the view type, so onCreateViewHolder needs no lookup table.
     * Anything that is not a DateHeader is treated as a booking row.
     */
    override fun getItemViewType(position: Int): Int =
        if (items[position] is DateHeader) R.layout.item_reservation_date_header else R.layout.item_reservation

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return if (viewType == R.layout.item_reservation_date_header) HeaderViewHolder(view) else BookingViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is HeaderViewHolder) {
            // A HeaderViewHolder only comes from a DateHeader position, so this cast matches the
            // view type.
            holder.tvDateHeader.text = (item as DateHeader).date
            return
        }
        // Every non-header item reaches this cast. An item of neither booking type binds no text,
        // so the holder keeps the text of its last bind.
        holder as BookingViewHolder
        when (item) {
            is OnlineReservation -> {
                holder.tvBookingName.text = item.customer_name
                holder.tvBookingTime.text = item.booking_time
                // A null guest_count shows as "Guests: ".
                holder.tvBookingGuests.text = "Guests: ${item.guest_count ?: ""}"
                holder.tvBookingStatus.text = item.status
            }
            is Reservation -> {
                holder.tvBookingName.text = item.customer_name
                // Keeps what follows the first space, so a "yyyy-MM-dd HH:mm" value shows only the
                // HH:mm part. A value with no space is shown whole.
                holder.tvBookingTime.text = item.reservation_date_time?.substringAfter(" ")
                holder.tvBookingGuests.text = "Guests: ${item.diners}"
                holder.tvBookingStatus.text = item.reservation_status
            }
        }
        // Set on every bind, so a recycled holder always reports the item it now shows.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDateHeader: TextView = itemView.findViewById(R.id.tvDateHeader)
    }

    class BookingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvBookingName: TextView = itemView.findViewById(R.id.tvBookingName)
        val tvBookingTime: TextView = itemView.findViewById(R.id.tvBookingTime)
        val tvBookingGuests: TextView = itemView.findViewById(R.id.tvBookingGuests)
        val tvBookingStatus: TextView = itemView.findViewById(R.id.tvBookingStatus)
    }
}
