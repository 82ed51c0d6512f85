/*
 * Builds a plain AlertDialog from its argument bundle each time the dialog is created, so a
 * recreated dialog rebuilds the same texts. Empty texts are left out, both the message parts and
 * the buttons.
 */
package com.garrotra.mobilepos.ui.new_order

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.garrotra.mobilepos.utils.toNonNullString

/**
 * Tells the user that some items have not been sent to the kitchen. Built by
 * MyApp.getInstanceItemNotSentInKitchenDialog with the arguments title, info, item_detail_text,
 * positive_button and negative_button; a button with no text is left out. Both buttons close it.
 */
class ItemNotSendInKitchen : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without arguments, every text is empty: there is no title, message or button.
        val args = arguments ?: Bundle()
        // Example: info "A" and item_detail_text "B" give "A\n\nB"; if either is empty, the other
        // is shown alone.
        val message = listOf(args.getString("info").toNonNullString(), args.getString("item_detail_text").toNonNullString())
            .filter { it != "" }.joinToString("\n\n")
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(args.getString("title").toNonNullString())
            .setMessage(message)
        // Each button only dismisses the dialog; no result is passed back.
        args.getString("positive_button").toNonNullString().let { if (it != "") builder.setPositiveButton(it) { _, _ -> dismiss() } }
        args.getString("negative_button").toNonNullString().let { if (it != "") builder.setNegativeButton(it) { _, _ -> dismiss() } }
        return builder.create()
    }
}
