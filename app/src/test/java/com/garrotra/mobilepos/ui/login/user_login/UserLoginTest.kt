/*
 * Exercises the staff PIN screen in Robolectric against the StandIns backend. Picking a member
 * from the user list opens the setPin destination with a keypad sheet, and digits are clicked one
 * by one. The outcome is read from the navigation destination, saved preferences, Room and the
 * backend log. One test logs a member in over raw HTTP first, so the server sees them as signed in
 * elsewhere. Another answers every request late with an error, to check that a closed sheet
 * ignores the reply. The last covers the settings and sign-out controls on the same screen.
 */
package com.garrotra.mobilepos.ui.login.user_login

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.SignedInTill
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.row
import org.junit.After
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import androidx.appcompat.widget.SwitchCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull

/** J6: staff sign-in with a PIN on the staff screen. */
@RunWith(RobolectricTestRunner::class)
class UserLoginTest {
    companion object {
        /**
         * Starts StandIns once, before any test in the class runs.
         */
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    /**
     * Clears the shared Retrofit instance after each test, so a client set up by
     * retrofitOnMainThread in one test does not carry into the next.
     */
    @After fun plainRetrofit() { RetrofitClientInstance.retrofit = null }

    private fun MainActivity.staff(name: String): View {
        val list = findViewById<RecyclerView>(R.id.rvUserList)
        // Waits until the list has loaded rows before scanning them.
        assertTrue(StandIns.waitFor { list.adapter!!.itemCount > 0 })
        // Checks every row by position and returns the first whose name matches. first throws if
        // no row matches, which fails the test.
        return (0 until list.adapter!!.itemCount).map { list.row(it) }
            .first { it.findViewById<TextView>(R.id.tvUserName).text == name }
    }

    /**
     * The default sheet is taken when each call starts, so a call made after another dialog opened
     * would press that dialog's keys. Tests pass the sheet explicitly where that matters.
     */
    private fun pin(digits: String, sheet: Dialog = ShadowDialog.getLatestDialog()) {
        // Each digit is mapped to its id field by reflection, e.g. '7' to R.id.btn7. Only
        // characters with a btn field on R.id work; any other throws.
        for (d in digits) sheet.findViewById<View>(R.id::class.java.getField("btn$d").getInt(null)).performClick()
    }

    /** A wrong PIN shakes the pad; the right one saves the member with the permissions and opens the dashboard. */
    @Test
    fun staffSignsInWithTheirPin() {
        val activity = SignedInTill.open(R.id.userLogin)
        activity.staff("Chloe").performClick()
        assertTrue(StandIns.waitFor { activity.navController.currentDestination?.id == R.id.setPin })
        // One digit off the right PIN, so the sheet's prompt must switch to the error text.
        pin("788")
        val prompt = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvSelectText)
        assertTrue(StandIns.waitFor { prompt.text == "Incorrect PIN - Please Try Again" })
        pin("789")
        assertTrue(StandIns.waitFor { activity.navController.currentDestination?.id == R.id.dashboard })
        val prefs = MyApp.ourInstance.myPreferences
        assertEquals("Chloe", prefs.getLoggedInUser()!!.username)
        // Signing in must also have loaded the member's permissions.
        assertTrue(MyApp.userPermission != null)
        // Drains tasks still queued on the main thread, so they run inside this test.
        ShadowLooper.idleMainLooper()
    }

