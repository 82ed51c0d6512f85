package com.garrotra.mobilepos.ui.reports

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.OrderItem
import com.garrotra.mobilepos.printer.SignedInTill
import com.garrotra.mobilepos.printer.SignedInTill.click
import com.garrotra.mobilepos.printer.SignedInTill.rows
import com.garrotra.mobilepos.printer.SignedInTill.screen
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.garrotra.mobilepos.network.RetrofitClientInstance
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SalesReportTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    @After fun plainRetrofit() { RetrofitClientInstance.retrofit = null }

    private val day = 24 * 3600 * 1000L

    /** An order made on this till daysAgo days back, with its lines (product id, name, quantity, total, deleted). */
    private fun orderInRoom(daysAgo: Int, vararg items: OrderItem) {
        val db = MyApp.ourInstance.appDatabase
        val at = CommonFunctions.convertMsToDesiredFormat(System.currentTimeMillis() - daysAgo * day, PHP_DATE_TIME_FORMAT_ZULU)
        val id = db.orderDao().insert(Order(unique_id = "t$daysAgo${items.size}", order_status_id = "5", created_at = at, updated_at = at)).toInt()
        items.forEach { db.orderItemDao().insert(it.copy(_order_id = id)) }
    }

    private fun item(productId: String, name: String, quantity: Int, total: Float, deleted: Boolean = false) =
        OrderItem(product_id = productId, product_name = name, quantity = quantity, total = total, i_delete = deleted)

    private fun MainActivity.reportRows(): List<String> {
        ShadowLooper.idleMainLooper()
        val list = screen().requireView().findViewById<RecyclerView>(R.id.rvReports)
        return list.rows().map { it.second.joinToString(" ") }
    }

    private fun MainActivity.waitForRows(expected: List<String>): List<String> {
        StandIns.waitFor { reportRows() == expected }
        return reportRows()
    }

    /** Picks a day in the open date picker, as a tap on the day and OK do. */
    private fun MainActivity.pick(tag: String, daysAgo: Int) {
        ShadowLooper.idleMainLooper()
        val picker = supportFragmentManager.findFragmentByTag(tag) as DatePickerDialog
        val c = Calendar.getInstance().apply { timeInMillis -= daysAgo * day }
        picker.onDayOfMonthSelected(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        picker.notifyOnDateListener()
        picker.dismiss()
    }

    /**
     * J25: in manual sync mode the product report sums this till's order lines in Room for the
     * dates chosen (today first, then from three days back) and prints them; in auto mode the
     * category report shows the server's rows.
     */
    @Test
    fun productReportFromRoomForDatesChosenAndPrinted_categoryReportFromServer() {
        val activity = SignedInTill.start("ZQ 88 H")
        orderInRoom(0, item("4", "Classic Burger", 2, 24f), item("5", "Lemonade", 1, 3.2f), item("6", "Flat White", 5, 17f, deleted = true))
        orderInRoom(3, item("4", "Classic Burger", 1, 12f))
        activity.navController.navigate(R.id.reportList)
        ShadowLooper.idleMainLooper()
        activity.screen().requireView().findViewById<RecyclerView>(R.id.rvReports).click("Product Sales Report")
        assertEquals(listOf("Classic Burger 2 24", "Lemonade 1 3.2"), activity.waitForRows(listOf("Classic Burger 2 24", "Lemonade 1 3.2")))

        activity.screen().requireView().findViewById<android.view.View>(R.id.llFromDate).performClick()
        activity.pick("FromPickerDialog", 3)
        assertEquals(listOf("Classic Burger 3 36", "Lemonade 1 3.2"), activity.waitForRows(listOf("Classic Burger 3 36", "Lemonade 1 3.2")))
        val shownRange = activity.screen().requireView().findViewById<TextView>(R.id.tvSelectedDate).text.toString()
        assertTrue(shownRange, shownRange.contains(" to "))

        activity.screen().requireView().findViewById<TextView>(R.id.btnPrint).performClick()
        val paper = SignedInTill.newPaper()
        assertTrue(paper, paper.contains("Product Sale Report") && paper.contains(shownRange) &&
            Regex("Classic Burgerx\\(3\\) +36\\n").containsMatchIn(paper) && paper.contains("== cut =="))

        MyApp.ourInstance.myPreferences.saveOrderSyncMode("auto")
        activity.navController.navigate(R.id.reportList)
        ShadowLooper.idleMainLooper()
        activity.screen().requireView().findViewById<RecyclerView>(R.id.rvReports).click("Product Category Report")
        val server = listOf("Burgers 2 24.00", "Drinks 1 3.20", "Mains 1 13.50", "Starters 1 5.95")
        assertEquals(server, activity.waitForRows(server))
    }

    /**
     * The category query as written, through the screen in manual mode: lines counted per
     * category of their product, deleted lines left out, the range inclusive on both ends.
     */
    @Test
    fun categoryReportFromRoomCountsLinesPerCategoryWithinDates() {
        val activity = SignedInTill.start()
        orderInRoom(0, item("4", "Classic Burger", 2, 24f), item("6", "Flat White", 3, 10.2f), item("5", "Lemonade", 1, 3.2f, deleted = true))
        orderInRoom(1, item("5", "Lemonade", 4, 12.8f))
        orderInRoom(2, item("4", "Classic Burger", 1, 12f))
        activity.navController.navigate(R.id.reportList)
        ShadowLooper.idleMainLooper()
        activity.screen().requireView().findViewById<RecyclerView>(R.id.rvReports).click("Product Category Report")
        assertEquals(listOf("Burgers 1 24", "Drinks 1 10.2"), activity.waitForRows(listOf("Burgers 1 24", "Drinks 1 10.2")))
        activity.screen().requireView().findViewById<android.view.View>(R.id.llFromDate).performClick()
        activity.pick("FromPickerDialog", 2)
        activity.screen().requireView().findViewById<android.view.View>(R.id.llToDate).performClick()
        activity.pick("ToPickerDialog", 1)
        assertEquals(listOf("Burgers 1 12", "Drinks 1 12.8"), activity.waitForRows(listOf("Burgers 1 12", "Drinks 1 12.8")))
    }
}
