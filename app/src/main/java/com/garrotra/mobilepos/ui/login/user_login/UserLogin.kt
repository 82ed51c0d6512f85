/*
 * Shows a date and time header, the current business name and a list of locally stored users, and
 * gives access to a settings drawer and an admin logout. setupUI reads MyApp's database and
 * preferences first, builds the user adapter and then loads users on the IO dispatcher before
 * handing them to the adapter on Main. Drawer rows open a two-option dialog whose state is read
 * from and written back to MyPreferences; changing the order sync mode also needs the admin
 * password in a third dialog. Tapping a user opens the PIN screen, and a user logout calls the
 * server before updating the local row and reloading the list.
 */
package com.garrotra.mobilepos.ui.login.user_login

import android.app.Dialog
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.adapter.NavigationDrawerAdapter
import com.garrotra.mobilepos.adapter.UserListAdapter
import com.garrotra.mobilepos.data.dao.AppDatabase
import com.garrotra.mobilepos.databinding.FragmentUserLoginBinding
import com.garrotra.mobilepos.interface_package.RecyclerViewItemClickListener
import com.garrotra.mobilepos.model.User
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.BaseFragment
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.askForLogout
import com.garrotra.mobilepos.utils.isNetworkConnected
import com.garrotra.mobilepos.utils.makeSnackToast
import com.garrotra.mobilepos.utils.openConfirmationDialogCOMMON
import com.garrotra.mobilepos.utils.showCustomToast
import com.garrotra.mobilepos.utils.toAny
import com.garrotra.mobilepos.utils.toNonNullString

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements View.OnClickListener so that setListener can register the fragment itself for both
 * header views, and onClick dispatches on the view id.
 */
class UserLogin : BaseFragment<FragmentUserLoginBinding>(), View.OnClickListener {

    /**
     * Set in setupUI from MyApp; fetchUsers, onResume and performUserLogout all read users through
     * its userDao().
     */
    lateinit var appDatabase: AppDatabase
    /**
     * Backing list for the adapter; each reload clears it and refills it with the DAO result on
     * Main, so it never keeps rows from an earlier load.
     */
    var userList: ArrayList<User> = ArrayList()
    lateinit var userListAdapter: UserListAdapter
    lateinit var myApp: MyApp
    /**
     * Holds the logged-in admin and user, tokens, order sync mode and the caller ID, remote device
     * and USB toggles that the dialogs below read and write.
     */
    lateinit var myPreferences: MyPreferences
    /**
     * Drawer rows; each User is built only to carry a label in username, and for the USB row also
     * an info text.
     */
    private val navSettingData = ArrayList<User>()

    /**
     * Layout resource for FragmentUserLoginBinding, returned to BaseFragment.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_user_login
    }

    /**
     * The order matters: myApp, appDatabase and myPreferences must be set before initAdapter reads
     * orderSyncMode and before fetchUsers uses the database and the adapter. progressDialog is
     * used later by performUserLogout.
     */
    override fun setupUI() {
        progressDialog = CommonFunctions.customProgressDialog(activity)
        myApp = MyApp.ourInstance
        appDatabase = myApp.appDatabase
        myPreferences = myApp.myPreferences
        // toAny yields two parts: the first is shown as the date and the second, uppercased, as
        // the time.
        val dateTime = Calendar.getInstance().time.toAny()
        viewDataBinding!!.txtDate.text = dateTime.first
        viewDataBinding!!.txtTime.text = dateTime.second.uppercase()
        // With no admin or no selected business, this shows the text "null".
        viewDataBinding!!.tvSelectText.text = myPreferences.loggedInAdmin?.selected_business?.name.toString()
        setListener()
        initAdapter()
        fetchUsers()
        setDrawerData()
    }

    private fun setDrawerData() {
        // The add order fixes the positions that openDrawerDialog switches on. The usernames here
        // are also the titles that openSettingChangeDialog matches, so changing a label breaks
        // that match.
        navSettingData.clear()
        navSettingData.add(User(username = "Order Sync Mode"))
        navSettingData.add(User(username = "Caller ID"))
        navSettingData.add(User(username = "Remote Device"))
        navSettingData.add(User(username = "Change Business"))
        // Uses the positional constructor; position 4 in openDrawerDialog passes this row's
        // username as the dialog title, which must match "usb", and its message as the dialog
        // text.
        navSettingData.add(User("", "Usb", "Is your reader connected via usb?"))
    }

