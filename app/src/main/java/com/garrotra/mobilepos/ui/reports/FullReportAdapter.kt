/*
 * Turns a mixed list of report rows into RecyclerView items. ReportTextModel entries are drawn as
 * title/value rows, and any other object gets an empty placeholder view. getItemViewType returns a
 * layout resource id, onCreateViewHolder inflates that same id to choose the holder, and
 * onBindViewHolder fills only the simple-row holders.
 */
package com.garrotra.mobilepos.ui.reports

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.model.ReportTextModel
import com.garrotra.mobilepos.utils.RecyclerviewItemClickListener
import com.garrotra.mobilepos.utils.Validators

class FullReportAdapter(
    var objects: ArrayList<Any>, private val recyclerviewItemClickListener: RecyclerviewItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The layout resource id doubles as the view type, so onCreateViewHolder can inflate viewType
     * directly without a separate mapping.
     */
    override fun getItemViewType(position: Int): Int {
        return if(objects[position] is ReportTextModel){
            R.layout.item_report_simple


        }else{
            R.layout.item_cart_product_empty
        }
    }

    override fun getItemCount(): Int {
        return objects.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            // Only rows typed as item_report_simple are bound; placeholder holders keep their
            // inflated layout untouched.
            if(getItemViewType(position) == R.layout.item_report_simple){
                (holder as ReportSimpleViewHolder).apply {
                    var reportItem = objects[position] as ReportTextModel
                    if(reportItem.isHeader){
                        llMainView.background = ContextCompat.getDrawable(holder.llMainView.context, R.drawable.rounded_filled_12_light_grey1)
                        tvTitle.setTextColor(ContextCompat.getColor(holder.llMainView.context, R.color.white))
                        tvValue.setTextColor(ContextCompat.getColor(holder.llMainView.context, R.color.white))
                    }else{
                        // Holders are recycled, so a former header's rounded background must be
                        // cleared here or it would appear on an ordinary row.
                        llMainView.background = null
                        tvTitle.setTextColor(ContextCompat.getColor(holder.llMainView.context, R.color.white))
                        tvValue.setTextColor(ContextCompat.getColor(holder.llMainView.context, R.color.white))
                    }
                    tvTitle.text = reportItem.title
                    // Payment-section rows always show orderCount. Other rows prefer totalPrice
                    // and fall back to orderCount when Validators reports it null or empty, e.g.
                    // totalPrice "" with orderCount "5" displays "5".
                    if(reportItem.isPaymentSection){
                        tvValue.text = reportItem.orderCount
                    }else{
                        if(!Validators.isNullOrEmpty(reportItem.totalPrice)){
                            tvValue.text = reportItem.totalPrice
                        }else{
                            tvValue.text = reportItem.orderCount
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == R.layout.item_report_simple){
            val v: View = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            ReportSimpleViewHolder(v)


        }else{
            val v: View = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            EmptyViewHolder(v)
        }

    }

    /**
     * Holder for any object that is not a ReportTextModel; nothing is bound to it.
     */
    inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Looks up its three views once at creation, so binding does not repeat findViewById for every
     * row shown.
     */
    inner class ReportSimpleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val tvValue: TextView = itemView.findViewById(R.id.tvValue)
        val llMainView: LinearLayout = itemView.findViewById(R.id.llMainView)
    }
}
