/*
 * Shared steps for the payment tests. signedIn brings the till to a signed-in state: the admin
 * signs in through the API with the code found in the backend log, the first business and device
 * are saved, and MainActivity is built and its data pull awaited. openOrder stores an order in
 * Room and opens it in NewOrder. The remaining helpers poll for dialogs, fragments and list rows.
 * They also read printer output, Stripe intents and single database columns. Every polling helper
 * uses StandIns.waitFor and asserts with a message naming what it waited for.
 */
package com.garrotra.mobilepos.ui.payment_module

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.StandIns
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.model.Device
import com.garrotra.mobilepos.model.User
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.SignedInTill
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.new_order.NewOrder
import com.garrotra.mobilepos.utils.ORDER_OBJECT
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/**
 * The till as sign-in (J2-J6) leaves it for the payment tests: the admin signed in with a one-time
 * code, the server's first business chosen, this device registered as approved, the business's data
 * pulled by the splash, a staff member signed in; plus small steps a user takes on screen.
 */
object PaymentTill {
    /**
     * Serialises the order into the extra that NewOrder reads.
     */
    private val gson = Gson()

    fun signedIn(): MainActivity {
        StandIns.start()
        StandIns.registerSunmiPrintService()
        val prefs = MyApp.ourInstance.myPreferences
        // The admin signs in with the one-time code the server "texts" (its tokens are kept by the
        // app's interceptor) and takes the first of the businesses the server gives.
        val admin = runBlocking(Dispatchers.IO) {
            val api = RetrofitClientInstance.retrofitInstance!!.create(InterfaceAPI::class.java)
            val phone = hashMapOf<String, Any>("phone_number" to SignedInTill.data["admin"].asJsonObject["phone_number"].asString)
            api.checkSignIn(hashMap = phone).execute()
            // The last match is taken so that the newest code is used when the log holds codes
            // from earlier sign-ins.
            val code = Regex("sign-in code is (\\d+)").findAll(StandIns.backendLog()).last().groupValues[1]
            // The reply body is the admin, and !! fails the test if the sign-in was refused.
            api.checkSignIn(hashMap = HashMap(phone + ("otp" to code))).execute().body()!!
        }
        // The first business the server lists becomes the selected one.
        admin.selected_business = admin.businesses!![0]
        prefs.saveLoggedInAdmin(admin)
        prefs.saveBusinessId(admin.selected_business!!.id)
        prefs.saveRegisteredDevice(SignedInTill.read<List<Device>>("devices")[0])
        // The till starts at the splash, which pulls the business's data as after the device's approval.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue("data pulled", StandIns.waitFor { activity.navController.currentDestination?.id == R.id.userLogin })
        // The first of the seeded users is saved as the signed-in staff member.
        prefs.saveLoggedInUser(SignedInTill.read<List<User>>("users")[0])
        return activity
    }

    /** An order of the given total stored in Room, opened in NewOrder as the dashboard opens it. */
    fun openOrder(total: Float, uniqueId: String): NewOrder {
        val order = Order(unique_id = uniqueId, order_status_id = "1", order_status = "Taking Order", sub_total = total, total = total)
        // Room's insert returns the new row id as a Long. It is stored as _id so that NewOrder
        // gets the saved row.
        order._id = MyApp.ourInstance.appDatabase.orderDao().insert(order).toInt()
        val intent = Intent(RuntimeEnvironment.getApplication(), NewOrder::class.java).putExtra(ORDER_OBJECT, gson.toJson(order))
        return Robolectric.buildActivity(NewOrder::class.java, intent).setup().get()
    }

    /** What the card reader needs of the device: location permission and location on. */
    fun allowCardReader() {
        val app = RuntimeEnvironment.getApplication()
        // Grants location and Bluetooth scan and connect permissions to the application.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        // Sets the location mode to high accuracy, so location counts as on.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
    }

    fun dialogWith(id: Int): Dialog {
        var dialog: Dialog? = null
        assertTrue("dialog with ${RuntimeEnvironment.getApplication().resources.getResourceEntryName(id)}", StandIns.waitFor {
            // The last matching dialog is taken, so the newest showing dialog that contains the
            // view wins.
            dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }
            dialog != null
        })
        return dialog!!
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : DialogFragment> fragment(activity: FragmentActivity, tag: String): T {
        // The wait is for a created view, not just an added fragment, because callers go straight
        // to requireView.
        assertTrue("fragment $tag", StandIns.waitFor { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null })
        // The cast is unchecked, so a wrong type fails only where the caller uses the result.
        return activity.supportFragmentManager.findFragmentByTag(tag) as T
    }

    /** Clicks the row of a list whose text is [text]. */
    fun clickRow(list: RecyclerView, text: String) {
        assertTrue("row $text", StandIns.waitFor { rowWith(list, text) != null })
        rowWith(list, text)!!.performClick()
        // The condition never becomes true, so this only pauses for half a second while the
        // click's effects run.
        StandIns.waitFor(500) { false }
    }

    private fun rowWith(list: RecyclerView, text: String): View? {
        // Measuring and laying out at an exact 800 by 1200 makes the RecyclerView lay out its
        // children, so that only rows placed in that area are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 1200)
        // A row matches only when one of its TextViews' text equals the given text exactly.
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).contains(text) }
    }

    /**
     * Gathers the text of every TextView in the view's subtree, depth first.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** What the printers printed after [mark] (an earlier StandIns.printerOut.length()). */
    fun printedSince(mark: Long): String =
        StandIns.printerOut.readBytes().let { String(it, mark.toInt(), it.size - mark.toInt(), Charsets.UTF_8) }

    /** A PaymentIntent as the Stripe stand-in holds it. */
    fun stripeIntent(id: String): JSONObject = JSONObject(URL("${StandIns.backendUrl}stripe/payment_intents/$id").readText())

    /** One column of the rows a query finds, read straight from the till's database. */
    fun column(sql: String): List<String> {
        // The first column of each row is read, and a null value is added as "".
        val rows = ArrayList<String>()
        MyApp.ourInstance.appDatabase.openHelper.readableDatabase.query(sql).use { c ->
            while (c.moveToNext()) rows.add(c.getString(0) ?: "")
        }
        return rows
    }
}
