/*
 * Handles the taps on an online order row. Each listener gets the tapped view and the order, finds
 * the OnlineOrder fragment that holds the view, and then shows the order in a dialog, prints it,
 * or posts a status change. Every status change goes through changeOnlineOrderStatus, which posts
 * to the server. On any HTTP reply it has the fragment fetch the orders again. The chips and the
 * view dialog's Accept and Reject buttons all lead there.
 */
package com.garrotra.mobilepos.ui.online_order

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.garrotra.mobilepos.model.RestaurantOrder
import com.garrotra.mobilepos.model.RestaurantOrderResponse
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.printer.SunmiPrinter
import com.garrotra.mobilepos.printer.ZoneRichPrinter
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.ToastUtils
import com.garrotra.mobilepos.utils.openConfirmationWithCallbackDialog
import com.garrotra.mobilepos.utils.toNonNullString
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale
import java.util.concurrent.Callable

/*
 * The four listeners OnlineOrder gives OrdersAdapter. Each finds the OnlineOrder screen from the
 * tapped view.
 */

/**
 * The status chip. A pending order's chip reads "View" and opens the order; an accepted, waiting
 * or driver-accepted order's chip marks it delivered (served / picked up).
 */
class StatusChipClickListener : RecyclerItemViewClickListener {
    override fun onItemClick(v: View, position: Int, item: RestaurantOrder) {
        // The match ignores case, and every status other than pending falls through to delivered.
        if (item.status.equals("pending", true)) {
            // Reusing the view listener means the pending chip and the card open the same dialog
            // with Accept and Reject.
            ViewOrderClickListener().onItemClick(v, position, item)
        } else {
            changeOnlineOrderStatus(v, item, "delivered")
        }
    }
}

/**
 * The "View" link and the card: the order's summary, items, customer and total. A pending order
 * can be accepted, or rejected with a reason, from here.
 */
class ViewOrderClickListener : RecyclerItemViewClickListener {
    override fun onItemClick(v: View, position: Int, item: RestaurantOrder) {
        // An empty or null order_type is shown as dine-in with its table and guests; any other
        // type shows the address instead. A payment_status of "p" in either case reads Paid. Each
        // item's add-on names are split on commas with blanks dropped, so "Cheese,,Onion" becomes
        // two indented lines.
        val builder = AlertDialog.Builder(v.context)
            .setTitle("#${item.order_number}")
            .setMessage(
                "Type: ${if (item.order_type.isNullOrEmpty()) "Dine in" else item.order_type}\n" +
                        "Status: ${item.status.toNonNullString()}\n" +
                        "Payment: ${if (item.payment_status.equals("p", true)) "Paid" else "Unpaid"}\n" +
                        "Date: ${item.delivery_date.toNonNullString()} ${item.delivery_time.toNonNullString()}\n" +
                        (if (item.order_type.isNullOrEmpty()) "Table No: ${item.table_no}\nGuests: ${item.no_of_guest}"
                        else item.address.toNonNullString()) +
                        "\nCustomer: ${item.customer_name.toNonNullString()} ${item.customer_phone.toNonNullString()}\n" +
                        item.cart_view.joinToString("") { "\n${it.quantity} x ${it.menu_name}  ${MyApp.df.format(it.total_price)}" +
                                it.subaddons_name.split(",").filter { a -> a.isNotEmpty() }.joinToString("") { a -> "\n    $a" } } +
                        "\n\nTotal: ${MyApp.currencySymbol}${MyApp.df.format(item.order_grand_total)}"
            )
        // Only a pending order offers Accept and Reject; every other status gets a single Close
        // button.
        if (item.status.equals("pending", true)) {
            builder.setPositiveButton("Accept") { _, _ -> changeOnlineOrderStatus(v, item, "accepted") }
            // Reject opens a second dialog with a text box, and the text typed there is sent as
            // the failed_reason together with the status failed. Cancelling that dialog sends
            // nothing.
            builder.setNegativeButton("Reject") { _, _ ->
                v.context.openConfirmationWithCallbackDialog(
                    "Reason for rejecting", "#${item.order_number}", "Cancel", "Reject", showEditText = true,
                    onConfirmClick = { reason -> changeOnlineOrderStatus(v, item, "failed", reason) }, onCancelClick = {}
                )
            }
            builder.setNeutralButton("Close", null)
        } else {
            builder.setPositiveButton("Close", null)
        }
        // A button given a null listener still closes the dialog, so both Close buttons only
        // dismiss it.
        builder.show()
    }
}

