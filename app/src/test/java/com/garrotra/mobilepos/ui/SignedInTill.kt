/*
 * Prepares a signed-in till for UI tests without driving the account screens. open() runs in a
 * fixed order: it waits for the start-up settings fetch, switches Retrofit replies to the main
 * thread, launches MainActivity, and writes preferences before it fills Room. Only then does it
 * navigate and idle the looper, so the destination screen reads data that is already in place.
 * Every value except the site settings comes from the parsed data object through the reified read
 * helper. row() is a separate helper that forces a RecyclerView through a layout pass so that its
 * view holders exist.
 */
package com.garrotra.mobilepos.ui

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.data.model.Floor
import com.garrotra.mobilepos.data.model.Table
import com.garrotra.mobilepos.data.model.TableStatus
import com.garrotra.mobilepos.model.Admin
import com.garrotra.mobilepos.model.Business
import com.garrotra.mobilepos.model.PrintSetting
import com.garrotra.mobilepos.model.RestaurantUser
import com.garrotra.mobilepos.model.User
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.MyApp
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * A till that is signed in and holds its business's data, stored in preferences and Room as the
 * sign-in, business, staff-login and data-pull screens store them: admin, business, staff
 * members and tables from the backend stand-in's data file, site settings from the stand-in itself.
 * Retrofit answers on the main thread as on a device (reset RetrofitClientInstance.retrofit
 * after the test). Call StandIns.start() first.
 */
object SignedInTill {
    /**
     * The file is read and parsed once, when the object is first used. Its relative path is
     * resolved against the working directory of the test run.
     */
    val data: JsonObject =
        JsonParser.parseString(File("../stubs/backend/example-data.json").readText()).asJsonObject

    /**
     * The anonymous TypeToken subclass keeps the full generic type, such as List<Business>, so
     * Gson builds typed objects instead of raw maps.
     */
    inline fun <reified T> read(key: String): T = Gson().fromJson(data[key], object : TypeToken<T>() {}.type)

    /** Starts MainActivity, signs the till in and opens [destination] of its navigation graph. */
    fun open(destination: Int, args: Bundle? = null): MainActivity {
        val app = MyApp.ourInstance
        // The start-up fetch of the site settings builds the app's Retrofit on another thread first.
        check(StandIns.waitFor { app.myPreferences.getStripeMode() == "test" })
        // This runs only after the wait above, once the start-up request has built the client.
        StandIns.retrofitOnMainThread()
        StandIns.registerSunmiPrintService()
        // setup() takes the activity through create, start, resume and visible, so the navigation
        // host exists before anything is saved.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prefs = app.myPreferences
        // The first business in the file becomes the admin's selected_business. The next step
        // reads it back from preferences, so the id saved is the stored one.
        prefs.saveLoggedInAdmin(read<Admin>("admin").apply { selected_business = read<List<Business>>("businesses")[0] })
        prefs.saveBusinessId(prefs.getLoggedInAdmin()!!.selected_business!!.id)
        prefs.saveLoggedInUser(read<List<User>>("users")[0])
        prefs.saveOrderSyncMode("auto")
        prefs.savePrintSetting(read<List<PrintSetting>>("print_settings"))
        prefs.saveRestaurantDetails(read<RestaurantUser>("restaurant"))
        // Room by default refuses queries on the main thread. So the inserts and the blocking
        // settings call run on Dispatchers.IO, and runBlocking returns only when all of them are
        // done.
        runBlocking(Dispatchers.IO) {
            val db = app.appDatabase
            db.floorDao().insertAll(read<List<Floor>>("floors"))
            db.tableDao().insertAll(read<List<Table>>("tables"))
            db.tableStatusDao().insertAll(read<List<TableStatus>>("table_statuses"))
            read<List<User>>("users").forEach { db.userDao().insert(it) }
            // execute() is synchronous, so this reply does not go through a callback. A null body
            // stops the set-up with a NullPointerException.
            val settings = RetrofitClientInstance.retrofitInstance!!.create(InterfaceAPI::class.java)
                .fetchSiteSettingsRmsApi().execute().body()!!
            db.siteSettingDao().insertAll(settings)
            // The settings go into memory as well as Room. The table statuses are read back from
            // Room, so both copies hold the same rows.
            app.siteSettings.addAll(settings)
            app.tableStatuses.addAll(db.tableStatusDao().list())
        }
        activity.navController.navigate(destination, args)
        // This runs the queued main-thread work, so the navigation's fragment transaction is done
        // before the activity is returned.
        ShadowLooper.idleMainLooper()
        return activity
    }
}

/** The view of row [position], after laying the list out as the screen would. */
fun RecyclerView.row(position: Int): View {
    // The width is exactly 1080 pixels and the height may grow to 20000, so every row that fits in
    // that height is bound. A position outside the bound rows gives null, and the !! throws.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
    layout(0, 0, 1080, measuredHeight)
    return findViewHolderForAdapterPosition(position)!!.itemView
}
