/*
 * Registers this handset with the server and keeps the user on this screen until the server's
 * record for its device id is approved and not disabled. Setup wires the single button and then
 * asks the server for the record at once. The button either queries again (refresh mode) or posts
 * a new record built from the typed name (add mode). Both requests share the same response
 * handling: a 200 with a body is stored in preferences and switches to refresh mode, then either
 * moves on to the splash screen or shows a pending message. Errors and empty bodies fall back to
 * add mode through deviceFetchErrorView, and canRefresh is the state the click handler reads and
 * the callbacks set.
 */
package com.garrotra.mobilepos.ui.register_device

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.databinding.FragmentRegisterDeviceBinding
import com.garrotra.mobilepos.model.Device
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.BaseFragment
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.disableForOneSecond
import com.garrotra.mobilepos.utils.isNetworkConnected
import com.garrotra.mobilepos.utils.showCustomToast
import com.garrotra.mobilepos.utils.toNonNullString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

/**
 * Screen that registers this handset by its deviceId and holds the user here until the server
 * reports the device approved and not disabled. It runs in two modes, add and refresh, switched
 * through canRefresh.
 */
class RegisterDevice : BaseFragment<FragmentRegisterDeviceBinding>() {

    /**
     * Application singleton that supplies the deviceId and preferences used by both requests.
     */
    val myapp = MyApp.ourInstance
    override fun getLayoutId(): Int =
        R.layout.fragment_register_device

    // Once a device is saved, the button re-fetches its approval status instead of adding it again
    var canRefresh = false
    /**
     * The button is wired first, then the server is queried right away, so a device that is
     * already approved moves on without any input.
     */
    override fun setupUI() {
        setListeners()
        fetchDevice()
    }

    private fun setListeners() {
        try {
            // The click is routed by canRefresh, which the callbacks and deviceFetchErrorView set.
            viewDataBinding!!.btnNext.setOnClickListener { view ->
                if (view != null) {
                    disableForOneSecond(view)
                }
                if (canRefresh)
                    fetchDevice()
                else {
                    // When Validators.isNullOrEmpty rejects the typed name, an inline error is
                    // shown, the field takes focus, and no request is sent.
                    if (Validators.isNullOrEmpty(viewDataBinding!!.etDeviceName.text.toString())) {
                        viewDataBinding!!.etDeviceName.error = "Please enter device name"
                        viewDataBinding!!.etDeviceName.requestFocus()
                    } else
                        saveDevice()
                }
            }
        } catch (e: Exception) {
            // Any exception while wiring is only printed, and setupUI still goes on to
            // fetchDevice.
            e.printStackTrace()
        }


    }

