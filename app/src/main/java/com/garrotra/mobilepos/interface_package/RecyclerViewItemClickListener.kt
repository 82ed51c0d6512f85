/*
 * Callback a list adapter calls when one of its rows is tapped.
 */
package com.garrotra.mobilepos.interface_package

/**
 * Row tap on a list: the row's position and the item shown there.
 */
interface RecyclerViewItemClickListener {
    fun onItemClick(position: Int, data: Any?)
}
