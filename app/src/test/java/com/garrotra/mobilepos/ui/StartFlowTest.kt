/*
 * Drives the till's account steps through MainActivity's real screens against the StandIns
 * backend. The tests cover sign-in by phone and one-time code, choosing a business, registering a
 * device and the data pull, then the navigation drawer and logout. They also cover how each
 * account step reacts to an HTML error reply and to replies that arrive after the screen has gone.
 * The companion starts StandIns once per class, and the @After hook drops the cached Retrofit
 * client so each test builds its own. The private helpers poll with StandIns.waitFor and return a
 * Boolean instead of throwing, so every call sits inside assertTrue.
 */
package com.garrotra.mobilepos.ui

import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.MyApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.Assert.assertNull
import com.garrotra.mobilepos.ui.dashboard.openDashboard
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J2–J5, J6, J27: the till's start-up account steps, driven through MainActivity's screens. */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    /**
     * Nulling the cached client means the next test starts from a newly built client, not one
     * switched to main-thread replies.
     */
    @After fun plainRetrofit() { RetrofitClientInstance.retrofit = null }

    /**
     * This compares the navigation controller's current destination, so it also holds when the
     * view for that screen is not yet laid out.
     */
    private fun MainActivity.at(id: Int) = StandIns.waitFor { navController.currentDestination?.id == id }
    private fun MainActivity.view(id: Int) = findViewById<android.view.View>(id)
    private fun MainActivity.shows(id: Int) = StandIns.waitFor { findViewById<android.view.View>(id) != null }

    @Test
    fun adminSignsInChoosesBusinessRegistersDeviceAndPullsData() {
        val app = MyApp.ourInstance
        val prefs = app.myPreferences
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no admin saved, the activity starts at the sign-in screen.
        assertTrue(activity.at(R.id.login))
        StandIns.retrofitOnMainThread()
        // J2: phone, code from the SMS stand-in, verify.
        val phone = "07700900123"
        activity.findViewById<EditText>(R.id.etEmail).setText(phone)
        activity.view(R.id.btnLogin).performClick()
        assertTrue(activity.at(R.id.otpVerificationActivity))
        // The code is taken from the last matching line of the backend log, so codes sent earlier
        // in the run to the same number are passed over. With no match, last() throws
        // NoSuchElementException.
        val code = Regex("to $phone: your sign-in code is (\\d+)").findAll(StandIns.backendLog()).last().groupValues[1]
        activity.findViewById<EditText>(R.id.otpTextView).setText(code)
        activity.view(R.id.btnVerify).performClick()
        assertTrue(activity.at(R.id.select_business))
        assertEquals("owner@garden-kitchen.example", prefs.getLoggedInAdmin()!!.login_email)
        // Verifying the code must also have stored a non-empty admin token under the key x-token.
        assertTrue(!prefs.getAdminToken("x-token").isNullOrEmpty())
        // J3: tap the business row, then next.
        val list = activity.findViewById<RecyclerView>(R.id.rvBusinessList)
        // The rows appear only after the business list has been fetched, so the first view holder
        // is polled for before the click.
        assertTrue(StandIns.waitFor { list.findViewHolderForAdapterPosition(0) != null })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping the row alone saves the business id, before Next is pressed.
        assertEquals("1", prefs.getBusinessId())
        activity.view(R.id.btnNext).performClick()
        assertTrue(activity.at(R.id.registerDevice))
        // J4: a new device is sent, stored and waits for approval (new_device_status "pending").
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "till-new-07")
        val next = activity.findViewById<Button>(R.id.btnNext)
        assertTrue(StandIns.waitFor { next.text == "Add device" })
        activity.findViewById<EditText>(R.id.etDeviceName).setText("Window till")
        next.performClick()
        // The label changes to REFRESH once the new device is saved with a pending status, and the
        // screen stays on registerDevice.
        assertTrue(StandIns.waitFor { next.text == "REFRESH" })
        assertEquals("pending", prefs.getRegisteredDevice()!!.status)
        // The device is fetched through the API as well, which shows the name reached the backend
        // and not only preferences.
        val api = RetrofitClientInstance.retrofitInstance!!.create(InterfaceAPI::class.java)
        assertEquals("Window till", api.fetchAndValidateDevice("till-new-07").execute().body()!!.name)
        assertEquals(R.id.registerDevice, activity.navController.currentDestination?.id)
        // An approved device (from the data file) passes on refresh; the splash pulls the data (J5).
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "till-counter-01")
        next.isEnabled = true
        next.performClick()
        // Reaching userLogin means the splash has pulled the data, so the checks below read what
        // the pull stored.
        assertTrue(activity.at(R.id.userLogin))
        val db = app.appDatabase
        assertTrue(prefs.getPullStatus())
        assertTrue(db.userDao().list().any { it.username == "Alice" })
        assertTrue(db.siteSettingDao().list().isNotEmpty())
        assertTrue(db.tableStatusDao().list().isNotEmpty())
        assertEquals("501", app.restaurant_id)
        for (table in listOf("Category", "Product", "Addon"))
            // The tables are queried by name through the raw SQLite helper. The table name is the
            // assertion message, so a failing check says which table was empty.
            assertTrue(table, db.openHelper.readableDatabase.query("SELECT * FROM $table").use { it.count } > 0)
    }

    @Test
    fun drawerOpensEachScreenAndLogsStaffOut() {
        StandIns.registerSunmiPrintService()
        openDashboard()
        // openDashboard adds each controller it builds to openScreens, so the last entry holds the
        // activity it has just launched.
        val activity = com.garrotra.mobilepos.ui.dashboard.openScreens.last().get() as MainActivity
        StandIns.retrofitOnMainThread()
        // The screens are listed in the drawer's row order shifted by one.
        val screens = listOf(R.id.onlineOrder, R.id.orderHistory, R.id.reservation, R.id.reportList, R.id.externalPaymentFragment, R.id.tableFragment, R.id.dashboard)
        for ((i, screen) in screens.withIndex()) {
            activity.openDrawer()
            val rv = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvNavItems)
            // The drawer's list gets an exact 2000 by 2000 pixel size and a layout pass, so its
            // view holders exist before the click.
            val spec = android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY)
            rv.measure(spec, spec)
            rv.layout(0, 0, 2000, 2000)
            // Row i + 1 opens screens[i], and the modulo wraps the last one. For example, i = 6
            // gives (6 + 1) % 7 = 0, so row 0 opens the dashboard.
            rv.findViewHolderForAdapterPosition((i + 1) % screens.size)!!.itemView.performClick()
            assertTrue(activity.at(screen))
        }
        activity.openDrawer()
        // Clicking the drawer's bottom area signs the staff member out, so the activity returns to
        // userLogin with no saved user.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.clBottom).performClick()
        assertTrue(activity.at(R.id.userLogin))
        assertNull(MyApp.ourInstance.myPreferences.getLoggedInUser())
    }

    /** A 400 whose body is a gateway's page, not JSON, shows the generic message on each account step. */
    @Test
    fun aGatewayErrorPageShowsTheGenericMessageOnEachAccountStep() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.shows(R.id.etEmail))
        // Every request now gets a 400 with an HTML body, which cannot be read as JSON. The
        // returned server is stopped in finally so it does not answer after this test.
        val server = StandIns.answerEveryRequest(400, "<html>Bad gateway</html>")
        StandIns.retrofitOnMainThread()
        // The toast count is taken before the action, so a toast left over from an earlier step
        // cannot satisfy the check. Both a new toast and the exact generic text are required.
        fun shownAfter(action: () -> Unit): Boolean {
            val before = ShadowToast.shownToastCount()
            action()
            return StandIns.waitFor { ShadowToast.shownToastCount() > before && ShadowToast.getTextOfLatestToast() == "Error occurred while login" }
        }
        try {
            activity.findViewById<EditText>(R.id.etEmail).setText("07700900123")
            assertTrue(shownAfter { activity.view(R.id.btnLogin).performClick() })
            // After the error reply, the login button must be enabled again so the user can retry.
            assertTrue(activity.view(R.id.btnLogin).isEnabled)
            // Navigating straight to the code screen with the mobileNumber argument goes past the
            // sign-in reply, which this server cannot give.
            activity.navController.navigate(R.id.otpVerificationActivity, android.os.Bundle().apply { putString("mobileNumber", "07700900123") })
            assertTrue(activity.shows(R.id.otpTextView))
            activity.findViewById<EditText>(R.id.otpTextView).setText("123456")
            assertTrue(shownAfter { activity.view(R.id.btnVerify).performClick() })
            // The business and device screens make their request when they open, so the navigation
            // itself is the action that must produce the toast.
            assertTrue(shownAfter { activity.navController.navigate(R.id.select_business) })
            assertTrue(shownAfter { activity.navController.navigate(R.id.registerDevice) })
            assertTrue(activity.shows(R.id.etDeviceName))
            activity.findViewById<EditText>(R.id.etDeviceName).setText("Window till")
            assertTrue(shownAfter { activity.view(R.id.btnNext).performClick() })
        } finally {
            server.stop(0)
        }
    }

    /** The sign-in screen rotated, and the code screen left, before their replies arrive ignore them. */
    @Test
    fun accountStepsLeftBeforeTheReplyIgnoreIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(controller.get().shows(R.id.etEmail))
        // Every reply is held back for 1000 ms, which leaves time to leave the screen while the
        // request is still open.
        val server = StandIns.answerEveryRequest(400, """{"message":"Please try again"}""", delayMs = 1000)
        StandIns.retrofitOnMainThread()
        // This waits for exactly one open request before leaving and for none afterwards. It then
        // idles the main looper so any late callback has run before the next assertion.
        fun leaveWhileAsked(ask: () -> Unit, leave: () -> Unit) {
            ask()
            assertTrue(StandIns.waitFor { StandIns.requestsInFlight() == 1 })
            leave()
            assertTrue(StandIns.waitFor { StandIns.requestsInFlight() == 0 })
            ShadowLooper.idleMainLooper()
        }
        try {
            controller.get().findViewById<EditText>(R.id.etEmail).setText("07700900123")
            // recreate() destroys and rebuilds the activity as a rotation does. From here on,
            // controller.get() returns the new instance.
            leaveWhileAsked({ controller.get().view(R.id.btnLogin).performClick() }, { controller.recreate() })
            val activity = controller.get()
            assertTrue(activity.shows(R.id.etEmail))
            activity.navController.navigate(R.id.otpVerificationActivity, android.os.Bundle().apply { putString("mobileNumber", "07700900123") })
            assertTrue(activity.shows(R.id.otpTextView))
            activity.findViewById<EditText>(R.id.otpTextView).setText("123456")
            leaveWhileAsked({ activity.view(R.id.btnVerify).performClick() }, { activity.navController.popBackStack() })
            // Popping back from the code screen lands on login, and the late reply must not move
            // it anywhere else.
            assertEquals(R.id.login, activity.navController.currentDestination?.id)
        } finally {
            server.stop(0)
        }
    }
}
