/*
 * Checks the product and product category sales reports under Robolectric. orderInRoom writes
 * orders and their lines straight into the app's Room database, each created a given number of
 * days back. The reports read in manual sync mode can then be checked against known sums and date
 * ranges picked through the date dialogs. With the sync mode saved as "auto" the reports come from
 * the server instead, and the second test points every request at a failing server to check the
 * error toast and leaving a report before its answer. StandIns.start runs once per class, and the
 * static retrofit field is cleared after each test.
 */
package com.garrotra.mobilepos.ui.reports

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.*
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.OrderItem
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.printer.*
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SalesReportTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    @After fun plainRetrofit() { RetrofitClientInstance.retrofit = null }

    /** An order made on this till daysAgo days back, with its lines. */
    private fun orderInRoom(daysAgo: Int, vararg items: OrderItem) {
        val db = MyApp.ourInstance.appDatabase
        // The time is now minus daysAgo whole days: for daysAgo 3 that is 3 × 86,400,000 =
        // 259,200,000 ms back. The L suffix makes the product a Long, so there is no Int overflow.
        val at = CommonFunctions.convertMsToDesiredFormat(System.currentTimeMillis() - daysAgo * 86_400_000L, PHP_DATE_TIME_FORMAT_ZULU)
        // unique_id is "t", then daysAgo, then the line count, e.g. "t31" for orderInRoom(3, one
        // item), so two orders with the same day and count share it. insert returns the new row
        // id, used below as each line's _order_id.
        val id = db.orderDao().insert(Order(unique_id = "t$daysAgo${items.size}", order_status_id = "5", created_at = at, updated_at = at)).toInt()
        // copy keeps the line's fields and only points it at the order just inserted.
        items.forEach { db.orderItemDao().insert(it.copy(_order_id = id)) }
    }

    private fun item(productId: String, name: String, quantity: Int, total: Float, deleted: Boolean = false) =
        OrderItem(product_id = productId, product_name = name, quantity = quantity, total = total, i_delete = deleted)

    /**
     * A row's texts joined by spaces, e.g. "Classic Burger 2 24".
     */
    private fun MainActivity.rows() = find<RecyclerView>(R.id.rvReports).rows().map { it.second.joinToString(" ") }

    private fun MainActivity.assertRows(vararg expected: String) {
        // The wait's result is not asserted; when the rows never match, the assertEquals that
        // follows shows the rows actually seen.
        StandIns.waitFor { rows() == expected.toList() }
        assertEquals(expected.toList(), rows())
    }

    /**
     * from and to are days back, passed negated as the dialog's offset: pick(2, 1) picks two days
     * ago to yesterday. Without to, only the from date changes.
     */
    private fun MainActivity.pick(from: Int, to: Int? = null) {
        tap(R.id.llFromDate)
        SignedInTill.pickDate(supportFragmentManager, "FromPickerDialog", -from)
        if (to == null) return
        tap(R.id.llToDate)
        SignedInTill.pickDate(supportFragmentManager, "ToPickerDialog", -to)
    }

    /** J25: manual sync: products from Room for the dates chosen, printed; auto sync: categories from the server. */
    @Test
    fun productReportFromRoomForDatesChosenAndPrinted_categoryReportFromServer() {
        val activity = SignedInTill.start("ZQ 88 H")
        // Today's order: Flat White is deleted, so only the burger and lemonade lines count.
        orderInRoom(0, item("4", "Classic Burger", 2, 24f), item("5", "Lemonade", 1, 3.2f), item("6", "Flat White", 5, 17f, deleted = true))
        orderInRoom(3, item("4", "Classic Burger", 1, 12f))
        activity.open(R.id.reportList).find<RecyclerView>(R.id.rvReports).click("Product Sales Report")
        activity.assertRows("Classic Burger 2 24", "Lemonade 1 3.2")
        // Going back three days takes in the second order: 2 + 1 = 3 burgers sold, for 24 + 12 =
        // 36.
        activity.pick(3)
        activity.assertRows("Classic Burger 3 36", "Lemonade 1 3.2")
        val range = activity.find<TextView>(R.id.tvSelectedDate).text.toString()
        assertTrue(range, range.contains(" to "))

        activity.tap(R.id.btnPrint)
        val paper = SignedInTill.newPaper()
        // The printed line is the name, "x(quantity)", padding, then the total, e.g. "Classic
        // Burgerx(3)   36" followed by a newline.
        assertTrue(paper, paper.contains("Product Sale Report") && paper.contains(range) &&
            Regex("Classic Burgerx\\(3\\) +36\\n").containsMatchIn(paper) && paper.contains("== cut =="))

        // In auto mode the category report is read from the server. These rows therefore come from
        // its data, not from the orders inserted above, and their totals have two decimals.
        MyApp.ourInstance.myPreferences.saveOrderSyncMode("auto")
        activity.open(R.id.reportList).find<RecyclerView>(R.id.rvReports).click("Product Category Report")
        activity.assertRows("Burgers 2 24.00", "Drinks 1 3.20", "Mains 1 13.50", "Starters 1 5.95")
    }

    /** Auto sync: a 400 error page from the server shows the generic message; a report left before its answer comes does not crash. */
    @Test
    fun errorPageAndReportLeftBeforeAnswer() {
        val activity = SignedInTill.start()
        MyApp.ourInstance.myPreferences.saveOrderSyncMode("auto")
        val reports = listOf("Product Sales Report", "Product Category Report")
        // The returned server is kept so it can be stopped before the next one takes over every
        // request.
        var server = StandIns.answerEveryRequest(400, "<html>Bad gateway</html>")
        for (report in reports) {
            // Cleared each round, so the second report cannot pass on the first report's toast.
            ShadowToast.reset()
            activity.open(R.id.reportList).find<RecyclerView>(R.id.rvReports).click(report)
            assertTrue(report, StandIns.waitFor { ShadowToast.getTextOfLatestToast() == "Something went wrong" })
        }
        server.stop(0)
        // The 1.5 s delay keeps each request in flight while the screen is left.
        server = StandIns.answerEveryRequest(500, "", delayMs = 1_500)
        for (report in reports) {
            activity.open(R.id.reportList).find<RecyclerView>(R.id.rvReports).click(report)
            assertTrue(StandIns.waitFor { StandIns.requestsInFlight() > 0 })
            activity.navController.popBackStack()
            ShadowLooper.idleMainLooper()
            // Waits for the late answer to arrive after the report is gone; the idle after it runs
            // anything that answer posted, so a crash there surfaces inside this test.
            assertTrue(StandIns.waitFor { StandIns.requestsInFlight() == 0 })
            ShadowLooper.idleMainLooper()
        }
        server.stop(0)
    }

    /** The category query as written: lines counted per product's category, deleted ones left out, both ends of the range in. */
    @Test
    fun categoryReportFromRoomCountsLinesPerCategoryWithinDates() {
        val activity = SignedInTill.start()
        // Today's order has one burger line and one drinks line that count; the deleted lemonade
        // does not.
        orderInRoom(0, item("4", "Classic Burger", 2, 24f), item("6", "Flat White", 3, 10.2f), item("5", "Lemonade", 1, 3.2f, deleted = true))
        orderInRoom(1, item("5", "Lemonade", 4, 12.8f))
        orderInRoom(2, item("4", "Classic Burger", 1, 12f))
        activity.open(R.id.reportList).find<RecyclerView>(R.id.rvReports).click("Product Category Report")
        // Counts are lines, not quantities: the burger line of quantity 2 gives "Burgers 1 24".
        activity.assertRows("Burgers 1 24", "Drinks 1 10.2")
        // The range runs from two days ago to yesterday, both ends included. It takes the 12
        // burger from day 2 and the 12.8 lemonade from day 1; today's lines drop out.
        activity.pick(2, 1)
        activity.assertRows("Burgers 1 12", "Drinks 1 12.8")
    }
}
