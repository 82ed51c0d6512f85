/*
 * Wraps one action and keeps only the time of the last tap it let through.
 */
package com.garrotra.mobilepos.utils

import android.os.SystemClock
import android.view.View

/**
 * Click listener that ignores taps coming within one second of the last accepted tap.
 */
class SafeClickListener(private val onSafeClick: (View) -> Unit) : View.OnClickListener {
    /**
     * null until the first tap, so the first tap always passes.
     */
    private var lastClickTime: Long? = null

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        val last = lastClickTime
        // elapsedRealtime ignores wall-clock changes. Taps at 0 ms and 999 ms give one action, and
        // a tap at 1000 ms gives a second.
        if (last != null && now - last < 1000) return
        lastClickTime = now
        onSafeClick(v)
    }
}
