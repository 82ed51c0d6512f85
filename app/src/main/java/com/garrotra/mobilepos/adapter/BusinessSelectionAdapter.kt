/*
 * Shows one row per Business with a radio button that is checked when the row's id matches the
 * stored choice. The choice is set from outside through setSelectedBusinessId or by tapping a row.
 * Either way every row rebinds, so the radio states agree with the choice. A tap also reports the
 * row to the optional listener.
 */
package com.garrotra.mobilepos.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.interface_package.RecyclerViewItemClickListener
import com.garrotra.mobilepos.model.Business

/**
 * Business list of the selection screen. It keeps the caller's list by reference, so the caller
 * fills it and notifies. The chosen row is matched by Business.id, so an id set before the list
 * arrives checks its row once it is shown.
 */
class BusinessSelectionAdapter(
    private val businesses: ArrayList<Business>,
    private val recyclerViewItemClickListener: RecyclerViewItemClickListener?
) : RecyclerView.Adapter<BusinessSelectionAdapter.BusinessViewHolder>() {

    /**
     * Null until it is set or a row is tapped, so no row is checked at first.
     */
    private var selectedBusinessId: String? = null

    fun setSelectedBusinessId(businessId: String) {
        selectedBusinessId = businessId
        // A full rebind is needed because the row that was checked before must be unchecked as
        // well.
        notifyDataSetChanged()
    }

    class BusinessViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvBusinessName: TextView = itemView.findViewById(R.id.tvBusinessName)
        val rbBusiness: RadioButton = itemView.findViewById(R.id.rbBusiness)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BusinessViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_business_selection, parent, false)
        return BusinessViewHolder(view)
    }

    override fun onBindViewHolder(holder: BusinessViewHolder, position: Int) {
        val business = businesses[position]
        holder.tvBusinessName.text = business.name
        // Ids are compared ignoring case, so a stored "b1" checks the row whose id is "B1". With
        // no id chosen, nothing is checked.
        holder.rbBusiness.isChecked = selectedBusinessId != null && selectedBusinessId.equals(business.id, true)
        holder.itemView.setOnClickListener {
            // The choice changes before the rebind, so the tapped row binds as checked and the old
            // one as unchecked. The listener then gets the row's position and its Business.
            selectedBusinessId = business.id
            notifyDataSetChanged()
            recyclerViewItemClickListener?.onItemClick(holder.adapterPosition, business)
        }
    }

    override fun getItemCount(): Int {
        return businesses.size
    }
}