    /**
     * Builds the settings drawer from navSettingData. The logo and bottom section are hidden and
     * the settings section is shown. Each row dismisses the drawer after opening its follow-up
     * dialog or navigating.
     */
    private fun openDrawerDialog() {
        val dialog = Dialog(requireActivity(), R.style.NavDrawerDialogStyle)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(R.layout.dialog_home_drawer)
        dialog.setCancelable(true)

        val rvNavItems = dialog.findViewById<RecyclerView>(R.id.rvNavItems)
        val ivClose = dialog.findViewById<ImageView>(R.id.ivClose)
        val clBottom = dialog.findViewById<ConstraintLayout>(R.id.clBottom)

        val ivSideLogo = dialog.findViewById<ImageView>(R.id.ivSideLogo)
        val clSettings = dialog.findViewById<ConstraintLayout>(R.id.clSettings)

        ivSideLogo.visibility = View.INVISIBLE
        clBottom.visibility = View.GONE
        clSettings.visibility = View.VISIBLE

        // Positions follow the order of items added in setDrawerData()
        val navDrawerAdapter = NavigationDrawerAdapter(navSettingData, false, object : RecyclerViewItemClickListener {
            override fun onItemClick(position: Int, data: Any?) {
                val item = data as User
                when (position) {

                    0 -> {
                        openSettingChangeDialog(item.username, "Please select sync mode for orders", "Auto", "Manual")
                        dialog.dismiss()
                    }

                    1 -> {
                        openSettingChangeDialog(item.username, "Turn on Caller ID", "On", "Off")
                        dialog.dismiss()
                    }

                    2 -> {
                        openSettingChangeDialog(item.username, "Is this Remote Device", "On", "Off")
                        dialog.dismiss()
                    }

                    3 -> {
                        // Change Business navigates straight to the business selection screen with
                        // no confirmation.
                        findNavController().navigate(UserLoginDirections.actionUserLoginToSelectBusiness())
                        dialog.dismiss()
                    }

                    4 -> {
                        // Unlike rows 0 to 2, the question text comes from the row's own message
                        // rather than a literal here.
                        openSettingChangeDialog(item.username, item.message.toNonNullString(), "On", "Off")
                        dialog.dismiss()
                    }

                }
            }
        })

        rvNavItems?.layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
        rvNavItems.adapter = navDrawerAdapter

        ivClose.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    /**
     * Shows a two-option radio dialog that is prefilled from preferences. The first button (Auto
     * or On) maps to checkedFlag = true. Apply saves according to the title, and order sync mode
     * is saved only after the password check.
     */
    private fun openSettingChangeDialog(title: String?, info: String, btn1Title: String, btn2Title: String) {

        val dialog = Dialog(requireActivity())
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(R.layout.dialog_change_settings)
        dialog.setCancelable(true)
        val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
        val ivCloseInfo = dialog.findViewById<ImageView>(R.id.ivCloseInfo)
        val tvInfo = dialog.findViewById<TextView>(R.id.tvInfo)
        val rgSetting = dialog.findViewById<RadioGroup>(R.id.rgSetting)
        val rb1 = dialog.findViewById<RadioButton>(R.id.rb1)
        val rb2 = dialog.findViewById<RadioButton>(R.id.rb2)
        val btnApplySetting = dialog.findViewById<Button>(R.id.btnApplySetting)

        // Both are captured by the listeners below and hold the current choice until Apply is
        // pressed.
        var checkedFlag = false
        var selectedMode: String? = null

        tvTitle.text = title
        tvInfo.text = info
        rb1.text = btn1Title
        rb2.text = btn2Title
        ivCloseInfo.setOnClickListener { dialog.dismiss() }

        // Titles are the drawer labels from setDrawerData, matched ignoring case. A title that
        // matches none leaves both buttons unchecked, and Apply does nothing.
        if (title.equals("order sync mode", true)) {
            // A null orderSyncMode leaves both buttons unchecked. Any value other than "auto"
            // checks the second button.
            myPreferences.orderSyncMode?.let {
                when {
                    it.equals("auto", true) -> {
                        rb1.isChecked = true
                    }

                    else -> rb2.isChecked = true
                }
            }
        } else if (title.equals("caller id", true)) {
            if (myPreferences.callerIdEnableStatus) {
                rb1.isChecked = true
            } else {
                rb2.isChecked = true
            }
        } else if (title.equals("remote device", true)) {
            if (myPreferences.remoteDeviceEnableStatus) {
                rb1.isChecked = true
            } else {
                rb2.isChecked = true
            }
        } else if (title.equals("usb", true)) {
            if (myPreferences.isUbEnableStatus()) rb1.isChecked = true else rb2.isChecked = true
        }
        // Computed after the prefill so that pressing Apply without touching the radios saves the
        // current setting again. For example, with callerIdEnableStatus true, rb1 is checked,
        // checkedFlag is true and Apply saves true.
        checkedFlag = rb1.isChecked
        selectedMode = if (rb1.isChecked) btn1Title else if (rb2.isChecked) btn2Title else null

        // Set after the prefill, so the prefill does not fire it; only user changes do. Choosing
        // rb2 gives checkedId != rb1.id, so checkedFlag becomes false.
        rgSetting.setOnCheckedChangeListener { group, checkedId ->
            checkedFlag = checkedId == rb1.id

            if (title.equals("order sync mode", true)) {
                val rb = dialog.findViewById<View>(checkedId) as RadioButton
                // The stored sync mode is the radio button text ("Auto" or "Manual"), which is
                // later compared with "auto" ignoring case.
                selectedMode = rb.text.toString()
            }
        }

        btnApplySetting.setOnClickListener {
            if (title.equals("order sync mode", true)) {
                // The chosen mode string goes to the password dialog, which saves it only if the
                // password matches.
                openEnterPasswordDialog("Enter Password", "Please enter password to change order sync mode", selectedMode) {
                    if (it) {
                        // The adapter gets the newly saved mode so that its rows are redrawn for
                        // the auto or manual behaviour.
                        userListAdapter.setSyncMode(myPreferences.orderSyncMode.toNonNullString())
                        userListAdapter.notifyDataSetChanged()
                    }
                }
                // The settings dialog closes as soon as the password dialog opens, whatever the
                // password outcome; the adapter refresh happens later in the callback.
                dialog.dismiss()
            } else if (title.equals("caller id", true)) {
                // checkedFlag true means "On" was selected; the same mapping applies to the remote
                // device and USB branches below.
                myPreferences.saveCallerIdEnableStatus(checkedFlag)
                LogUtils.e("Caller ID saved::" + myPreferences.callerIdEnableStatus)
                dialog.dismiss()
            } else if (title.equals("remote device", true)) {
                myPreferences.saveRemoteDeviceEnableStatus(checkedFlag)
                LogUtils.e("Remote device saved::" + myPreferences.remoteDeviceEnableStatus)
                dialog.dismiss()
            } else if (title.equals("usb", true)) {
                myPreferences.saveIsUsb(checkedFlag)
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * The dialog is not cancelable, so only Cancel or a matching password closes it.
     * dismissListener is called only on success; Cancel never calls it.
     */
    private fun openEnterPasswordDialog(title: String, info: String, mode: String?, dismissListener: (Boolean) -> Unit) {

        val dialog = Dialog(requireActivity())
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(R.layout.dialog_change_order)
        dialog.setCancelable(false)
        val tvChangeOrderTitle = dialog.findViewById<TextView>(R.id.tvChangeOrderTitle)
        val tvChangeOrderInfo = dialog.findViewById<TextView>(R.id.tvChangeOrderInfo)
        val etEnterPassword = dialog.findViewById<EditText>(R.id.etEnterPassword)
        val tvCancel = dialog.findViewById<TextView>(R.id.tvCancel)
        val tvConfirm = dialog.findViewById<TextView>(R.id.tvConfirm)

        tvChangeOrderTitle.text = title
        tvChangeOrderInfo.text = info
        etEnterPassword.visibility = View.VISIBLE

        tvCancel.setOnClickListener { dialog.dismiss() }
        tvConfirm.setOnClickListener {
            // Clears any error shown on the field before each new check.
            etEnterPassword.error = null
            when {
                // An empty entry only shows a toast; the dialog stays open for another try.
                Validators.isNullOrEmpty(etEnterPassword.text.toString()) -> {
                    requireActivity().showCustomToast("Please enter password")
                }

                // The admin password comparison ignores case.
                etEnterPassword.text.toString().equals(myPreferences.eposAdminPassword, true) -> {
                    // Saves the mode chosen in the settings dialog, before the callback lets the
                    // caller refresh the adapter.
                    myPreferences.saveOrderSyncMode(mode)
                    requireActivity().showCustomToast("Order sync mode changed")
                    dismissListener(true)
                    dialog.dismiss()
                }

                else -> {
                    requireActivity().showCustomToast("Invalid password")
                }
            }
            // Runs after every Confirm tap, whether the check succeeded, failed or the field was
            // empty.
            CommonFunctions.hideKeyboard(activity, etEnterPassword)
        }
        dialog.show()
    }

    /**
     * The adapter takes two listeners: the first handles a tap on a user row, the second handles
     * that row's logout action.
     */
    private fun initAdapter() {
        // The adapter starts empty and is filled by fetchUsers. setupUI calls this first because
        // fetchUsers uses the lateinit userListAdapter.
        userListAdapter = UserListAdapter(ArrayList(), myPreferences.orderSyncMode.toNonNullString(), object : RecyclerViewItemClickListener {
            override fun onItemClick(position: Int, data: Any?) {
                val item = data as User
                // In auto sync mode a user already logged in cannot open the PIN screen.
                if (myPreferences.orderSyncMode.toNonNullString().equals("auto", true) && item.i_loggin) {
                    requireContext().openConfirmationDialogCOMMON("Error", getString(R.string.logout_info), null, "Close")
                    return
                }
                // The whole User is passed to the next screen as a Gson JSON string.
                findNavController().navigate(UserLoginDirections.actionUserLoginToSetPin(Gson().toJson(data)))
            }
        }, object : RecyclerViewItemClickListener {
            override fun onItemClick(position: Int, data: Any?) {
                val user = data as User
                // The logout action only does something in auto sync mode for a logged-in user. In
                // every other case the tap is ignored.
                if (myPreferences.orderSyncMode.toNonNullString().equals("auto", true) && user.i_loggin) {
                    // The lambda runs performUserLogout for the tapped user when the logout is
                    // confirmed.
                    requireContext().askForLogout("Are you sure you want to log out? Please confirm, as you may be logged in with another device.") {
                        performUserLogout(user)
                    }
                }
            }
        })
        viewDataBinding!!.rvUserList.adapter = userListAdapter
    }

    /**
     * For example, if the DAO returns 3 users, userList ends up holding exactly those 3 and the
     * adapter receives that list.
     */
    private fun fetchUsers() {
        // The users are read on the IO thread; the list is refilled and the adapter touched on Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val users = appDatabase.userDao()!!.list()
            withContext(Dispatchers.Main) {
                userList.clear()
                userList.addAll(users)
                userListAdapter.updateList(userList)
            }
        }
    }

    /**
     * Reloads the list only when MyApp's refreshListonResume flag is set. isAdded guards the use
     * of the fragment's scope and views.
     */
    override fun onResume() {
        super.onResume()
        if (myApp.refreshListonResume && isAdded) {
            // The flag is reset before reloading, so later resumes do not reload until something
            // sets it again.
            myApp.refreshListonResume = false
            lifecycleScope.launch(Dispatchers.IO) {
                val users = appDatabase.userDao()!!.list()
                withContext(Dispatchers.Main) {
                    userList.clear()
                    userList.addAll(users)
                    userListAdapter.updateList(userList)
                }
            }
        }
    }

    /**
     * Both views route to onClick, which decides by view id.
     */
    private fun setListener() {
        viewDataBinding!!.constLogout.setOnClickListener(this)
        viewDataBinding!!.constSettings.setOnClickListener(this)
    }

    /**
     * Confirm dismisses this dialog first and then runs the admin logout, which navigates away.
     */
    private fun openLogoutDialog() {
        val dialog = Dialog(requireActivity())
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(R.layout.dialog_logout)
        dialog.setCancelable(true)
        val ivCloseSplitInfo = dialog.findViewById<ImageView>(R.id.ivCloseSplitInfo)
        val tvConfirmLogout = dialog.findViewById<TextView>(R.id.tvConfirmLogout)
        tvConfirmLogout.setOnClickListener {
            dialog.dismiss()
            doAdminLogout()
        }
        ivCloseSplitInfo.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Clears every stored session value and returns to the login screen. If any step throws, the
     * catch prints the trace and the later steps, including navigation, are skipped.
     */
    private fun doAdminLogout() {
        try {
            requireActivity().makeSnackToast("Logout successfully!!")
            // The topic name is built from loggedInAdmin, so unsubscribing must happen before
            // saveLoggedInAdmin(null) clears it.
            FirebaseMessaging.getInstance().unsubscribeFromTopic("business_" + myPreferences.loggedInAdmin?.selected_business?.id.toString())
            myPreferences.saveLoggedInAdmin(null)
            myPreferences.saveLoggedInUser(null)
            // Clears both user and admin token pairs so that no session credentials remain stored.
            myPreferences.saveUserTokens(null, null)
            myPreferences.saveAdminTokens(null, null)

            // Resets the offline-login markers for user and admin.
            myPreferences.userLoggedInWithoutInternet(false)
            myPreferences.adminLoggedInWithoutInternet(false)

            // The selected business id and pull status are reset too, before navigating to login.
            myPreferences.saveBusinessId(null)
            myPreferences.savePullStatus(false)
            findNavController().navigate(UserLoginDirections.actionUserLoginToLogin())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Logs one user out on the server. On success it marks the user as not logged in, saves that
     * locally and reloads the list.
     */
    private fun performUserLogout(user: User) {
        // The progress dialog is dismissed on every path: response, failure and no network.
        progressDialog?.show()
        if (requireContext().isNetworkConnected()) {
            lifecycleScope.launch(Dispatchers.IO) {
                val apiInterface = RetrofitClientInstance.retrofitInstance?.create(InterfaceAPI::class.java)
                // enqueue runs the request asynchronously, so the coroutine only starts the call;
                // Retrofit on Android delivers the callbacks on the main thread.
                apiInterface?.userLogout(user.id.toNonNullString())?.enqueue(object : Callback<JSONObject?> {
                    override fun onResponse(call: Call<JSONObject?>, response: Response<JSONObject?>) {
                        // A non-2xx reply is treated like a network failure and gets the same
                        // dismiss and toast handling, using response.message().
                        if (!response.isSuccessful) return onFailure(call, Throwable(response.message()))
                        // The in-memory User is changed before it is written, so the saved row
                        // carries i_loggin = false.
                        user.i_loggin = false
                        lifecycleScope.launch(Dispatchers.IO) {
                            // The local row is written with i_loggin = false, then fetchUsers
                            // reloads the list so the adapter reflects the change.
                            appDatabase.userDao()?.insert(user)
                            withContext(Dispatchers.Main) {
                                progressDialog?.dismiss()
                                fetchUsers()
                            }
                        }
                    }

                    override fun onFailure(call: Call<JSONObject?>, t: Throwable) {
                        progressDialog?.dismiss()
                        // The progress dialog is closed first; the toast is skipped if the
                        // fragment has already been detached, because requireContext would throw.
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

    /**
     * Ids other than the two registered views fall through the when and do nothing.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.constLogout -> {
                openLogoutDialog()
            }

            R.id.constSettings -> {
                openDrawerDialog()
            }
        }
    }
}
