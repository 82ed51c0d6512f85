/*
 * Builds a signed-in till directly, writing the preferences and Room rows that the sign-in flow
 * would, and offers helpers for driving screens under Robolectric. start() must follow MyApp's
 * start-up settings fetch and must come before any print check. It sets the paper offset that
 * newPaper() then advances, so consecutive prints are read apart. The MainActivity extensions find
 * views in the current navigation destination and navigate or tap while draining the main looper;
 * rows() lays a list out at a fixed width so its rows exist as child views.
 */
package com.garrotra.mobilepos.printer

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.*
import com.garrotra.mobilepos.data.model.Category
import com.garrotra.mobilepos.data.model.Product
import com.garrotra.mobilepos.model.Admin
import com.garrotra.mobilepos.model.Business
import com.garrotra.mobilepos.model.Device
import com.garrotra.mobilepos.model.User
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.SignedInTill.read
import com.garrotra.mobilepos.ui.base.MyApp
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.robolectric.Robolectric
import org.robolectric.shadows.*

/**
 * Test support: a signed-in till as the sign-in, business, device, data-pull and PIN screens leave
 * it (admin, business with a default printer of the given model, approved device, Alice with PIN
 * 123, categories and products from the stand-in's data file, site settings from the stand-in).
 * Retrofit answers on the main thread as on a device; the Sunmi service is bound as the dashboard
 * binds it. Reset RetrofitClientInstance.retrofit after the test.
 */
object SignedInTill {
    private var paperMark = 0

    fun start(printerModel: String = "ZQ 88 H"): MainActivity {
        val app = MyApp.ourInstance
        // The stored Stripe mode becoming "test" marks the app's own settings fetch as done, so
        // Retrofit has already built the client that retrofitOnMainThread copies.
        assertTrue(StandIns.waitFor { app.myPreferences.getStripeMode() == "test" })
        StandIns.retrofitOnMainThread()
        StandIns.registerSunmiPrintService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AidlUtil.getInstance().connectPrinterService(activity)
        val business = read<List<Business>>("businesses")[0]
        // Every printer of the first business gets the requested model name, so the default one
        // has it whichever is chosen.
        business.printers = business.printers!!.map { it.copy(printer_model_name = printerModel) }
        val prefs = app.myPreferences
        prefs.saveLoggedInAdmin(read<Admin>("admin").copy(businesses = listOf(business), selected_business = business))
        prefs.saveBusinessId(business.id)
        prefs.saveRegisteredDevice(read<List<Device>>("devices")[0])
        val alice = read<List<User>>("users")[0]
        // Permissions are kept in MyApp.userPermission rather than on the stored user.
        MyApp.userPermission = alice.permissions
        prefs.saveLoggedInUser(alice.copy(permissions = null, password = "123"))
        runBlocking(Dispatchers.IO) {
            val db = app.appDatabase
            db.categoryDao().insertAll(read<List<Category>>("categories"))
            db.productDao().insertAll(read<List<Product>>("products"))
            val settings = RetrofitClientInstance.retrofitInstance!!.create(InterfaceAPI::class.java)
                .fetchSiteSettingsRmsApi().execute().body()!!
            db.siteSettingDao().insertAll(settings)
            app.siteSettings.addAll(settings)
            app.getRestaurantId()
        }
        // Starts reading at the file's current end, so anything printed by earlier tests is
        // ignored.
        paperMark = StandIns.printerOut.readText().length
        return activity
    }

    /** What the printers printed since start() or the last call, waiting up to [timeoutMs] for a cut (printers print on their own threads). */
    fun newPaper(timeoutMs: Long = 5_000): String {
        var text = ""
        // Each poll rereads the file from the offset and stops at a cut mark; on timeout, text is
        // whatever appeared, possibly empty.
        StandIns.waitFor(timeoutMs) { text = StandIns.printerOut.readText().substring(paperMark); "== cut ==" in text }
        // Moves past everything returned, so partial text after a timeout is not read twice.
        paperMark += text.length
        return text
    }

    /** Picks the day daysFromNow in the open date picker, as a tap on the day and OK do. */
    fun pickDate(fm: FragmentManager, tag: String, daysFromNow: Int) {
        ShadowLooper.idleMainLooper()
        val picker = fm.findFragmentByTag(tag) as DatePickerDialog
        // Calendar.add rolls over month and year ends; the month is passed as Calendar's
        // zero-based value.
        val c = Calendar.getInstance().apply { add(Calendar.DATE, daysFromNow) }
        picker.onDayOfMonthSelected(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        // Selecting a day only moves the picker; notifyOnDateListener hands the date to the
        // screen's listener, as OK would.
        picker.notifyOnDateListener()
        picker.dismiss()
        ShadowLooper.idleMainLooper()
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()
}

/**
 * Searches only the current destination's view; requireView throws if that fragment has no view.
 */
fun <T : View> MainActivity.find(id: Int): T = screen().requireView().findViewById(id)

fun MainActivity.open(destination: Int, args: Bundle? = null) = apply { navController.navigate(destination, args); ShadowLooper.idleMainLooper() }

fun MainActivity.tap(id: Int) = find<View>(id).performClick().also { ShadowLooper.idleMainLooper() }

fun MainActivity.screen(): Fragment =
    supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

/** The rows of a list, laid out, each with the texts it shows. */
fun RecyclerView.rows(): List<Pair<View, List<String>>> {
    // A list that is not attached has no child views until it is measured and laid out; width is
    // fixed at 1080 px and height left unspecified so it can grow to its rows.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    layout(0, 0, 1080, measuredHeight)
    return (0 until childCount).map { getChildAt(it).let { v -> v to texts(v) } }
}

/**
 * Matches a row holding a text exactly equal to text; first throws NoSuchElementException when
 * none does.
 */
fun RecyclerView.click(text: String) = rows().first { text in it.second }.first.performClick()

fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}
