/*
 * Drives the report list of MainActivity under Robolectric. With the report password on and a
 * fixed permission set, it checks the menu and refuses a wrong password while staying on the list.
 * With the right password it shows and prints the full report's server rows, then opens the online
 * order report the same way. StandIns.start runs once per class, and the static retrofit field is
 * cleared after each test.
 */
package com.garrotra.mobilepos.ui.reports

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.*
import com.garrotra.mobilepos.model.EposUserPermission.Actions
import com.garrotra.mobilepos.model.EposUserPermission
import com.garrotra.mobilepos.model.EposUserPermission.Permission
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.printer.*
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.base.MyApp
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class ReportListTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    @After fun plainRetrofit() { RetrofitClientInstance.retrofit = null }

    private fun MainActivity.list(): RecyclerView = find(R.id.rvReports)
    // One text per row is expected; single throws when a row has none or several.
    private fun MainActivity.menu() = list().rows().map { it.second.single() }

    private fun enterPassword(password: String) {
        SignedInTill.dialog().findViewById<EditText>(R.id.etEnterPassword).setText(password)
        SignedInTill.dialog().findViewById<TextView>(R.id.btnConfirm).performClick()
        // Idling runs the work the click posted, such as the toast or the navigation, before the
        // caller asserts.
        ShadowLooper.idleMainLooper()
    }

    /** The report's rows as "title=value", once the server's answer is shown. */
    private fun MainActivity.reportRows(): List<String> {
        // The wait's result is asserted, so a report whose answer never comes fails here rather
        // than giving an empty list.
        assertTrue(StandIns.waitFor { list().adapter!!.itemCount > 0 })
        return list().rows().map { it.second.joinToString("=") }
    }

    /** J24: menu by permissions; a wrong report password refused; the full and online-order reports' server rows shown, printed on "88 h". */
    @Test
    fun fullAndOnlineReportBehindPasswordShownAndPrinted() {
        val activity = SignedInTill.start("ZQ 88 H")
        // With this setting at "1", each report asks for the password first; the !! throws if the
        // setting is missing.
        MyApp.ourInstance.findSetting("report_password_enable")!!.value = "1"
        MyApp.userPermission = EposUserPermission(Permission(Actions(false)), Permission(Actions(true)), Permission(Actions(false)))
        activity.open(R.id.reportList)
        assertEquals(listOf("Full Report", "Product Sales Report", "Online Order Report"), activity.menu())

        activity.list().click("Full Report")
        enterPassword("999")
        assertEquals("The password is invalid.", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.reportList, activity.navController.currentDestination?.id)
        enterPassword("123")
        assertEquals(R.id.fullReport, activity.navController.currentDestination?.id)
        val rows = activity.reportRows()
        // rows.toString is the failure message, so a miss shows every row; "Payment methods=" is a
        // row with an empty value.
        assertTrue(rows.toString(), rows.containsAll(listOf("Total orders=2", "Total sales=46.95", "Payment methods=", "Name=Cash")))

        activity.tap(R.id.btnPrint)
        val paper = SignedInTill.newPaper()
        // The regex allows any run of spaces between label and amount, since the printed columns
        // are padded.
        assertTrue(paper, paper.contains("Full Report") && Regex("Total sales +46.95").containsMatchIn(paper) && paper.contains("== cut =="))

        // Popping the back stack returns to the list; idling lets the navigation finish before the
        // next click.
        activity.navController.popBackStack()
        ShadowLooper.idleMainLooper()
        activity.list().click("Online Order Report")
        enterPassword("123")
        assertEquals("Online Order Report", activity.find<TextView>(R.id.tvHeading).text)
        assertTrue(activity.reportRows().containsAll(listOf("Total orders=3", "Total sales=44.1")))
    }
}
