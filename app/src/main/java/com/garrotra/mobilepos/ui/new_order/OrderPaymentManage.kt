/*
 * Takes a payment for an order or for one of its splits. initPayment copies the order, amount and
 * ids into this object's fields and routes to a cash, cheque, manual card, payment-link, moto or
 * card-reader flow, so it must run before any of them. Cash and manual card payments are written
 * to the local database through the app's DAOs, which updates the split's paid amount and the
 * order's paid total. The card-reader path first chooses a reader, then checks permissions and
 * location, and only then opens a reader dialog that runs the charge; the resulting PaymentIntent
 * is fetched again through the Stripe client to confirm its status. Database work runs on the IO
 * dispatcher of the supplied lifecycle scope and switches to the main thread for dialogs.
 */
package com.garrotra.mobilepos.ui.new_order

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import com.google.gson.Gson
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.model.PaymentIntent
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.CardReaderPrintModel
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.OrderPayment
import com.garrotra.mobilepos.data.model.PaymentMethod
import com.garrotra.mobilepos.interface_package.DialogDismissListener
import com.garrotra.mobilepos.interface_package.DialogDismissListenerWithAmount
import com.garrotra.mobilepos.model.BusinessCardReader
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.payment_module.card_reader.DialogDismissDataListener
import com.garrotra.mobilepos.ui.payment_module.card_reader.SelectCardReaderDialogFragment
import com.garrotra.mobilepos.ui.payment_module.card_reader.StripeBluetoothCardReaderPaymentFragment
import com.garrotra.mobilepos.ui.payment_module.moto.PaymentViaMotoDialogFragment
import com.garrotra.mobilepos.ui.payment_module.payment_link.PaymentLinkFragment
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.CARD_READER_PAYMENT_SUCCESS
import com.garrotra.mobilepos.utils.INTERNET
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.POSBLUETOOTH
import com.garrotra.mobilepos.utils.RecyclerviewItemClickListener
import com.garrotra.mobilepos.utils.STRIPEBLUETOOTH
import com.garrotra.mobilepos.utils.TAPTOPAY
import com.garrotra.mobilepos.utils.ToastUtils
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.format2Digit
import com.garrotra.mobilepos.utils.openConfirmationDialogCOMMON
import com.garrotra.mobilepos.utils.openConfirmationWithCallbackDialog
import com.garrotra.mobilepos.utils.toNonNullString
import com.stripe.stripeterminal.external.models.Charge
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Construction reads site settings and the logged-in admin's selected business immediately, so the
 * selectedBusiness initializer throws if there is no logged-in admin or no selected business at
 * that moment.
 */
