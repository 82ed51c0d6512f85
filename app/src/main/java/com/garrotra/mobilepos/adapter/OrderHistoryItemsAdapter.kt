/*
 * Binds order lines for the history view from a list that may hold nulls. updateListAndNotify
 * swaps in a copy of a new list, treating null as empty, and rebinds every row. Nothing here
 * reacts to taps.
 */
package com.garrotra.mobilepos.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.OrderItem
import com.garrotra.mobilepos.ui.base.MyApp

/**
 * Read-only item lines of an order: quantity and name, line total, then its addons, ingredients
 * and special instruction on a second line when there are any.
 */
class OrderHistoryItemsAdapter(items: ArrayList<OrderItem?>) :
    RecyclerView.Adapter<OrderHistoryItemsAdapter.ItemViewHolder>() {

    private var items: ArrayList<OrderItem?> = items

    fun updateListAndNotify(list: List<OrderItem?>?) {
        items = ArrayList(list ?: emptyList())
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
        ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_order_history_product, parent, false))

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // A null entry still takes up a row but sets none of its views.
        val item = items[position] ?: return
        holder.tvItemName.text = "${item.quantity} x ${item.product_name ?: ""}"
        // The line total has two decimals in the default locale, after the currency symbol.
        holder.tvItemTotal.text = MyApp.currencySymbol + String.format("%.2f", item.total)
        val details = ArrayList<String>()
        // Detail lines are built in a fixed order. Addons come first, as "+ 2 x Cheese".
        // Ingredients follow, with "- " when marked without and "+ " otherwise. The special
        // instruction comes last, as written.
        item.order_item_addons?.forEach { details.add("+ ${it.quantity} x ${it.addon_name ?: ""}") }
        item.order_item_ingredients?.forEach {
            details.add((if (it.without) "- " else "+ ") + (it.ingredient_name ?: ""))
        }
        if (!item.special_instruction.isNullOrEmpty()) details.add(item.special_instruction!!)
        holder.tvItemDetails.text = details.joinToString("\n")
        // The details are one newline-joined block. When there are none it is hidden entirely, so
        // the row keeps to a single line.
        holder.tvItemDetails.visibility = if (details.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun getItemCount(): Int = items.size

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvItemName: TextView = itemView.findViewById(R.id.tvItemName)
        val tvItemTotal: TextView = itemView.findViewById(R.id.tvItemTotal)
        val tvItemDetails: TextView = itemView.findViewById(R.id.tvItemDetails)
    }
}
