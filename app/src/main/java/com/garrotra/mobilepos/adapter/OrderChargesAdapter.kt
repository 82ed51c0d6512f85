/*
 * Binds OrderCharges rows straight from the caller's list. The list is kept by reference and there
 * is no update method, so the caller edits the list and notifies the adapter. Each row shows a
 * title and a value, and a tap passes the charge to onClick.
 */
package com.garrotra.mobilepos.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.model.OrderCharges
import com.garrotra.mobilepos.ui.base.MyApp

/**
 * One row per charge line of an order (subtotal, discount, ...): title and amount, the amount
 * already formatted by the caller.
 */
class OrderChargesAdapter(
    private val charges: ArrayList<OrderCharges>,
    private val onClick: (OrderCharges) -> Unit
) : RecyclerView.Adapter<OrderChargesAdapter.ChargeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChargeViewHolder =
        ChargeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_order_charge, parent, false))

    override fun onBindViewHolder(holder: ChargeViewHolder, position: Int) {
        val charge = charges[position]
        holder.tvChargeName.text = charge.title
        // The value is appended as it stands after the currency symbol. Nothing here rounds or
        // formats it.
        holder.tvChargeValue.text = MyApp.currencySymbol + charge.value
        holder.itemView.setOnClickListener { onClick(charge) }
    }

    override fun getItemCount(): Int = charges.size

    class ChargeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvChargeName: TextView = itemView.findViewById(R.id.tvChargeName)
        val tvChargeValue: TextView = itemView.findViewById(R.id.tvChargeValue)
    }
}
