// Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.Terminal: the process-wide
// Terminal the app initialises with a ConnectionTokenProvider and a TerminalListener, then uses to
// discover and connect a reader and to retrieve, collect, confirm and cancel PaymentIntents.
// There is no reader hardware: discovery always finds simulated readers (serial numbers from the
// system property mobilepos.stripe.readers, comma-separated, else one per kind), and a simulated
// reader "reads" the test card of simulatorConfiguration. PaymentIntents live on the Stripe stand-in
// server (system property mobilepos.stripe.url). Callbacks run on the Terminal's own thread.
package com.stripe.stripeterminal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.MobileReaderListener
import com.stripe.stripeterminal.external.callable.OfflineListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentIntentStatus
import com.stripe.stripeterminal.external.models.PaymentStatus
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.ReaderInputOptions
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate
import com.stripe.stripeterminal.external.models.SimulateReaderUpdate
import com.stripe.stripeterminal.external.models.SimulatorConfiguration
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.external.models.TerminalException.TerminalErrorCode
import com.stripe.stripeterminal.log.LogLevel
import com.stripe.stub.StripeApiException
import com.stripe.stub.StubHttp
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class Terminal private constructor(
    private val tokenProvider: ConnectionTokenProvider,
    @Volatile private var terminalListener: TerminalListener?,
    val logLevel: LogLevel
) {
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "stripe-terminal").apply { isDaemon = true }
    }

    @Volatile
    var connectedReader: Reader? = null
        private set

    @Volatile
    var simulatorConfiguration: SimulatorConfiguration = SimulatorConfiguration()

    @Volatile
    private var connectionToken: String? = null
    private var connection: ConnectionConfiguration? = null

    fun setTerminalListener(listener: TerminalListener?) {
        terminalListener = listener
    }

    /** Reports the simulated readers for this kind of discovery once, then completes. */
    fun discoverReaders(config: DiscoveryConfiguration, discoveryListener: DiscoveryListener, callback: Callback): Cancelable {
        val operation = Operation()
        executor.execute {
            if (operation.canceled) {
                callback.onFailure(TerminalException(TerminalErrorCode.CANCELED, "Discovery was canceled"))
                return@execute
            }
            // config.isSimulated is never read, so discovery returns simulated readers even when
            // it is false, whereas the SDK then looks for physical readers.
            discoveryListener.onUpdateDiscoveredReaders(simulatedReaders(config))
            operation.completed = true
            callback.onSuccess()
        }
        return operation
    }

    fun connectReader(reader: Reader, config: ConnectionConfiguration, connectionCallback: ReaderCallback) {
        executor.execute {
            try {
                if (connectedReader != null) {
                    throw TerminalException(TerminalErrorCode.ALREADY_CONNECTED_TO_READER, "Already connected to a reader. Disconnect first.")
                }
                if (config !is ConnectionConfiguration.HandoffConnectionConfiguration && config.locationId.isNullOrEmpty()) {
                    throw TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, "A location id is required to connect to a reader.")
                }
                terminalListener?.onConnectionStatusChange(ConnectionStatus.CONNECTING)
                token()
                val listener = mobileListenerOf(config)
                if (listener != null) simulateUpdate(listener)
                val serial = reader.serialNumber ?: "SIMULATOR"
                val connected = Reader(
                    reader.id ?: "tmr_sim_" + serial.replace(Regex("[^A-Za-z0-9]"), ""),
                    reader.serialNumber, reader.label, reader.deviceType,
                    config.locationId ?: reader.locationId, true
                )
                connection = config
                connectedReader = connected
                terminalListener?.onConnectionStatusChange(ConnectionStatus.CONNECTED)
                terminalListener?.onPaymentStatusChange(PaymentStatus.READY)
                connectionCallback.onSuccess(connected)
            } catch (e: TerminalException) {
                terminalListener?.onConnectionStatusChange(ConnectionStatus.NOT_CONNECTED)
                connectionCallback.onFailure(e)
            }
        }
    }

    fun disconnectReader(callback: Callback) {
        executor.execute {
            if (connectedReader == null) {
                callback.onFailure(TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "Not connected to a reader"))
                return@execute
            }
            connectedReader = null
            connection = null
            terminalListener?.onPaymentStatusChange(PaymentStatus.NOT_READY)
            terminalListener?.onConnectionStatusChange(ConnectionStatus.NOT_CONNECTED)
            callback.onSuccess()
        }
    }

    /** Fetches the PaymentIntent that the client secret names from Stripe. */
    fun retrievePaymentIntent(clientSecret: String, callback: PaymentIntentCallback) {
        executor.execute {
            try {
                val id = StubHttp.intentIdOf(clientSecret)
                    ?: throw TerminalException(TerminalErrorCode.INVALID_CLIENT_SECRET, "Invalid client secret")
                val json = api { StubHttp.get("payment_intents/$id", mapOf("client_secret" to clientSecret), token()) }
                callback.onSuccess(intentOf(json, clientSecret, null))
            } catch (e: TerminalException) {
                callback.onFailure(e)
            }
        }
    }

    /** The connected (simulated) reader asks for a card and reads the simulator's test card. */
    fun collectPaymentMethod(paymentIntent: PaymentIntent, callback: PaymentIntentCallback): Cancelable {
        val operation = Operation()
        executor.execute {
            try {
                requireReader()
                if (paymentIntent.status != null && paymentIntent.status != PaymentIntentStatus.REQUIRES_PAYMENT_METHOD) {
                    throw TerminalException(TerminalErrorCode.UNEXPECTED_OPERATION,
                        "The PaymentIntent status is ${paymentIntent.status}; collectPaymentMethod needs requires_payment_method")
                }
                terminalListener?.onPaymentStatusChange(PaymentStatus.WAITING_FOR_INPUT)
                mobileListenerOf(connection)?.onRequestReaderInput(
                    ReaderInputOptions(
                        listOf(
                            ReaderInputOptions.ReaderInputOption.INSERT,
                            ReaderInputOptions.ReaderInputOption.SWIPE,
                            ReaderInputOptions.ReaderInputOption.TAP
                        )
                    )
                )
                if (operation.canceled) {
                    throw TerminalException(TerminalErrorCode.CANCELED, "collectPaymentMethod was canceled")
                }
                operation.completed = true
                terminalListener?.onPaymentStatusChange(PaymentStatus.READY)
                callback.onSuccess(
                    paymentIntent.copy(PaymentIntentStatus.REQUIRES_CONFIRMATION, simulatorConfiguration.simulatedCard.testCardNumber)
                )
            } catch (e: TerminalException) {
                operation.completed = true
                terminalListener?.onPaymentStatusChange(PaymentStatus.READY)
                callback.onFailure(e)
            }
        }
        return operation
    }

    /** Confirms the collected card with Stripe: requires_capture (or succeeded), or a decline. */
    fun confirmPaymentIntent(paymentIntent: PaymentIntent, callback: PaymentIntentCallback): Cancelable {
        val operation = Operation()
        executor.execute {
            try {
                requireReader()
                val card = paymentIntent.collectedCardNumber
                if (card == null || paymentIntent.status != PaymentIntentStatus.REQUIRES_CONFIRMATION) {
                    throw TerminalException(TerminalErrorCode.UNEXPECTED_OPERATION,
                        "No payment method collected for this PaymentIntent; call collectPaymentMethod first")
                }
                terminalListener?.onPaymentStatusChange(PaymentStatus.PROCESSING)
                // The expiry sent is fixed at month 12 of the year three years from now, whereas
                // the SDK takes the card data from what the reader actually read.
                val params = mapOf(
                    "client_secret" to paymentIntent.clientSecret,
                    "number" to card,
                    "exp_month" to "12",
                    "exp_year" to (Calendar.getInstance().get(Calendar.YEAR) + 3).toString(),
                    "card_present" to "true"
                )
                val json = try {
                    api { StubHttp.post("payment_intents/${paymentIntent.id}/confirm", params, token()) }
                } catch (e: TerminalException) {
                    if (e.cause is StripeApiException) {
                        throw TerminalException(TerminalErrorCode.DECLINED_BY_STRIPE_API, e.errorMessage, e.cause)
                    }
                    throw e
                }
                val confirmed = intentOf(json, paymentIntent.clientSecret, card)
                operation.completed = true
                terminalListener?.onPaymentStatusChange(PaymentStatus.READY)
                if (confirmed.status == PaymentIntentStatus.REQUIRES_CAPTURE || confirmed.status == PaymentIntentStatus.SUCCEEDED) {
                    callback.onSuccess(confirmed)
                } else {
                    callback.onFailure(TerminalException(TerminalErrorCode.DECLINED_BY_STRIPE_API,
                        "The payment was not approved (status ${json.optString("status")})"))
                }
            } catch (e: TerminalException) {
                operation.completed = true
                terminalListener?.onPaymentStatusChange(PaymentStatus.READY)
                callback.onFailure(e)
            }
        }
        return operation
    }

    fun cancelPaymentIntent(paymentIntent: PaymentIntent, callback: PaymentIntentCallback) {
        executor.execute {
            try {
                val json = api {
                    StubHttp.post("payment_intents/${paymentIntent.id}/cancel", mapOf("client_secret" to paymentIntent.clientSecret), token())
                }
                callback.onSuccess(intentOf(json, paymentIntent.clientSecret, null))
            } catch (e: TerminalException) {
                callback.onFailure(e)
            }
        }
    }

    // ---- simulation ----

    private fun simulatedReaders(config: DiscoveryConfiguration): List<Reader> {
        val type = when (config) {
            is DiscoveryConfiguration.TapToPayDiscoveryConfiguration -> Reader.DeviceType.TAP_TO_PAY_DEVICE
            is DiscoveryConfiguration.HandoffDiscoveryConfiguration -> Reader.DeviceType.ETNA
            is DiscoveryConfiguration.UsbDiscoveryConfiguration -> Reader.DeviceType.CHIPPER_2X
            is DiscoveryConfiguration.BluetoothDiscoveryConfiguration -> Reader.DeviceType.STRIPE_M2
        }
        val serials = System.getProperty("mobilepos.stripe.readers").orEmpty()
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { listOf("SIM-" + type.name.replace("_", "") + "-0001") }
        return serials.map { serial ->
            // A handoff reader is already registered with Stripe, so it has its id.
            val id = if (type == Reader.DeviceType.ETNA) "tmr_sim_" + serial.replace(Regex("[^A-Za-z0-9]"), "") else null
            Reader(id, serial, "Simulated reader $serial", type)
        }
    }

    private fun simulateUpdate(listener: MobileReaderListener) {
        var update = simulatorConfiguration.update
        if (update == SimulateReaderUpdate.RANDOM) {
            update = listOf(SimulateReaderUpdate.NONE, SimulateReaderUpdate.UPDATE_AVAILABLE, SimulateReaderUpdate.REQUIRED).random()
        }
        val softwareUpdate = ReaderSoftwareUpdate("2.01.00.simulated", "1 minute")
        when (update) {
            SimulateReaderUpdate.UPDATE_AVAILABLE -> listener.onReportAvailableUpdate(softwareUpdate)
            SimulateReaderUpdate.REQUIRED -> {
                listener.onStartInstallingUpdate(softwareUpdate, null)
                listener.onReportReaderSoftwareUpdateProgress(0.5f)
                listener.onReportReaderSoftwareUpdateProgress(1.0f)
                listener.onFinishInstallingUpdate(softwareUpdate, null)
            }
            SimulateReaderUpdate.LOW_BATTERY -> listener.onReportLowBatteryWarning()
            else -> {}
        }
    }

    private fun mobileListenerOf(config: ConnectionConfiguration?): MobileReaderListener? = when (config) {
        is ConnectionConfiguration.BluetoothConnectionConfiguration -> config.mobileReaderListener
        is ConnectionConfiguration.UsbConnectionConfiguration -> config.mobileReaderListener
        else -> null
    }

    private fun requireReader() {
        if (connectedReader == null) {
            throw TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "Not connected to a reader")
        }
    }

    // ---- Stripe API ----

    /** Asks the app's ConnectionTokenProvider for a connection token once, and keeps it. */
    private fun token(): String {
        // The first token is kept for the Terminal's whole life, whereas the SDK calls
        // fetchConnectionToken again whenever it needs a new token.
        connectionToken?.let { return it }
        val latch = CountDownLatch(1)
        var fetched: String? = null
        var error: ConnectionTokenException? = null
        tokenProvider.fetchConnectionToken(object : ConnectionTokenCallback {
            override fun onSuccess(token: String) {
                if (token.isEmpty()) error = ConnectionTokenException("Empty connection token") else fetched = token
                latch.countDown()
            }

            override fun onFailure(e: ConnectionTokenException) {
                error = e
                latch.countDown()
            }
        })
        if (!latch.await(60, TimeUnit.SECONDS)) {
            throw TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, "Timed out waiting for a connection token")
        }
        error?.let {
            throw TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, "Failed to fetch a connection token: ${it.message}", it)
        }
        connectionToken = fetched
        return fetched!!
    }

    private inline fun api(call: () -> JSONObject): JSONObject = try {
        call()
    } catch (e: StripeApiException) {
        throw TerminalException(TerminalErrorCode.STRIPE_API_ERROR, e.message ?: "Stripe API error", e)
    } catch (e: IOException) {
        throw TerminalException(TerminalErrorCode.STRIPE_API_CONNECTION_ERROR, "Could not reach Stripe: ${e.message}", e)
    }

    private fun intentOf(json: JSONObject, clientSecret: String?, card: String?): PaymentIntent = PaymentIntent(
        json.optString("id").ifEmpty { null },
        json.optString("client_secret").ifEmpty { clientSecret },
        StubHttp.amountOf(json),
        json.optString("currency").ifEmpty { null },
        PaymentIntentStatus.fromCode(json.optString("status")),
        card
    )

    private class Operation : Cancelable {
        @Volatile
        var canceled = false

        @Volatile
        var completed = false

        override fun cancel(callback: Callback) {
            if (completed) {
                callback.onFailure(TerminalException(TerminalErrorCode.CANCEL_FAILED, "The operation has already completed"))
            } else {
                canceled = true
                callback.onSuccess()
            }
        }
    }

    companion object {
        @Volatile
        private var instance: Terminal? = null

        @JvmStatic
        fun isInitialized(): Boolean = instance != null

        /**
         * Needs the location permission, as the SDK does; otherwise throws TerminalException.
         * offlineListener is accepted and not used (no offline mode here).
         */
        @JvmStatic
        @Throws(TerminalException::class)
        fun initTerminal(
            context: Context,
            logLevel: LogLevel,
            tokenProvider: ConnectionTokenProvider,
            listener: TerminalListener,
            offlineListener: OfflineListener?
        ): Terminal {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw TerminalException(TerminalErrorCode.LOCATION_SERVICES_DISABLED,
                    "Location permission (ACCESS_FINE_LOCATION) is required to initialize Terminal")
            }
            return Terminal(tokenProvider, listener, logLevel).also { instance = it }
        }

        @JvmStatic
        fun getInstance(): Terminal =
            instance ?: throw IllegalStateException("Terminal is not initialized: call Terminal.initTerminal first")
    }
}
