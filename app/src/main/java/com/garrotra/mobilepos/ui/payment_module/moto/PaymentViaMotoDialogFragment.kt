/*
 * Takes a card-not-present payment through the Stripe Android SDK inside a full-height dialog
 * docked to the end edge of the screen. The card fields enable Pay once the card number, expiry
 * and CVV are all non-empty. A valid tap runs a fixed chain: isValid builds cardParams,
 * createStripeCall checks the business set-up, and createPaymentMethod stores paymentMethodId.
 * Then createPaymentIntent asks the app's backend for a client secret, and either
 * performStripePayment confirms it (result back through onActivityResult and
 * PaymentResultCallback) or, with autoConfirm, the intent is only retrieved. Pay stays disabled
 * and a progress dialog is shown while a step is pending, and each failure path re-enables Pay. A
 * finished intent is handed to the dismiss listener with the formatted amount before the dialog
 * closes.
 */
package com.garrotra.mobilepos.ui.payment_module.moto

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.CardParams
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.stripeterminal.external.models.Charge
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.PaymentIntentResponse
import com.garrotra.mobilepos.interface_package.DialogDismissListenerWithAmount
import com.garrotra.mobilepos.model.Business
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.ccwatchers.CreditCardEditText
import com.garrotra.mobilepos.ui.ccwatchers.OtherCardTextWatcher
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.ErrorResponse
import com.garrotra.mobilepos.utils.MoneyTextWatcher
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.ToastUtils
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.isNetworkConnected
import com.garrotra.mobilepos.utils.toNonNullString
import com.garrotra.mobilepos.utils.LogUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentViaMotoDialogFragment: DialogFragment() {
    /**
     * Receives the final PaymentIntent or Charge with the amount string; when it is null the
     * dialog still closes but nobody is told of the result.
     */
    private var dialogDismissListener: DialogDismissListenerWithAmount? = null
    /**
     * Amount in major units used to build the backend request; createStripeCall copies
     * payment_amount into it just before the request chain starts.
     */
    var totalAmount = 0.0f
    /**
     * Chooses the branch after the client secret arrives: false confirms the intent on the device
     * with the stored payment method, true only retrieves the intent and reports it as it is.
     */
    var autoConfirm: Boolean = false
    private var viewStart: View? = null
    private val myApp: MyApp = MyApp.ourInstance
    private val myPreferences: MyPreferences = MyApp.ourInstance.myPreferences
    private var selectedBusiness: Business? = null
    private var stripe_secret_key: String? = null
    private var description: String? = null
    private var descriptor: String? = null
    /**
     * Amount being charged: first read from the arguments, then replaced whenever the amount
     * field's text changes.
     */
    private var payment_amount: Float? = null
    private var progressBarDialog: AlertDialog? = null
    /**
     * Id of the Stripe payment method created from the card. It must be set before the intent
     * request is built and before confirmPayment, which force-unwraps it.
     */
    var paymentMethodId: String? = null
    private var btnPay: Button? = null
    private var etCardNumber: CreditCardEditText? = null
    private var etCvv: EditText? = null
    private var edtAmount: EditText? = null
    private var etExpDate: EditText? = null
    private var etHolderName: EditText? = null
    private var stripe: Stripe? = null
    /**
     * Card details built by isValid; createStripeCall reads them, so isValid must run first.
     */
    var cardParams: CardParams? = null
    /**
     * elapsedRealtime of the last Pay tap that started a request; 0 means none yet, so the first
     * valid tap always passes the interval check.
     */
    var lastClickTime: Long = 0
    /**
     * Milliseconds a started request blocks further valid Pay taps.
     */
    val MIN_CLICK_INTERVAL: Long = 5000
    private var chipBack: ImageView? = null

    fun setDialogDismissListener(dialogDismissListener: DialogDismissListenerWithAmount?) {
        this.dialogDismissListener = dialogDismissListener
    }

    /**
     * Uses the app's right-side dialog style, which together with the layout settings in onStart
     * places the panel at the end edge.
     */
    override fun getTheme(): Int {
        return R.style.MyRightDialog
    }

    /**
     * Runs on every start, so the layout is reapplied after a configuration change. The dialog is
     * made non-cancelable, so back and outside taps do not close it and chipBack is the only way
     * out.
     */
    override fun onStart() {
        super.onStart()
        try {
            dialog!!.setCancelable(false)
            dialog!!.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
            dialog!!.window!!.setGravity(Gravity.END)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_place_order_moto_payment, container, false)
    }


    /**
     * Reads the amount from the arguments before initViews, because initViews formats it and
     * decides from it whether the amount field can be edited.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            viewStart = view.findViewById(R.id.viewStart)

            if (arguments != null) {
                payment_amount =
                    requireArguments().getFloat("payment_amount")
                val unique_id =
                    requireArguments().getString("unique_id", "").toNonNullString()
            }
            initViews(view)
            setListeners()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the selected business, creates the Stripe client and wires the amount views. The
     * Stripe client and PaymentConfiguration both take the second value of the pair from
     * getPaymentKeys as the publishable key, so a business without one stops here at the
     * force-unwrap, and the exception is only printed.
     */
    private fun initViews(view: View) {
        try {
            selectedBusiness = myPreferences.loggedInAdmin?.selected_business
            val stripeMode = selectedBusiness?.stripe_mode
            progressBarDialog = CommonFunctions.customProgressDialog(activity)
            description = selectedBusiness?.statement_description
            descriptor = selectedBusiness?.statement_descriptor
            val stripeKeys = myApp.getPaymentKeys(selectedBusiness!!)
            val publishableKey = stripeKeys.second as String?
            stripe = Stripe(
                requireActivity(),
                publishableKey!!
            )
            PaymentConfiguration.init(
                requireActivity(),
                publishableKey
            )
            etExpDate = view.findViewById(R.id.etExpDate)
            etCardNumber = view.findViewById(R.id.etCardNumber)
            etCvv = view.findViewById(R.id.etCvv)
            edtAmount = view.findViewById(R.id.edtAmount)
            etHolderName = view.findViewById(R.id.etCardHolderName)

            val btnAmount = view.findViewById<AppCompatTextView>(R.id.btnTotalAmount)
            btnPay = view.findViewById(R.id.btnPay)
            chipBack = view.findViewById(R.id.chipBack)

            val amount = MyApp.df.format(payment_amount!!)
            btnAmount.text = "${MyApp.currencySymbol}${amount}"
            // Two watchers are added to the amount field before setText at the end, so the initial
            // text passes through both. The formatter runs first, then the parser below.
            edtAmount?.addTextChangedListener(MoneyTextWatcher(edtAmount!!))
            edtAmount?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?, start: Int, before: Int,
                    count: Int
                ) {
                }

                // Commas are stripped before parsing, so "1,234.50" becomes 1234.5. That value
                // becomes both payment_amount and totalAmount and is shown again on the total
                // button.
                override fun afterTextChanged(editable: Editable?) {
                    payment_amount = edtAmount?.text.toString().replace(",", "").toFloat()
                    totalAmount = payment_amount ?: 0.0f
                    btnAmount.text =
                        "${MyApp.currencySymbol}${MyApp.df.format(payment_amount!!)}"
                }

            })

            // A positive amount passed in locks the field so it cannot be changed. With zero the
            // field stays editable and the user must type the amount.
            if (payment_amount!! > 0f) {
                edtAmount?.isEnabled = false
                edtAmount?.isFocusable = false
                edtAmount?.isFocusableInTouchMode = false
            }
            edtAmount?.setText(amount)

            // Pay starts disabled and is only enabled by the card field watchers once isFilled is
            // true.
            btnPay!!.isEnabled = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setListeners() {
        try {
            // With any card field empty the panel closes at once. With all of them filled it
            // closes only while Pay is enabled, so a tap during a pending payment (Pay disabled)
            // is ignored.
            chipBack!!.setOnClickListener {
                if (!isFilled()) {
                    dismiss()
                    return@setOnClickListener
                }
                if (btnPay!!.isEnabled) {
                    dismiss()
                }
            }
            // The formatting watcher is added before the one below, so the length check sees the
            // text after formatting.
            etCardNumber!!.addTextChangedListener(OtherCardTextWatcher(etCardNumber, null))
            etCardNumber!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun afterTextChanged(s: Editable) {
                    // At 19 characters the card number counts as complete and focus jumps to the
                    // holder name. The spaces between groups are stripped later in isValid.
                    if (s.length == 19) {
                        etHolderName?.requestFocus()
                    }
                    btnPay!!.isEnabled = isFilled()
                }

                override fun onTextChanged(
                    s: CharSequence, start: Int, before: Int,
                    count: Int
                ) {
                }
            })
            // Formats the expiry date as MM/YY while typing
            etExpDate!!.addTextChangedListener(object : TextWatcher {
                // Text and length from just before the edit, used to undo a month above 12.
                var previousLength = 0
                var previousText = ""


                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    previousLength = etExpDate!!.text.toString().length
                    previousText = charSequence.toString()
                }

                // Each setText here fires this watcher again with the new text. Example: typing
                // "3" gives "03/" with the cursor at 3; typing "1" then "2" gives "12" then "12/";
                // typing "1" then "3" reverts to "1". Deleting from "12/" leaves "12" with before
                // == 1, which is trimmed to "1" so the slash and the last digit go together.
                override fun onTextChanged(
                    charSequence: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    val str = charSequence.toString()
                    val textlength = charSequence.length

                    // A single digit from 2 to 9 can only be a one-digit month, so it is padded to
                    // "0d/" at once. "0" and "1" wait for a second digit. Both checks on
                    // str.length == 2 inside this branch cannot match while the text is one
                    // character long.
                    if (textlength == 1) {
                        if (Integer.parseInt(str) > 1) {
                            val mon: String = "0$str"
                            etExpDate!!.setText("$mon/")
                            etExpDate!!.setSelection(str.length + 2)
                        } else if (str.length == 2 && start == 1) {
                            etExpDate!!.setText("$str/")
                            etExpDate!!.setSelection(str.length + 1)
                        } else if (str.length == 2 && before == 1) {
                            //trimming the character
                            val strNew = str.substring(0, 1)
                            etExpDate!!.setText(strNew)
                            etExpDate!!.setSelection(strNew.length)
                        }
                    } else {
                        // Two digits forming a month above 12 are replaced with the text from
                        // before the keystroke, and the rest of this pass is skipped.
                        if (charSequence.length == 2 && Integer.parseInt(str) > 12) {
                            etExpDate!!.setText(previousText)
                            etExpDate!!.setSelection(etExpDate!!.text.toString().length)
                            return
                        }
                        if (str.length == 2 && start == 1) {
                            etExpDate!!.setText("$str/")
                            etExpDate!!.setSelection(str.length + 1)
                        } else if (str.length == 2 && before == 1) {
                            //trimming the character
                            val strNew = str.substring(0, 1)
                            etExpDate!!.setText(strNew)
                            etExpDate!!.setSelection(strNew.length)
                        }
                    }
                    // Five characters is a full MM/YY, so focus moves to the CVV field.
                    if (etExpDate!!.text.toString().length == 5) {
                        etCvv!!.requestFocus()
                    }
                }

                override fun afterTextChanged(editable: Editable) {
                    btnPay!!.isEnabled = isFilled()
                }
            })
            etCvv!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence, start: Int, before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable) {
                    btnPay!!.isEnabled = isFilled()
                }
            })
            // Pay is disabled on the tap itself so a second tap cannot slip in. It is re-enabled
            // here when validation fails or the tap falls inside the interval; otherwise the
            // failure handlers of the request chain re-enable it.
            btnPay!!.setOnClickListener {

                if (it != null) {
                    it.isEnabled = false;
                }
                if (isValid()) {
                    val now = SystemClock.elapsedRealtime()
                    // elapsedRealtime is monotonic, so wall-clock changes cannot shorten the
                    // 5-second window. A valid tap inside the window starts no request and leaves
                    // Pay enabled.
                    if (now - lastClickTime > MIN_CLICK_INTERVAL) {
                        CommonFunctions.hideKeyboard(
                            requireActivity(),
                            btnPay
                        )
                        lastClickTime = now
                        createStripeCall()
                    } else {
                        it?.isEnabled = true
                    }
                } else {
                    if (it != null) {
                        it.isEnabled = true;
                    }
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only card number, expiry and CVV are checked; holder name and amount do not affect whether
     * Pay is enabled.
     */
    private fun isFilled(): Boolean {

        return !(Validators.isNullOrEmpty(etCardNumber!!.text.toString()) || Validators.isNullOrEmpty(
            etExpDate!!.text.toString()
        ) || Validators.isNullOrEmpty(etCvv!!.text.toString()))
    }

    /**
     * Expiry "12/27" splits to ["12", "27"]. "12/" keeps only ["12"] because trailing empty parts
     * are dropped, so it fails with the expiry-year message. Each check shows a snackbar and
     * returns false at the first problem. On success it stores cardParams with spaces removed from
     * the number and month and year as integers.
     */
    private fun isValid(): Boolean {
        val sDate = etExpDate!!.text.toString().split("/".toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
        if (Validators.isNullOrEmpty(edtAmount!!.text.toString())) {
            ToastUtils.makeSnackToast(activity, "Please enter amount")
            return false
        } else if (payment_amount != null) {
            if (payment_amount!! <= 0f) {
                ToastUtils.makeSnackToast(activity, "Amount must be greater than 0")
                return false
            }

        }
        if (!isNumberChar(sDate[0])) {
            ToastUtils.makeSnackToast(activity, "Invalid expiry month")
            return false
        } else if (sDate.size == 1) {
            ToastUtils.makeSnackToast(activity, "Please enter expiry year")
            return false
        } else if (sDate.size > 1 && !isNumberChar(
                sDate[1]
            )
        ) {
            ToastUtils.makeSnackToast(activity, "Invalid expiry year")
            return false
        } else if (Validators.isNullOrEmpty(etCvv!!.text.toString())) {
            ToastUtils.makeSnackToast(activity, "Please enter card cvv")
            return false
        }
        cardParams = CardParams(
            etCardNumber!!.text.toString().replace(" ", ""),
            sDate[0].toInt(),
            sDate[1].toInt(),
            etCvv!!.text.toString()
        )

        return true
    }

    /**
     * True when the string holds at least one digit anywhere, so "1a" passes this check.
     */
    private fun isNumberChar(string: String): Boolean {

        return Regex(".*\\d.*").matches(string)
    }

    /**
     * Copies the amount, shows progress and builds the card payment-method parameters from
     * cardParams before the business checks below.
     */
    private fun createStripeCall() {
        try {
            totalAmount = payment_amount!!
            if (activity != null) {
                requireActivity().runOnUiThread {
                    progressBarDialog!!.show()
                }
            }

            val paymentMethodCreateParams = PaymentMethodCreateParams.createCard(cardParams!!)
            if (cardParams == null) {
                ToastUtils.makeSnackToast(activity, "Invalid Details")
                return
            }
            // A payment method is created only when the business has s_account_id set and
            // connect_service on. Otherwise Pay is re-enabled, the progress dialog closed and a
            // message shown, and no request is made.
            if (selectedBusiness!!.s_account_id != null) {
                if (selectedBusiness!!.connect_service) {
                    createPaymentMethod(paymentMethodCreateParams)
                } else {
                    btnPay?.isEnabled = true;
                    progressBarDialog?.dismiss()
                    ToastUtils.makeSnackToast(activity, "Card payments are not set up for this business")
                }
            } else {
                btnPay?.isEnabled = true;
                progressBarDialog?.dismiss()
                ToastUtils.makeSnackToast(activity, "Card payments are not set up for this business")
            }
        } catch (e: Exception) {
            btnPay?.isEnabled = true;
            e.printStackTrace()
        }
    }

    /**
     * Stripe reports through callbacks. On success the new method id is stored and the chain moves
     * on to createPaymentIntent. On error Pay is re-enabled, the progress dialog closed and the
     * SDK's message shown.
     */
    private fun createPaymentMethod(paymentMethodCreateParams: PaymentMethodCreateParams) {
        try {
            stripe!!.createPaymentMethod(
                paymentMethodCreateParams,
                callback = object : ApiResultCallback<PaymentMethod> {
                    override fun onSuccess(result: PaymentMethod) {
                        try {
                            paymentMethodId = result.id
                            createPaymentIntent()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onError(e: Exception) {
                        try {
                            btnPay?.isEnabled = true;
                            e.printStackTrace()
                            LogUtils.e(e.message)
                            if (activity != null) {
                                activity!!.runOnUiThread {
                                    progressBarDialog!!.dismiss()
                                    ToastUtils.makeToast(activity, e.message)
                                }
                            }
                        } catch (e: Exception) {
                            btnPay?.isEnabled = true;
                            e.printStackTrace()
                        }
                    }
                })
        } catch (e: Exception) {
            btnPay?.isEnabled = true;
            e.printStackTrace()
        }

    }

    /**
     * Builds the form sent to the backend. The amount goes in hundredths: totalAmount times 100 is
     * formatted with MyApp.df, parsed back as Float and cut to Int, so 12.5 gives 1250.0 and the
     * value "1250". The currency is always GBP, and auto_confirm is sent as "1" or "0".
     */
    private fun generatePaymentIntentParams(): HashMap<String, String> {
        val hashMap = hashMapOf<String, String>()
        hashMap["amount"] =
            (MyApp.df.format(totalAmount * 100).toFloat().toInt()).toString()
        hashMap["currency"] = "GBP"
        // createStripeCall only starts this chain after finding connect_service true, so on that
        // path the type sent is "connect".
        hashMap["transaction_type"] = if (selectedBusiness!!.connect_service) {
            "connect"
        } else {
            "merchant"
        }
        hashMap["stripe_secrete_key"] = stripe_secret_key.toNonNullString()
        hashMap["business_id"] = selectedBusiness!!.id.toNonNullString()
        hashMap["payment_method_id"] = paymentMethodId.toNonNullString()
        hashMap["auto_confirm"] = if (autoConfirm) {
            "1"
        } else {
            "0"
        }

        return hashMap
    }

    /**
     * Closes progress, gives the listener the charge with the amount formatted by MyApp.df, or
     * "0.00" when there is no amount, and closes the dialog. Everything runs on the UI thread and
     * only while an activity is attached. Unlike managePaymentResponse it does not re-enable Pay.
     */
    private fun manageChargeResponse(charge: Charge) {
        if (activity != null) {
            requireActivity().runOnUiThread {
                progressBarDialog!!.dismiss()
                if (dialogDismissListener != null) {
                    val amount = if (payment_amount == null) {
                        "0.00"
                    } else {
                        MyApp.df.format(payment_amount!!)
                    }
                    dialogDismissListener!!.onDialogDismiss(
                        charge,
                        amount
                    )
                }
                dismiss()
            }
        }
    }

    /**
     * Common end of both intent branches: on the UI thread it re-enables Pay, closes progress,
     * passes the intent and formatted amount to the listener and closes the dialog. If the
     * fragment is already detached, nothing happens and the listener is not told.
     */
    private fun managePaymentResponse(paymentIntent: PaymentIntent) {
        if (activity != null) {
            requireActivity().runOnUiThread {
                btnPay?.isEnabled = true;
                progressBarDialog!!.dismiss()
                if (dialogDismissListener != null) {
                    val amount = if (payment_amount == null) {
                        "0.00"
                    } else {
                        MyApp.df.format(payment_amount!!)
                    }
                    dialogDismissListener!!.onDialogDismiss(
                        paymentIntent,
                        amount
                    )
                }
                dismiss()
            }
        }
    }

    /**
     * The connectivity check comes first so no request is queued offline. The Retrofit call is
     * created inside an IO coroutine tied to the fragment's lifecycle and then enqueued, so its
     * callbacks arrive separately. Every UI change inside them goes through runOnUiThread.
     */
    private fun createPaymentIntent() {
        try {
            if (!myApp.isNetworkConnected()) {
                btnPay?.isEnabled = true
                progressBarDialog?.dismiss()
                ToastUtils.makeToast(
                    requireActivity(),
                    "Please check your internet connection"
                )
                return
            }
            progressBarDialog!!.show()
            lifecycleScope.launch(Dispatchers.IO) {
                val retrofitInstance = RetrofitClientInstance.getRetrofitInstance()
                val retrofitAPI = retrofitInstance?.create(InterfaceAPI::class.java)
                val call = retrofitAPI?.createPaymentIntent(generatePaymentIntentParams())
                call?.enqueue(object : Callback<PaymentIntentResponse> {
                    override fun onResponse(
                        call: Call<PaymentIntentResponse>,
                        response: Response<PaymentIntentResponse>
                    ) {
                        try {
                            val resp = response.body()
                            // A successful body with a non-empty client secret moves on to the
                            // payment step. A body with an empty or missing secret ends with a
                            // generic toast and Pay re-enabled.
                            if (response.body() != null) {

                                val paymentIntentModel = response.body()!!.paymentIntentModel
                                if (paymentIntentModel?.client_secret.toNonNullString() != "") {
                                    val clientSecret =
                                        paymentIntentModel!!.client_secret.toNonNullString()
                                    if (!autoConfirm) {
                                        performStripePayment(clientSecret)
                                    } else {
                                        if (activity != null) {
                                            activity!!.runOnUiThread {
                                                progressBarDialog!!.show()
                                            }
                                        }
                                        // With autoConfirm, the intent is fetched by its client
                                        // secret and reported in whatever status it has, with no
                                        // confirm step on the device. A fetch error only
                                        // re-enables Pay and closes progress, with no message.
                                        stripe!!.retrievePaymentIntent(
                                            clientSecret,
                                            callback = object : ApiResultCallback<PaymentIntent> {
                                                override fun onSuccess(paymentIntent: PaymentIntent) {
                                                    managePaymentResponse(paymentIntent)
                                                }

                                                override fun onError(e: Exception) {
                                                    if (activity != null) {
                                                        activity!!.runOnUiThread {
                                                            btnPay?.isEnabled = true
                                                            progressBarDialog!!.dismiss()
                                                        }
                                                    }
                                                }
                                            }
                                        )
                                    }
                                } else {
                                    activity?.runOnUiThread {
                                        btnPay?.isEnabled = true
                                        progressBarDialog!!.dismiss()
                                        ToastUtils.makeToast(activity, "Something went wrong:-")
                                    }
                                }
                            } else {
                                // A null body means an unsuccessful HTTP status here, so the
                                // reason is read from the error body.
                                btnPay?.isEnabled = true;
                                val gson = Gson()
                                val type = object : TypeToken<ErrorResponse>() {}.type
                                // The error body is parsed as ErrorResponse. Its message is shown
                                // when present, and a generic toast is shown otherwise, also for a
                                // body that is not JSON.
                                val errorResponse: ErrorResponse? = try {
                                    gson.fromJson(response.errorBody()!!.charStream(), type)
                                } catch (e: JsonSyntaxException) {
                                    null
                                }
                                if (errorResponse != null && errorResponse.message.toNonNullString() != "") {
                                    activity?.runOnUiThread {
                                        progressBarDialog!!.dismiss()
                                        ToastUtils.makeToast(
                                            activity,
                                            errorResponse.message.toString()
                                        )
                                    }
                                } else {
                                    activity?.runOnUiThread {
                                        progressBarDialog!!.dismiss()
                                        ToastUtils.makeToast(
                                            activity,
                                            "Something went wrong:-"
                                        )
                                    }
                                }

                            }
                        } catch (e: JSONException) {
                            btnPay?.isEnabled = true;
                            activity?.runOnUiThread {
                                progressBarDialog!!.dismiss()
                                ToastUtils.makeToast(
                                    activity,
                                    "Something went wrong!"
                                )
                            }
                            e.printStackTrace()
                        }
                    }

                    // A network failure or unreadable response re-enables Pay and closes progress
                    // without telling the user why.
                    override fun onFailure(call: Call<PaymentIntentResponse>, t: Throwable) {
                        btnPay?.isEnabled = true;
                        progressBarDialog!!.dismiss()
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Confirms the intent with the stored payment method. The SDK is given this fragment, so any
     * extra step it shows returns through onActivityResult, where the outcome is read.
     */
    private fun performStripePayment(paymentIntentSecret: String) {
        if (activity != null) {
            requireActivity().runOnUiThread {
                progressBarDialog!!.show()
            }
        }
        val confirmParams = ConfirmPaymentIntentParams.createWithPaymentMethodId(
            paymentMethodId!!,
            paymentIntentSecret
        )
        stripe!!.confirmPayment(this, confirmParams)
    }

    /**
     * Pay and progress are reset before the result is read. PaymentResultCallback then shows
     * progress again while the SDK resolves the outcome. A null data intent ends here with no
     * listener call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e(
            "onActivityResult",
            "datadatadatadata $resultCode requestCode $requestCode"
        )
        btnPay?.isEnabled = true;
        progressBarDialog?.dismiss()
        // Handle the result of stripe.confirmPayment
        data?.let {
            stripe!!.onPaymentResult(
                requestCode,
                it,
                PaymentResultCallback(this)
            )
        }
    }

    /**
     * Holds the fragment only weakly, so a pending SDK result does not keep a closed dialog in
     * memory. If the fragment has been collected, the result is dropped.
     */
    class PaymentResultCallback(fragment: PaymentViaMotoDialogFragment) :
        ApiResultCallback<PaymentIntentResult> {
        private val fragmentRef: WeakReference<PaymentViaMotoDialogFragment> = WeakReference(fragment)

        /**
         * Shows progress again as soon as the callback is built, but only while the host activity
         * exists and is not finishing.
         */
        init {
            if (fragment.activity != null && !fragment.requireActivity().isFinishing) {
                fragment.progressBarDialog!!.show()
            }
        }

        override fun onSuccess(result: PaymentIntentResult) {
            val fragment = fragmentRef.get() ?: return
            fragment.managePaymentResponse(result.intent)
            // The sound plays after the listener has been told of the result: the success sound
            // only for a succeeded intent, as the listener reads it.
            if (result.intent.status.toString().contains("succeeded")) fragment.myApp.startPaymentSuccessSound()
            else fragment.myApp.startPaymentFailedSound()
        }


        /**
         * A failed confirmation closes progress, plays the failure sound and shows the SDK
         * message. Pay was already re-enabled in onActivityResult and the dialog stays open for
         * another try.
         */
        override fun onError(e: Exception) {
            val fragment = fragmentRef.get() ?: return
            e.printStackTrace()
            if (fragment.activity != null && !fragment.requireActivity().isFinishing) {
                fragment.progressBarDialog!!.dismiss()
            }
            fragment.myApp.startPaymentFailedSound()
            ToastUtils.makeToast(
                fragment.activity,
                "Payment request failed ${e.message}"
            )
        }
    }
}
