/*
 * Binds each entry of a shared list of Any to an item_sales_report row. A tap passes the listener
 * the row's position and its SalesReport.
 */
package com.garrotra.mobilepos.ui.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.SalesReport
import com.garrotra.mobilepos.utils.RecyclerviewItemClickListener

/**
 * Rows of the product and category sales reports: name, count and total of each SalesReport. The
 * list is the screen's own, kept by reference; the screen refills it and notifies.
 */
class SalesReportAdapter(
    private val reports: ArrayList<Any>,
    private val listener: RecyclerviewItemClickListener
) : RecyclerView.Adapter<SalesReportAdapter.ReportViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder =
        ReportViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sales_report, parent, false))

    override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
        // Entries that are not SalesReport are skipped, leaving the row's views as they were last
        // bound.
        val report = reports[position] as? SalesReport ?: return
        // The category name is shown when the product name is null or empty, so the same row
        // serves both report kinds.
        holder.tvReportName.text =
            if (report.product_name.isNullOrEmpty()) report.category_name else report.product_name
        holder.tvReportCount.text = "${report.count}"
        holder.tvReportTotal.text = "${report.total}"
        // adapterPosition is read when the tap happens, so it follows later list changes; it is -1
        // (NO_POSITION) while the row is being removed.
        holder.itemView.setOnClickListener { listener.onItemClick(holder.adapterPosition, report) }
    }

    /**
     * The size is read live, so after the screen refills the shared list it must notify for the
     * rows to change.
     */
    override fun getItemCount(): Int = reports.size

    class ReportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvReportName: TextView = itemView.findViewById(R.id.tvReportName)
        val tvReportCount: TextView = itemView.findViewById(R.id.tvReportCount)
        val tvReportTotal: TextView = itemView.findViewById(R.id.tvReportTotal)
    }
}
