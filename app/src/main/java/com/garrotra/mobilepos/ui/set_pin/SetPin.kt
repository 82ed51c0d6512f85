/*
 * A bottom-sheet PIN pad signs in a user whose record arrives as a JSON navigation argument. Digit
 * buttons append to etPin, capped at three characters. A text watcher lights one indicator view
 * per digit and calls the login API once three are entered. A successful login stores permissions
 * and the user, then navigates to the dashboard. A 400 reply saying the user is signed in
 * elsewhere reveals a logout switch and records that state in Room. The switch, after
 * confirmation, calls the logout API and clears that state again.
 */
package com.garrotra.mobilepos.ui.set_pin

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.model.User
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.askForLogout
import com.garrotra.mobilepos.utils.isNetworkConnected
import com.garrotra.mobilepos.utils.openConfirmationDialogCOMMON
import com.garrotra.mobilepos.utils.setAsBottomSheet
import com.garrotra.mobilepos.utils.showCustomToast
import com.garrotra.mobilepos.utils.toNonNullString

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SetPin : BottomSheetDialogFragment() {

    /**
     * Carries userModel as a JSON string, which onViewCreated turns into the user field before
     * anything else reads it.
     */
    private val args : SetPinArgs by navArgs()

    private lateinit var tvHeading : TextView
    /**
     * Its text is both the password sent to the login API and the password stored with the saved
     * user on success.
     */
    lateinit var etPin : EditText

    private lateinit var btn0 : Button
    private lateinit var btn1 : Button
    private lateinit var btn2 : Button
    private lateinit var btn3 : Button
    private lateinit var btn4 : Button
    private lateinit var btn5 : Button
    private lateinit var btn6 : Button
    private lateinit var btn7 : Button
    private lateinit var btn8 : Button
    private lateinit var btn9 : Button
    private lateinit var btnClear : Button
    private lateinit var tvSelectText : TextView
    /**
     * Three indicator views. The number enabled always equals the trimmed digit count, and all
     * three are tinted with the cancel colour after a rejected PIN.
     */
    private var view1 : View? = null
    private var view2 : View? = null
    private var view3 : View? = null
    private lateinit var txtChangePassword : TextView
    private var clPasscode : ConstraintLayout? = null
    private lateinit var progressLogin : ProgressBar
    var password: String? = null
    var confirmPassword: String? = null

    private lateinit var imgBack : ImageView
    /**
     * Replaced from the navigation argument in onViewCreated. Its id and username feed every
     * request, and its i_loggin flag is changed before it is written to Room.
     */
    var user = User()
    lateinit var myPreferences: MyPreferences
    /**
     * Used only by the logout flow; it is dismissed on failure, on no network, or in onLogoutMain
     * once the Room write finishes.
     */
    private var progressDialog : AlertDialog? = null
    /**
     * Hidden by default. It is shown pre-checked either at startup or after the server reports a
     * session on another device.
     */
    var switchUser : SwitchCompat? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_set_pin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every later step reads user, so this parse must run before the listeners and the heading
        // below.
        user = Gson().fromJson(args.userModel, User::class.java)

        // The listener is never removed, so setAsBottomSheet runs again on every layout pass of
        // this view, not just the first.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            setAsBottomSheet(dialog as BottomSheetDialog, requireContext())
        }

        progressDialog = CommonFunctions.customProgressDialog(activity)
        myPreferences = MyApp.ourInstance.myPreferences

        progressLogin = view.findViewById(R.id.progressLogin)
        txtChangePassword = view.findViewById(R.id.txtChangePassword)
        tvHeading = view.findViewById(R.id.tvHeading)
        imgBack = view.findViewById(R.id.imgBack)
        btn1 = view.findViewById(R.id.btn1)
        btn2 = view.findViewById(R.id.btn2)
        switchUser = view.findViewById(R.id.switchUser)
        btn3 = view.findViewById(R.id.btn3)
        btn4 = view.findViewById(R.id.btn4)
        btn5 = view.findViewById(R.id.btn5)
        btn6 = view.findViewById(R.id.btn6)
        btn7 = view.findViewById(R.id.btn7)
        btn8 = view.findViewById(R.id.btn8)
        btn9 = view.findViewById(R.id.btn9)
        btn0 = view.findViewById(R.id.btn0)
        btnClear = view.findViewById(R.id.btnClear)
        etPin = view.findViewById(R.id.etPin)
        tvSelectText = view.findViewById(R.id.tvSelectText)
        view1 = view.findViewById(R.id.view1)
        view2 = view.findViewById(R.id.view2)
        view3 = view.findViewById(R.id.view3)
        clPasscode = view.findViewById(R.id.clPasscode)

        // Disabled indicators mean zero digits entered; the text watcher enables them as digits
        // arrive.
        view1?.isEnabled = false
        view2?.isEnabled = false
        view3?.isEnabled = false

        tvHeading.text = user.username

        txtChangePassword.setOnClickListener {
            callChangePasswordApi("")
        }

        imgBack.setOnClickListener {
            dismiss()
        }

        // All ten digit buttons go through appendPinNumber, which enforces the three-digit limit.
        btn1.setOnClickListener {
            appendPinNumber("1")
        }

        btn2.setOnClickListener {
            appendPinNumber("2")
        }

        btn3.setOnClickListener {
            appendPinNumber("3")
        }

        btn4.setOnClickListener {
            appendPinNumber("4")
        }

        btn5.setOnClickListener {
            appendPinNumber("5")
        }

        btn6.setOnClickListener {
            appendPinNumber("6")
        }

        btn7.setOnClickListener {
            appendPinNumber("7")
        }

        btn8.setOnClickListener {
            appendPinNumber("8")
        }

        btn9.setOnClickListener {
            appendPinNumber("9")
        }

        btn0.setOnClickListener {
            appendPinNumber("0")
        }

        // setChecked calls also fire this listener, so the isPressed check limits the logout
        // prompt to real taps. Example: a checked switch tapped by the user becomes unchecked, is
        // flipped back to checked here, and is only hidden when performUserLogout succeeds.
        switchUser?.setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
            if (compoundButton.isPressed) {
                // Revert the toggle until the logout is confirmed
                switchUser?.isChecked = !(switchUser?.isChecked ?: true)

                askForLogout(requireContext(), "Are you sure you want to log out? Please confirm, as you may be logged in with another device."
                ) {
                    // Passes the current user, whose id becomes the logout request's argument and
                    // whose i_loggin flag is cleared on success.
                    performUserLogout(user)
                }
            }
        }

        btnClear.setOnClickListener {
            removeLastDigitFromPin()
        }

        etPin.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Runs on every change, including setText from code. It resets the heading and tints
            // first, so the red state from shakePasscodeView clears as soon as the PIN changes.
            // Example: "12" gives length 2, enabling view1 and view2 and disabling view3.
            override fun afterTextChanged(s: Editable?) {
                tvSelectText.text = "Enter Your Pin"
                view1?.backgroundTintList = null
                view2?.backgroundTintList = null
                view3?.backgroundTintList = null
                val length = s?.trim()?.length ?: 0
                listOf(view1,view2,view3).forEachIndexed { index, view ->
                    view?.isEnabled = index < length
                }
                // appendPinNumber never lets the text pass three characters, so login fires once
                // each time the PIN reaches three. Deleting a digit and typing another triggers it
                // again.
                if (length == 3) {
                    callUserLoginApi()
                }
            }
        })

        // The switch starts visible only when the stored user is flagged logged in and the sync
        // mode equals "auto", ignoring case.
        if (user.i_loggin && myPreferences.orderSyncMode.toNonNullString().equals("auto", true)) {
            switchUser?.visibility = View.VISIBLE
            switchUser?.isChecked = true
        }
    }

    /**
     * Example: "12" plus "3" gives "123", which is set. "123" plus "4" has length 4, so it is
     * dropped and the text watcher does not run.
     */
    private fun appendPinNumber(number: String) {
        val newString = etPin.text.toString() + number
        if (newString.length <= 3) {
            etPin.setText(newString)
        }
    }

    /**
     * Example: "123" becomes "12". On empty text nothing changes, so the watcher does not fire,
     * and the tints are cleared here directly.
     */
    private fun removeLastDigitFromPin() {
        val currentText = etPin.text.toString()
        if (currentText.isNotEmpty()) {
            val newString = currentText.substring(0, currentText.length - 1)
            etPin.setText(newString)
        } else {
            view1?.backgroundTintList = null
            view2?.backgroundTintList = null
            view3?.backgroundTintList = null
        }
    }

    /**
     * The network check, spinner and callbacks follow the same pattern as callUserLoginApi.
     * Retrofit on Android delivers enqueue callbacks on the main thread, which is why they can
     * touch views.
     */
    private fun callChangePasswordApi(password: String) {
        if (requireContext().isNetworkConnected()) {
            progressLogin.visibility = View.VISIBLE
            lifecycleScope.launch(Dispatchers.IO) {
                val retrofit = RetrofitClientInstance.retrofitInstance
                val userApi = retrofit?.create(InterfaceAPI::class.java)
                val changePasswordApi = userApi?.changePasswordApi(user.id, password, user.id)
                changePasswordApi?.enqueue(object : Callback<User?> {
                    override fun onResponse(call: Call<User?>, response: Response<User?>) {
                        progressLogin.visibility = View.GONE
                        // The spinner is hidden before this check, so it is reset even when the
                        // sheet has closed; later calls need a context.
                        if (!isAdded) return
                        if (response.isSuccessful) {
                            val user = response.body()
                            if (user != null) {
                                // isSuccessful covers every 2xx code. Any other 2xx with a body
                                // shows the HTTP reason phrase instead of the confirmation dialog.
                                if (response.code() == 200) {
                                    openConfirmationDialogCOMMON(requireContext(),"Success",user.message.toNonNullString(),null,"Confirm")
                                } else {
                                    requireContext().showCustomToast(response.message())
                                }
                            }
                        } else if (response.code() == 400 && response.errorBody() != null) {
                            try {
                                // The error body is read once here and expected to be JSON with a
                                // "message" key. A body that is not JSON falls to the generic
                                // toast.
                                val jsonObject = JSONObject(response.errorBody()!!.string())
                                requireContext().showCustomToast(jsonObject.getString("message"))
                            } catch (e: JSONException) {
                                requireContext().showCustomToast("Something went wrong. Please try again.")
                            }
                        } else if (response.code() >= 500) {
                            requireContext().showCustomToast("Something went wrong. Please try again.")
                        } else {
                            requireContext().showCustomToast("Something went wrong. Please try again.")
                        }
                    }

                    override fun onFailure(call: Call<User?>, t: Throwable) {
                        progressLogin.visibility = View.GONE
                        if (!isAdded) return
                        requireContext().showCustomToast(t.message.toNonNullString())
                    }
                })
            }
        } else {
            requireContext().showCustomToast(getString(R.string.no_internet_connection))
        }
    }

    /**
     * Sends the username, the three entered digits and the lower-cased sync mode as a map. The
     * reply decides between navigation, the logout-switch path and the wrong-PIN animation.
     */
    private fun callUserLoginApi() {
        if (requireContext().isNetworkConnected()) {
            progressLogin.visibility = View.VISIBLE
            lifecycleScope.launch(Dispatchers.IO) {
                val myApp = MyApp.ourInstance
                val params: HashMap<String, Any> = HashMap()
                params["username"] = user.username.toNonNullString()
                params["password"] = etPin.text.toString()
                params["mode"] = myPreferences.orderSyncMode.toNonNullString().lowercase()
                val retrofit = RetrofitClientInstance.retrofitInstance
                val userApi = retrofit?.create(InterfaceAPI::class.java)
                val callVerifyPasscode = userApi?.checkUserLogin(params)
                callVerifyPasscode?.enqueue(object : Callback<User?> {
                    override fun onResponse(call: Call<User?>, response: Response<User?>) {
                        progressLogin.visibility = View.GONE
                        // A sheet closed before the reply has no context or navigation to use.
                        if (!isAdded) return
                        if (response.isSuccessful) {
                            val userModel = response.body()
                            if (userModel != null) {
                                if (response.code() == 200) {
                                    // Save Permission
                                    myPreferences.saveEposUserPermission(Gson().toJson(userModel.permissions))
                                    MyApp.userPermission = userModel.permissions
                                    userModel.permissions = null
                                    userModel.password = etPin.text.toString()
                                    myPreferences.saveLoggedInUser(userModel)
                                    requireContext().showCustomToast("Login successfully")
                                    findNavController().navigate(SetPinDirections.actionSetPinToDashboard())
                                } else {
                                    requireContext().showCustomToast(response.message())
                                }
                            }
                        } else {
                            // Clearing the text fires the watcher, which resets the tints and
                            // heading. This must happen before shakePasscodeView, otherwise the
                            // red error state would be wiped immediately.
                            etPin.setText("")
                            if (response.code() == 400 && response.errorBody() != null) {
                                val message = try {
                                    JSONObject(response.errorBody()!!.string()).getString("message")
                                } catch (e: JSONException) {
                                    null
                                }
                                if (message == null) {
                                    requireContext().showCustomToast("Error occurred while login")
                                } else if (message.equals("User already logged in other device,Please try later", ignoreCase = true)) {
                                    openConfirmationDialogCOMMON(requireContext(), "Error", "The user is already logged in on another device. Please try again later, and log out using the logout switch before entering the password again.", null, "Close")

                                    // Shows the switch so the user can end the other session with
                                    // it before typing the PIN again.
                                    switchUser?.visibility = View.VISIBLE
                                    switchUser?.isChecked = true

                                    // The local user is marked logged in and written to Room on
                                    // the IO dispatcher. The code then returns to the main thread
                                    // to set the refresh flag.
                                    lifecycleScope.launch(Dispatchers.IO) {
                                        user.i_loggin = true
                                        val userDao = myApp.appDatabase.userDao()
                                        userDao?.insert(user)
                                        withContext(Dispatchers.Main) {
                                            onLoginMain(myApp)
                                        }
                                    }
                                } else
                                shakePasscodeView()
                            } else if (response.code() >= 500) {
                                requireContext().showCustomToast("Error occurred while login")
                            } else {
                                requireContext().showCustomToast("Error occurred while login")
                            }
                        }
                    }

                    override fun onFailure(call: Call<User?>, t: Throwable) {
                        progressLogin.visibility = View.GONE
                        if (!isAdded) return
                        requireContext().showCustomToast(t.message.toNonNullString())
                    }
                })
            }
        } else {
            requireContext().showCustomToast(getString(R.string.no_internet_connection))
        }
    }

    /**
     * This error state lasts until the next text change, when the watcher restores the normal
     * heading and tints.
     */
    internal fun shakePasscodeView() {
        val shake: Animation = AnimationUtils.loadAnimation(requireActivity(), R.anim.shake_anim)
        clPasscode?.startAnimation(shake) // starts the animation

        view1?.backgroundTintList = ContextCompat.getColorStateList(requireActivity(), R.color.cancel_color)
        view2?.backgroundTintList = ContextCompat.getColorStateList(requireActivity(), R.color.cancel_color)
        view3?.backgroundTintList = ContextCompat.getColorStateList(requireActivity(), R.color.cancel_color)
        tvSelectText.text = "Incorrect PIN - Please Try Again"
    }

    private fun performUserLogout(user: User) {
        // The dialog is shown before the network check, so the no-network branch has to dismiss it
        // too.
        progressDialog?.show()
        if (requireContext().isNetworkConnected()) {
            lifecycleScope.launch(Dispatchers.IO) {
                val retrofit = RetrofitClientInstance.retrofitInstance
                val userApi = retrofit?.create(InterfaceAPI::class.java)
                val logoutCall = userApi?.userLogout(user.id.toNonNullString())
                logoutCall?.enqueue(object : Callback<JSONObject?> {
                    override fun onResponse(call: Call<JSONObject?>, response: Response<JSONObject?>) {
                        // An unsuccessful HTTP reply is routed into onFailure with its reason
                        // phrase, sharing the dialog dismissal and toast.
                        if (!response.isSuccessful) return onFailure(call, Throwable(response.message()))
                        switchUser?.visibility = View.GONE
                        // Persisting i_loggin as false means the startup check in onViewCreated
                        // keeps the switch hidden next time.
                        user.i_loggin = false
                        lifecycleScope.launch(Dispatchers.IO) {
                            val userDao = MyApp.ourInstance.appDatabase.userDao()
                            userDao?.insert(user)
                            withContext(Dispatchers.Main) {
                                // The dialog stays on screen until the Room insert has finished,
                                // and it is dismissed here on the main thread.
                                onLogoutMain(this@SetPin)
                            }
                        }
                    }

                    override fun onFailure(call: Call<JSONObject?>, t: Throwable) {
                        progressDialog?.dismiss()
                        if (!isAdded) return
                        requireContext().showCustomToast(t.message.toString())
                        Log.e("Throwable", "ThrowableThrowable " + t.message)
                    }
                })
            }
        } else {
            progressDialog?.dismiss()
            requireContext().showCustomToast("Please check your internet connection")
        }
    }

    // After the user's login state is written to Room: the staff list reloads when it resumes.
    private fun onLoginMain(myApp: MyApp) {
        myApp.refreshListonResume = true
    }

    /**
     * Takes the fragment explicitly so the dialog it dismisses belongs to the sheet that started
     * the logout. It also flags the list for reload, as onLoginMain does.
     */
    private fun onLogoutMain(setPin: SetPin) {
        setPin.progressDialog?.dismiss()
        MyApp.ourInstance.refreshListonResume = true
    }
}
