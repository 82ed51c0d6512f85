/*
 * Callback contract that a dialog invokes when it closes, to pass its result back.
 */
package com.garrotra.mobilepos.interface_package

/**
 * Called when a dialog closes. obj is whatever the dialog hands back (a reason, a time slot, a
 * card reader, ...) or null when nothing was chosen.
 */
interface DialogDismissListener {
    fun onDialogDismiss(obj: Any?)
}
