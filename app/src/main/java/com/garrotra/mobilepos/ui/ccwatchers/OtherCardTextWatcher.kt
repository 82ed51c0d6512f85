/*
 * Rewrites the field's whole text in afterTextChanged and then puts the cursor at the end. A flag
 * guards against the nested callback that the rewrite itself causes. The two other TextWatcher
 * callbacks do nothing.
 */
package com.garrotra.mobilepos.ui.ccwatchers

import android.text.Editable
import android.text.TextWatcher
import android.view.View

/**
 * Formats a 16-digit card number (cards other than Amex) as four groups of four digits with single
 * spaces, "4242 4242 4242 4242". Other characters and digits past the sixteenth are dropped. When the
 * number is complete, focus moves to nextView if one is given.
 */
class OtherCardTextWatcher(
    private val editText: CreditCardEditText?,
    private val nextView: View?
) : TextWatcher {

    /**
     * True only while this watcher replaces the text, so the nested afterTextChanged returns at
     * once.
     */
    private var formatting = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        if (s == null || formatting) return
        // Example: "4242-42424" becomes "4242 4242 4"; with seventeen digits, only the first
        // sixteen are kept.
        val formatted = s.filter { it.isDigit() }.take(16).chunked(4).joinToString(" ")
        if (formatted != s.toString()) {
            formatting = true
            s.replace(0, s.length, formatted)
            formatting = false
            // The cursor goes to the end after every rewrite, even when the edit was made in the
            // middle.
            editText?.setSelection(s.length)
        }
        // 19 is sixteen digits plus three spaces; the focus request repeats on every later change
        // while the number stays complete.
        if (formatted.length == 19) nextView?.requestFocus()
    }
}
