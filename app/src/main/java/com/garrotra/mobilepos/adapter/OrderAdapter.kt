/*
 * Binds Order rows for a list screen. The caller's list is used by reference until the first
 * updateList. After that the adapter holds its own copy, and later changes to the caller's list no
 * longer show. Each row reports its Order to onClick when tapped.
 */
package com.garrotra.mobilepos.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.DINE_IN

/**
 * One row per local order: number, table or customer, type and status, total. A tap hands the
 * order to onClick. updateList replaces the rows with a copy of the given list.
 */
class OrderAdapter(
    private val activity: Activity,
    orders: ArrayList<Order>,
    private val onClick: (Order) -> Unit
) : RecyclerView.Adapter<OrderAdapter.OrderViewHolder>() {

    private var orders: List<Order> = orders

    fun updateList(list: List<Order>) {
        orders = ArrayList(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder =
        OrderViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_order, parent, false))

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val order = orders[position]
        holder.tvOrderNumber.text = "#" + (order.display_order_id ?: "")
        // Dine-in orders, found by comparing order_type_id with DINE_IN, are titled by table, so
        // table_number 5 gives "Table 5". All other types show the customer name, or nothing when
        // it is null.
        holder.tvOrderTitle.text = if (order.order_type_id == DINE_IN) {
            "Table " + (order.table_number ?: "")
        } else {
            order.customer_name ?: ""
        }
        // Null parts become empty strings, so a missing status still leaves the " - " separator.
        holder.tvOrderType.text = "${order.order_type ?: ""} - ${order.order_status ?: ""}"
        // The total has two decimals in the default locale after the currency symbol, so 12.5
        // shows as 12.50.
        holder.tvOrderTotal.text = MyApp.currencySymbol + String.format("%.2f", order.total)
        holder.itemView.setOnClickListener { onClick(order) }
    }

    override fun getItemCount(): Int = orders.size

    class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvOrderNumber: TextView = itemView.findViewById(R.id.tvOrderNumber)
        val tvOrderTitle: TextView = itemView.findViewById(R.id.tvOrderTitle)
        val tvOrderType: TextView = itemView.findViewById(R.id.tvOrderType)
        val tvOrderTotal: TextView = itemView.findViewById(R.id.tvOrderTotal)
    }
}
