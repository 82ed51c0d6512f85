package com.garrotra.mobilepos.utils

import android.widget.EditText

/**
 * Same money formatting as MoneyTextWatcher, under the name the Kotlin screens use.
 */
class MoneyTextWatcher1(editText: EditText) : MoneyTextWatcher(editText)
