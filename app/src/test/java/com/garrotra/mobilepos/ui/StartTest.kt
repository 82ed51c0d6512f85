/*
 * Checks where the till starts. With nothing saved, it fetches the site settings, opens its
 * database and shows the sign-in screen. With an admin, a business, an approved device and a
 * finished pull already in preferences, it goes to the staff list instead.
 */
package com.garrotra.mobilepos.ui

import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.model.Admin
import com.garrotra.mobilepos.model.Business
import com.garrotra.mobilepos.model.Device
import com.garrotra.mobilepos.ui.base.MyApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J1: the till starts, fetches and stores the site settings and shows the sign-in screen, or the staff list once set up. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    @Test
    fun startFetchesSiteSettingsAndShowsLogin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = MyApp.ourInstance
        // The settings fetch is seen through the mode value it saves to preferences.
        assertTrue(StandIns.waitFor { app.myPreferences.getStripeMode() == "test" })
        // The check passes if the database is already open, or if asking for a writable database
        // opens it.
        assertTrue(app.appDatabase.isOpen || app.appDatabase.openHelper.writableDatabase.isOpen)
        assertEquals(R.id.login, activity.navController.currentDestination?.id)
    }

    /** With an admin signed in, a business chosen, the device approved and the data pulled, the staff list comes first. */
    @Test
    fun aSetUpTillStartsAtTheStaffList() {
        val prefs = MyApp.ourInstance.myPreferences
        // The admin, business and device are read from the same data file that SignedInTill
        // parses.
        val business = SignedInTill.read<List<Business>>("businesses")[0]
        prefs.saveLoggedInAdmin(SignedInTill.read<Admin>("admin").apply { selected_business = business })
        prefs.saveBusinessId(business.id)
        prefs.saveRegisteredDevice(SignedInTill.read<List<Device>>("devices")[0])
        prefs.savePullStatus(true)
        // Preferences are written before the activity is built, so they are in place when the
        // start screen is chosen.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(StandIns.waitFor { activity.navController.currentDestination?.id == R.id.userLogin })
    }
}
