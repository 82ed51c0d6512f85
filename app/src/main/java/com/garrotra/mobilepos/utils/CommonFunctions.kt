/*
 * Stateless helpers called directly on the object. Every date helper builds a new SimpleDateFormat
 * per call, so no formatter is shared between threads. The parsers differ on bad input:
 * formatUnknownDateTime returns the input, convertToDate returns the current time and
 * convertStringDateToDate throws. The two pre-order checks share isFutureDay, which compares
 * yyyy-MM-dd text rather than parsed dates.
 */
package com.garrotra.mobilepos.utils

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Date, dialog, keyboard and printing helpers shared by the screens. Patterns are
 * SimpleDateFormat patterns in the device's default locale and time zone.
 */
object CommonFunctions {

    /**
     * Re-formats date from inputPattern to outputPattern. A null date gives "", and a date that
     * does not parse is returned as it was given.
     */
    fun formatUnknownDateTime(date: String?, inputPattern: String, outputPattern: String): String {
        if (date == null) return ""
        return try {
            val parsed = SimpleDateFormat(inputPattern, Locale.getDefault()).parse(date)
            // Any exception, including IllegalArgumentException from a bad pattern, falls to the
            // catch and returns date unchanged.
            SimpleDateFormat(outputPattern, Locale.getDefault()).format(parsed!!)
        } catch (e: Exception) {
            date
        }
    }

    /**
     * Formats epoch milliseconds with pattern.
     */
    fun convertMsToDesiredFormat(ms: Long, pattern: String): String {
        // Uses the device's zone, so 0 ms with "yyyy-MM-dd" gives the day before the epoch day in
        // zones west of UTC.
        return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ms))
    }

    /**
     * Same as convertMsToDesiredFormat.
     */
    fun formatMiliToDesireFormat(ms: Long, pattern: String): String {
        return convertMsToDesiredFormat(ms, pattern)
    }

    /**
     * Parses date with pattern; text that does not parse gives the current date and time.
     */
    fun convertToDate(date: String, pattern: String): Date {
        return try {
            // Only ParseException is caught, so a bad pattern still throws
            // IllegalArgumentException.
            SimpleDateFormat(pattern, Locale.getDefault()).parse(date) ?: Date()
        } catch (e: ParseException) {
            Date()
        }
    }

    /**
     * Parses date with pattern. Unlike convertToDate it throws (ParseException, or
     * NullPointerException for null) when the text can't be read; callers that sort by it catch
     * that.
     */
    fun convertStringDateToDate(date: String?, pattern: String): Date {
        return SimpleDateFormat(pattern, Locale.getDefault()).parse(date!!)!!
    }

    /**
     * 24-hour "HH:mm" (seconds may follow) to 12-hour "hh:mm a": "18:30" gives "06:30 PM". A null
     * or unreadable time is returned as toNonNullString() gives it.
     */
    fun convertTimeFormat(time: String?): String {
        return try {
            // Parsing stops after the minutes, so "18:30:45" reads as 18:30 and the seconds are
            // dropped. A null time throws here and falls to the catch.
            val parsed = SimpleDateFormat("HH:mm", Locale.getDefault()).parse(time!!)
            SimpleDateFormat("hh:mm a", Locale.getDefault()).format(parsed!!)
        } catch (e: Exception) {
            time.toNonNullString()
        }
    }

    /**
     * Formats the current moment with pattern in the default zone.
     */
    fun getCurrentTimeFormatted(pattern: String): String {
        return SimpleDateFormat(pattern, Locale.getDefault()).format(Date())
    }

    /**
     * Builds, but does not show, a non-cancelable dialog holding a spinner. A null context gives
     * null.
     */
    fun customProgressDialog(context: Context?): AlertDialog? {
        if (context == null) return null
        return AlertDialog.Builder(context)
            .setView(ProgressBar(context))
            .setCancelable(false)
            .create()
    }

    fun hideKeyboard(activity: Activity?, view: View?) {
        if (activity == null || view == null) return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags 0 hide the keyboard whether it was shown implicitly or explicitly.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Blocks the calling thread for ms milliseconds.
     */
    fun functionThatDelay(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (e: InterruptedException) {
            // Thread.sleep clears the interrupt flag when it throws; setting it again lets callers
            // still see the interruption.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * -1 when nothing is paid, 1 when totalPaid covers total, 0 for a part payment.
     */
    fun orderPaymentStatus(total: Float, totalPaid: Float): Int {
        return when {
            // Tested first, so with total 0 and nothing paid the result is -1, not 1. With total
            // 20, a payment of 5 gives 0 and a payment of 25 gives 1.
            totalPaid <= 0f -> -1
            totalPaid >= total -> 1
            else -> 0
        }
    }

    /**
     * Title for an online order type code: 1 delivery, 2 pickup; 0 (no type) and -1 (other) give
     * "".
     */
    fun getOnlineOrderType(orderType: Int): String {
        return when (orderType) {
            1 -> "Delivery"
            2 -> "Pickup"
            else -> ""
        }
    }

    /**
     * True when the delivery date ("yyyy-MM-dd", a time part may follow) is today or earlier, or
     * is missing: the order is due now and is listed as a new order. A later date gives false,
     * a pre-order.
     */
    fun isPreOrderWithoutStatus(deliveryDate: String?): Boolean {
        return !isFutureDay(deliveryDate)
    }

    /**
     * True when the delivery date is after today, so the card shows as a pre-order. The status is
     * not taken into account.
     */
    fun isPreOrderNew(deliveryDate: String?, status: String?): Boolean {
        return isFutureDay(deliveryDate)
    }

    private fun isFutureDay(deliveryDate: String?): Boolean {
        // take(10) keeps the yyyy-MM-dd part and drops any time after it. Shorter text counts as
        // not in the future.
        val day = deliveryDate.toNonNullString().take(10)
        if (day.length < 10) return false
        // A textual comparison, valid because zero-padded yyyy-MM-dd sorts in date order:
        // tomorrow's date gives true, today's gives false.
        return day > SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    /**
     * Writes content to fileName in the public Downloads folder. A failure is only logged.
     */
    fun writeToDownloadFile(content: String, fileName: String) {
        try {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            // writeText replaces any existing file of that name.
            File(dir, fileName).writeText(content)
        } catch (e: Exception) {
            LogUtils.e("writeToDownloadFile", e.toString())
        }
    }
}
