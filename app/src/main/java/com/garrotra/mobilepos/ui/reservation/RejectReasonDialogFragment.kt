/*
 * The reason list is built from the arguments each time the dialog is created. The listener has to
 * be set before a reason is picked, or the pick is lost.
 */
package com.garrotra.mobilepos.ui.reservation

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.garrotra.mobilepos.interface_package.DialogDismissListener

/**
 * Lists the reasons given in the "reasons" argument (comma-separated). Picking one hands it to the
 * dismiss listener and closes the dialog; Cancel closes it without a reason.
 */
class RejectReasonDialogFragment : DialogFragment() {
    private var dialogDismissListener: DialogDismissListener? = null

    fun setDialogDismissListener(dialogDismissListener: DialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Blank pieces are dropped but the rest are not trimmed. Example: "Full,,Closed" lists
        // Full and Closed, while "Full, Closed" lists "Full" and " Closed".
        val reasons = arguments?.getString("reasons").orEmpty().split(",")
            .filter { it.isNotBlank() }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle("Select reason")
            .setItems(reasons) { _, which ->
                dialogDismissListener?.onDialogDismiss(reasons[which])
            }
            .setNegativeButton("Cancel", null)
            .create()
    }
}
