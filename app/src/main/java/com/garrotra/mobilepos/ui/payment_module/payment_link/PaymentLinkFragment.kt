/*
 * onViewCreated reads the arguments, fills the amount, attaches an empty link list, registers the
 * payment receiver and starts the first load of today's links. sendLink and resendLink call the
 * backend through Retrofit and toggle the spinner around each request; a successful send sets the
 * app-wide isPaymentLinkSent flag and reloads the list. The receiver reloads the list on every
 * paid push and closes the dialog when the push names this order. onDismiss reports the flag to
 * whoever set the dismiss listener. The receiver must be registered and unregistered with the
 * view's lifetime.
 */
package com.garrotra.mobilepos.ui.payment_module.payment_link

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.interface_package.DialogDismissListener
import com.garrotra.mobilepos.model.PaymentLink
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.ErrorResponse
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.PAYMENT_NOTIFICATION
import com.garrotra.mobilepos.utils.ToastUtils
import com.garrotra.mobilepos.utils.isNetworkConnected
import com.garrotra.mobilepos.utils.toNonNullString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sends the customer a link to pay the order (or, from the external payment screen, an amount typed
 * here) by text message or e-mail, lists today's links with a resend button each, and closes when
 * the push that the link was paid arrives for this order. Arguments: order_total (Float), _order_id
 * (Int), unique_id and order_id (String). The dismiss listener is told when the dialog closes.
 */
class PaymentLinkFragment : DialogFragment() {

    /**
     * Stays null unless setDialogDismissListener is called; onDismiss then reports nothing.
     */
    private var dialogDismissListener: DialogDismissListener? = null
    private val myApp: MyApp = MyApp.ourInstance
    /**
     * Read from the order_total argument; any value above zero locks the amount field to it.
     */
    private var orderTotal = 0.0f
    /**
     * When sending, uniqueId is preferred over orderId; a paid push that matches either one closes
     * the dialog.
     */
    private var uniqueId: String = ""
    private var orderId: String = ""
    /**
     * These views are looked up in onViewCreated and dereferenced with !! by the click handlers,
     * which therefore assume the view exists.
     */
    private var etAmount: EditText? = null
    private var etPhone: EditText? = null
    private var etEmail: EditText? = null
    private var btnSend: Button? = null
    private var pbLoading: ProgressBar? = null
    private var tvNoLinks: TextView? = null
    private var paymentLinkAdapter: PaymentLinkAdapter? = null

    fun setDialogDismissListener(dialogDismissListener: DialogDismissListener?) {
        this.dialogDismissListener = dialogDismissListener
    }

    override fun getTheme(): Int {
        return R.style.MyRightDialog
    }

    override fun onStart() {
        super.onStart()
        // The window is sized in onStart because the dialog's window exists by then; MATCH_PARENT
        // on both axes fills the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_payment_link, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments the fields keep their defaults: a total of zero and empty ids, so the
        // amount has to be typed.
        arguments?.let {
            orderTotal = it.getFloat("order_total")
            uniqueId = it.getString("unique_id").toNonNullString()
            orderId = it.getString("order_id").toNonNullString()
        }
        etAmount = view.findViewById(R.id.etAmount)
        etPhone = view.findViewById(R.id.etPhone)
        etEmail = view.findViewById(R.id.etEmail)
        btnSend = view.findViewById(R.id.btnSend)
        pbLoading = view.findViewById(R.id.pbLoading)
        tvNoLinks = view.findViewById(R.id.tvNoLinks)
        val rvPaymentLinks = view.findViewById<RecyclerView>(R.id.rvPaymentLinks)

        // An order's total is what the link asks for; only a payment without an order takes a
        // typed amount.
        etAmount!!.setText(MyApp.df.format(orderTotal))
        // Example: an order_total of 12.5 shows 12.5 formatted by MyApp.df and disables editing; a
        // total of 0 leaves the field open.
        if (orderTotal > 0f) etAmount!!.isEnabled = false

        // The list starts empty until loadRecentLinks fills it; a resend tap comes back here with
        // the id the adapter read from the link.
        paymentLinkAdapter = PaymentLinkAdapter(ArrayList()) { id -> resendLink(id) }
        rvPaymentLinks.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        rvPaymentLinks.adapter = paymentLinkAdapter

        view.findViewById<ImageView>(R.id.imgBack).setOnClickListener { dismiss() }
        btnSend!!.setOnClickListener { sendLink() }

        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the view.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(paymentReceiver, IntentFilter(PAYMENT_NOTIFICATION))
        loadRecentLinks()
    }

