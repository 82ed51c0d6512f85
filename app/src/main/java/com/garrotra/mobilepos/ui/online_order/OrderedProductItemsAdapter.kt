/*
 * Shows a list of ordered products in a RecyclerView, one row per product built from the
 * item_products layout, with each row showing only the product's menu name.
 */
package com.garrotra.mobilepos.ui.online_order

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.OrderProductDetail

import java.text.DecimalFormat

/**
 * The list is kept by reference and read directly on each bind and count, so callers that change
 * it must call the adapter's notify methods.
 */
class OrderedProductItemsAdapter(private val orderedItems: ArrayList<OrderProductDetail>) :
    RecyclerView.Adapter<OrderedProductItemsAdapter.ItemViewHolder>() {
    private val df = DecimalFormat("#.##")
    private var showPrice = false

    constructor(orderedItems: ArrayList<OrderProductDetail>, showPrice: Boolean) : this(orderedItems) {
        this.showPrice = showPrice
    }

    /**
     * Inflating against parent with attachToRoot false applies the parent's layout params while
     * leaving RecyclerView to attach the row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
        ItemViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_products,
                parent,
                false
            )
        )

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        val item = orderedItems[position]
        holder.tvName.text = item.menu_name

    }

    override fun getItemCount() = orderedItems.size

    override fun getItemId(position: Int) = 0L

    /**
     * Looks up the row's views once per holder so that binding does not repeat findViewById.
     */
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCount: TextView = itemView.findViewById(R.id.tvCount)
        internal val tvName: TextView = itemView.findViewById(R.id.tvName)
    }
}
