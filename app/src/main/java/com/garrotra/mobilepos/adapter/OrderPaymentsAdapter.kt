/*
 * Binds payment rows from a list that may hold nulls. updateListAndNotify replaces the list with a
 * copy, counting null as empty, and rebinds every row. Each row shows the payment method name and
 * the amount, and rows take no taps.
 */
package com.garrotra.mobilepos.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.OrderPayment
import com.garrotra.mobilepos.ui.base.MyApp

/**
 * Payments taken on an order: method name and amount. isHistory marks the read-only use of the
 * order history detail.
 */
class OrderPaymentsAdapter(payments: ArrayList<OrderPayment?>, private val isHistory: Boolean) :
    RecyclerView.Adapter<OrderPaymentsAdapter.PaymentViewHolder>() {

    private var payments: ArrayList<OrderPayment?> = payments

    fun updateListAndNotify(list: List<OrderPayment?>?) {
        // A copy, so later edits to the list that was passed in do not change the rows.
        payments = ArrayList(list ?: emptyList())
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentViewHolder =
        PaymentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_order_payment, parent, false))

    override fun onBindViewHolder(holder: PaymentViewHolder, position: Int) {
        // A null payment still takes up a row but sets nothing on it.
        val payment = payments[position] ?: return
        holder.tvPaymentName.text = payment.payment_method_name
        // The amount has two decimals in the default locale after the currency symbol, so 7.5
        // becomes 7.50.
        holder.tvPaymentAmount.text = MyApp.currencySymbol + String.format("%.2f", payment.amount)
    }

    override fun getItemCount(): Int = payments.size

    class PaymentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPaymentName: TextView = itemView.findViewById(R.id.tvPaymentName)
        val tvPaymentAmount: TextView = itemView.findViewById(R.id.tvPaymentAmount)
    }
}