    override fun onDestroyView() {
        // Paired with the registration in onViewCreated; without it, a closed dialog would still
        // react to payment pushes.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(paymentReceiver)
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Reports the app-wide isPaymentLinkSent flag that a successful sendLink sets; this
        // fragment only ever sets it to true.
        dialogDismissListener?.onDialogDismiss(myApp.isPaymentLinkSent)
    }

    /**
     * Creates a new service proxy on every call. When RetrofitClientInstance.retrofit is null, the
     * ?. chains in the callers skip the request.
     */
    private fun api(): InterfaceAPI? = RetrofitClientInstance.retrofit?.create(InterfaceAPI::class.java)

    private fun businessId(): String = myApp.myPreferences.getBusinessId().toNonNullString()

    /**
     * Checks run in a fixed order: amount, then contact, then network. Each failing check shows a
     * message and returns before any request is made.
     */
    private fun sendLink() {
        val phone = etPhone!!.text.toString().trim()
        val email = etEmail!!.text.toString().trim()
        // Grouping commas are stripped before parsing, and text that cannot be parsed counts as 0
        // and is refused. Example: "1,250.00" becomes 1250.0.
        val amount = etAmount!!.text.toString().replace(",", "").toFloatOrNull() ?: 0.0f
        if (amount <= 0f) {
            ToastUtils.makeSnackToast(activity, "Amount must be greater than 0")
            return
        }
        // Either a phone number or an e-mail address is enough, and both are sent when both are
        // filled in.
        if (phone.isEmpty() && email.isEmpty()) {
            ToastUtils.makeSnackToast(activity, "Please enter a mobile number or an e-mail address")
            return
        }
        if (!myApp.isNetworkConnected()) {
            ToastUtils.makeToast(activity, "Please check your internet connection")
            return
        }
        val params = HashMap<String, String>()
        params["business_id"] = businessId()
        // The payment push names the order by this id, which is the order's unique id.
        params["order_id"] = if (uniqueId != "") uniqueId else orderId
        // The amount is formatted again with MyApp.df, so the server gets the same format the
        // field was filled with.
        params["amount"] = MyApp.df.format(amount)
        params["phone"] = phone
        params["email"] = email
        // Send is disabled until a callback runs, so a second tap cannot queue a duplicate
        // request.
        showLoading(true)
        api()?.generatePaymentLink(params)?.enqueue(object : Callback<PaymentLink> {
            override fun onResponse(call: Call<PaymentLink>, response: Response<PaymentLink>) {
                showLoading(false)
                if (response.isSuccessful) {
                    // Sets the flag that onDismiss reports, then reloads the list so the new link
                    // appears.
                    myApp.isPaymentLinkSent = true
                    ToastUtils.makeSnackToast(activity, "Payment link sent")
                    loadRecentLinks()
                } else {
                    ToastUtils.makeSnackToast(activity, errorMessage(response))
                }
            }

            override fun onFailure(call: Call<PaymentLink>, t: Throwable) {
                showLoading(false)
                ToastUtils.makeSnackToast(activity, "Payment link not sent: ${t.message}")
            }
        })
    }

    /**
     * Resends using the id the adapter read from the link's JSON; only the network is checked
     * beforehand.
     */
    private fun resendLink(id: String) {
        if (!myApp.isNetworkConnected()) {
            ToastUtils.makeToast(activity, "Please check your internet connection")
            return
        }
        showLoading(true)
        api()?.resendPaymentLink(id)?.enqueue(object : Callback<JSONObject> {
            override fun onResponse(call: Call<JSONObject>, response: Response<JSONObject>) {
                showLoading(false)
                ToastUtils.makeSnackToast(activity, if (response.isSuccessful) "Payment link resent" else errorMessage(response))
            }

            override fun onFailure(call: Call<JSONObject>, t: Throwable) {
                showLoading(false)
                ToastUtils.makeSnackToast(activity, "Payment link not resent: ${t.message}")
            }
        })
    }

