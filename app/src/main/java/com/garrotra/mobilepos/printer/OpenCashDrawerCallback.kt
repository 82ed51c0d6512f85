/*
 * Implements the printer service ICallback with empty handlers, so every result, string, exception
 * and print code reported is ignored, and asBinder returns null.
 */
package com.garrotra.mobilepos.printer

import android.os.IBinder
import woyou.aidlservice.jiuiv5.ICallback

class OpenCashDrawerCallback internal constructor() : ICallback {
    override fun onRunResult(isSuccess: Boolean) {

    }

    override fun onReturnString(result: String) {

    }

    override fun onRaiseException(code: Int, msg: String) {

    }

    override fun onPrintResult(code: Int, msg: String) {

    }

    override fun asBinder(): IBinder? {
        return null
    }
}