    /**
     * Queries the server for this device id and the stored FCM token, then routes the result to
     * navigation, the pending message or the add-device view.
     */
    private fun fetchDevice() {

        // When offline, only a toast is shown: no spinner, no request, and canRefresh stays as it
        // was.
        if (isNetworkConnected(requireContext())) {
            viewDataBinding!!.progressBusiness.visibility = View.VISIBLE
            // The service is built on the IO dispatcher, but enqueue runs asynchronously, so the
            // work below happens later in the Retrofit callbacks.
            lifecycleScope.launch(Dispatchers.IO) {
                val api: InterfaceAPI? =
                    RetrofitClientInstance.getRetrofitInstance()
                        ?.create(InterfaceAPI::class.java)
                api
                    ?.fetchAndValidateDevice(
                        toNonNullString(myapp.deviceId),
                        device_token = toNonNullString(myapp.myPreferences.getUserFCMToken()),
                    )
                    ?.enqueue(object : Callback<Device?> {
                        override fun onResponse(
                            call: Call<Device?>,
                            response: Response<Device?>
                        ) {
                            // The response can arrive after the fragment is detached, and then
                            // requireContext and findNavController would throw, so nothing is
                            // touched.
                            if (!isAdded) return
                            // The spinner is hidden first so that every branch below leaves it
                            // off.
                            viewDataBinding!!.progressBusiness.visibility = View.GONE
                            if (response.isSuccessful) {
                                val device = response.body()
                                if (device != null) {
                                    // Only exactly 200 counts as success; for example a 201 with a
                                    // body shows response.message() as a toast, and the mode does
                                    // not change.
                                    if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                                        // The record is stored even when it is still pending, so
                                        // preferences always hold the latest server state.
                                        myapp.myPreferences.saveRegisteredDevice(device)
                                        canRefresh = true
                                        // Case-insensitive check: status "Approved" with disabled
                                        // false navigates on; "approved" with disabled true, or a
                                        // null or empty status, shows the pending message.
                                        if (!device.disabled && !Validators.isNullOrEmpty(device.status) && device.status.equals(
                                                "approved",
                                                true
                                            )
                                        ) {
                                            findNavController().navigate(RegisterDeviceDirections.actionRegisterDeviceToSplash())
                                        } else {
                                            // The name and id are joined with no separator, so for
                                            // example name "Till1" and id "x9" give "Till1x9 is
                                            // not approved yet, ...".
                                            viewDataBinding!!.tvMessage.text =
                                                viewDataBinding!!.etDeviceName.text.toString() + toNonNullString(
                                                    myapp.deviceId
                                                ) + " is not approved yet, Please contact service provider to activate"
                                            // Hiding the name field and relabelling the button
                                            // mark refresh mode, so the next tap calls fetchDevice
                                            // again.
                                            viewDataBinding!!.etDeviceName.visibility = View.GONE
                                            viewDataBinding!!.btnNext.text = "REFRESH"
                                            viewDataBinding!!.llMainLayout.visibility =
                                                View.VISIBLE
                                        }
                                    } else {
                                        showCustomToast(
                                            requireContext(),
                                            response.message()
                                        )
                                    }

                                } else {
                                    // A successful status with an empty body is treated like an
                                    // unregistered device.
                                    deviceFetchErrorView()
                                    showCustomToast(
                                        requireContext(),
                                        "Error occurred while login"
                                    )
                                }

                            } else {
                                // Any non-2xx code means no usable record, so the screen returns
                                // to add mode and the name can be submitted.
                                deviceFetchErrorView()
                                // A 400 body's string "message" is shown; a body that is not
                                // a JSON object with it shows the generic text.
                                if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST && response.errorBody() != null) {
                                    showCustomToast(
                                        requireContext(),
                                        try {
                                            JSONObject(response.errorBody()!!.string()).getString(
                                                "message"
                                            )
                                        } catch (e: JSONException) {
                                            "Error occurred while login"
                                        }
                                    )
                                } else if (response.code() >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                    // A code of 500 or above, a 400 with no error body, and every
                                    // other code all show the same generic text.
                                    showCustomToast(
                                        requireContext(),
                                        "Error occurred while login"
                                    )
                                } else {
                                    showCustomToast(
                                        requireContext(),
                                        "Error occurred while login"
                                    )
                                }

                            }
                        }

                        // Covers transport failures and responses that cannot be converted; a null
                        // message becomes a String through toNonNullString.
                        override fun onFailure(call: Call<Device?>, t: Throwable) {
                            if (!isAdded) return
                            // The same detach guard and spinner reset as in onResponse, followed
                            // by a fallback to add mode.
                            viewDataBinding!!.progressBusiness.visibility = View.GONE
                            showCustomToast(requireContext(), toNonNullString(t.message))
                            deviceFetchErrorView()
                        }
                    })
            }
        } else {
            showCustomToast(requireContext(), getString(R.string.no_internet_connection))
        }
    }

    /**
     * Shared by both requests to reset the screen to add mode. The typed name is not cleared, so a
     * retry keeps it.
     */
    fun deviceFetchErrorView() {
        viewDataBinding!!.tvMessage.text =
            ("Please submit your device name \nand contact to Northwind administration to approve your device")
        viewDataBinding!!.etDeviceName.visibility = View.VISIBLE
        viewDataBinding!!.btnNext.text = "Add device"
        viewDataBinding!!.llMainLayout.visibility = View.VISIBLE
        // With canRefresh cleared, the next tap validates the name and calls saveDevice instead of
        // fetchDevice.
        canRefresh = false
    }

    /**
     * Posts a new device record; the response is handled the same way as in fetchDevice, so a
     * saved but pending device switches to refresh mode.
     */
    private fun saveDevice() {
        // Same offline behaviour as fetchDevice: only a toast is shown and nothing is sent.
        if (isNetworkConnected(requireContext())) {
            viewDataBinding!!.progressBusiness.visibility = View.VISIBLE

            lifecycleScope.launch(Dispatchers.IO) {
                // The record is built from stored business data plus the typed name. The device_id
                // is the same deviceId that fetchDevice sends, so a later refresh queries by the
                // id saved here.
                val data = Device()
                data.business_id = myapp.myPreferences.getBusinessId()
                data.name = viewDataBinding!!.etDeviceName.text.toString()
                // device_type, type and service_type are fixed strings, not user input.
                data.device_type = "Android"
                data.type = "Android"
                data.service_type = "Epos"
                // The same FCM token that fetchDevice sends as device_token.
                data.device_token = myapp.myPreferences.getUserFCMToken()
                data.device_id = toNonNullString(myapp.deviceId)
                val api: InterfaceAPI? =
                    RetrofitClientInstance.getRetrofitInstance()
                        ?.create(InterfaceAPI::class.java)
                // If either the Retrofit instance or the call is null, nothing is enqueued.
                api
                    ?.saveDevice(
                        device = data,
                    )
                    ?.enqueue(object : Callback<Device?> {
                        override fun onResponse(
                            call: Call<Device?>,
                            response: Response<Device?>
                        ) {
                            // Same detach guard as in fetchDevice, because the save can finish
                            // after the user has left the screen.
                            if (!isAdded) return
                            viewDataBinding!!.progressBusiness.visibility = View.GONE
                            if (response.isSuccessful) {
                                val device = response.body()
                                if (device != null) {
                                    // As in fetchDevice, only exactly 200 with a body stores the
                                    // record and enters refresh mode.
                                    if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                                        myapp.myPreferences.saveRegisteredDevice(device)
                                        // From here the button re-queries instead of posting a
                                        // second record for the same device id.
                                        canRefresh = true
                                        if (!device.disabled && !Validators.isNullOrEmpty(device.status) && device.status.equals(
                                                "approved",
                                                true
                                            )
                                        ) {
                                            // An approved device that is not disabled moves on to
                                            // the splash destination right after saving.
                                            findNavController().navigate(RegisterDeviceDirections.actionRegisterDeviceToSplash())
                                        } else {
                                            viewDataBinding!!.tvMessage.text =
                                                viewDataBinding!!.etDeviceName.text.toString() + toNonNullString(
                                                    myapp.deviceId
                                                ) + " is not approved yet, Please contact service provider to activate"
                                            viewDataBinding!!.etDeviceName.visibility = View.GONE
                                            viewDataBinding!!.btnNext.text = "REFRESH"
                                            viewDataBinding!!.llMainLayout.visibility =
                                                View.VISIBLE
                                        }
                                    } else {
                                        showCustomToast(
                                            requireContext(),
                                            response.message()
                                        )
                                    }

                                } else {
                                    // A successful status with no body gives no record, so the
                                    // screen stays in add mode for a resubmit.
                                    deviceFetchErrorView()
                                    showCustomToast(
                                        requireContext(),
                                        "Error occurred while login"
                                    )
                                }

                            } else {
                                // A rejected save keeps the name field visible, and the typed text
                                // stays in it for a retry.
                                deviceFetchErrorView()
                                // Same 400 handling as in fetchDevice: the string "message" from
                                // the error body, or the generic text.
                                if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST && response.errorBody() != null) {
                                    showCustomToast(
                                        requireContext(),
                                        try {
                                            JSONObject(response.errorBody()!!.string()).getString(
                                                "message"
                                            )
                                        } catch (e: JSONException) {
                                            "Error occurred while login"
                                        }
                                    )
                                } else if (response.code() >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                    showCustomToast(
                                        requireContext(),
                                        "Error occurred while login"
                                    )
                                } else {
                                    showCustomToast(
                                        requireContext(),
                                        "Error occurred while login"
                                    )
                                }

                            }
                        }

                        // A network failure during the save shows the error text and leaves the
                        // screen in add mode.
                        override fun onFailure(call: Call<Device?>, t: Throwable) {
                            if (!isAdded) return
                            viewDataBinding!!.progressBusiness.visibility = View.GONE
                            showCustomToast(requireContext(), toNonNullString(t.message))
                            deviceFetchErrorView()
                        }
                    })
            }
        } else {
            // When offline, the typed name is kept and nothing is posted.
            showCustomToast(requireContext(), getString(R.string.no_internet_connection))
        }

    }
}
