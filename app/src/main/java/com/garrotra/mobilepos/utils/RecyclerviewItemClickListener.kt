/*
 * A stateless single-method interface; each caller decides what position and obj carry.
 */
package com.garrotra.mobilepos.utils

/**
 * Click callback taking a position (or a result code) and the object concerned. A fun interface,
 * so callers may pass a lambda.
 */
fun interface RecyclerviewItemClickListener {
    fun onItemClick(position: Int, obj: Any?)
}
