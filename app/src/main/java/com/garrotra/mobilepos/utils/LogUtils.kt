/*
 * Two overloads of e, both at error level: one logs under the fixed TAG, the other under the
 * caller's tag.
 */
package com.garrotra.mobilepos.utils

import android.util.Log

/**
 * Error-level logging under one tag. Objects are logged through toString(), so null logs as
 * "null".
 */
object LogUtils {
    private const val TAG = "MobilePOS"

    fun e(message: Any?) {
        Log.e(TAG, message.toString())
    }

    fun e(tag: String?, message: String?) {
        Log.e(tag, message.toString())
    }
}
