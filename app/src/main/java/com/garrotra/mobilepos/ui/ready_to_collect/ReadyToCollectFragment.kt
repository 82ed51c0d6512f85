/*
 * A dialog that offers to text a customer that their order is ready for pickup. It reads the order
 * (as JSON) and a permission flag from its arguments, sizes its window in onStart, then wires the
 * views and click listeners. Tapping the send button checks for a customer mobile number and posts
 * the display order id and number to the ready-to-collect SMS endpoint through Retrofit. A
 * progress dialog stays up while the call is in flight; on success the dialog closes, otherwise
 * the server's error message or the failure text is toasted.
 */
package com.garrotra.mobilepos.ui.ready_to_collect

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.model.RestaurantOrderResponse
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.ToastUtils
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.showCustomToast
import com.garrotra.mobilepos.utils.toNonNullString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReadyToCollectFragment : DialogFragment() {
    /**
     * Stays null when there are no arguments or the "order" key is absent, because Gson returns
     * null for a null JSON string.
     */
    private var order: Order? = null
    private var imgClose: ImageView? = null
    private var tvDialogMessage: TextView? = null
    private var tvPermission: TextView? = null
    private var btnSendReadyMessage: MaterialButton? = null
    /**
     * Defaults to false, so the send button stays disabled unless the caller passes
     * have_permission as true.
     */
    private var haveSendMessagePermission: Boolean = false
    /**
     * Built in initViews, shown before the request starts and dismissed in both onResponse and
     * onFailure.
     */
    var progressBarDialog: AlertDialog? = null


    override fun onStart() {
        super.onStart()
        dialog?.window?.also { window ->
            val params = window.attributes
            val paddingDp = resources.getDimensionPixelSize(com.intuit.sdp.R.dimen._10sdp)
            // The window spans the screen less _10sdp on each side; for example, a 1080 px screen
            // with a 30 px dimension gives a width of 1020 px.
            params.width = resources.displayMetrics.widthPixels - (paddingDp * 2)
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = params
            // A transparent window background lets the inflated layout's own background show
            // instead of the default dialog frame.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ready_to_collect_mark, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            if (arguments != null) {
                // If parsing throws, the catch below skips both initViews and setListeners, so the
                // dialog shows with no wiring.
                order = Gson().fromJson(requireArguments().getString("order"), Order::class.java)
                haveSendMessagePermission =
                    requireArguments().getBoolean("have_permission", false)
            }
            // initViews must run before setListeners, because the listeners dereference imgClose
            // and btnSendReadyMessage with !!.
            initViews(view)
            setListeners()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /* Method to initialise layout views */
    private fun initViews(view: View) {
        try {
            progressBarDialog = CommonFunctions.customProgressDialog(requireContext())
            imgClose = view.findViewById(R.id.imgClose)
            tvDialogMessage = view.findViewById(R.id.tvDialogMessage)
            tvPermission = view.findViewById(R.id.tvPermission)
            btnSendReadyMessage = view.findViewById(R.id.btnSendReadyMessage)
            // Without permission the button is also tinted grey and the permission notice is made
            // visible, so the disabled state is visible to the user.
            btnSendReadyMessage!!.isEnabled = haveSendMessagePermission
            if (!haveSendMessagePermission) {
                btnSendReadyMessage!!.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.black10)
                tvPermission!!.visibility = View.VISIBLE
            }

            // When no order was parsed, the layout's default message text is left in place.
            if (order != null) {
                tvDialogMessage!!.text =
                    "Send a message to the customer to let them know their order (" + order!!.display_order_id + ") is ready for pickup."
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /* Method to set  listeners for views */
    private fun setListeners() {
        try {
            imgClose!!.setOnClickListener {
                dismiss()
                return@setOnClickListener
            }

            btnSendReadyMessage!!.setOnClickListener {
                // A null order or null customer also counts as having no mobile number, so a toast
                // is shown and no request is sent.
                if (Validators.isNullOrEmpty(order?.customer?.mobile)) {
                    ToastUtils.makeToast(requireContext(), "Please add mobile number for customer to send message.")
                    return@setOnClickListener
                } else {
                    sendMessageToCustomer()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /* Method to send message to customer */
    private fun sendMessageToCustomer() {
        try {
            // The progress dialog is UI work, so it is shown on Main before the request is built
            // on the IO dispatcher.
            lifecycleScope.launch(Dispatchers.IO) {
                withContext(Dispatchers.Main) {
                    progressBarDialog!!.show()
                }
                val param: HashMap<String, String> = HashMap()
                param["display_order_id"] = order?.display_order_id.toNonNullString()
                param["mobile_number"] = order?.customer?.mobile.toNonNullString()
                val url: String =
                    RetrofitClientInstance.garrotraBaseUrl() + "epos/orders/ready-to-collect-sms/"
                val service = RetrofitClientInstance.retrofitInstance?.create(
                    InterfaceAPI::class.java
                )
                // When retrofitInstance or the service is null, call is null and nothing is
                // enqueued.
                val call: Call<RestaurantOrderResponse>? = service?.readyToCollectMessage(url, param)
                call?.enqueue(object : Callback<RestaurantOrderResponse?> {
                    override fun onResponse(
                        call: Call<RestaurantOrderResponse?>,
                        response: Response<RestaurantOrderResponse?>
                    ) {
                        // requireActivity throws once the fragment is detached, so the activity is
                        // checked first; runOnUiThread keeps the dismissal on the UI thread
                        // whichever thread delivers the callback.
                        if (activity != null) {
                            requireActivity().runOnUiThread {
                                progressBarDialog!!.dismiss()
                            }
                        }
                        // Any non-null body is treated as success, whatever it contains, and the
                        // dialog then closes itself.
                        if (response.body() != null) {
                            try {
                                ToastUtils.makeToast(requireContext(), "Message sent to customer successfully")
                                dismiss()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            // Nothing is shown once the dialog has been closed.
                            if (!isAdded) return
                            // On an error response the body is null, so the server's reason is
                            // read from the "message" key of the error JSON, with a generic text
                            // when that key is absent or the body is not JSON.
                            try {
                                val jsonObject = JSONObject(response.errorBody()!!.string())
                                if (jsonObject.has("message")) {
                                    val msg = jsonObject.getString("message")
                                    requireContext().showCustomToast(msg)
                                } else {
                                    requireContext().showCustomToast("Something went wrong.")
                                }
                            } catch (e: JSONException) {
                                requireContext().showCustomToast("Something went wrong.")
                            }
                        }
                    }

                    // Reached on network or conversion errors rather than HTTP error codes; the
                    // snackbar is shown only while the fragment is still added, since
                    // requireContext would throw otherwise.
                    override fun onFailure(call: Call<RestaurantOrderResponse?>, t: Throwable) {
                        run {
                            Log.e("Throwable", "ThrowableThrowable " + t.message)
                            if(activity!=null) {
                                requireActivity().runOnUiThread {
                                    progressBarDialog!!.dismiss()
                                }
                            }
                            if (isAdded) ToastUtils.makeSnackToast(requireContext(), t.message)
                        }
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
