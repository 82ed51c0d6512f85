/*
 * One null-or-empty string check, marked JvmStatic so Java callers reach it as a static method.
 */
package com.garrotra.mobilepos.utils

object Validators {

    /**
     * True for null and for "". The text "null" is not treated as empty here; toNonNullString()
     * handles that case.
     */
    @JvmStatic
    fun isNullOrEmpty(value: String?): Boolean {
        return value == null || value.isEmpty()
    }
}
