/*
 * All the work happens in afterTextChanged. It rebuilds the whole text from its digits and, when
 * the result differs, writes it back with the watcher detached.
 */
package com.garrotra.mobilepos.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Keeps an amount field formatted as money: the digits typed are read as pence and shown with
 * thousands separators and two decimals, so typing 1 2 5 0 0 0 shows "1,250.00". Callers remove
 * the commas before parsing the text.
 */
open class MoneyTextWatcher(private val editText: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable?) {
        // Every non-digit, including the commas and dot this watcher wrote, is dropped, so each
        // edit re-reads all digits as pence. Deleting the last character of "12.50" leaves 125,
        // which shows as "1.25".
        val digits = editable.toString().filter { it.isDigit() }
        val pence = if (digits.isEmpty()) BigDecimal.ZERO else BigDecimal(digits)
        val formatted = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US))
            .format(pence.movePointLeft(2))
        // Leaves text that is already formatted untouched, avoiding a needless setText.
        if (formatted == editable.toString()) return
        // Detached because setText would otherwise call afterTextChanged again from inside itself.
        editText.removeTextChangedListener(this)
        editText.setText(formatted)
        // The cursor goes to the end, since the length may have changed.
        editText.setSelection(editText.text.length)
        editText.addTextChangedListener(this)
    }
}
