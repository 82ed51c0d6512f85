/*
 * Runs a full-screen card-present payment dialog on the Stripe Terminal SDK. It initializes the
 * terminal, then either reuses an already connected reader or disconnects it, and otherwise
 * discovers and connects a reader by tap to pay, handoff, USB or Bluetooth. Once a reader is
 * connected, it asks the backend for a payment intent, collects and confirms it on the reader, and
 * asks the backend to capture it; each step starts the next from its success callback. Status
 * texts reach the views through sendMessage, as local broadcasts that broadcastReceiver applies on
 * the UI thread, so SDK and network callbacks need not touch views themselves. The app-wide
 * lastConnectedReader string is shared state: connecting sets it, a successful disconnect clears
 * it, and initialize compares it to decide whether to reuse a connected reader.
 */
package com.garrotra.mobilepos.ui.payment_module.card_reader

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.TerminalApplicationDelegate
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.HandoffReaderListener
import com.stripe.stripeterminal.external.callable.MobileReaderListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.BatteryStatus
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.DisconnectReason
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.ReaderDisplayMessage
import com.stripe.stripeterminal.external.models.ReaderEvent
import com.stripe.stripeterminal.external.models.ReaderInputOptions
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate
import com.stripe.stripeterminal.external.models.SimulateReaderUpdate
import com.stripe.stripeterminal.external.models.SimulatedCard
import com.stripe.stripeterminal.external.models.SimulatorConfiguration
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.PaymentIntentResponse
import com.garrotra.mobilepos.model.Business
import com.garrotra.mobilepos.model.BusinessCardReader
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CARD_READER_MESSAGE
import com.garrotra.mobilepos.utils.ErrorResponse
import com.garrotra.mobilepos.utils.INTERNET
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.TAPTOPAY
import com.garrotra.mobilepos.utils.ToastUtils
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.currencySymbol
import com.garrotra.mobilepos.utils.format2Digit
import com.garrotra.mobilepos.utils.isNetworkConnected
import com.garrotra.mobilepos.utils.openConfirmationWithCallbackDialog
import com.garrotra.mobilepos.utils.toNonNullString

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

/**
 * Serves as the terminal listener and as the mobile reader listener passed to the USB and
 * Bluetooth connection configurations, so reader update, display and battery events arrive at the
 * overrides near the end of the class.
 */