/**
 * The print icon: the order's slip on the default printer ("88 h" ZoneRich, "sunmi"/"t2" Sunmi).
 */
class PrintOrderClickListener : RecyclerItemViewClickListener {
    override fun onItemClick(v: View, position: Int, item: RestaurantOrder) {
        val fragment = FragmentManager.findFragment<OnlineOrder>(v)
        val myApp = MyApp.ourInstance
        val printer = myApp.myPreferences.getDefaultPrinter(false)
        // The model name is lowercased so that the contains checks below ignore case.
        val model = printer?.printer_model_name.toNonNullString().lowercase(Locale.ROOT)
        try {
            // The checks use contains and run in order, so a name that holds both "88 h" and
            // "sunmi" goes to ZoneRich.
            if (model.contains("88 h")) {
                // The slip layout comes from the print setting named Bill, in any case; with no
                // such setting nothing is printed.
                val structure = myApp.myPreferences.getPrintSetting()
                    .firstOrNull { it.name.equals("Bill", true) }?.print_structure
                if (structure == null) {
                    ToastUtils.makeToast(fragment.requireContext(), "No print setting found")
                    return
                }
                val zoneRichPrinter = ZoneRichPrinter(fragment.requireActivity())
                // The printer is connected by its IP before printOrder is called on the same
                // instance.
                zoneRichPrinter.connectPrinter(printer?.ip.toNonNullString())
                zoneRichPrinter.printOrder(
                    structure, myApp.myPreferences.getPrintSetting(), myApp.tiffintomLogo,
                    myApp.businessLogo, item, false, myApp.myPreferences, false, "1",
                    printer?.ip, Callable<Void> { null }
                )
            } else if (model.contains("sunmi") || model.contains("t2")) {
                SunmiPrinter(fragment.requireContext()).printOrder(myApp.tiffintomLogo, item, false)
            } else {
                ToastUtils.makeLongToast(fragment.requireContext(), "No printer model found")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/**
 * The RTC chip (pickup orders, restaurant rtc "yes"): marks the order ready to collect.
 */
class ReadyToCollectClickListener : RecyclerItemViewClickListener {
    override fun onItemClick(v: View, position: Int, item: RestaurantOrder) {
        changeOnlineOrderStatus(v, item, "ready_to_collect")
    }
}

/**
 * Sends the new status of an online order (with the reason of a rejection) to the server, then
 * reloads the online orders.
 */
internal fun changeOnlineOrderStatus(v: View, item: RestaurantOrder, status: String, reason: String? = null) {
    // The fragment is looked up now, while the view is attached, because the callbacks run later
    // and need it.
    val fragment = FragmentManager.findFragment<OnlineOrder>(v)
    val params = HashMap<String, String>()
    params["restaurant_id"] = MyApp.ourInstance.myPreferences.getLoggedInRestaurant()?.id.toNonNullString()
    params["order_number"] = "${item.order_number}"
    params["status"] = status
    // failed_reason is sent only when a reason is given, so accepted, delivered and
    // ready_to_collect requests leave it out.
    reason?.let { params["failed_reason"] = it }
    val url = RetrofitClientInstance.garrotraBaseUrl() + "tiffintom/orders/change-status/"
    // If retrofitInstance is null, no request is made and the list is not reloaded.
    RetrofitClientInstance.retrofitInstance?.create(InterfaceAPI::class.java)
        ?.readyToCollectMessage(url, params)?.enqueue(object : Callback<RestaurantOrderResponse> {
            override fun onResponse(call: Call<RestaurantOrderResponse>, response: Response<RestaurantOrderResponse>) {
                // requireContext throws once the fragment is detached, so a reply that arrives
                // after the screen has closed is dropped.
                if (fragment.isAdded) {
                    if (!response.isSuccessful) {
                        ToastUtils.makeToast(fragment.requireContext(), "Status not changed")
                    }
                    // The orders are fetched again even when the reply is an error, so the list
                    // follows what the server holds.
                    fragment.fetchOrders()
                }
            }

            override fun onFailure(call: Call<RestaurantOrderResponse>, t: Throwable) {
                // A network failure shows the throwable's message but does not reload the list.
                if (fragment.isAdded) ToastUtils.makeToast(fragment.requireContext(), t.message)
            }
        })
}
