package com.garrotra.mobilepos.ui.reports

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.printer.SignedInTill
import com.garrotra.mobilepos.printer.SignedInTill.click
import com.garrotra.mobilepos.printer.SignedInTill.rows
import com.garrotra.mobilepos.printer.SignedInTill.screen
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.model.EposUserPermission
import com.garrotra.mobilepos.network.RetrofitClientInstance
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReportListTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    @After fun plainRetrofit() { RetrofitClientInstance.retrofit = null }

    private fun MainActivity.list(): RecyclerView = screen().requireView().findViewById(R.id.rvReports)

    private fun MainActivity.enterPassword(password: String) {
        val d = SignedInTill.dialog()
        d.findViewById<EditText>(R.id.etEnterPassword).setText(password)
        d.findViewById<TextView>(R.id.btnConfirm).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The report's rows as "title=value", once the server's answer is shown. */
    private fun MainActivity.reportRows(): List<String> {
        assertTrue(StandIns.waitFor { list().adapter!!.itemCount > 0 })
        return list().rows().map { it.second.joinToString("=") }
    }

    /**
     * J24: with the report password on, a wrong password is refused and the right one opens the
     * full report, whose rows come from the backend's report and are printed on the "88 h"
     * printer; the online-order report comes from its own endpoint.
     */
    @Test
    fun fullAndOnlineReportBehindPasswordShownAndPrinted() {
        val activity = SignedInTill.start("ZQ 88 H")
        MyApp.ourInstance.findSetting("report_password_enable")!!.value = "1"
        activity.navController.navigate(R.id.reportList)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Full Report", "Full Archived Report", "Product Sales Report", "Product Category Report", "Online Order Report"),
            activity.list().rows().map { it.second.single() })

        activity.list().click("Full Report")
        activity.enterPassword("999")
        assertEquals("The password is invalid.", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.reportList, activity.navController.currentDestination?.id)
        activity.enterPassword("123")
        assertEquals(R.id.fullReport, activity.navController.currentDestination?.id)
        val rows = activity.reportRows()
        assertTrue(rows.toString(), rows.containsAll(listOf("Total orders=2", "Total sales=46.95", "Payment methods=", "Name=Cash")))

        activity.screen().requireView().findViewById<TextView>(R.id.btnPrint).performClick()
        val paper = SignedInTill.newPaper()
        assertTrue(paper, paper.contains("Full Report") && Regex("Total sales +46.95").containsMatchIn(paper) && paper.contains("== cut =="))

        activity.navController.popBackStack()
        ShadowLooper.idleMainLooper()
        activity.list().click("Online Order Report")
        activity.enterPassword("123")
        assertEquals("Online Order Report", activity.screen().requireView().findViewById<TextView>(R.id.tvHeading).text)
        assertTrue(activity.reportRows().containsAll(listOf("Total orders=3", "Total sales=44.1")))
    }

    /** Menu rows follow the staff member's permissions; without the password setting no password is asked. */
    @Test
    fun menuFollowsPermissionsAndOpensWithoutPassword() {
        val activity = SignedInTill.start()
        val none = EposUserPermission.Permission(EposUserPermission.Actions(false))
        MyApp.userPermission = EposUserPermission(none, EposUserPermission.Permission(EposUserPermission.Actions(true)), none)
        activity.navController.navigate(R.id.reportList)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Full Report", "Product Sales Report", "Online Order Report"), activity.list().rows().map { it.second.single() })
        activity.list().click("Full Report")
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.fullReport, activity.navController.currentDestination?.id)
    }
}
