package com.garrotra.mobilepos.ui

import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.ui.base.MyApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J1: the till starts, fetches and stores the site settings and shows the sign-in screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    @Test
    fun startFetchesSiteSettingsAndShowsLogin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = MyApp.ourInstance
        assertTrue(StandIns.waitFor { app.myPreferences.getStripeMode() == "test" })
        assertTrue(app.appDatabase.isOpen || app.appDatabase.openHelper.writableDatabase.isOpen)
        assertEquals(R.id.login, activity.navController.currentDestination?.id)
    }
}
