/*
 * Lists the splits of a bill and tracks one highlighted row by its position. The amounts come from
 * splitTotal and splitDue at the bottom of the file, which work on the split fields alone. select
 * stores the position and redraws the rows, and a tap hands the row's current position and split
 * to the caller's listener.
 */
package com.garrotra.mobilepos.ui.new_order

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.OrderSplit
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.RecyclerviewItemClickListener

/**
 * The splits of the bill on NewOrder (rvGuest): name, amount and what is still due on each. The
 * selected split is highlighted; -1 highlights none. A tap reports (position, split).
 */
class SplitGroupAdapter(
    private val splits: List<OrderSplit>,
    private val onSplitClick: RecyclerviewItemClickListener
) : RecyclerView.Adapter<SplitGroupAdapter.SplitViewHolder>() {

    /**
     * This is a position in splits, not a split id, so it points at a different split if the list
     * given to the adapter is reordered.
     */
    var selectedPosition = -1

    /**
     * This does not call notifyDataSetChanged, so the highlight moves only when the rows are next
     * bound.
     */
    fun changeSelectedSplitTo0() {
        selectedPosition = 0
    }

    /**
     * Every row is rebound so that both the old and the new highlight are redrawn.
     */
    fun select(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    class SplitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvSplitName: TextView = itemView.findViewById(R.id.tvSplitName)
        val tvSplitAmount: TextView = itemView.findViewById(R.id.tvSplitAmount)
        val tvSplitStatus: TextView = itemView.findViewById(R.id.tvSplitStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SplitViewHolder =
        SplitViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_split_group, parent, false))

    override fun getItemCount(): Int = splits.size

    override fun onBindViewHolder(holder: SplitViewHolder, position: Int) {
        val split = splits[position]
        val due = splitDue(split)
        holder.tvSplitName.text = split.group_name
        holder.tvSplitAmount.text = "${MyApp.currencySymbol}${MyApp.df.format(splitTotal(split))}"
        // Anything at or below 0.009 counts as settled, so a rounding remainder of 0.005 shows
        // "Paid", while a due of 1.25 shows "Due" and the currency symbol followed by 1.25.
        holder.tvSplitStatus.text = if (due > 0.009f) "Due ${MyApp.currencySymbol}${MyApp.df.format(due)}" else "Paid"
        val context = holder.itemView.context
        // The tint is set on every bind because holders are recycled; otherwise a reused row could
        // keep the grey of a row that was selected before.
        holder.itemView.backgroundTintList = ContextCompat.getColorStateList(
            context, if (position == selectedPosition) R.color.light_grey else R.color.white
        )
        holder.itemView.setOnClickListener {
            // The position is read at tap time rather than from the bound position, so a row that
            // has moved reports where it is now. While the row is being removed it is NO_POSITION
            // and the tap is ignored.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onSplitClick.onItemClick(pos, splits[pos])
        }
    }
}

/** What the split comes to: its total less discount, plus service charge and gratuity. */
internal fun splitTotal(split: OrderSplit): Float = split.total - split.discount + split.service_charge + split.gratuity

/**
 * With a total of 20, a discount of 2, a service charge of 1 and gratuity of 0, the split comes to
 * 19; after 15 is paid, 4 is due.
 */
internal fun splitDue(split: OrderSplit): Float = MyApp.ourInstance.roundTo(splitTotal(split) - split.paid_amount)
