/*
 * Connects the navigation host to the nav graph in onCreate and builds the fixed list of drawer
 * labels. Each openDrawer call builds a new drawer dialog; its rows navigate by position and its
 * bottom bar logs the staff member out. updateDrawerText must run before openDrawer for the logout
 * line to name the user; until then the layout's own text stays. The push receiver is registered
 * in onResume and removed in onPause, so a broadcast sent while the activity is paused shows
 * nothing. Permission results are passed on only when the current destination is an
 * ExternalPaymentFragment.
 */
package com.garrotra.mobilepos.ui

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.adapter.NavigationDrawerAdapter
import com.garrotra.mobilepos.interface_package.RecyclerViewItemClickListener
import com.garrotra.mobilepos.model.User
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.external_payment.ExternalPaymentFragment
import com.garrotra.mobilepos.utils.PUSH_NOTIFICATION
import com.garrotra.mobilepos.utils.openConfirmationDialogCOMMON
import com.garrotra.mobilepos.utils.toNonNullString

/**
 * The launcher activity. It hosts the navigation graph (start: the splash, which sends the till
 * to its first screen) and the app drawer that the dashboard and reservation screens open.
 * While it is shown, a pushed message (PUSH_NOTIFICATION) is shown to the staff.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var navController: NavController
    private lateinit var myApp: MyApp
    /**
     * User objects used only for their username, as the drawer labels handed to
     * NavigationDrawerAdapter.
     */
    private val navItems = ArrayList<User>()
    /**
     * Null until updateDrawerText runs; openDrawer then leaves the layout's logout text unchanged.
     */
    private var drawerBottomText: String? = null
    private val pushReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The broadcast's title and message extras become the dialog's texts, with "Okay" as
            // the confirm button.
            openConfirmationDialogCOMMON(intent.getStringExtra("title").toNonNullString(), intent.getStringExtra("message").toNonNullString(), "", "Okay")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        myApp = MyApp.ourInstance
        // The cast throws if the layout's nav_host_fragment is not a NavHostFragment.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController
        navController.setGraph(R.xml.nav_graph)
        // The labels must exist before the first openDrawer, which hands navItems to the adapter.
        setDrawerData()
    }

    override fun onResume() {
        super.onResume()
        // Pairs with the unregister in onPause, so the receiver is registered at most once and
        // only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, IntentFilter(PUSH_NOTIFICATION))
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver)
    }

    /** The external payment asks for the card reader's permissions through this activity (request code 99). */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The child fragment manager's primary navigation fragment is the screen the nav host
        // currently shows; on any other screen the cast yields null and the result is dropped.
        val screen = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)?.childFragmentManager?.primaryNavigationFragment
        (screen as? ExternalPaymentFragment)?.orderPaymentManage?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Clearing first means a repeated call rebuilds the seven labels instead of appending
     * duplicates.
     */
    private fun setDrawerData() {
        // The add order fixes the positions that openDrawer switches on.
        navItems.clear()
        navItems.add(User(username = "Dashboard"))
        navItems.add(User(username = "Online Orders"))
        navItems.add(User(username = "Order History"))
        navItems.add(User(username = "Reservations"))
        navItems.add(User(username = "Reports"))
        navItems.add(User(username = "External Payment"))
        navItems.add(User(username = "Tables"))
    }

    /**
     * Sets the drawer's logout text to the signed-in staff member and the business.
     */
    fun updateDrawerText() {
        // Example: with username u1 and business name B, the text is the logout string followed by
        // " u1 (B)"; a null or empty business name adds nothing after the username.
        val user = myApp.myPreferences.getLoggedInUser()
        val business = myApp.myPreferences.getLoggedInAdmin()?.selected_business
        drawerBottomText = getString(R.string.logout) + " " + user?.username.toNonNullString() +
                if (business?.name.isNullOrEmpty()) "" else " (" + business?.name + ")"
    }

    fun openDrawer() {
        // Each call builds a new dialog, so the drawer shows the current logo and
        // drawerBottomText.
        val dialog = Dialog(this, R.style.NavDrawerDialogStyle)
        // The transparent window background leaves only the layout's own background visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(R.layout.dialog_home_drawer)
        dialog.setCancelable(true)

        val rvNavItems = dialog.findViewById<RecyclerView>(R.id.rvNavItems)
        val ivClose = dialog.findViewById<ImageView>(R.id.ivClose)
        val clBottom = dialog.findViewById<ConstraintLayout>(R.id.clBottom)
        val ivSideLogo = dialog.findViewById<ImageView>(R.id.ivSideLogo)
        val clSettings = dialog.findViewById<ConstraintLayout>(R.id.clSettings)
        val tvBottomLogout = dialog.findViewById<TextView>(R.id.tvBottomLogout)

        ivSideLogo.visibility = View.VISIBLE
        myApp.businessLogo?.let { ivSideLogo.setImageBitmap(it) }
        clBottom.visibility = View.VISIBLE
        clSettings.visibility = View.GONE
        drawerBottomText?.let { tvBottomLogout.text = it }

        // Positions follow the order of items added in setDrawerData(). Each screen opens above
        // the dashboard, so back returns there.
        val navDrawerAdapter = NavigationDrawerAdapter(navItems, true, object : RecyclerViewItemClickListener {
            override fun onItemClick(position: Int, data: Any?) {
                // The drawer is closed before navigating so it does not stay above the new screen.
                dialog.dismiss()
                // popUpTo the dashboard, not inclusive, removes everything above the dashboard
                // before the target is pushed; with launchSingleTop, choosing Dashboard reuses the
                // existing entry instead of stacking a second copy.
                val navOptions = NavOptions.Builder().setPopUpTo(R.id.dashboard, false).setLaunchSingleTop(true).build()
                // Positions outside 0 to 6 do nothing.
                when (position) {
                    0 -> navController.navigate(R.id.dashboard, null, navOptions)
                    1 -> navController.navigate(R.id.onlineOrder, null, navOptions)
                    // The order history screen receives isFRomOrderHistory set to true.
                    2 -> navController.navigate(R.id.orderHistory, bundleOf("isFRomOrderHistory" to true), navOptions)
                    3 -> navController.navigate(R.id.reservation, null, navOptions)
                    4 -> navController.navigate(R.id.reportList, null, navOptions)
                    5 -> navController.navigate(R.id.externalPaymentFragment, null, navOptions)
                    // The tables screen receives isFromNewOrder false, under the same key that
                    // DashboardDirections writes.
                    6 -> navController.navigate(R.id.tableFragment, bundleOf("isFromNewOrder" to false), navOptions)
                }
            }
        })
        rvNavItems.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvNavItems.adapter = navDrawerAdapter

        // The whole bottom bar, not only its text, triggers the staff logout.
        clBottom.setOnClickListener {
            dialog.dismiss()
            doUserLogout()
        }
        ivClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Staff logout: the user and the user tokens are cleared and the staff list is shown again.
     * The admin stays signed in.
     */
    private fun doUserLogout() {
        myApp.myPreferences.saveLoggedInUser(null)
        myApp.myPreferences.saveUserTokens(null, null)
        // popBackStack returns false when userLogin is not on the back stack; only then is it
        // navigated to as a new entry.
        if (!navController.popBackStack(R.id.userLogin, false)) {
            navController.navigate(R.id.userLogin)
        }
    }
}
