/*
 * Brings the app to the state a signed-in, registered till reaches after its data pull, using the
 * JSON data file read from disk. The file's text has its time placeholders replaced with the
 * current UTC time and is parsed once, lazily. Each top-level array is then decoded with Gson per
 * key. setUp must run before open or order. It fills preferences, takes print settings through the
 * app's own Retrofit call and dashboard callback, and inserts the catalogue into Room. It then
 * merges the orders through the app's sync manager, waiting at each asynchronous step. The
 * remaining helpers let tests reach dialogs and read RecyclerView rows as laid-out views.
 */
package com.garrotra.mobilepos.ui.new_order

import android.app.Dialog
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.data.model.Addon
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.PaymentMethod
import com.garrotra.mobilepos.data.model.Product
import com.garrotra.mobilepos.data.model.ProductAddon
import com.garrotra.mobilepos.data.model.ProductIngredient
import com.garrotra.mobilepos.model.Admin
import com.garrotra.mobilepos.model.Business
import com.garrotra.mobilepos.model.Device
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.model.User
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.dashboard.Dashboard
import com.garrotra.mobilepos.ui.dashboard.FetchPrintSettingsCallback
import com.garrotra.mobilepos.utils.ORDER_OBJECT
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Test set-up: the till as sign-in, device registration and the data pull leave it (from the
 * stand-in's example data), with the server's orders merged into Room by the app's own merge.
 */
object Till {
    private val gson = Gson()
    /** The stand-in's example data, with its time stamps made now as the stand-in makes them. */
    private val data: JsonObject by lazy {
        // Microsecond precision with a literal Z, in UTC, so every placeholder in the file becomes
        // the same current instant.
        val now = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'"))
        // The path is resolved against the test's working directory, and every occurrence of the
        // placeholder is replaced before the JSON is parsed.
        JsonParser.parseString(File("../stubs/backend/example-data.json").readText().replace("\${now}", now)).asJsonObject
    }

    /**
     * Each element of the named array is decoded separately; a missing key fails with a null
     * pointer rather than yielding an empty list.
     */
    private fun <T> list(key: String, type: Class<T>): List<T> = data[key].asJsonArray.map { gson.fromJson(it, type) }

    fun setUp(): MyApp {
        val app = MyApp.ourInstance
        StandIns.registerSunmiPrintService()
        val prefs = app.myPreferences
        val business = gson.fromJson(data["businesses"].asJsonArray[0], Business::class.java)
        // The first business in the data is both the admin's only business and the selected one.
        prefs.saveLoggedInAdmin(Admin(businesses = listOf(business), selected_business = business))
        prefs.saveBusinessId(business.id)
        prefs.saveRegisteredDevice(list("devices", Device::class.java)[0])
        prefs.saveLoggedInUser(list("users", User::class.java)[0])
        // Print settings from the server, as the dashboard takes them (with their blocks in order).
        RetrofitClientInstance.getRetrofitInstance()!!.create(InterfaceAPI::class.java).fetchPrintSetting()
            .enqueue(FetchPrintSettingsCallback(Dashboard().also { it.myApp = app }))
        // check throws if the settings never arrive, which stops the test before any screen opens.
        check(StandIns.waitFor { prefs.getPrintSetting().isNotEmpty() })
        val db = app.appDatabase
        db.productDao().insertAll(list("products", Product::class.java))
        db.addonDao().insertAll(list("addons", Addon::class.java))
        db.productAddonDao().insertAll(list("product_addons", ProductAddon::class.java))
        db.productIngredientDao().insertAll(list("product_ingredients", ProductIngredient::class.java))
        db.paymentMethodDao().insertAll(list("payment_methods", PaymentMethod::class.java))
        val settings = list("site_settings", SiteSetting::class.java)
        db.siteSettingDao().insertAll(settings)
        // Clearing before adding keeps repeated set-ups across tests from doubling the in-memory
        // settings.
        app.siteSettings.clear()
        app.siteSettings.addAll(settings)
        var merged = false
        // The completion lambda is the only signal that the merge has finished; the wait below
        // depends on it.
        app.orderSyncInDatabaseManager!!.storeOrderInDatabase(list("orders", Order::class.java), app, true) { merged = true }
        check(StandIns.waitFor { merged })
        return app
    }

    /** Opens the stored order on NewOrder as the dashboard does (Gson JSON under order_object). */
    fun open(uniqueId: String?): ActivityController<NewOrder> {
        val app = MyApp.ourInstance
        // A null id skips the lookup, so the intent carries a serialised null and the screen opens
        // empty.
        val order = uniqueId?.let { app.appDatabase.orderDao().viewByUniqueId(it) }
        val intent = Intent(app, NewOrder::class.java).putExtra(ORDER_OBJECT, Gson().toJson(order))
        val controller = Robolectric.buildActivity(NewOrder::class.java, intent).setup()
        val title = controller.get().findViewById<android.widget.TextView>(R.id.tvOrderTitle)
        // A non-empty title is taken as the sign that the screen has finished loading its order.
        check(StandIns.waitFor { title.text.isNotEmpty() })
        return controller
    }

    /**
     * Reads the row again from Room on every call, so it reflects saves made since; an unknown id
     * throws.
     */
    fun order(uniqueId: String): Order = MyApp.ourInstance.appDatabase.orderDao().viewByUniqueId(uniqueId)!!

    /**
     * Returns whichever dialog was shown last anywhere in the app, so callers must take it
     * straight after the click that opens it.
     */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun <T : View> Dialog.view(id: Int): T = findViewById(id)

    /** The row views of a list, laid out. */
    fun RecyclerView.rows(): List<View> {
        // With the animator removed, adapter changes are not held back by pending animations when
        // rows are read.
        itemAnimator = null
        // Width is exactly 1080 px and height at most 4000 px. Only rows that fit are laid out as
        // children, so a longer list returns fewer rows than adapter items.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /**
     * Collects text depth first, joining a group's children with spaces. Views that neither show
     * text nor hold children add an empty string.
     */
    fun View.texts(): String = when (this) {
        is android.widget.TextView -> text.toString()
        is android.view.ViewGroup -> (0 until childCount).joinToString(" ") { getChildAt(it).texts() }
        else -> ""
    }
}