    /**
     * A member signed in on another till is refused and shown the logout switch; the switch signs
     * them out there, then their PIN works. Forgot PIN sends it to the administrator.
     */
    @Test
    fun aMemberSignedInElsewhereIsForcedOutAndCanAskForTheirPin() {
        val activity = SignedInTill.open(R.id.userLogin)
        // A direct POST to the login endpoint makes the server treat this member as signed in on
        // another till before the app tries the PIN.
        val elsewhere = URL("${StandIns.backendUrl}epos/users/login/").openConnection() as HttpURLConnection
        elsewhere.doOutput = true
        elsewhere.outputStream.use { it.write("username=Ben&password=456&mode=auto".toByteArray()) }
        assertEquals(200, elsewhere.responseCode)
        activity.staff("Ben").performClick()
        assertTrue(StandIns.waitFor { activity.navController.currentDestination?.id == R.id.setPin })
        val sheet = ShadowDialog.getLatestDialog()
        pin("456", sheet)
        // The refusal opens a new dialog over the sheet, so a change in the latest dialog shows
        // the reply has arrived.
        assertTrue(StandIns.waitFor { ShadowDialog.getLatestDialog() !== sheet })
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvInfo).text.startsWith("The user is already logged in"))
        val switch = sheet.findViewById<SwitchCompat>(R.id.switchUser)
        assertEquals(View.VISIBLE, switch.visibility)
        // The pressed flag is held around the click, as a real touch would set it, then cleared.
        switch.isPressed = true
        switch.performClick()
        switch.isPressed = false
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvConfirmLogout).performClick()
        // The switch hides once the remote sign-out is done, and Room must then record the member
        // as not logged in.
        assertTrue(StandIns.waitFor { switch.visibility == View.GONE })
        val db = MyApp.ourInstance.appDatabase
        // Room refuses queries on the main thread by default, so the read runs on Dispatchers.IO
        // and blocks until it returns.
        assertFalse(runBlocking(Dispatchers.IO) { db.userDao().list() }.first { it.username == "Ben" }.i_loggin)

        sheet.findViewById<View>(R.id.txtChangePassword).performClick()
        // Forgot PIN must confirm that the PIN went to the administrator, and the backend log must
        // show the message that carried it.
        assertTrue(StandIns.waitFor {
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvInfo)?.text == "The PIN of Ben has been sent to the administrator"
        })
        assertTrue(StandIns.backendLog().contains("to 07700900123: PIN of Ben is 456"))
        // The same PIN as before is accepted now that the other session is gone.
        pin("456", sheet)
        assertTrue(StandIns.waitFor { activity.navController.currentDestination?.id == R.id.dashboard })
        assertEquals("Ben", MyApp.ourInstance.myPreferences.getLoggedInUser()!!.username)
    }

    /** A PIN sheet closed before the server answers the PIN ignores the answer. */
    @Test
    fun aPinSheetClosedBeforeTheReplyIgnoresIt() {
        val activity = SignedInTill.open(R.id.userLogin)
        activity.staff("Chloe").performClick()
        assertTrue(StandIns.waitFor { activity.navController.currentDestination?.id == R.id.setPin })
        // Every request now gets a 400 after one second, which leaves time to close the sheet
        // while the PIN request is pending.
        val server = StandIns.answerEveryRequest(400, """{"message":"Invalid PIN"}""", delayMs = 1000)
        StandIns.retrofitOnMainThread()
        try {
            val sheet = ShadowDialog.getLatestDialog()
            pin("789", sheet)
            // Exactly one request in flight means the PIN was sent and no reply has come yet.
            assertTrue(StandIns.waitFor { StandIns.requestsInFlight() == 1 })
            sheet.findViewById<View>(R.id.imgBack).performClick()
            assertTrue(StandIns.waitFor { StandIns.requestsInFlight() == 0 })
            // Once the reply is back, idling runs any callback it queued, and the destination must
            // still be the user list.
            ShadowLooper.idleMainLooper()
            assertEquals(R.id.userLogin, activity.navController.currentDestination?.id)
        } finally {
            // Stopped in finally, so a failed check never leaves this server answering later
            // tests.
            server.stop(0)
        }
    }

    /** The sync-mode setting changes only with the admin password; the admin sign-out clears the till's account. */
    @Test
    fun tillSettingsNeedTheAdminPasswordAndTheAdminSignsOut() {
        val activity = SignedInTill.open(R.id.userLogin)
        val prefs = MyApp.ourInstance.myPreferences
        // Sets the admin password that the confirm dialog checks below.
        prefs.saveEposAdminPassword("07700900123")
        activity.findViewById<View>(R.id.constSettings).performClick()
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvNavItems).row(0).performClick()
        val settings = ShadowDialog.getLatestDialog()
        settings.findViewById<View>(R.id.rb2).performClick() // Manual
        settings.findViewById<View>(R.id.btnApplySetting).performClick()
        val password = ShadowDialog.getLatestDialog()
        password.findViewById<EditText>(R.id.etEnterPassword).setText("07700900000")
        password.findViewById<View>(R.id.tvConfirm).performClick()
        // A wrong password shows a toast and leaves the mode at auto.
        assertEquals("Invalid password", ShadowToast.getTextOfLatestToast())
        assertEquals("auto", prefs.orderSyncMode)
        password.findViewById<EditText>(R.id.etEnterPassword).setText("07700900123")
        password.findViewById<View>(R.id.tvConfirm).performClick()
        assertEquals("Manual", prefs.orderSyncMode)
        // The right password saves Manual and closes the password dialog.
        assertFalse(password.isShowing)

        activity.findViewById<View>(R.id.constLogout).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvConfirmLogout).performClick()
        // Signing out returns to the login destination and clears the admin, the business id and
        // the pull flag.
        assertTrue(StandIns.waitFor { activity.navController.currentDestination?.id == R.id.login })
        assertNull(prefs.getLoggedInAdmin())
        assertNull(prefs.getBusinessId())
        assertFalse(prefs.getPullStatus())
    }
}
