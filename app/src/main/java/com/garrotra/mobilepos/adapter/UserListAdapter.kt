/*
 * Binds staff rows. Each row shows the User's username and, in auto sync mode, a logged-in mark
 * and a logout icon. Rows read syncMode at bind time, so the mode must be set before the rows
 * rebind for the marks to match it. Row taps and icon taps pass the position and User to two
 * separate optional listeners.
 */
package com.garrotra.mobilepos.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.interface_package.RecyclerViewItemClickListener
import com.garrotra.mobilepos.model.User

/**
 * Staff list. A row tap goes to onItemClick; the logout icon goes to onLogoutClick. The logged-in
 * marker and the logout icon show only in auto sync mode, for users the till holds as logged in.
 */
class UserListAdapter(
    private var users: ArrayList<User>,
    private var syncMode: String,
    private val onItemClick: RecyclerViewItemClickListener?,
    private val onLogoutClick: RecyclerViewItemClickListener?
) : RecyclerView.Adapter<UserListAdapter.UserViewHolder>() {

    /**
     * Keeps a copy, since the caller refills its own list on another thread.
     */
    fun updateList(list: ArrayList<User>) {
        users = ArrayList(list)
        notifyDataSetChanged()
    }

    /**
     * Does not notify. Rows already on screen keep their old marks until the caller notifies or
     * calls updateList.
     */
    fun setSyncMode(mode: String) {
        syncMode = mode
    }

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvUserName: TextView = itemView.findViewById(R.id.tvUserName)
        val tvLoggedIn: TextView = itemView.findViewById(R.id.tvLoggedIn)
        val ivLogout: ImageView = itemView.findViewById(R.id.ivLogout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_user_list, parent, false)
        return UserViewHolder(view)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user = users[position]
        holder.tvUserName.text = user.username
        // The mode is compared with "auto" ignoring case. In any other mode no user shows as
        // logged in, even when i_loggin is true.
        val loggedIn = syncMode.equals("auto", true) && user.i_loggin
        holder.tvLoggedIn.visibility = if (loggedIn) View.VISIBLE else View.GONE
        holder.ivLogout.visibility = if (loggedIn) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            onItemClick?.onItemClick(holder.adapterPosition, user)
        }
        // The icon has its own listener, so a tap on it goes to onLogoutClick rather than the
        // row's onItemClick.
        holder.ivLogout.setOnClickListener {
            onLogoutClick?.onItemClick(holder.adapterPosition, user)
        }
    }

    override fun getItemCount(): Int {
        return users.size
    }
}