    /**
     * Today's links of the business. Gson cannot fill an org.json JSONObject, so the declared call's
     * request is run on the same HTTP client and its body read as JSON: a list, or an object whose
     * "data" is the list.
     */
    private fun loadRecentLinks() {
        // When offline, the list keeps what it already shows and no message appears.
        if (!myApp.isNetworkConnected()) return
        // Both ends of the range are today's date in device time; Locale.ROOT keeps the digits
        // ASCII whatever the device language.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
        // The blocking request and the parsing run on IO; the adapter and views are only touched
        // back on Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val links = ArrayList<JSONObject>()
            try {
                // With no Retrofit instance the coroutine ends here, and the list on screen is
                // left unchanged.
                val retrofit = RetrofitClientInstance.retrofit ?: return@launch
                val request = retrofit.create(InterfaceAPI::class.java)
                    .getRecentPaymentLinks(businessId(), today, today).request()
                // use closes the response, which releases the connection whether parsing succeeds
                // or throws.
                retrofit.callFactory().newCall(request).execute().use { response ->
                    val text = response.body()?.string().orEmpty()
                    if (response.isSuccessful && text.isNotBlank()) {
                        // nextValue returns whichever JSON type the body starts with, and that
                        // type picks the case below. Example: [{…}] is used as it is, {"data":[…]}
                        // yields its data array, and a bare string gives no links.
                        val parsed = JSONTokener(text).nextValue()
                        val list: JSONArray? = when (parsed) {
                            is JSONArray -> parsed
                            is JSONObject -> parsed.optJSONArray("data")
                            else -> null
                        }
                        // optJSONObject skips any entry that is not an object instead of throwing.
                        for (i in 0 until (list?.length() ?: 0)) {
                            list!!.optJSONObject(i)?.let { links.add(it) }
                        }
                    }
                }
            } catch (e: Exception) {
                // A failed request or an unparsable body is only logged; the update below then
                // shows an empty list.
                LogUtils.e("Payment links: ${e.message}")
            }
            withContext(Dispatchers.Main) {
                // The view may already be gone when the request finishes, in which case the result
                // is dropped.
                if (view == null) return@withContext
                paymentLinkAdapter?.updateLinks(links)
                // The empty-state text appears exactly when no link was parsed, and that includes
                // after an error.
                tvNoLinks?.visibility = if (links.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Reads the message from the server's ErrorResponse in the error body. A missing body, invalid
     * JSON or an empty message all fall back to the generic text.
     */
    private fun errorMessage(response: Response<*>): String {
        return try {
            val errorResponse = Gson().fromJson(response.errorBody()!!.charStream(), ErrorResponse::class.java)
            errorResponse?.message.toNonNullString().ifEmpty { "Something went wrong" }
        } catch (e: Exception) {
            "Something went wrong"
        }
    }

    private fun showLoading(loading: Boolean) {
        // Wrapped in runOnUiThread so it can be called from any thread; with no activity attached,
        // nothing changes.
        activity?.runOnUiThread {
            pbLoading?.visibility = if (loading) View.VISIBLE else View.GONE
            btnSend?.isEnabled = !loading
        }
    }

    /** The push of a paid link: for this order the payment is done, so the dialog closes. */
    private val paymentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val paidOrder = intent.getStringExtra("order_id").toNonNullString()
            loadRecentLinks()
            // Every paid push reloads the list, but only one naming this order, by unique id or
            // order id, closes the dialog. The non-empty test stops a push without an id from
            // matching when both ids are empty.
            if (paidOrder != "" && (paidOrder == uniqueId || paidOrder == orderId)) {
                ToastUtils.makeSnackToast(activity, "Payment received ${MyApp.currencySymbol}${intent.getStringExtra("amount").toNonNullString()}")
                // isAdded stops dismiss from running on a fragment that is already detached.
                if (isAdded) dismiss()
            }
        }
    }
}
