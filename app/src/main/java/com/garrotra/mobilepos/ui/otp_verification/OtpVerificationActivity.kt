/*
 * Runs the one-time-code step of sign-in as a fragment. It reads the phone number from the
 * navigation arguments and starts a 60-second countdown that hides the resend link. The typed code
 * and a resend request both go through the same sign-in call. A verified code stores the returned
 * admin and phone number in preferences, then navigates to business selection. Errors clear the
 * code field and show a toast. setupUI must run first because it assigns binding, which the timer
 * and the network callbacks use.
 */
package com.garrotra.mobilepos.ui.otp_verification

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.databinding.ActivityOtpVerificationBinding
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.BaseFragment
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.ToastUtils
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.showCustomToast
import com.garrotra.mobilepos.utils.toNonNullString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.garrotra.mobilepos.model.Admin

class OtpVerificationActivity : BaseFragment<ActivityOtpVerificationBinding>() {
    /**
     * Seconds shown before the resend link reappears; the countdown runs from this value down to
     * zero.
     */
    private val RESEND_TIMEOUT_SECONDS = 60L
    /**
     * Holds the running countdown so a restart or onDestroy can cancel it rather than leave two
     * loops writing to the same views.
     */
    private var timerJob: Job? = null
    private val args: OtpVerificationActivityArgs by navArgs()
    lateinit var binding: ActivityOtpVerificationBinding
    var mobileNumber: String=""

    override fun getLayoutId(): Int {
        return R.layout.activity_otp_verification
    }

    override fun setupUI() {
        // Every other method reads binding, so it is assigned here, before the timer starts or any
        // listener can fire.
        binding = viewDataBinding!!
        binding.otpTextView.requestFocus()
        mobileNumber = args.mobileNumber.toNonNullString()

        startResendTimer()

        binding.btnVerify.setOnClickListener { verifyOtp() }

        binding.imgBack.setOnClickListener {
            findNavController().popBackStack()
        }

        binding.tvResendLink.setOnClickListener { resendOtp() }
    }

    fun startResendTimer() {
        // Cancels any earlier countdown so a successful resend restarts from the full timeout.
        timerJob?.cancel()
        binding.tvResendLink.visibility = View.GONE
        binding.tvTimer.visibility = View.VISIBLE
        timerJob = lifecycleScope.launch {
            var remaining = RESEND_TIMEOUT_SECONDS
            // With a timeout of 60 the label shows 60, 59 and so on down to 0: 61 updates spread
            // over 60 one-second delays.
            while (remaining >= 0) {
                binding.tvTimer.text = getString(R.string.resend_code_in_timer, remaining)
                // Compares the value from before the decrement, so the pass that displays 0 exits
                // without a final delay.
                if (remaining-- == 0L) break
                delay(1000)
            }
            // Reached only when the count finishes; a cancelled job stops at delay and leaves the
            // views unchanged.
            binding.tvTimer.visibility = View.INVISIBLE
            binding.tvResendLink.visibility = View.VISIBLE
        }
    }

    private fun verifyOtp() {
        val otp = binding.otpTextView.text?.toString() ?: ""
        // Codes shorter than six characters are rejected here without any network request.
        if (otp.length < 6) {
            android.widget.Toast.makeText(requireContext(), "Please enter the complete 6-digit OTP", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        performOtpVerify(otp)
    }

    private fun resendOtp() {
        // Sends the request with no code; the success branch then restarts the countdown instead
        // of signing in.
        performOtpVerify(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        timerJob?.cancel()
    }

    // Without an OTP the same request asks the server to resend the code.
    private fun performOtpVerify(otp: String?=null) {
        // The progress dialog is shown on the main thread while the request is built on the IO
        // dispatcher.
        lifecycleScope.launch(Dispatchers.Main) {
            progressDialog?.show()
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val app = MyApp.ourInstance
            val params = HashMap<String, Any>()
            params["phone_number"] = mobileNumber
            // An empty or missing code sends phone_number alone.
            if (otp.toNonNullString() != "") {
                params["otp"] = otp.toNonNullString()
            }

            val call: Call<Admin>? = RetrofitClientInstance.getRetrofitInstance()
                ?.create(InterfaceAPI::class.java)?.checkSignIn(hashMap = params)
            // Retrofit runs the call asynchronously and on Android delivers these callbacks on the
            // main thread, which is why they update views directly.
            call?.enqueue(object : Callback<Admin?> {
                override fun onResponse(
                    call: Call<Admin?>,
                    response: Response<Admin?>
                ) {
                    progressDialog?.hide()
                    // A screen left before the reply has no context or navigation to use.
                    if (!isAdded) return

                    if (response.isSuccessful) {
                        if (response.body() != null) {
                            // Only a 200 with a body counts as success; any other 2xx code shows
                            // the response message and re-enables the verify button.
                            if (response.code() == 200 && response.body() != null) {
                                // The same empty-code test that shaped the request decides whether
                                // this reply confirms a resend or a sign-in.
                                if (Validators.isNullOrEmpty(otp)) {
                                    ToastUtils.makeToast(requireContext(), "OTP resent successfully.")
                                    startResendTimer()
                                } else {
                                    val admin: Admin = response.body()!!
                                    // Clears businesses on the returned admin, then stores the
                                    // phone number and the admin for both online and offline login
                                    // before navigation leaves the screen.
                                    admin.businesses = null
                                    app.myPreferences.saveUserNameAdmin(mobileNumber)
                                    app.myPreferences.saveEposAdminPassword(mobileNumber)
                                    app.myPreferences.saveLoggedInAdmin(response.body()!!)
                                    app.myPreferences.saveForOfflineLoginLoggedInAdmin(response.body()!!)
                                    findNavController().navigate(OtpVerificationActivityDirections.actionOtpVerificationActivityToSelectBusiness())
                                }
                            } else {
                                binding.otpTextView.setText("")
                                binding.btnVerify.isEnabled = true
                                requireContext().showCustomToast(response.message())
                            }
                        }
                    } else {
                        // Any non-2xx reply clears the entered code so the user types it again.
                        binding.otpTextView.setText("")
                        binding.btnVerify.isEnabled = true

                        // A 400 body is parsed as JSON and its message field is shown; a body that
                        // is not JSON or lacks that field falls back to the generic text.
                        if (response.code() == 400 && response.errorBody() != null) {
                            try {
                                val jObjError = JSONObject(response.errorBody()!!.string())
                                requireContext().showCustomToast(jObjError.getString("message"))
                            } catch (e: JSONException) {
                                requireContext().showCustomToast("Error occurred while login")
                            }
                        } else if (response.code() >= 500) {
                            requireContext().showCustomToast("Error occurred while login")
                        } else {
                            requireContext().showCustomToast("Error occurred while login")
                        }
                    }
                }

                override fun onFailure(call: Call<Admin?>, t: Throwable) {
                    progressDialog?.hide()
                    if (!isAdded) return
                    // Transport failures, such as having no connection, show the throwable's
                    // message.
                    requireContext().showCustomToast(t.message.toNonNullString())
                }
            })
        }
    }

}
