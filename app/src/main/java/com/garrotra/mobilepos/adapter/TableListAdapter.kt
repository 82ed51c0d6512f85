/*
 * Binds a grid of Table cells from the caller's list. The list is used by reference until
 * updateList or submitList swaps in a copy. A tap runs onTableSelected and then rebinds that cell,
 * so changes the callback makes to the Table, such as its locked flag, show at once.
 */
package com.garrotra.mobilepos.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.Table

/**
 * One cell per table: number, status and a lock mark. Used by the tables screen and by the table
 * selection dialog. When clickable is false (status view), only locked tables react to a tap,
 * since unlocking is all a tap does there.
 */
class TableListAdapter(
    tableList: MutableList<Table>,
    private val clickable: Boolean,
    private val onTableSelected: (Table) -> Unit
) : RecyclerView.Adapter<TableListAdapter.TableViewHolder>() {

    private var tables: MutableList<Table> = tableList

    fun updateList(list: List<Table>) {
        tables = ArrayList(list)
        notifyDataSetChanged()
    }

    /**
     * Same as updateList. Both names replace the rows with a copy of the list.
     */
    fun submitList(list: List<Table>) = updateList(list)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableViewHolder =
        TableViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_table, parent, false))

    override fun onBindViewHolder(holder: TableViewHolder, position: Int) {
        val table = tables[position]
        holder.tvTableNumber.text = table.number
        holder.tvTableStatus.text = table.status
        // The lock mark is removed from the layout when the table is not locked.
        holder.tvTableLocked.visibility = if (table.locked) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            // With clickable false, taps on unlocked tables are ignored, so nothing is reported
            // and nothing rebinds.
            if (clickable || table.locked) {
                onTableSelected(table)
                notifyItemChanged(holder.adapterPosition)
            }
        }
    }

    override fun getItemCount(): Int = tables.size

    class TableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTableNumber: TextView = itemView.findViewById(R.id.tvTableNumber)
        val tvTableStatus: TextView = itemView.findViewById(R.id.tvTableStatus)
        val tvTableLocked: TextView = itemView.findViewById(R.id.tvTableLocked)
    }
}