class OrderPaymentManage(
    var context: Context,
    var lifecycleCoroutineScope: LifecycleCoroutineScope,
    activity: Activity
) {
    /**
     * Built once from the constructor's activity and shared by the cheque and card-reader flows;
     * retrievePaymentIntentAndPrintWithId rebuilds it if it has become null.
     */
    var progressBarDialog: AlertDialog? = CommonFunctions.customProgressDialog(activity)
    var activity: Activity? = activity
    /**
     * Amount of the current payment, set by initPayment; the cash, manual, moto, link and reader
     * paths all read it, several through !!, so it must be set before they run.
     */
    var totalAmount: Float? = null
    /**
     * Written into order.due_amount after a cash or manual card payment is saved; it stays zero
     * when the caller passes none.
     */
    var changeAmount: Float = 0.0f
    private val myApp = MyApp.ourInstance
    val myPreferences = myApp.myPreferences
    val appDatabase = myApp.appDatabase
    /**
     * The lateinit fields below are filled only by initPayment, and reading any of them before
     * that call throws UninitializedPropertyAccessException.
     */
    lateinit var order: Order
    lateinit var order_id: String
    lateinit var order_split_id: String
    lateinit var unique_id: String
    lateinit var selectedPaymentMethod: PaymentMethod
    /**
     * Looked up once at construction, so a setting changed later does not reach this instance; the
     * drawer opens only when its value is "yes" or "1" in any letter case.
     */
    private var cashDrawerSetting: SiteSetting? = myApp.findSetting("open_cash_drawer_after_cash_payment")
    private var partialPaymentMode: SiteSetting? = myApp.findSetting("partial_payment_mode")
    private val selectedBusiness = myPreferences.getLoggedInAdmin()?.selected_business!!
    /**
     * Filled by getPaymentMethodFromDatabase; these stay null until it has run, or when the
     * database has no row for the id.
     */
    var moto: PaymentMethod? = null
    var cardreader: PaymentMethod? = null
    var manual: PaymentMethod? = null
    var cheque: PaymentMethod? = null
    /**
     * Reader used by the card-reader flow; it is set automatically when the business has exactly
     * one reader, or from the selection dialog otherwise.
     */
    private var selectedCardReader: BusinessCardReader? = null
    var _order_id: Int? = null
    var _order_split_id: Int? = null
    var isFromExternalPayment: Boolean = false
    var isFromPaymentLink: Boolean = false
    var orderCompleteAuto: Boolean = false
    var onDismissClickListener: RecyclerviewItemClickListener? = null

    init {
        // Only "auto", "1" or "yes" turn automatic completion on, and the comparison is
        // case-sensitive, so "Yes" or "AUTO" leave it false, as does a missing or empty setting.
        val setting = myApp.findSetting("order_complete_mode")
        if (setting != null && !Validators.isNullOrEmpty(setting.value)) {
            if (setting.value.equals("auto") || setting.value.equals("1") || setting.value.equals("yes")) orderCompleteAuto = true
        }
    }

    /**
     * Entry point for every payment: it copies the arguments into fields, then picks a flow.
     * External payments are chosen by flag in the order payment link, card reader, moto, so
     * isFromPaymentLink wins if both flags are set. Otherwise the method id decides: "1" runs
     * cash, "3" opens the payment-link dialog and "cc" loads the card payment methods. Any other
     * id stores the fields and does nothing more.
     */
    fun initPayment(
        order: Order,
        selectedPaymentMethod: PaymentMethod,
        totalAmount: Float,
        order_id: String,
        order_split_id: String,
        _order_split_id: Int,
        unique_id: String,
        _order_id: Int,
        isFromExternalPayment: Boolean = false,
        isFromPaymentLink: Boolean = false,
        isCardReaderPayment: Boolean = false,
        changeAmount: Float = 0.0f,
        onDismissClickListener: RecyclerviewItemClickListener
    ) {
        this.changeAmount = changeAmount
        this.isFromExternalPayment = isFromExternalPayment
        this.onDismissClickListener = onDismissClickListener
        this.order = order
        this.selectedPaymentMethod = selectedPaymentMethod
        this.totalAmount = totalAmount
        this.order_id = order_id
        this.order_split_id = order_split_id
        this._order_split_id = _order_split_id
        this.unique_id = unique_id
        this._order_id = _order_id
        if (isFromExternalPayment) {
            if (isFromPaymentLink) {
                openPaymentSmsDialog()
                return
            }
            if (isCardReaderPayment) {
                setUpMposTerminal()
                return
            }
            openMotoPayment()
            return
        }
        when (selectedPaymentMethod.id) {
            "1" -> cashPayment()
            "3" -> openPaymentSmsDialog()
            "cc" -> getPaymentMethodFromDatabase()
        }
    }

    /**
     * Asks for a cheque number in a confirmation dialog, and cancelling does nothing. On confirm
     * it shows the progress dialog, builds an OrderPayment with method id "3" for the full
     * totalAmount, and passes it to saveChequePayment on the IO dispatcher together with this
     * instance.
     */
    private fun chequePayment() {
        activity?.let { currentActivity ->
            currentActivity.openConfirmationWithCallbackDialog(
                "Enter cheque number", "", "Cancel",
                "Confirm", true, false, false, null,
                { chequeNumber ->
                    if (activity != null) progressBarDialog!!.show()
                    val payment = OrderPayment()
                    // The transaction id joins the epoch seconds, the business id and the device
                    // id as text. With seconds 1000, business 7 and device 12 it reads "1000712",
                    // and a null device id is appended as "null".
                    payment.txn_id = (System.currentTimeMillis() / 1000).toString() + myPreferences.businessId + myPreferences.registeredDevice?.id
                    payment.payment_method_id = "3"
                    payment.updater_id = myPreferences.getLoggedInUser()!!.id
                    payment.amount = totalAmount?:0.0f
                    payment.cheque_number = chequeNumber
                    payment.order_id = order_id
                    // A split id that toNonNullString turns into an empty string is stored as
                    // null, so the payment is not tied to a remote split; the numeric
                    // _order_split_id is still copied.
                    payment.order_split_id = if (toNonNullString(order_split_id) == "") null else order_split_id
                    payment._order_split_id = _order_split_id!!
                    payment.payment_method_name = "Cheque"
                    payment._order_id = _order_id!!
                    payment.unique_id = unique_id
                    lifecycleCoroutineScope.launch(Dispatchers.IO) {
                        saveChequePayment(this@OrderPaymentManage, payment)
                    }
                }, {})
        }
    }

    /**
     * Checks for over-payment before saving anything. It sums what is already paid, for the split
     * when _order_split_id is above zero or else for the whole order, adds this amount and
     * compares the result with the amount due. If the sum is larger, only the over-payment dialog
     * is shown. Otherwise the payment is inserted, the split and order totals are updated, the
     * drawer may be opened, and the result is shown on the main thread.
     */
    private fun cashPayment() {
        lifecycleCoroutineScope.launch(Dispatchers.IO) {
            // Each amount is formatted through MyApp.df and parsed back, so the comparison below
            // works at the same formatted precision on both sides.
            val totalPaidAmount = if (_order_split_id!! > 0) {
                MyApp.df.format(appDatabase.orderPaymentDao()
                    .getSplitTotalPaidAmount(_order_id!!, _order_split_id!!)).toFloat()
            } else {
                MyApp.df.format(appDatabase.orderPaymentDao()
                    .getTotalPaidAmount(_order_id!!)).toFloat()
            }
            // A split's payments are held against the split's total, the order's against its total.
            val dueTotal = if (_order_split_id!! > 0) appDatabase.orderSplitDao().view(_order_split_id!!)?.total ?: order.total else order.total
            Log.e("totalAmount", "totalAmounttotalAmount $totalAmount ordertotal ${order.total}")
            // Example: a payment of 20.00 with 30.00 already paid against 45.00 due gives 50.00 >
            // 45.00, so the over-payment dialog opens and no row is written. A payment of exactly
            // 15.00 passes, because the test is strictly greater.
            if (MyApp.df.format(totalAmount!!
                        + totalPaidAmount).toFloat() > MyApp.df.format(dueTotal).toFloat()) {
                withContext(Dispatchers.Main) { showOverPaymentDialog(this@OrderPaymentManage) }
            } else {
                val payment = OrderPayment()
                payment.payment_method_id = selectedPaymentMethod.id
                payment.updater_id = myPreferences.getLoggedInUser()?.id
                payment.txn_id = (System.currentTimeMillis() / 1000).toString() + myPreferences.businessId + myPreferences.registeredDevice?.id
                payment.amount = totalAmount?:0.0f
                payment.order_id = order_id
                payment.order_split_id = if (toNonNullString(order_split_id) == "") null else order_split_id
                payment._order_split_id = _order_split_id ?: 0
                payment.payment_method_name = "Cash"
                payment._order_id = _order_id ?: 0
                payment.unique_id = unique_id
                // This payment is added to what the split has already been paid.
                if (_order_split_id != null && _order_split_id!! > 0) {
                    // The split's running paid amount is raised before the payment row is
                    // inserted; a split id with no stored split skips this step. Example: a
                    // paid_amount of 12.50 plus 7.50 is stored as 20.00 after format2Digit.
                    val split = appDatabase.orderSplitDao().view(_order_split_id!!)
                    if (split != null) {
                        split.paid_amount = format2Digit(split.paid_amount + totalAmount!!).toFloat()
                        appDatabase.orderSplitDao().update(split)
                    }
                }
                // The insert comes before total_paid is read back below, so the new amount is
                // included in the order's total.
                appDatabase.orderPaymentDao().insert(payment)
                order.updated_at = CommonFunctions.convertMsToDesiredFormat(
                    System.currentTimeMillis(),
                    PHP_DATE_TIME_FORMAT_ZULU
                )
                LogUtils.e("Updated_at: ${order.updated_at}")
                // Recomputed from every stored payment for the order rather than added to the old
                // value, so it stays in step with the payment table.
                order.total_paid = appDatabase.orderPaymentDao().getTotalPaidAmount(_order_id!!)
                // due_amount receives the change amount passed to initPayment, not a recomputed
                // balance.
                order.due_amount = changeAmount
                appDatabase.orderDao().update(order)
                // The drawer opens only when the activity is a NewOrder; for any other activity
                // the as? cast yields null and nothing happens.
                if (cashDrawerSetting != null && !Validators.isNullOrEmpty(cashDrawerSetting!!.value)
                    && (cashDrawerSetting!!.value.equals("yes", true)
                            || cashDrawerSetting!!.value.equals("1", true))) {
                    (activity as? NewOrder)?.openCashDrawer()
                }
                withContext(Dispatchers.Main) { showCashPaymentResult(this@OrderPaymentManage) }
            }
        }
    }

    /**
     * Loads the four card-related methods by id on IO, stores them in fields, then calls
     * applyPaymentMethodsOnMain on the main thread. cardTypeSelectionForPayment reads these fields
     * to hide disabled options.
     */
    private fun getPaymentMethodFromDatabase() {
        lifecycleCoroutineScope.launch(Dispatchers.IO) {
            moto = appDatabase.paymentMethodDao().view("10")
            cardreader = appDatabase.paymentMethodDao().view("9")
            manual = appDatabase.paymentMethodDao().view("2")
            cheque = appDatabase.paymentMethodDao().view("3")
            withContext(Dispatchers.Main) {
                applyPaymentMethodsOnMain(this@OrderPaymentManage)
            }
        }
    }

    /**
     * Full-screen chooser for card reader, moto, manual and cheque payment. Each option starts its
     * flow and then dismisses the dialog, while the back icon only dismisses it.
     */
    fun cardTypeSelectionForPayment() {
        val dialog = Dialog(context, R.style.RightToLeftDialogStyle)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(R.layout.dialog_card_selection)
        dialog.setCancelable(true)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val imgBack = dialog.findViewById<ImageView>(R.id.imgBack)
        val cvManual = dialog.findViewById<CardView>(R.id.cvManual)
        val cvCardReader = dialog.findViewById<CardView>(R.id.cvCardReader)
        val cvMoto = dialog.findViewById<CardView>(R.id.cvMoto)
        val cvCheque = dialog.findViewById<CardView>(R.id.cvCheque)
        // An option is hidden only when its method was loaded and is marked disabled; a method
        // missing from the database, or not loaded yet, leaves its option visible.
        if (moto != null) {
            if (moto!!.disabled) cvMoto.visibility = View.GONE
        }
        if (cardreader != null) {
            if (cardreader!!.disabled) cvCardReader.visibility = View.GONE
        }
        if (manual != null) {
            if (manual!!.disabled) cvManual.visibility = View.GONE
        }
        if (cheque != null) {
            if (cheque!!.disabled) cvCheque.visibility = View.GONE
        }
        cvCardReader.setOnClickListener {
            setUpMposTerminal()
            dialog.dismiss()
        }

        cvMoto.setOnClickListener {
            openMotoPayment()
            dialog.dismiss()
        }

        cvManual.setOnClickListener {
            manualCardReaderPayment()
            dialog.dismiss()
        }

        cvCheque.setOnClickListener {
            chequePayment()
            dialog.dismiss()
        }
        imgBack.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }


    /**
     * Records a manual card payment with method id "2" and mode "Manual Payment" for totalAmount.
     * It applies the same split, order-total and cash-drawer updates as cashPayment, then reports
     * through showManualPaymentResult on the main thread.
     */
    private fun manualCardReaderPayment() {
        lifecycleCoroutineScope.launch(Dispatchers.IO) {
            val payment = OrderPayment()
            payment.payment_method_id = "2"
            payment.txn_id = (System.currentTimeMillis() / 1000).toString() + myPreferences.businessId + myPreferences.registeredDevice?.id
            payment.updater_id = myPreferences.getLoggedInUser()?.id
            payment.amount = totalAmount?:0.0f
            payment.mode = "Manual Payment"
            payment.payment_method_name = "Credit Card Manual"
            payment.order_id = order_id
            payment.order_split_id = if (toNonNullString(order_split_id) == "") null else order_split_id
            payment._order_split_id = _order_split_id ?: 0
            payment._order_id = _order_id ?: 0
            payment.unique_id = unique_id
            if (_order_split_id != null && _order_split_id!! > 0) {
                val split = appDatabase.orderSplitDao().view(_order_split_id!!)
                if (split != null) {
                    split.paid_amount = format2Digit(split.paid_amount + totalAmount!!).toFloat()
                    appDatabase.orderSplitDao().update(split)
                }
            }
            appDatabase.orderPaymentDao().insert(payment)
            order.updated_at = CommonFunctions.convertMsToDesiredFormat(
                System.currentTimeMillis(),
                PHP_DATE_TIME_FORMAT_ZULU
            )
            LogUtils.e("Updated_at: ${order.updated_at}")
            order.total_paid = appDatabase.orderPaymentDao().getTotalPaidAmount(_order_id!!)
            order.due_amount = changeAmount
            appDatabase.orderDao().update(order)
            if (cashDrawerSetting != null && !Validators.isNullOrEmpty(cashDrawerSetting!!.value)
                && (cashDrawerSetting!!.value.equals("yes", true)
                        || cashDrawerSetting!!.value.equals("1", true))) {
                (activity as? NewOrder)?.openCashDrawer()
            }
            withContext(Dispatchers.Main) { showManualPaymentResult(this@OrderPaymentManage) }
        }
    }

    /**
     * Passes a Charge result, which may be null, to handleMotoCharge on the IO dispatcher together
     * with this instance.
     */
    private fun manageMotoResponse(charge: Charge?) {
        try {
            lifecycleCoroutineScope.launch(Dispatchers.IO) {
                handleMotoCharge(charge, this@OrderPaymentManage)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Overload for a PaymentIntent returned by the moto dialog; the amount string entered there is
     * passed on unchanged.
     */
    private fun manageMotoResponse(paymentIntent: PaymentIntent, amount: String) {
        try {
            lifecycleCoroutineScope.launch(Dispatchers.IO) {
                handleMotoPaymentIntent(paymentIntent, this@OrderPaymentManage, amount)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Packs the payment amount, the local and remote order ids and the order's unique id into the
     * link fragment's arguments; totalAmount must be non-null.
     */
    private fun getInstanceOfPayment(): PaymentLinkFragment {
        val dialogFragment = PaymentLinkFragment()
        val bundle = Bundle()
        bundle.putFloat("order_total", totalAmount!!)
        bundle.putInt("_order_id", _order_id?:0)
        bundle.putString("unique_id", order.unique_id)
        bundle.putString("order_id", order_id)
        dialogFragment.arguments = bundle
        return dialogFragment
    }

    /**
     * Shows the payment-link dialog on MainActivity's fragment manager for external payments, or
     * on NewOrder's otherwise. When it is dismissed, the caller is notified through
     * onItemClick(450, null). If the activity is not the expected type, the cast throws, the
     * exception is caught below, and no dialog appears.
     */
    private fun openPaymentSmsDialog() {
        try {
            val dialogFragment = getInstanceOfPayment()
            val ft: FragmentManager = if (isFromExternalPayment){
                (activity as MainActivity).supportFragmentManager
            }else{
                (activity as NewOrder).supportFragmentManager
            }
            dialogFragment.show(ft, ",moto_payment")
            dialogFragment.setDialogDismissListener(object : DialogDismissListener{
                override fun onDialogDismiss(obj: Any?) {
                    try {
                        onDismissClickListener?.onItemClick(450, null)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the moto dialog for totalAmount. A PaymentIntent returned on dismissal goes to
     * manageMotoResponse with the amount entered; any other result, null included, shows a
     * "Payment declined" dialog on the UI thread.
     */
    private fun openMotoPayment() {
        try {
            val dialogFragment = getInstancePaymentViaMoto(totalAmount)
            val ft: FragmentManager = if (isFromExternalPayment){
                (activity as MainActivity).supportFragmentManager
            }else{
                (activity as NewOrder).supportFragmentManager
            }
            dialogFragment.show(ft, ",moto_payment")
            dialogFragment.setDialogDismissListener(object : DialogDismissListenerWithAmount{
                override fun onDialogDismiss(obj: Any?, amount: String) {
                    try {
                        if (obj is PaymentIntent) {
                            manageMotoResponse(obj, amount)
                        } else {
                            activity?.runOnUiThread { openConfirmationDialogCOMMON(context, "Error", "Payment declined", "", "Okay") }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Picks a reader, configures Stripe and starts the reader flow. When the business has exactly
     * one reader, that reader is always taken. Otherwise a reader chosen earlier is used, or a
     * non-cancelable selection dialog opens; once a reader is picked there, it is saved as the
     * default and this method runs again. A reader whose connectivity is none of the four
     * supported kinds returns here with no message.
     */
    private fun setUpMposTerminal() {
        try {

            if (selectedBusiness.card_readers != null && selectedBusiness.card_readers!!.size == 1) {
                selectedCardReader = selectedBusiness.card_readers?.get(0)
            }
            if (selectedCardReader != null) {
                if (!toNonNullString(selectedCardReader?.connectivity).lowercase(Locale.ROOT)
                        .equals(INTERNET, ignoreCase = true)
                    && !toNonNullString(selectedCardReader?.connectivity).lowercase(Locale.ROOT)
                        .equals(STRIPEBLUETOOTH, ignoreCase = true) && !toNonNullString(
                        selectedCardReader?.connectivity
                    ).lowercase(Locale.ROOT)
                        .equals(POSBLUETOOTH, ignoreCase = true) && !toNonNullString(selectedCardReader?.connectivity).equals(
                        TAPTOPAY,
                        ignoreCase = true
                    )
                ) return
                stripe_mode = selectedBusiness.stripe_mode
                // getPaymentKeys returns the private key first and the public key second; the
                // public key initialises PaymentConfiguration and the Stripe client.
                val pair: Pair<*, *> = myApp.getPaymentKeys(selectedBusiness)
                stripe_private_key = pair.first as String
                stripe_public_key = pair.second as String
                PaymentConfiguration.init(context, toNonNullString(stripe_public_key))
                // retrievePaymentIntentAndPrintWithId later uses this client, so this line must
                // have run before a reader payment is confirmed.
                stripe = Stripe(context, toNonNullString(stripe_public_key))
                openStripeReaders(selectedCardReader!!)
            } else {
                val dialogFragment = SelectCardReaderDialogFragment()
                val ft: FragmentManager = if (isFromExternalPayment){
                    (activity as MainActivity).supportFragmentManager
                }else{
                    (activity as NewOrder).supportFragmentManager
                }
                dialogFragment.show(ft, "card_readers")
                dialogFragment.isCancelable = false
                dialogFragment.setDialogDismissListener(object : DialogDismissListener{
                    override fun onDialogDismiss(obj: Any?) {
                        // Any dismissal result other than a BusinessCardReader stops the flow with
                        // no reader chosen.
                        if (obj is BusinessCardReader) {
                            selectedCardReader = obj
                            myPreferences.saveDefaultCardReader(selectedCardReader)
                            setUpMposTerminal()
                        }
                    }
                })
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the moto fragment's arguments; a null paymentAmount throws at the !! here.
     */
    private fun getInstancePaymentViaMoto(paymentAmount: Float?): PaymentViaMotoDialogFragment {
        val dialogFragment = PaymentViaMotoDialogFragment()
        val bundle = Bundle()
        bundle.putFloat("payment_amount", paymentAmount!!)
        bundle.putString("unique_id", order.unique_id)
        dialogFragment.arguments = bundle
        return dialogFragment
    }

    /**
     * These fields are set from the selected business by setUpMposTerminal each time a reader is
     * set up.
     */
    private var stripe_private_key: String? = null
    private var stripe_public_key: String? = null
    private var stripe_mode: String? = null
    private var stripe: Stripe? = null
    /**
     * A reader without its own location id takes the business's location id. INTERNET readers and
     * the STRIPEBLUETOOTH, POSBLUETOOTH and TAPTOPAY kinds all go on to askForPermission, each
     * with its own discovery label.
     */
    private fun openStripeReaders(cardReader: BusinessCardReader) {
        try {
            if (cardReader.s_location_id == null) {
                cardReader.s_location_id = selectedBusiness.s_location_id
            }
            if (toNonNullString(cardReader.connectivity).equals(INTERNET, ignoreCase = true)) {
                askForPermission(INTERNET)
            } else if (toNonNullString(cardReader.connectivity).equals(STRIPEBLUETOOTH, ignoreCase = true)
                || toNonNullString(cardReader.connectivity).equals(POSBLUETOOTH, ignoreCase = true)
                || toNonNullString(cardReader.connectivity).equals(TAPTOPAY, ignoreCase = true)
            ) {
                askForPermission("bluetooth")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Checks fine location and, from API level S, Bluetooth scan and connect as well. If any of
     * them is missing, it requests them with code 99 and stops, and the flow resumes in
     * onRequestPermissionsResult. If all are held, it opens the reader dialog at once, provided
     * location is enabled.
     */
    private fun askForPermission(discoverymethod: String) {
        try {
            val per = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            // Below API level S both Bluetooth checks count as granted, so fine location alone
            // decides.
            val bluetoothScanState = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) else PackageManager.PERMISSION_GRANTED
            val bluetoothConnectState = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) else PackageManager.PERMISSION_GRANTED
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if ((per != PackageManager.PERMISSION_GRANTED
                            || bluetoothScanState != PackageManager.PERMISSION_GRANTED
                            || bluetoothConnectState != PackageManager.PERMISSION_GRANTED)
                ) {
                    val permissionList = arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADMIN
                    )
                    // The result goes to the activity, so the activity has to pass it on to
                    // onRequestPermissionsResult below for the payment to continue; activity must
                    // be non-null here.
                    ActivityCompat.requestPermissions(activity!!, permissionList, 99)
                } else {
                    if (verifyGpsEnabled()) showStripeBluetoothReaderDialog()
                }
            } else {
                if (per != PackageManager.PERMISSION_GRANTED) {
                    val permissionList = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                    ActivityCompat.requestPermissions(activity!!, permissionList, 99)
                } else {
                    if (verifyGpsEnabled()) showStripeBluetoothReaderDialog()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Continues once the permissions are granted and location is on. Both connectivity branches
     * open the same reader dialog.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Every requested permission must be granted, so a single denial, an empty result or
        // another request code ends the flow with no message. selectedCardReader must already be
        // set, because its connectivity is read with !!.
        if (requestCode == 99 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            if (verifyGpsEnabled()) {
                if (selectedCardReader!!.connectivity!!.lowercase(Locale.ROOT).equals(INTERNET, ignoreCase = true)) {
                    showStripeBluetoothReaderDialog() //(directly show stripe bluetooth)
                } else if (toNonNullString(selectedCardReader?.connectivity).equals(STRIPEBLUETOOTH, ignoreCase = true)
                    || toNonNullString(selectedCardReader?.connectivity).equals(POSBLUETOOTH, ignoreCase = true)
                    || toNonNullString(selectedCardReader?.connectivity).equals(TAPTOPAY, ignoreCase = true)
                ) {
                    showStripeBluetoothReaderDialog()
                }
            }
        }
    }

    /**
     * Shows the non-cancelable reader payment fragment. On dismissal, a terminal PaymentIntent is
     * fetched again by its client secret to confirm it; a String is shown as an error message with
     * the failure sound; anything else shows a generic decline.
     */
    private fun showStripeBluetoothReaderDialog() {
        try {
            val dialogFragment = getInstanceStripeBluetoothCardReader(selectedCardReader, totalAmount!!)
            val ft: FragmentManager = if (isFromExternalPayment){
                (activity as MainActivity).supportFragmentManager
            }else{
                (activity as NewOrder).supportFragmentManager
            }
            dialogFragment.show(ft, "card_reader")
            dialogFragment.isCancelable = false
            dialogFragment.setDialogDismissListener(object : DialogDismissDataListener{
                override fun onDialogDismiss(obj: Any?, cardName: String, number: String) {
                    if (obj is com.stripe.stripeterminal.external.models.PaymentIntent) {
                        retrievePaymentIntentAndPrintWithId(
                            toNonNullString(obj.clientSecret),
                            cardName,
                            number
                        )
                    } else if (obj is String) {
                        myApp.startPaymentFailedSound()
                        ToastUtils.makeSnackToast(activity!!, obj)
                    } else {
                        myApp.startPaymentFailedSound()
                        ToastUtils.makeSnackToast(
                            activity!!,
                            "Transaction was declined, aborted, or failed"
                        )
                    }
                }

                override fun onDialogDismissPaymentFailed() {

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getInstanceStripeBluetoothCardReader(
        cardReader: BusinessCardReader?,
        amount: Float
    ): StripeBluetoothCardReaderPaymentFragment {
        val dialogFragment = StripeBluetoothCardReaderPaymentFragment()
        val bundle = Bundle()
        // The reader is passed as Gson JSON, and its connectivity is passed separately as the
        // discovery method.
        bundle.putString("card_reader", Gson().toJson(cardReader))
        bundle.putString("discoverSelectedMethod", toNonNullString(selectedCardReader?.connectivity))
        bundle.putFloat("amount", amount)
        dialogFragment.arguments = bundle
        return dialogFragment
    }

    /**
     * Returns true at once when the secure location mode counts as GPS on; otherwise it asks
     * LocationManager whether the GPS provider is enabled. When both checks say no, it shows a
     * non-cancelable prompt with a button to location settings and returns false, so the caller
     * does not open the reader dialog on this call.
     */
    private fun verifyGpsEnabled(): Boolean {
        if (isGpsEnabled()) {
            LogUtils.e("Returned tru, gps malyu")
            return true
        }
        var returnVal = false
        val locationManager =
            activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            returnVal = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
            // An error from the provider check is shown as a long toast and leaves the result
            // false.
            ToastUtils.makeLongToast(activity!!, ex.message)
            ex.printStackTrace()
        }
        if (!returnVal) {
            val themedContext = ContextThemeWrapper(
                context, com.stripe.android.R.style.Theme_MaterialComponents_DayNight_DarkActionBar
            )
            AlertDialog.Builder(themedContext).setMessage("Please enable location services").setCancelable(
                false
            ).setPositiveButton("Open location settings"
            ) { _, _ -> activity!!.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }.create().show()
        }
        return returnVal
    }

    // Only the sensors-only and high-accuracy location modes count as GPS being on
    private fun isGpsEnabled(): Boolean {
        val locationMode: Int
        try {
            locationMode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
        } catch (e: Settings.SettingNotFoundException) {
            // A missing LOCATION_MODE setting counts as GPS being off.
            e.printStackTrace()
            return false
        }

        return when (locationMode) {
            Settings.Secure.LOCATION_MODE_SENSORS_ONLY, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY -> true
            else -> false
        }
    }

    /**
     * The progress dialog is shown on the UI thread before the network call. It is dismissed after
     * the result is handled in onSuccess, or with a message in onError.
     */
    private fun retrievePaymentIntentAndPrintWithId(clientSecret: String, cardName: String?, number: String?) {
        try {
            activity!!.runOnUiThread {
                if (progressBarDialog == null) progressBarDialog = CommonFunctions.customProgressDialog(
                    activity!!
                )
                if (progressBarDialog != null) progressBarDialog!!.show()
            }
            stripe!!.retrievePaymentIntent(
                clientSecret,
                callback = object : ApiResultCallback<PaymentIntent> {
                    override fun onSuccess(paymentIntent: PaymentIntent) {
                        try {
                            // The onSuccess work runs on a new thread, and its UI steps are posted
                            // back with runOnUiThread. A payment counts as successful only when
                            // the status text contains "succeeded"; any other status is reported
                            // as declined.
                            Thread {
                                var paymentSuccess: Boolean
                                try {
                                    paymentSuccess = paymentIntent.status.toString().contains("succeeded")
                                    ToastUtils.makeSnackToast(
                                        activity!!, if (paymentSuccess) "Payment Approved" else "Payment Declined"
                                    )
                                    if (paymentSuccess) myApp.startPaymentSuccessSound() else myApp.startPaymentFailedSound()
                                    activity!!.runOnUiThread {
                                        manageStripeCardReaderResponse(paymentIntent, cardName ?: "", number ?: "", paymentSuccess)
                                    }
                                } catch (e: Exception) {
                                    // If the toast, the sound or the posting fails, the status is
                                    // read again and the result is sent with an empty card name
                                    // and number.
                                    e.printStackTrace()
                                    paymentSuccess = paymentIntent.status.toString().contains("succeeded")
                                    ToastUtils.makeSnackToast(
                                        activity!!, if (paymentSuccess) "Payment Approved" else "Payment Declined"
                                    )
                                    if (paymentSuccess) myApp.startPaymentSuccessSound() else myApp.startPaymentFailedSound()
                                    activity!!.runOnUiThread {
                                        manageStripeCardReaderResponse(paymentIntent, "", "", paymentSuccess)
                                    }
                                }
                                // The progress dialog is dismissed after either branch, and it is
                                // created first if it is null.
                                activity!!.runOnUiThread {
                                    if (progressBarDialog == null) progressBarDialog = CommonFunctions.customProgressDialog(
                                        activity!!
                                    )
                                    if (progressBarDialog != null) progressBarDialog!!.dismiss()
                                }
                            }.start()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onError(e: Exception) {
                        e.printStackTrace()
                        // The card may have been charged, so the user is told the payment could
                        // not be checked rather than left behind the progress dialog.
                        activity?.runOnUiThread {
                            progressBarDialog?.dismiss()
                            myApp.startPaymentFailedSound()
                            ToastUtils.makeSnackToast(activity, "Payment could not be checked: ${e.message ?: ""}")
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A failed payment only dismisses the progress dialog. A successful one goes to
     * handleStripeCardReaderResult on IO with this instance and the card brand and number.
     */
    private fun manageStripeCardReaderResponse(paymentIntent: PaymentIntent, cardBrand: String, cardNumber: String, paymentSuccess: Boolean) {
        try {
            if (!paymentSuccess) {
                activity!!.runOnUiThread { progressBarDialog!!.dismiss() }
                return
            }
            lifecycleCoroutineScope.launch(Dispatchers.IO) {
                handleStripeCardReaderResult(paymentIntent, this@OrderPaymentManage, cardBrand, cardNumber, paymentSuccess)
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the card receipt as padded lines of card brand, account, PaymentIntent id, entry mode
     * and status, stamps the current time, and hands the model to the caller under
     * CARD_READER_PAYMENT_SUCCESS.
     */
    fun printUsingPaymentIntent(paymentIntent: PaymentIntent, cardBrand: String, cardNumber: String, entryMode: String, paymentSuccess: String, amount: String = "") {
        val Card = "Card                    $cardBrand"
        val Account = "Account      $cardNumber"
        val TID = "TID  ${paymentIntent.id}"
        val EntryMode = "Entry Mode         $entryMode"
        val Status = "Status            $paymentSuccess"
        val formattedDate = CommonFunctions.getCurrentTimeFormatted("dd-MM-yyyy hh:mm:ss a")
        val print = Card + "\n" + Account + "\n" + TID + "\n" + EntryMode + "\n" + Status + "\n"
        val cardReaderPrintModel = CardReaderPrintModel()
        cardReaderPrintModel.please = "Please Retain Receipt\nFor Your Record"
        cardReaderPrintModel.mainContent = print
        cardReaderPrintModel.dateFinal = formattedDate!!
        cardReaderPrintModel.totalAmount = amount
        cardReaderPrintModel.entryMode = entryMode
        // paymentSuccess arrives as a label; only "Approved", in any letter case, becomes true.
        cardReaderPrintModel.paymentSuccess = paymentSuccess.equals("Approved", ignoreCase = true)
        // With no listener set, the receipt model is dropped without notice.
        onDismissClickListener?.onItemClick(CARD_READER_PAYMENT_SUCCESS, cardReaderPrintModel)
    }
}
