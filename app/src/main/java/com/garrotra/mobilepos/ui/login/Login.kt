/*
 * A login screen takes a mobile number, checks that it is not empty, posts it to a sign-in
 * endpoint through Retrofit, and moves to OTP verification with that number when the reply is a
 * 200 with a body. While the request is out, the progress view shows and the login button is
 * disabled. Every failure path that runs while the screen is attached hides the progress view,
 * re-enables the button and shows a toast. The success path leaves the button disabled because the
 * screen is being left.
 */
package com.garrotra.mobilepos.ui.login

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.databinding.FragmentLoginSdpBinding
import com.garrotra.mobilepos.model.Admin
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.base.BaseFragment
import com.garrotra.mobilepos.utils.disableForOneSecond
import com.garrotra.mobilepos.utils.isNetworkConnected
import com.garrotra.mobilepos.utils.setSafeOnClickListener
import com.garrotra.mobilepos.utils.showCustomToast
import com.garrotra.mobilepos.utils.toNonNullString
import com.garrotra.mobilepos.utils.Validators
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Login : BaseFragment<FragmentLoginSdpBinding>(), View.OnClickListener {

    override fun getLayoutId(): Int = R.layout.fragment_login_sdp
    override fun setupUI() {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each tap disables the link for a second. Navigation goes through the activity's
        // controller, not this fragment's.
        viewDataBinding!!.tvSignup.setOnClickListener { v ->
            v.disableForOneSecond()
            (requireActivity() as MainActivity).navController.navigate(R.id.signup)
        }
        setListeners()
    }

    private fun setListeners() {
        viewDataBinding!!.btnLogin.setSafeOnClickListener {
            doLogin()
        }
    }

    /**
     * An offline check runs before any view state changes, so the button stays enabled when there
     * is no connection.
     */
    private fun callLoginApi() {
        if (!isNetworkConnected(requireContext())) {
            requireContext().showCustomToast(getString(R.string.no_internet_connection))
        } else {
            viewDataBinding!!.progressLogin.visibility = View.VISIBLE
            viewDataBinding!!.btnLogin.isEnabled = false
            lifecycleScope.launch(Dispatchers.IO) {
                val params = HashMap<String, Any>()
                // The raw, untrimmed text of the field is sent. It is read again later for the
                // navigation argument.
                params["phone_number"] = viewDataBinding!!.etEmail.text.toString()
                val remoteInterface =
                    RetrofitClientInstance.getRetrofitInstance()?.create(InterfaceAPI::class.java)
                // The first parameter of checkSignIn keeps its default value
                val loginCall = remoteInterface?.checkSignIn(hashMap = params)
                loginCall?.enqueue(object : Callback<Admin> {
                    override fun onResponse(call: Call<Admin>, response: Response<Admin>) {
                        // A screen left before the reply has no context or navigation to use.
                        if (!isAdded) return
                        viewDataBinding!!.progressLogin.visibility = View.GONE
                        if (response.isSuccessful) {
                            if (response.body() != null) {
                                // Inside a 2xx reply with a body, only exactly 200 navigates. A
                                // 201, for example, re-enables the button and shows the HTTP
                                // reason phrase from response.message().
                                if (response.code() == 200 && response.body() != null) {
                                    // The argument is the field's text at reply time, not a copy
                                    // of what was sent.
                                    findNavController().navigate(
                                        LoginDirections.actionLoginToOtpVerificationActivity(
                                            "${viewDataBinding!!.etEmail.text}"
                                        )
                                    )
                                } else {
                                    viewDataBinding!!.btnLogin.isEnabled = true
                                    requireContext().showCustomToast(response.message())
                                }
                            } else {
                                viewDataBinding!!.btnLogin.isEnabled = true
                                requireContext().showCustomToast("Error occurred while login")
                            }

                        } else {
                            viewDataBinding!!.btnLogin.isEnabled = true
                            // A 400 response is expected to carry a JSON body with a "message"
                            // field; a body that is not JSON or lacks it shows the generic text.
                            if (response.code() == 400 && response.errorBody() != null) {
                                val errorResponse = response.errorBody()!!
                                // string() consumes the error body, so it is read once and kept in
                                // errorString.
                                val errorString = errorResponse.string()
                                requireContext().showCustomToast(
                                    try {
                                        JSONObject(errorString).getString("message")
                                    } catch (e: JSONException) {
                                        "Error occurred while login"
                                    }
                                )
                            } else if (response.code() >= 500) {
                                requireContext().showCustomToast("Error occurred while login")
                            } else {
                                requireContext().showCustomToast("Error occurred while login")
                            }
                        }
                    }

                    // This is reached when no HTTP reply is turned into a Response, for example on
                    // a timeout or a body that cannot be converted. A Throwable with no message
                    // becomes a non-null string for the toast.
                    override fun onFailure(call: Call<Admin>, t: Throwable) {
                        if (!isAdded) return
                        viewDataBinding!!.progressLogin.visibility = View.GONE
                        viewDataBinding!!.btnLogin.isEnabled = true
                        requireContext().showCustomToast(t.message.toNonNullString())
                    }
                })
            }
        }
    }

    private fun doLogin() {
        // A blank or empty field shows an inline error and focuses the field. No request is made.
        if (Validators.isNullOrEmpty(viewDataBinding!!.etEmail.text.toString())) {
            viewDataBinding!!.etEmail.error = "Please enter mobile number"
            viewDataBinding!!.etEmail.requestFocus()
        } else {
            callLoginApi()
        }
    }

    override fun onClick(v: View?) {
        when(v!!.id){

            R.id.btnLogin ->{

            }
        }
    }
}
