/*
 * Lists floors and keeps one row highlighted through its TextView's selected state.
 * selectedPosition starts at 0 and goes back to 0 on every updateList, so the first floor is
 * highlighted before any tap.
 */
package com.garrotra.mobilepos.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.Floor

/**
 * One row per floor. A tap marks the floor as selected and hands it to onClick.
 */
class FloorListAdapter(
    private var floors: ArrayList<Floor>,
    private val onClick: (Floor) -> Unit
) : RecyclerView.Adapter<FloorListAdapter.FloorViewHolder>() {

    private var selectedPosition = 0

    fun updateList(list: List<Floor>?) {
        // Takes a copy, so later changes to the caller's list do not reach the rows. A null list
        // gives an empty one.
        floors = ArrayList(list ?: emptyList())
        selectedPosition = 0
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FloorViewHolder =
        FloorViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_floor, parent, false))

    override fun onBindViewHolder(holder: FloorViewHolder, position: Int) {
        val floor = floors[position]
        holder.tvFloorName.text = floor.name
        holder.tvFloorName.isSelected = position == selectedPosition
        holder.itemView.setOnClickListener {
            // The full refresh rebinds both the old and the new highlighted row. onClick gets the
            // floor captured when the row was bound.
            selectedPosition = holder.adapterPosition
            notifyDataSetChanged()
            onClick(floor)
        }
    }

    override fun getItemCount(): Int = floors.size

    class FloorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvFloorName: TextView = itemView.findViewById(R.id.tvFloorName)
    }
}
