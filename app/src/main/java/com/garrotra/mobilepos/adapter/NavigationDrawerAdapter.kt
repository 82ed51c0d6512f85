/*
 * Shows drawer entries from the caller's list. The list is kept by reference and there is no
 * update method, so the caller changes the list and notifies. Each row shows the username as its
 * title and the message below it. A tap passes the row's position and User to the optional
 * listener.
 */
package com.garrotra.mobilepos.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.interface_package.RecyclerViewItemClickListener
import com.garrotra.mobilepos.model.User
import com.garrotra.mobilepos.utils.Validators

/**
 * Drawer entries. Each entry is a User whose username is the title; its message, when set, shows
 * under the title. isHomeDrawer is true for the app drawer and false for the staff screen's
 * settings drawer.
 */
class NavigationDrawerAdapter(
    private val items: ArrayList<User>,
    private val isHomeDrawer: Boolean,
    private val recyclerViewItemClickListener: RecyclerViewItemClickListener?
) : RecyclerView.Adapter<NavigationDrawerAdapter.NavViewHolder>() {

    class NavViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvNavTitle: TextView = itemView.findViewById(R.id.tvNavTitle)
        val tvNavSubTitle: TextView = itemView.findViewById(R.id.tvNavSubTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_nav_drawer, parent, false)
        return NavViewHolder(view)
    }

    override fun onBindViewHolder(holder: NavViewHolder, position: Int) {
        val item = items[position]
        holder.tvNavTitle.text = item.username
        holder.tvNavSubTitle.text = item.message
        // When Validators reports the message empty, the subtitle is removed from the layout
        // rather than left blank, so a title-only row is shorter.
        holder.tvNavSubTitle.visibility = if (Validators.isNullOrEmpty(item.message)) View.GONE else View.VISIBLE
        holder.itemView.setOnClickListener {
            // The position is read at tap time rather than bind time, so it reflects any moves
            // made since the row was bound.
            recyclerViewItemClickListener?.onItemClick(holder.adapterPosition, item)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
