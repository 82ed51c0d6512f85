/*
 * Shows each surcharge of an order as one list row with its name and, for positive amounts, a
 * currency-formatted value. Each bind reads the list by position, and the list size sets the row
 * count, so the rows follow whatever the list holds when the RecyclerView asks.
 */
package com.garrotra.mobilepos.ui.online_order.view_order

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.SurChargesModel
import com.garrotra.mobilepos.ui.base.MyApp

class SurChargesAdapter(
    private val activity: Context,
    surCharges: ArrayList<SurChargesModel>
) :
    RecyclerView.Adapter<SurChargesAdapter.SurChargeViewHolder>() {

    /**
     * Holds the same list reference that was passed in, not a copy, so later changes to it appear
     * only once the adapter is notified.
     */
    private val surChargesArrayList: ArrayList<SurChargesModel> = surCharges

    inner class SurChargeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val tvChargeTitle: TextView = itemView.findViewById(R.id.tvChargeTitle)
        val tvChargeValue: TextView = itemView.findViewById(R.id.tvChargeValue)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SurChargeViewHolder {
        // Passing false for attachToRoot applies the parent's layout params but leaves attaching
        // the row to the RecyclerView.
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.sur_charges_item, parent, false)
        return SurChargeViewHolder(v)
    }

    override fun onBindViewHolder(holder: SurChargeViewHolder, position: Int) {
        val model: SurChargesModel = surChargesArrayList[position]
        holder.tvChargeTitle.text = model.surcharge_name
        // The value text is shown only for amounts above zero. Zero or negative amounts clear it,
        // so a recycled row keeps no amount of the surcharge it showed before.
        if (model.surcharge_amount > 0) {
            // The currency symbol sits directly before the formatted amount, with no space between
            // them.
            holder.tvChargeValue.text = String.format(
                "%s%s",
                MyApp.currencySymbol,
                MyApp.df.format(model.surcharge_amount)
            )
        } else {
            holder.tvChargeValue.text = ""
        }
    }

    override fun getItemCount(): Int {
        return surChargesArrayList.size
    }

}
