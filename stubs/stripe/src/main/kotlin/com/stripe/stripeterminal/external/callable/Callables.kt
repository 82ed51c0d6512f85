// Stand-in for the Stripe Terminal SDK's callback and listener interfaces in
// com.stripe.stripeterminal.external.callable, as the app implements and calls them.
package com.stripe.stripeterminal.external.callable

import com.stripe.stripeterminal.external.models.BatteryStatus
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.DisconnectReason
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentStatus
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.ReaderDisplayMessage
import com.stripe.stripeterminal.external.models.ReaderEvent
import com.stripe.stripeterminal.external.models.ReaderInputOptions
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate
import com.stripe.stripeterminal.external.models.TerminalException

/** Completion of an operation that returns nothing (discovery, disconnect, cancel). */
interface Callback {
    fun onSuccess()
    fun onFailure(e: TerminalException)
}

/** An operation in progress; cancel reports through the callback whether it was stopped. */
interface Cancelable {
    fun cancel(callback: Callback)
}

interface DiscoveryListener {
    fun onUpdateDiscoveredReaders(readers: List<Reader>)
}

interface ReaderCallback {
    fun onSuccess(reader: Reader)
    fun onFailure(e: TerminalException)
}

interface PaymentIntentCallback {
    fun onSuccess(paymentIntent: PaymentIntent)
    fun onFailure(e: TerminalException)
}

/** The app supplies connection tokens through this; Terminal asks for one before it connects. */
interface ConnectionTokenProvider {
    fun fetchConnectionToken(callback: ConnectionTokenCallback)
}

interface ConnectionTokenCallback {
    fun onSuccess(token: String)
    fun onFailure(e: ConnectionTokenException)
}

/** Terminal-wide events. */
interface TerminalListener {
    fun onConnectionStatusChange(status: ConnectionStatus) {}
    fun onPaymentStatusChange(status: PaymentStatus) {}
}

/** Events of a Bluetooth or USB reader. */
interface MobileReaderListener {
    fun onStartInstallingUpdate(update: ReaderSoftwareUpdate, cancelable: Cancelable?) {}
    fun onReportReaderSoftwareUpdateProgress(progress: Float) {}
    fun onFinishInstallingUpdate(update: ReaderSoftwareUpdate?, e: TerminalException?) {}
    fun onReportAvailableUpdate(update: ReaderSoftwareUpdate) {}
    fun onRequestReaderDisplayMessage(message: ReaderDisplayMessage) {}
    fun onRequestReaderInput(options: ReaderInputOptions) {}
    fun onReportLowBatteryWarning() {}
    fun onBatteryLevelUpdate(batteryLevel: Float, batteryStatus: BatteryStatus, isCharging: Boolean) {}
    fun onReportReaderEvent(event: ReaderEvent) {}
}

/** Events of the phone's own NFC reader. */
interface TapToPayReaderListener {
    fun onDisconnect(reason: DisconnectReason) {}
}

/** Events of a reader reached by handoff (the app running on the reader itself). */
interface HandoffReaderListener {
    fun onDisconnect(reason: DisconnectReason) {}
}

/** The optional offline-mode listener of Terminal.initTerminal. */
interface OfflineListener
