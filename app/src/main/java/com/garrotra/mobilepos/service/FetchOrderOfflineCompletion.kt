/*
 * Runs the optional follow-up step and publishes failure with its exception message, or publishes
 * success when no step is given.
 */
package com.garrotra.mobilepos.service

internal suspend fun SingleOrderUploaderService.fetchOrderOfflineCompletion(
    nextMethod: (() -> Unit)?
) {
    if (nextMethod != null) {
        try {
            nextMethod()
        } catch (e: Exception) {
            e.printStackTrace()
            publishResult(false, e.message ?: "")
        }
    } else {
        publishResult(true, "")
    }
}
