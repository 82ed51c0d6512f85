/*
 * Binds each link's JSONObject to a row, reading every field with optString so that a missing
 * field shows as an empty string instead of throwing. updateLinks swaps in a whole new list and
 * redraws every row; the resend button is the only way back to the owner.
 */
package com.garrotra.mobilepos.ui.payment_module.payment_link

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.ui.base.MyApp
import org.json.JSONObject

/**
 * Rows of sent payment links as the backend lists them: who it went to, the amount and its status,
 * with a resend button that passes the link's id to onResend.
 */
class PaymentLinkAdapter(
    private var links: List<JSONObject>,
    private val onResend: (String) -> Unit
) : RecyclerView.Adapter<PaymentLinkAdapter.ItemViewHolder>() {

    /**
     * The reference is replaced rather than copied, so the caller's list becomes the adapter's
     * data.
     */
    fun updateLinks(links: List<JSONObject>) {
        this.links = links
        notifyDataSetChanged()
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRecipient: TextView = itemView.findViewById(R.id.tvRecipient)
        val tvLinkAmount: TextView = itemView.findViewById(R.id.tvLinkAmount)
        val tvLinkStatus: TextView = itemView.findViewById(R.id.tvLinkStatus)
        val btnResend: TextView = itemView.findViewById(R.id.btnResend)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_payment_link, parent, false))
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val link = links[position]
        val phone = link.optString("phone")
        val email = link.optString("email")
        // Blank values and the literal "null" are dropped, because optString turns a JSON null
        // into "null". When both are present, the phone shows above the e-mail on its own line.
        // Example: phone "0712" with email null shows just "0712".
        holder.tvRecipient.text = listOf(phone, email).filter { it.isNotEmpty() && it != "null" }.joinToString("\n")
        // The amount text is shown exactly as the backend sent it, after the app's currency
        // symbol.
        holder.tvLinkAmount.text = "${MyApp.currencySymbol}${link.optString("amount")}"
        holder.tvLinkStatus.text = link.optString("status")
        // The listener captures this row's link, so a recycled holder gets a new listener on every
        // bind.
        holder.btnResend.setOnClickListener { onResend(link.optString("id")) }
    }

    override fun getItemCount(): Int = links.size
}
