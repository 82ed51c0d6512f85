/*
 * Renders each time string as a card, colours the entry matching the current selection and
 * forwards card taps. A tap stores the tapped text as the selection and then calls the listener.
 * The adapter does not refresh itself, so the caller must call notifyDataSetChanged to move the
 * highlight.
 */
package com.garrotra.mobilepos.ui.reservation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.interface_package.RecyclerViewItemClickListener

import java.util.ArrayList

/**
 * timeslots is the caller's list, kept by reference, so edits made there show up on the next
 * notify.
 */
class TimeslotsSelectionAdapter(private val timeslots:ArrayList<String>,
                                private val recyclerItemViewClickListener:RecyclerViewItemClickListener?):RecyclerView.Adapter<TimeslotsSelectionAdapter.TimeslotViewHolder>() {

    private var selectedTimeslot = ""
    /**
     * Only stores the value; nothing redraws until a notify call.
     */
    fun setSelectedTimeslot(timeslot: String) { selectedTimeslot = timeslot }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeslotViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_timeslot, parent, false)
        return TimeslotViewHolder(view)
    }

    override fun onBindViewHolder(holder: TimeslotViewHolder, position: Int) {
        try {
            // Check if the current item is selected
            if (selectedTimeslot.equals(timeslots[position],ignoreCase = true)){
                holder.cvReason.setCardBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.enable_color))
                holder.tvReason.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.white))
            }else{
                // Default background for unselected items
                holder.cvReason.setCardBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.light_grey))
                holder.tvReason.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.text_primary))
            }
            // Handle click events
            holder.cvReason.setOnClickListener {
                selectedTimeslot = timeslots[position]
                recyclerItemViewClickListener?.onItemClick(position,timeslots[position])
            }

            holder.tvReason.text = timeslots[position]
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return timeslots.size
    }

    class TimeslotViewHolder(itemView: View) :  RecyclerView.ViewHolder(itemView) {
        val tvReason: TextView = itemView.findViewById<TextView>(R.id.tvReason)
        val cvReason: MaterialCardView = itemView.findViewById<MaterialCardView>(R.id.cvReason)
    }
}
