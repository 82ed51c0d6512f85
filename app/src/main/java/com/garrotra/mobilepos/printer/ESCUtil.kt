/*
 * Holds fixed ESC/POS byte sequences that callers write raw to the printer. Each call builds a
 * fresh array, so a caller may change it freely.
 */
package com.garrotra.mobilepos.printer

/**
 * ESC/POS commands sent to the Sunmi print service with sendRAWData.
 */
object ESCUtil {
    private const val ESC: Byte = 0x1B
    private const val GS: Byte = 0x1D

    // ESC E n: bold on (n = 1) or off (n = 0).
    fun boldOn(): ByteArray = byteArrayOf(ESC, 'E'.code.toByte(), 1)

    /**
     * Same command as boldOn with n = 0. Text stays bold until this is sent.
     */
    fun boldOff(): ByteArray = byteArrayOf(ESC, 'E'.code.toByte(), 0)

    // ESC - n: underline one dot wide (n = 1) or off (n = 0).
    fun underlineOn(): ByteArray = byteArrayOf(ESC, '-'.code.toByte(), 1)

    fun underlineOff(): ByteArray = byteArrayOf(ESC, '-'.code.toByte(), 0)

    // GS V m n: feed n dots, then a full cut (m = 66).
    fun cutPaper(): ByteArray = byteArrayOf(GS, 'V'.code.toByte(), 66, 0)

    // ESC p m t1 t2: a pulse on drawer pin 2 (m = 0), on for 25 x 2 ms, off for 250 x 2 ms.
    fun openCashDrawer(): ByteArray = byteArrayOf(ESC, 'p'.code.toByte(), 0, 25, 250.toByte())
}
