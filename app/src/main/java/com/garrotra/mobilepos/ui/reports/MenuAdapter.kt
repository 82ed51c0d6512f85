/*
 * Shows a fixed list of ExclusionModel entries by name. The adapter never changes the list, so any
 * change the owner makes needs a notify call before it appears.
 */
package com.garrotra.mobilepos.ui.reports

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.ExclusionModel

/**
 * The report menu: one row per entry, showing its name. A tap hands the position and the entry
 * to onClick.
 */
class MenuAdapter(
    private val items: ArrayList<ExclusionModel>,
    private val onClick: (Int, Any) -> Unit
) : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder =
        MenuViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_menu, parent, false))

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        val item = items[position]
        holder.tvMenuName.text = item.name
        // adapterPosition is read at tap time rather than at bind time, so a row that has moved
        // reports where it is now; it is -1 while the row is being removed.
        holder.itemView.setOnClickListener { onClick(holder.adapterPosition, item) }
    }

    override fun getItemCount(): Int = items.size

    class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvMenuName: TextView = itemView.findViewById(R.id.tvMenuName)
    }
}