class StripeBluetoothCardReaderPaymentFragment : DialogFragment(), TerminalListener,
    MobileReaderListener {
    private var rvReaders: RecyclerView? = null
    private var tvAmount: TextView? = null
    private var tvMessage: TextView? = null
    private var btnCancel: Button? = null
    private var chipBack: ImageView? = null
    private var pbLoading: ProgressBar? = null
    private var llReaderView: ConstraintLayout? = null
    private var llLoaderView: ConstraintLayout? = null
    /**
     * Reset to false on every initialize and set to true just before a reader with mismatched
     * connectivity is disconnected.
     */
    private var isTapToPayReaderDisconnectedManually = false
    /**
     * Derived in onViewCreated from discoverSelectedMethod, compared to TAPTOPAY ignoring case;
     * when true it takes precedence over the card reader's connectivity in both discoverReaders
     * and connectReader.
     */
    private var isTapToPay: Boolean = false
    /**
     * Read once at construction from the logged-in admin's selected business; it is non-null
     * asserted when the token provider and the request parameters are built, so a missing admin or
     * business throws at those points.
     */
    private val merchantBusiness: Business? =
        MyApp.ourInstance.myPreferences.loggedInAdmin?.selected_business
    /**
     * Backing list given to CardReaderAdapter; the discovered readers are handed to the adapter
     * only when discovery cannot choose a single reader by itself.
     */
    private val cardReaderObjects = ArrayList<Any>()
    /**
     * Set when retrievePaymentIntent succeeds and reset in initViews; the back button checks it to
     * choose between cancelling the intent and cancelling discovery.
     */
    var paymentIntent: PaymentIntent? = null
    /**
     * Holds the reader that was reused in initialize or returned by a successful connect.
     */
    var stripeReader: Reader? = null
    /**
     * When true, discovery installs a simulator configuration, and every discovery configuration
     * is built to ask for simulated readers.
     */
    var isSimulated = false
    var readerSelectionDisplayed = false
    var readersFound = false
    private var cardReaderAdapter: CardReaderAdapter? = null
    /**
     * Parsed from the card_reader argument. Its connectivity selects handoff or local discovery,
     * its serial_number picks among several readers, its s_location_id is passed when connecting,
     * and its s_terminal_id is overwritten with the connected reader's id.
     */
    private var cardReader: BusinessCardReader? = null
    /**
     * Amount in major currency units; it is shown in tvAmount and multiplied by 100 for the
     * payment intent request.
     */
    private var amount: Float? = null
    /**
     * Handle returned by discoverReaders; it is cancelled only by the back button, and only while
     * no payment intent exists.
     */
    private var cancelableDiscovery: Cancelable? = null
    private var discoverSelectedMethod: String? = null
    /**
     * Both lateinit properties are assigned in the init block, so they are ready before any
     * lifecycle method runs.
     */
    lateinit var myApp: MyApp
    lateinit var myPreferences: MyPreferences
    private var dialogDismissListener: DialogDismissDataListener? = null

    /**
     * The listener is called in two places: when terminal initialization fails and after a capture
     * response has been handled, so it must be set before the dialog starts.
     */
    fun setDialogDismissListener(dialogDismissListener: DialogDismissDataListener?) {
        this.dialogDismissListener = dialogDismissListener
    }

    /**
     * Used for disconnects only. A successful disconnect clears the remembered connectivity, so a
     * later initialize does not reuse a reader on the strength of the old value.
     */
    val disconnectCallback = object : Callback {
        override fun onSuccess() {
            LogUtils.e("On success")
            myApp.lastConnectedReader = ""
        }

        override fun onFailure(e: TerminalException) {
            LogUtils.e("on failure: ${e.errorMessage}")
        }
    }
    /**
     * Shared as the completion callback of discovery and of cancelling discovery; a failure is
     * broadcast with status 2, which stops the spinner.
     */
    val callback = object : Callback {
        override fun onSuccess() {
            LogUtils.e("On success")
        }

        override fun onFailure(e: TerminalException) {
            LogUtils.e("on failure: ${e.errorMessage}")
            sendMessage(
                ("Terminal Exception\n" +
                        "                            Code:${e.errorCode}\n" +
                        "                            ${e.errorMessage}").trimIndent(),
                2
            )
        }
    }

    override fun getTheme(): Int {
        return R.style.MyDialog
    }

    /**
     * Stretches the dialog window to the full screen each time the fragment starts; the non-null
     * assertions assume the fragment is shown as a dialog.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog!!
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.setLayout(width, height)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_stripe_bluetooth_fragment, container, false)
    }

    /**
     * The order of steps matters here. The receiver is registered before initViews and initialize
     * broadcast their first statuses, and the arguments are read before initViews shows the amount
     * and initialize needs cardReader.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // Gives the application to the Terminal SDK's lifecycle delegate before initialize may
            // call initTerminal.
            TerminalApplicationDelegate.onCreate(requireActivity().application)

            LocalBroadcastManager.getInstance(requireActivity())
                .registerReceiver(
                    broadcastReceiver,
                    IntentFilter(CARD_READER_MESSAGE)
                )

            // Without arguments, cardReader, amount and discoverSelectedMethod stay null, and
            // isTapToPay stays false.
            if (arguments != null) {
                // Only a JsonSyntaxException from this parse is caught by the handler below; any
                // other exception from the rest of the block propagates out of onViewCreated.
                cardReader = Gson().fromJson(
                    requireArguments().getString("card_reader"),
                    BusinessCardReader::class.java
                )
                // Bundle.getFloat returns 0 when the key is absent, so a missing amount becomes
                // zero rather than null.
                amount = requireArguments().getFloat("amount")
                discoverSelectedMethod = requireArguments().getString("discoverSelectedMethod", "")
                isTapToPay = discoverSelectedMethod.equals(TAPTOPAY, true)
            }

            initViews(view)
            setListeners()

            // Both branches reach initialize: the Bluetooth branch first requests permissions and
            // then calls initialize itself.
            if (!myPreferences.isUbEnableStatus) {
                requestBluetoothPermissions()
            } else {
                initialize()
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        // The receiver registered in onViewCreated goes with the views it updates.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
        super.onDestroyView()
    }

    /**
     * Runs during construction after the property initializers declared above it, which read
     * MyApp.ourInstance directly.
     */
    init {
        myApp = MyApp.ourInstance
        myPreferences = myApp.myPreferences
    }

    /**
     * Binds the views and wires the back button and the reader list. When USB mode is off, it also
     * tries to switch Bluetooth on.
     */
    private fun initViews(view: View) {
        pbLoading = view.findViewById(R.id.pbLoading)
        tvMessage = view.findViewById(R.id.tvMessage)
        btnCancel = view.findViewById(R.id.btnCancel)
        tvAmount = view.findViewById(R.id.tvAmount)
        chipBack = view.findViewById(R.id.chipBack)
        // Clearing the intent puts the back button in discovery-cancel mode until a payment intent
        // is retrieved.
        paymentIntent = null
        chipBack!!.setOnClickListener {
            // Once an intent exists, leaving needs confirmation. The intent is cancelled on the
            // terminal, and the dialog closes only after the SDK reports success. The dismiss is
            // posted to the UI thread because the callback may arrive on another thread; a failure
            // keeps the dialog open and shows the error with status 2.
            if (paymentIntent != null) {
                requireContext().openConfirmationWithCallbackDialog(
                    "Cancel Payment", "Are you sure you want to cancel the payment?",
                    "Cancel",
                    "Confirm", onConfirmClick = {
                        Terminal.getInstance()
                            .cancelPaymentIntent(
                                paymentIntent!!,
                                object : PaymentIntentCallback {
                                    override fun onSuccess(paymentIntent: PaymentIntent) {
                                        activity?.runOnUiThread { dismiss() }
                                    }

                                    override fun onFailure(e: TerminalException) {
                                        sendMessage(e.errorMessage, 2)
                                    }
                                }
                            )
                    }) {}
            } else {
                // The safe call skips cancelling when discovery never started; the dialog closes
                // either way.
                cancelableDiscovery?.cancel(callback)
                dismiss()
            }
        }
        // The amount was read from the arguments before initViews runs, so this label is set once
        // and never refreshed.
        tvAmount?.text = "${currencySymbol}${amount?.format2Digit()}"

        llReaderView = view.findViewById(R.id.llReadersView)
        llLoaderView = view.findViewById(R.id.llLoaderView)
        // The reader list stays hidden until discovery finds several readers and none of them
        // matches the card reader's serial number.
        llReaderView!!.visibility = View.GONE

        rvReaders = view.findViewById(R.id.rvCardReaders)
        rvReaders!!.layoutManager = LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false)
        // A tap on a Reader item switches back to the loader and connects to that reader at the
        // card reader's location; other item types are ignored.
        cardReaderAdapter = CardReaderAdapter(cardReaderObjects) { pos, obj ->
            if (obj is Reader) {
                llLoaderView!!.visibility = View.VISIBLE
                llReaderView!!.visibility = View.GONE
                connectReader(obj, cardReader!!.s_location_id.toNonNullString())
            }
        }
        rvReaders!!.adapter = cardReaderAdapter
        // The cancel button starts hidden, and the receiver hides it again for every non-error
        // status.
        btnCancel!!.visibility = View.GONE

        // Only the Bluetooth path tries to switch the adapter on; the USB path does not.
        if (!myPreferences.isUbEnableStatus) {
            enableBluetooth()
        }
    }

    private fun enableBluetooth() {
        try {
            // On API 31 and up without BLUETOOTH_CONNECT,
            // the permission is requested with code 2 and this call returns without enabling the
            // adapter.
            if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ) {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                    2
                )
                return
            }
            // Any exception from here on, including a failed cast or a missing adapter, is caught
            // and only printed.
            val bluetoothManager =
                requireActivity().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            // From API 31 the adapter comes from BluetoothManager; older versions use the static
            // default adapter.
            val bluetoothAdapter =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) bluetoothManager.adapter else BluetoothAdapter.getDefaultAdapter()

            // enable is called only when the adapter is off.
            if (!bluetoothAdapter.isEnabled) {
                bluetoothAdapter.enable()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setListeners() {
        btnCancel!!.setOnClickListener { dismiss() }
        // Tapping the status text copies its current contents to the clipboard under the label
        // "label".
        tvMessage!!.setOnClickListener {
            val clipboardManager =
                requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("label", tvMessage!!.text.toString())
            clipboardManager.setPrimaryClip(clip)
        }
    }

    /**
     * On API 31 and up, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are requested together with request
     * code 100 when either one is missing. The method does not wait for the user's answer:
     * initialize runs right away in every case, and below API 31 nothing is requested.
     */
    private fun requestBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (requireActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED || requireActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // When the system says a rationale should be shown for BLUETOOTH_SCAN, no request
                // is made here.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(),
                        Manifest.permission.BLUETOOTH_SCAN
                    )
                ) {
                    Log.w(
                        javaClass.name,
                        "requestBluetoothPermissions() BLUETOOTH_SCAN AND BLUETOOTH_CONNECT permissions needed => requesting them..."
                    )
                    requireActivity().requestPermissions(
                        arrayOf(
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ),
                        100
                    )
                }
            }
        }
        initialize()
    }

    /**
     * Initializes the terminal once and registers this fragment as its listener. It then decides
     * how to get a reader: reuse the connected reader, disconnect it and discover again, or
     * discover directly.
     */
    private fun initialize() {

        try {
            // The Terminal is a process-wide singleton. The token provider built here, with this
            // card reader's location and the business id, is installed only on the first
            // initialization, and later dialogs keep using it.
            if (!Terminal.isInitialized()) {
                Terminal.initTerminal(
                    requireActivity(),
                    LogLevel.VERBOSE,
                    CustomTokenProvider(
                        cardReader!!.s_location_id.toNonNullString(),
                        merchantBusiness!!.id.toNonNullString()
                    ),
                    CustomTerminalEventListener(
                        activity
                    ),
                    null
                )
            } else {
                LogUtils.e("Terminal already initialized")
            }

        } catch (e: TerminalException) {
            // Any TerminalException from initTerminal is reported to the listener with a
            // location-services text, the dialog closes, and the rest of initialize is skipped.
            dialogDismissListener?.onDialogDismiss(
                "Location services are required in order to initialize the Terminal",
                "",
                ""
            )
            dismiss()
            return
        }

        // The listener is set on every initialize, so terminal events go to the most recently
        // initialized dialog.
        Terminal.getInstance().setTerminalListener(this@StripeBluetoothCardReaderPaymentFragment)

        val connectedReader: Reader? = Terminal.getInstance().connectedReader
        isTapToPayReaderDisconnectedManually = false
        if (connectedReader != null) {
            // The connected reader is reused only when the remembered connectivity equals this
            // card reader's connectivity, ignoring case. For example, a connectivity stored as X
            // by an earlier dialog matches a card reader whose connectivity is x. In that case
            // discovery is skipped and the flow goes straight to createPaymentIntent.
            if (myApp.lastConnectedReader.equals(cardReader?.connectivity.toNonNullString(),true)) {
                requireActivity().runOnUiThread {
                    this@StripeBluetoothCardReaderPaymentFragment.stripeReader =
                        connectedReader
                    // The payment intent request sends s_terminal_id, so it is set to the reused
                    // reader's id before the request is built.
                    cardReader!!.s_terminal_id = connectedReader.id
                    createPaymentIntent()
                }
            } else {
                requireActivity().runOnUiThread {
                    // A connected reader whose connectivity differs from this card reader is
                    // disconnected, and discovery starts again once the disconnect has ended.
                    isTapToPayReaderDisconnectedManually = true
                    Terminal.getInstance()
                        .disconnectReader(object : Callback {
                            override fun onSuccess() {
                                disconnectCallback.onSuccess()
                                discoverReaders()
                            }

                            override fun onFailure(e: TerminalException) {
                                disconnectCallback.onFailure(e)
                                discoverReaders()
                            }
                        })
                    // Cleared as soon as the disconnect is requested, without waiting for its
                    // callback.
                    myApp.lastConnectedReader = ""
                }
            }
        } else {
            discoverReaders()
        }
    }

    /**
     * Builds a discovery configuration from the mode flags and starts discovery. Each batch of
     * discovered readers then leads either to a connection or to the selection list.
     */
    private fun discoverReaders() {
        LogUtils.e("Discovering Readers")
        try {
            // A simulated run installs a random update behaviour and a fixed simulated card before
            // discovery starts.
            if (isSimulated) {
                val config = SimulatorConfiguration(
                    SimulateReaderUpdate.RANDOM,
                    SimulatedCard("6011000990139424")
                )
                Terminal.getInstance().simulatorConfiguration = config
            }
            // Status 0 keeps the spinner visible while discovery runs.
            sendMessage("Discovering readers...", 0)

            // The configuration is chosen in this order: tap to pay first, then handoff when
            // connectivity equals INTERNET ignoring case, then USB when the USB flag is on, and
            // Bluetooth otherwise. USB and Bluetooth both receive the timeout argument 30.
            val config = if (isTapToPay) {
                DiscoveryConfiguration.TapToPayDiscoveryConfiguration(
                    isSimulated
                )
            } else {
                if (cardReader?.connectivity.toNonNullString().equals(INTERNET, true)) {
                    DiscoveryConfiguration.HandoffDiscoveryConfiguration()
                } else {
                    if (myPreferences.isUbEnableStatus) {
                        DiscoveryConfiguration.UsbDiscoveryConfiguration(
                            30, isSimulated
                        )
                    } else {
                        DiscoveryConfiguration.BluetoothDiscoveryConfiguration(
                            30, isSimulated
                        )
                    }
                }
            }

            // The handle is kept for the back button. Discovery completion or failure is reported
            // through callback, not through this listener.
            cancelableDiscovery = Terminal.getInstance().discoverReaders(
                config, object : DiscoveryListener {
                    // This update can fire more than once while discovery runs, and each call
                    // repeats the selection below.
                    override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
                        LogUtils.e("TERMINAL:::Discovery result::" + readers.size)
                        activity!!.runOnUiThread {
                            // A single reader is connected without checking its serial number.
                            if (readers.size == 1) {
                                llLoaderView!!.visibility = View.VISIBLE
                                llReaderView!!.visibility = View.GONE
                                connectReader(
                                    readers[0],
                                    cardReader!!.s_location_id.toNonNullString()
                                )
                            } else {
                                // With zero or several readers, a reader is kept only if its
                                // serial number equals the card reader's, ignoring case. If the
                                // card reader or the reader has no serial number, they never
                                // match. The first match is connected; with no match, or with an
                                // empty list, the list view is shown.
                                val matchingReaders = ArrayList<Reader>()
                                for (i in readers.indices) {
                                    LogUtils.e("List:::Serial numner::" + readers[i].serialNumber + " card reader serial number " + cardReader!!.serial_number)
                                    if (cardReader!!.serial_number != null && readers[i].serialNumber != null) {
                                        if (readers[i].serialNumber!!.lowercase(Locale.getDefault()) == cardReader!!.serial_number!!.lowercase(
                                                Locale.getDefault()
                                            )
                                        ) {
                                            matchingReaders.add(readers[i])
                                        }
                                    }
                                }
                                if (matchingReaders.isNotEmpty()) {
                                    llLoaderView!!.visibility = View.VISIBLE
                                    llReaderView!!.visibility = View.GONE
                                    connectReader(
                                        matchingReaders[0],
                                        cardReader!!.s_location_id.toNonNullString()
                                    )
                                } else {
                                    llLoaderView!!.visibility = View.GONE
                                    llReaderView!!.visibility = View.VISIBLE
                                    cardReaderAdapter!!.updateReaders(readers)
                                }
                            }
                        }
                    }
                }, callback
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Connects the chosen reader with the same mode precedence as discoverReaders. On every
     * success it remembers the card reader's connectivity, stores the reader, overwrites
     * s_terminal_id with the reader id, and calls createPaymentIntent on the UI thread. On failure
     * it broadcasts the exception with status 2 and leaves the dialog open.
     */
    private fun connectReader(reader: Reader, locationId: String) {
        try {
            // Status 0 keeps the spinner visible while the connection is made.
            sendMessage("Connecting to terminal: " + reader.serialNumber, 0)

            if (isTapToPay) {
                Terminal.getInstance().connectReader(
                    reader,
                    ConnectionConfiguration.TapToPayConnectionConfiguration(
                        locationId,
                        false,
                        object : TapToPayReaderListener {
                            // Tap to pay disconnects are ignored here, so lastConnectedReader
                            // keeps its value after one.
                            override fun onDisconnect(reason: DisconnectReason) {
                            }
                        }),
                    object : ReaderCallback {
                        override fun onSuccess(r: Reader) {
                            // The connectivity string is stored here, before the UI hop, so the
                            // next initialize can match it and skip discovery. disconnectCallback
                            // clears it again.
                            myApp.lastConnectedReader = cardReader?.connectivity.toNonNullString()
                            activity!!.runOnUiThread {
                                stripeReader = r
                                cardReader!!.s_terminal_id = r.id
                                createPaymentIntent()
                            }
                        }

                        override fun onFailure(e: TerminalException) {
                            e.printStackTrace()
                            // With a one-line error message, trimIndent drops the blank first and
                            // last lines and the shared indent. The message shows Terminal
                            // Exception, then Code: with the error code, then the error text, each
                            // on its own line.
                            sendMessage(
                                ("\n" +
                                        "                            Terminal Exception\n" +
                                        "                            Code:${e.errorCode}\n" +
                                        "                            ${e.errorMessage}\n" +
                                        "                            \n" +
                                        "                            ").trimIndent(),
                                2
                            )
                        }
                    })
            } else {
                if (cardReader?.connectivity.toNonNullString().equals(INTERNET, true)) {
                    // The handoff connection is made without a location id.
                    Terminal.getInstance().connectReader(
                        reader,
                        ConnectionConfiguration.HandoffConnectionConfiguration(object :
                            HandoffReaderListener {}),
                        object : ReaderCallback {
                            override fun onSuccess(r: Reader) {
                                myApp.lastConnectedReader = cardReader?.connectivity.toNonNullString()
                                activity!!.runOnUiThread {
                                    stripeReader = r
                                    cardReader!!.s_terminal_id = r.id
                                    createPaymentIntent()
                                }
                            }

                            override fun onFailure(e: TerminalException) {
                                e.printStackTrace()
                                sendMessage(
                                    ("\n" +
                                            "                            Terminal Exception\n" +
                                            "                            Code:${e.errorCode}\n" +
                                            "                            ${e.errorMessage}\n" +
                                            "                            \n" +
                                            "                            ").trimIndent(),
                                    2
                                )
                            }
                        })
                } else {
                    if (myPreferences.isUbEnableStatus) {
                        // Passing this as the mobile reader listener sends update, display and
                        // battery events to the overrides below.
                        Terminal.getInstance().connectReader(
                            reader,
                            ConnectionConfiguration.UsbConnectionConfiguration(
                                locationId,
                                false,
                                this
                            ),
                            object : ReaderCallback {
                                override fun onSuccess(r: Reader) {
                                    myApp.lastConnectedReader =
                                        cardReader?.connectivity.toNonNullString()
                                    activity!!.runOnUiThread {
                                        stripeReader = r
                                        cardReader!!.s_terminal_id = r.id
                                        createPaymentIntent()
                                    }
                                }

                                override fun onFailure(e: TerminalException) {
                                    e.printStackTrace()
                                    sendMessage(
                                        ("\n" +
                                                "                            Terminal Exception\n" +
                                                "                            Code:${e.errorCode}\n" +
                                                "                            ${e.errorMessage}\n" +
                                                "                            \n" +
                                                "                            ").trimIndent(),
                                        2
                                    )
                                }
                            })
                    } else {
                        // The Bluetooth connection also passes this as the reader listener, with
                        // true where the USB configuration passes false.
                        Terminal.getInstance().connectReader(
                            reader,
                            ConnectionConfiguration.BluetoothConnectionConfiguration(locationId, true, this),
                            object : ReaderCallback {
                                override fun onSuccess(r: Reader) {
                                    myApp.lastConnectedReader =
                                        cardReader?.connectivity.toNonNullString()
                                    activity!!.runOnUiThread {
                                        stripeReader = r
                                        cardReader!!.s_terminal_id = r.id
                                        createPaymentIntent()
                                    }
                                }

                                override fun onFailure(e: TerminalException) {
                                    e.printStackTrace()
                                    sendMessage(
                                        ("\n" +
                                                "                            Terminal Exception\n" +
                                                "                            Code:${e.errorCode}\n" +
                                                "                            ${e.errorMessage}\n" +
                                                "                            \n" +
                                                "                            ").trimIndent(),
                                        2
                                    )
                                }
                            })
                    }
                }
            }


        } catch (e: Exception) {
            // A synchronous failure of any connect call is only printed, with no status broadcast.
            e.printStackTrace()
        }
    }

    /**
     * Builds the form for the backend payment intent request. amount, merchantBusiness and
     * cardReader must be set, or the non-null assertions throw.
     */
    private fun generatePaymentIntentParams(): HashMap<String, String> {
        val params: MutableMap<String, String> = HashMap()
        // Converts the amount to minor units. For example, 12.5 becomes 1250.0, is formatted with
        // MyApp.df, parsed back to a float, and truncated by toInt, so any fraction left after
        // formatting is dropped.
        params["amount"] =
            MyApp.df.format(amount!! * 100).toFloat().toInt().toString()
        params["currency"] = "GBP"
        // A business without s_account_id is sent as "merchant", and one with it as "connect".
        params["transaction_type"] =
            if (merchantBusiness!!.s_account_id == null) "merchant" else "connect"
        params["business_id"] = merchantBusiness!!.id.toNonNullString()
        // After a successful connect this holds the reader id; without one, the card reader's own
        // id is sent instead.
        if (cardReader!!.s_terminal_id != null) {
            params["s_terminal_id"] = cardReader!!.s_terminal_id.toNonNullString()
        } else {
            params["s_terminal_id"] = cardReader!!.id.toNonNullString()
        }

        // The cast succeeds because the map was created as a HashMap.
        return params as HashMap<String, String>
    }

    /**
     * Asks the backend for a payment intent and loads it into the terminal by its client secret,
     * then hands it to collectPaymentMethod.
     */
    private fun createPaymentIntent() {
        try {
            // When offline, only a toast is shown and no status is broadcast, so the status text
            // and spinner keep their last state.
            if (!isNetworkConnected(myApp)) {
                ToastUtils.makeToast(
                    requireActivity(),
                    "Please check your internet connection"
                )
                return
            }
            // The coroutine only builds and enqueues the call; the Retrofit callback delivers the
            // result asynchronously.
            lifecycleScope.launch(Dispatchers.IO) {
                // If no Retrofit instance is available, the safe calls skip the request without
                // any message.
                val retrofit = RetrofitClientInstance.getRetrofitInstance()?.create(
                    InterfaceAPI::class.java
                )
                val paymentIntentModelCall =
                    retrofit?.createPaymentIntent(generatePaymentIntentParams())

                paymentIntentModelCall?.enqueue(object :
                    retrofit2.Callback<PaymentIntentResponse> {
                    override fun onResponse(
                        call: Call<PaymentIntentResponse>,
                        response: Response<PaymentIntentResponse>
                    ) {
                        try {
                            if (response.body() != null) {
                                // The flow needs a non-empty client secret. The terminal then
                                // retrieves the full intent with it, and that intent is stored for
                                // the back button before collection starts.
                                if (response.body()!!.paymentIntentModel?.client_secret.toNonNullString() != "") {
                                    Terminal.getInstance().retrievePaymentIntent(
                                        response.body()!!.paymentIntentModel?.client_secret.toNonNullString(),
                                        object : PaymentIntentCallback {
                                            override fun onSuccess(paymentIntent: PaymentIntent) {
                                                this@StripeBluetoothCardReaderPaymentFragment.paymentIntent =
                                                    paymentIntent
                                                collectPaymentMethod(paymentIntent)
                                            }

                                            override fun onFailure(e: TerminalException) {
                                                sendMessage("Something went wrong ${e.errorMessage}", 2)
                                            }
                                        }
                                    )
                                } else {
                                    sendMessage(
                                        "Something went wrong:- payment intent not found",
                                        2
                                    )
                                }
                            } else {
                                // A non-successful response has a null body. The error text comes
                                // from errorBody parsed as ErrorResponse, and an empty message or a
                                // body that is not JSON falls back to a generic one.
                                val errorResponse: ErrorResponse? = try {
                                    Gson().fromJson(
                                        response.errorBody()!!.charStream()!!,
                                        object : TypeToken<ErrorResponse?>() {}.type
                                    )
                                } catch (e: JsonSyntaxException) {
                                    null
                                }
                                // The backend message is shown only when one was parsed and it is
                                // not empty.
                                if (errorResponse != null && errorResponse.message.toNonNullString() != "") {
                                    sendMessage(
                                        "Something went wrong:- ${errorResponse.message}",
                                        2
                                    )
                                } else sendMessage(
                                    "Something went wrong:-",
                                    2
                                )
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            sendMessage("Something went wrong ${e.message}", 2)
                        }
                    }

                    // A transport failure shows a fixed text with status 2, without the
                    // throwable's details.
                    override fun onFailure(call: Call<PaymentIntentResponse>, t: Throwable) {
                        sendMessage("Payment Failed: ", 2)
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Waits on the connected reader for a card for the given intent. On success it moves to
     * processPayment; on failure it shows a status 2 message and logs the exception as JSON along
     * with its code.
     */
    internal fun collectPaymentMethod(pi: PaymentIntent) {
        try {
            LogUtils.e("Collecting Payment method")
            Terminal.getInstance()
                .collectPaymentMethod(pi, object : PaymentIntentCallback {
                    override fun onSuccess(paymentIntent: PaymentIntent) {
                        LogUtils.e("Processing payment intent")
                        sendMessage("Processing payment", 0)
                        processPayment(paymentIntent)
                    }

                    override fun onFailure(e: TerminalException) {
                        sendMessage("Error while processing payment", 2)
                        LogUtils.e(Gson().toJson(e))
                        LogUtils.e("Error while collecting payment method:" + e.errorCode)
                        e.printStackTrace()
                    }
                })
        } catch (e: Exception) {
            sendMessage("Something went wrong ${e.message}", 2)
            e.printStackTrace()
        }
    }

    /**
     * Confirms the collected intent through the terminal. Capturing is left to the backend call in
     * capturePaymentIntent, which runs only after confirmation succeeds.
     */
    private fun processPayment(pi: PaymentIntent) {
        try {
            LogUtils.e("Process payment intent")
            Terminal.getInstance()
                .confirmPaymentIntent(pi, object : PaymentIntentCallback {
                    override fun onSuccess(paymentIntent: PaymentIntent) {
                        capturePaymentIntent(paymentIntent)
                    }

                    override fun onFailure(e: TerminalException) {
                        LogUtils.e(e.errorMessage)
                        LogUtils.e("Process payment error")
                        sendMessage(e.errorMessage, 2)
                    }
                })
        } catch (e: Exception) {
            sendMessage("Something went wrong ${e.message}", 2)
            e.printStackTrace()
        }
    }

    /**
     * Builds the capture form from the intent id, the business id and the same terminal-id
     * fallback used when the intent was created. The intent id is non-null asserted, but the
     * caller always passes toNonNullString output.
     */
    private fun getCapturePaymentIntentParams(payment_intent_id: String?): HashMap<String, String> {
        val params: MutableMap<String, String> = HashMap()
        params["payment_intent_id"] = payment_intent_id!!
        params["business_id"] = merchantBusiness!!.id.toNonNullString()
        if (cardReader!!.s_terminal_id != null) {
            params["s_terminal_id"] = cardReader!!.s_terminal_id.toNonNullString()
        } else {
            params["s_terminal_id"] = cardReader!!.id.toNonNullString()
        }
        return params as HashMap<String, String>
    }

    /**
     * Asks the backend to capture the confirmed intent. It then reads the card brand and last four
     * digits from the response and hands them, with the intent, to the dismiss listener before
     * closing.
     */
    private fun capturePaymentIntent(paymentIntent: PaymentIntent) {
        try {
            if (!isNetworkConnected(myApp)) {
                ToastUtils.makeToast(
                    requireActivity(),
                    "Please check your internet connection"
                )
                return
            }
            lifecycleScope.launch(Dispatchers.IO) {
                val retrofit = RetrofitClientInstance.getRetrofitInstance()?.create(
                    InterfaceAPI::class.java
                )
                val paymentIntentModelCall =
                    retrofit?.capturePaymentIntent(getCapturePaymentIntentParams(paymentIntent.id.toNonNullString()))

                paymentIntentModelCall?.enqueue(object : retrofit2.Callback<Any> {
                    override fun onResponse(call: Call<Any>, response: Response<Any>) {
                        try {
                            val responseJsonObject = response.body()
                            // This status 1 is sent before the body is inspected, and a later
                            // status 2 message replaces it.
                            sendMessage("Payment successful", 1)
                            var cardBrand = ""
                            var last4 = ""
                            if (responseJsonObject != null) {
                                try {
                                    // The untyped body is turned into a Gson tree and reparsed
                                    // with org.json. The card details are read from
                                    // charges.data[0].payment_method_details.card_present.
                                    val jsonObject =
                                        Gson().toJsonTree(responseJsonObject).asJsonObject
                                    val mainJsonObject = JSONObject(jsonObject.toString())
                                    val jsonArray =
                                        mainJsonObject.getJSONObject("charges").getJSONArray("data")
                                    // When charges.data is empty, the method returns without
                                    // calling the listener or dismissing, so the dialog stays open
                                    // showing the success text.
                                    if (jsonArray.length() == 0) {
                                        return
                                    }
                                    val chargesObject = jsonArray.getJSONObject(0)
                                        .getJSONObject("payment_method_details")
                                        .getJSONObject("card_present")
                                    // Missing brand or last4 keys give empty strings. A missing
                                    // nested object throws a JSONException instead: that shows a
                                    // status 2 message, and the listener is still called with
                                    // whatever values were read.
                                    cardBrand =
                                        if (chargesObject.has("brand")) chargesObject.getString(
                                            "brand"
                                        ) else ""
                                    last4 =
                                        if (chargesObject.has("last4")) chargesObject.getString(
                                            "last4"
                                        ) else ""
                                } catch (e: JSONException) {
                                    sendMessage("Something went wrong ${e.message}", 2)
                                    e.printStackTrace()
                                }
                            } else {
                                // A failed capture (no body) is not reported as a payment.
                                sendMessage("Something went wrong ", 2)
                                return
                            }
                            // The listener receives the terminal's intent object, not the capture
                            // response. The dismiss is skipped when the fragment is no longer
                            // attached, because the callback can outlive it.
                            dialogDismissListener?.onDialogDismiss(paymentIntent, cardBrand, last4)
                            if (isAdded) {
                                dismiss()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            sendMessage("Something went wrong ${e.message}", 2)
                        }
                    }

                    override fun onFailure(call: Call<Any>, t: Throwable) {
                        sendMessage("Payment Failed: ", 2)
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Broadcasts a status to broadcastReceiver. Status 2 stops the spinner, and any other value (0
     * for progress, 1 for success) shows it and hides the cancel button. A null message adds no
     * text extra, so the label keeps its text. When the fragment is detached, requireActivity
     * throws and the message is dropped after the trace is printed.
     */
    internal fun sendMessage(message: String?, status: Int) {
        try {
            val intent = Intent(CARD_READER_MESSAGE)
            intent.putExtra("status", status)
            LogUtils.e("TERMINAL::$message")
            if (message != null) {
                intent.putExtra("message", message)
            }
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStartInstallingUpdate(update: ReaderSoftwareUpdate, cancelable: Cancelable?) {
        sendMessage("Update installing", 0)
    }

    /**
     * The progress fraction is scaled to a percentage; for example, 0.5 becomes 50 as formatted by
     * MyApp.df.
     */
    override fun onReportReaderSoftwareUpdateProgress(progress: Float) {
        sendMessage(
            "Updating " + MyApp.df.format(progress * 100) + "%",
            0
        )
    }

    /**
     * This status is sent whether or not the update reported an exception.
     */
    override fun onFinishInstallingUpdate(update: ReaderSoftwareUpdate?, e: TerminalException?) {
        sendMessage("Finishing Updating", 0)
    }

    override fun onReportAvailableUpdate(update: ReaderSoftwareUpdate) {
        sendMessage("Update available", 0)
    }

    /**
     * The SDK's display message is shown with its string form under a Message heading.
     */
    override fun onRequestReaderDisplayMessage(message: ReaderDisplayMessage) {
        sendMessage("Message\n$message", 0)
    }

    override fun onReportLowBatteryWarning() {
        sendMessage("Low battery please recharge the reader", 0)
    }

    /**
     * Battery level updates, reader events and input requests are accepted without any effect on
     * the screen.
     */
    override fun onBatteryLevelUpdate(
        batteryLevel: Float,
        batteryStatus: BatteryStatus,
        isCharging: Boolean
    ) {
    }

    override fun onReportReaderEvent(event: ReaderEvent) {}

    override fun onRequestReaderInput(options: ReaderInputOptions) {}

    /**
     * Applies broadcast statuses to the views. It acts only while the fragment has an activity and
     * the intent carries extras. Every non-empty message replaces the status text and is also
     * copied to the clipboard. Status 2 hides the spinner; any other status hides the cancel
     * button and shows the spinner.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (intent.extras != null && activity != null) {
                    activity!!.runOnUiThread {
                        val message = intent.getStringExtra("message")
                        val status = intent.getIntExtra("status", 0)
                        if (!Validators.isNullOrEmpty(message) && activity != null) {
                            activity!!.runOnUiThread {
                                tvMessage!!.text = intent.getStringExtra("message")
                                val clipboardManager =
                                    activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboardManager.setPrimaryClip(ClipData.newPlainText("label", message))
                            }
                        }
                        if (status == 2) {
                            pbLoading!!.visibility = View.GONE
                        } else {
                            btnCancel!!.visibility = View.GONE
                            pbLoading!!.visibility = View.VISIBLE
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
