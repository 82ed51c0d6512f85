/*
 * Picks the next screen from stored state each time the view is set up. It checks admin, business
 * id, device approval and pull status in that order, so the first missing step wins. Only when all
 * of them hold but the pull flag is unset does it call pullData. pullData runs three blocking
 * requests in an IO coroutine, writes the results to Room, then returns to Main to show an error
 * or call onDataPulled. onDataPulled loads the stored settings and table statuses into MyApp, sets
 * the pull flag and leaves. Every exit clears the whole back stack.
 */
package com.garrotra.mobilepos.ui.splash

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.google.firebase.messaging.FirebaseMessaging
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.databinding.FragmentSplashBinding
import com.garrotra.mobilepos.model.Admin
import com.garrotra.mobilepos.model.Device
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.BaseFragment
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.isNetworkConnected
import com.garrotra.mobilepos.utils.showCustomToast
import com.garrotra.mobilepos.utils.toNonNullString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Start destination, and the screen after SelectBusiness (test account) and RegisterDevice. It
 * sends the till to the first step not done yet: admin sign-in, business, an approved device
 * (not asked of the test account), then the data pull. Once the business's data is in Room it
 * goes to the staff list.
 */
class Splash : BaseFragment<FragmentSplashBinding>() {

    /**
     * The preferences, database and in-memory lists held by this instance are all the state this
     * screen reads and fills.
     */
    private val myApp = MyApp.ourInstance

    override fun getLayoutId(): Int {
        return R.layout.fragment_splash
    }

    override fun setupUI() {
        val myPreferences = myApp.myPreferences
        val admin = myPreferences.getLoggedInAdmin()
        // Worked case: a non-test admin with a business whose device status is "pending" goes to
        // registerDevice even when the pull status is already set.
        when {
            admin == null -> navigateTo(R.id.login)
            Validators.isNullOrEmpty(myPreferences.getBusinessId()) -> navigateTo(R.id.select_business)
            !isTestAccount(admin) && !isApproved(myPreferences.getRegisteredDevice()) -> navigateTo(R.id.registerDevice)
            myPreferences.getPullStatus() -> navigateTo(R.id.userLogin)
            else -> pullData()
        }
    }

    /**
     * The email is compared ignoring case, and such an account skips the device check in setupUI.
     */
    private fun isTestAccount(admin: Admin): Boolean =
        admin.login_email.toNonNullString().equals("test@example.com", ignoreCase = true)

    // The same approval rule as RegisterDevice.
    private fun isApproved(device: Device?): Boolean =
        device != null && !device.disabled && !Validators.isNullOrEmpty(device.status) && device.status.equals("approved", true)

    // The splash leaves the back stack, and so does every step before it.
    private fun navigateTo(destinationId: Int) {
        val navController = findNavController()
        navController.navigate(
            destinationId, null,
            NavOptions.Builder().setPopUpTo(navController.graph.id, true).build()
        )
    }

    /**
     * Pulls the business's catalogue, tables and table statuses, its site settings and its staff,
     * and stores them in Room. A failed request leaves the pull status unset, so the next start
     * pulls again.
     */
    private fun pullData() {
        // Checked before the coroutine starts. The tap handler set by showMessage lets the user
        // retry once connected.
        if (!requireContext().isNetworkConnected()) {
            showMessage(getString(R.string.no_internet_connection))
            return
        }
        // Read once on the main thread, so the IO block and onDataPulled use the same id.
        val businessId = myApp.myPreferences.getBusinessId().toNonNullString()
        // lifecycleScope cancels this block when the fragment is destroyed. The requests and the
        // Room writes run on IO threads, off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val message = try {
                // A null retrofitInstance throws NullPointerException here, which the catch turns
                // into the shown message.
                val api = RetrofitClientInstance.retrofitInstance!!.create(InterfaceAPI::class.java)
                // execute() blocks, so the three requests run one after another and all three end
                // before any result is checked.
                val pull = api.fetchDataPull(business_id = businessId).execute()
                val siteSettings = api.fetchSiteSettings().execute()
                val users = api.userList().execute()
                // All three must succeed with a body, or nothing at all is stored.
                if (pull.isSuccessful && pull.body() != null && siteSettings.isSuccessful && siteSettings.body() != null &&
                    users.isSuccessful && users.body() != null
                ) {
                    val database = myApp.appDatabase
                    val data = pull.body()!!
                    // Each table is written only when its list is present; a null list leaves that
                    // table as it was.
                    data.categories?.let { database.categoryDao().insertAll(it) }
                    data.products?.let { database.productDao().insertAll(it) }
                    data.addons?.let { database.addonDao().insertAll(it) }
                    data.product_addons?.let { database.productAddonDao().insertAll(it) }
                    data.product_ingredients?.let { database.productIngredientDao().insertAll(it) }
                    data.floors?.let { database.floorDao().insertAll(it) }
                    data.tables?.let { database.tableDao().insertAll(it) }
                    data.table_statuses?.let { database.tableStatusDao().insertAll(it) }
                    data.payment_methods?.let { database.paymentMethodDao().insertAll(it) }
                    database.siteSettingDao().insertAll(siteSettings.body()!!)
                    // Users are inserted one by one through insert rather than with insertAll.
                    for (user in users.body()!!) {
                        database.userDao().insert(user)
                    }
                    // null stands for success; any string is the error to show.
                    null
                } else {
                    "Error occurred while pulling data"
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception, including one from a DAO write, lands here. Rows already inserted
                // before it stay in Room.
                e.message.toNonNullString()
            }
            // Back on Main for view work. isAdded guards navigation once the fragment is gone, and
            // showMessage checks isAdded itself.
            withContext(Dispatchers.Main) {
                if (message != null) {
                    showMessage(message)
                } else if (isAdded) {
                    onDataPulled(businessId)
                }
            }
        }
    }

    private fun onDataPulled(businessId: String) {
        val database = myApp.appDatabase
        // clear then addAll refill MyApp's lists in place, so anything holding the same list
        // objects sees the new contents.
        myApp.siteSettings.clear()
        myApp.siteSettings.addAll(database.siteSettingDao().list())
        myApp.getRestaurantId()
        myApp.tableStatuses.clear()
        myApp.tableStatuses.addAll(database.tableStatusDao().list())
        // Categories and the business logo are built from what was just stored.
        myApp.setupData()
        // The topic name is "business_" plus the id, so id 42 subscribes to "business_42".
        FirebaseMessaging.getInstance().subscribeToTopic("business_$businessId")
        // Set only after MyApp is filled. From then on setupUI goes straight to userLogin.
        myApp.myPreferences.savePullStatus(true)
        navigateTo(R.id.userLogin)
    }

    private fun showMessage(message: String) {
        if (!isAdded) return
        viewDataBinding!!.progressSplash.visibility = View.GONE
        viewDataBinding!!.tvSplashMessage.text = message
        requireContext().showCustomToast(message)
        // A tap on the message tries the pull again.
        viewDataBinding!!.tvSplashMessage.setOnClickListener {
            // Removed at once so that repeated taps start only one pull. showMessage sets it again
            // if that pull fails too.
            it.setOnClickListener(null)
            viewDataBinding!!.progressSplash.visibility = View.VISIBLE
            pullData()
        }
    }
}
