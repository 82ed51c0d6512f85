/*
 * All three public methods go through show and differ only in duration. makeSnackToast gives a
 * long toast, the same as makeLongToast, not a Snackbar.
 */
package com.garrotra.mobilepos.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Toasts that accept any Context, including the application context, and may be called from any
 * thread: off the main thread the toast is posted to the main looper. A null context shows nothing.
 */
object ToastUtils {

    @JvmStatic
    fun makeToast(context: Context?, message: String?) {
        show(context, message, Toast.LENGTH_SHORT)
    }

    @JvmStatic
    fun makeLongToast(context: Context?, message: String?) {
        show(context, message, Toast.LENGTH_LONG)
    }

    @JvmStatic
    fun makeSnackToast(context: Context?, message: String?) {
        show(context, message, Toast.LENGTH_LONG)
    }

    private fun show(context: Context?, message: String?, duration: Int) {
        if (context == null) return
        // Comparing loopers tells whether this call is on the main thread, where the toast can be
        // shown at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, duration).show()
        } else {
            // A new Handler per call; the context is held until the posted toast runs, after the
            // caller has already returned.
            Handler(Looper.getMainLooper()).post { Toast.makeText(context, message, duration).show() }
        }
    }
}
