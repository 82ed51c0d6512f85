// Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.TerminalApplicationDelegate: the
// Application hook the app calls from Application.onCreate and before Terminal.initTerminal.
package com.stripe.stripeterminal

import android.app.Application

object TerminalApplicationDelegate {
    @Volatile
    internal var application: Application? = null

    @JvmStatic
    fun onCreate(application: Application) {
        this.application = application
    }
}
