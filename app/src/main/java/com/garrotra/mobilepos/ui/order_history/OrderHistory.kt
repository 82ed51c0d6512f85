/*
 * Shows orders in three lists: dine-in tables, delivery, and collection plus waiting. The lists
 * are read from the local database and split by order type, and a second tab shows past orders
 * chosen by a different set of status ids. When server orders are handed to
 * getLatestOrdersFromDatabase, they are first merged into the local tables: customer, order row,
 * splits, payments, items, addons and ingredients, each matched to an existing row or inserted.
 * Broadcasts, pull-to-refresh and resume trigger either a server fetch or a local reload,
 * coordinated through the shared myApp.shallWeRefreshOrders flag. Tapping an order with status
 * "10" or "5" opens a details dialog that can print, cancel or mark it ready to collect.
 */
package com.garrotra.mobilepos.ui.order_history

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CalendarView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.adapter.OrderAdapter
import com.garrotra.mobilepos.adapter.OrderChargesAdapter
import com.garrotra.mobilepos.adapter.OrderHistoryItemsAdapter
import com.garrotra.mobilepos.adapter.OrderPaymentsAdapter
import com.garrotra.mobilepos.data.dao.AppDatabase
import com.garrotra.mobilepos.data.model.Customer
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.OrderItem
import com.garrotra.mobilepos.data.model.OrderItemAddon
import com.garrotra.mobilepos.data.model.OrderItemIngredient
import com.garrotra.mobilepos.data.model.OrderPayment
import com.garrotra.mobilepos.data.relations.OrderWithItems
import com.garrotra.mobilepos.databinding.DialogCurrentOrdersBinding
import com.garrotra.mobilepos.model.OrderCharges
import com.garrotra.mobilepos.model.PrintSetting
import com.garrotra.mobilepos.model.PrintStructure
import com.garrotra.mobilepos.model.PrintStyle
import com.garrotra.mobilepos.model.Printer
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.printer.CS20PrintHelper
import com.garrotra.mobilepos.printer.SunmiPrinter
import com.garrotra.mobilepos.printer.ZoneRichPrinter
import com.garrotra.mobilepos.ui.base.BaseFragment
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.new_order.NewOrder
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.Constants
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.COLLECTION
import com.garrotra.mobilepos.utils.DELIVERY
import com.garrotra.mobilepos.utils.DINE_IN
import com.garrotra.mobilepos.utils.EPOS_NEW_ORDER
import com.garrotra.mobilepos.utils.EPOS_ORDER_UPDATE
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.WAITING
import com.garrotra.mobilepos.utils.currencySymbol
import com.garrotra.mobilepos.utils.disableForOneSecond
import com.garrotra.mobilepos.utils.isNetworkConnected
import com.garrotra.mobilepos.utils.openConfirmationWithCallbackDialog
import com.garrotra.mobilepos.utils.openReadyToCollectDialog
import com.garrotra.mobilepos.utils.setSafeOnClickListener
import com.garrotra.mobilepos.utils.showCustomToast
import com.garrotra.mobilepos.utils.toNonNullString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * The fragment is its own click listener for the back arrow, both tab headers and the date row.
 * The enabled state of viewOrderHistory is the marker of which tab is active. Reloads started by
 * refresh, fetch errors, socket updates, resume and by-id fetches read that marker to pick the
 * status set, so a change to the tab styling must keep it in step.
 */
class OrderHistory : BaseFragment<DialogCurrentOrdersBinding>(), View.OnClickListener {
    /**
     * The isFRomOrderHistory argument decides in setupUI whether the fragment opens on the history
     * tab or on current orders.
     */
    private val args by navArgs<OrderHistoryArgs>()
    lateinit var tablesAdapter: OrderAdapter
    lateinit var deliveryAdapter: OrderAdapter
    lateinit var takeawayAdapter: OrderAdapter
    lateinit var appDatabase: AppDatabase
    lateinit var myApp: MyApp
    /**
     * Only one details dialog is kept: openOrderHistoryPage dismisses the previous one before
     * replacing this reference.
     */
    var cartCheckoutDialog: Dialog? = null
    lateinit var myPreferences: MyPreferences
    /**
     * Starts as today's date formatted "MMM dd, yyyy". It is replaced by the raw unpadded
     * "year/month/day" string when a day is picked in the calendar popup, and the label is
     * reformatted from that string.
     */
    var selectedDate: String? = null
    /**
     * Empty means no type filter: lastUpdatedOrder is queried across all types, and
     * getOrdersParameters omits order_type_id. It also omits order_type_id when the value is "0".
     */
    var orderTypeId: String = ""

    /**
     * Replaced with a new list on each database load rather than cleared and refilled, so any
     * reference taken before a load keeps pointing at the older list.
     */
    private var orders = ArrayList<Order>()
    /**
     * tables, deliveries and takeaways are derived from orders after each load by a
     * case-insensitive order_type match. An order whose type matches none of the three appears in
     * no list.
     */
    internal var tables = ArrayList<Order>()
    internal var deliveries = ArrayList<Order>()
    internal var takeaways = ArrayList<Order>()
    /**
     * Read once in setupUI with getDefaultPrinter(false). The print button checks it for null
     * before printOrder runs, and printOrder picks the printer helper from its model name.
     */
    private var defaultPrinter: Printer? = null
    /**
     * printOrder searches these entries for one named "Bill" or "Custom Bill" to get the receipt
     * structure and styles.
     */
    private var printSettings: List<PrintSetting>? = null
    private var zoneRichPrinter: ZoneRichPrinter? = null
    private var cs20PrintHelper: CS20PrintHelper? = null
    private var sunmiPrinter: SunmiPrinter? = null
    /**
     * Looked up once in initAdapter. A value of "1" or "true", in any letter case, switches on the
     * message option passed to the ready-to-collect dialog.
     */
    private var send_message_ready_to_collect: SiteSetting? = null

    override fun getLayoutId(): Int =
        R.layout.dialog_current_orders

    /**
     * Printer helpers and preferences are set up before setListener and initAdapter, and both of
     * those run before the first load. The order matters because the history path starts from a
     * simulated click that needs its listener, and every load ends by refreshing the adapters.
     */
    override fun setupUI() {
        myApp = MyApp.ourInstance
        zoneRichPrinter = ZoneRichPrinter(requireActivity())
        cs20PrintHelper = CS20PrintHelper()
        sunmiPrinter = SunmiPrinter(requireActivity())
        myPreferences = myApp.myPreferences
        printSettings = myPreferences.printSetting
        defaultPrinter = myPreferences.getDefaultPrinter(false)
        setListener()
        initAdapter()
        // performClick goes through onClick, so the history tab is styled and loaded exactly as if
        // the user had tapped it. Otherwise current orders load with the default arguments.
        if (args.isFRomOrderHistory) {
            viewDataBinding!!.clOrderHistory.performClick()
        } else {
            getLatestOrdersFromDatabase()
        }
        // A pull-to-refresh goes through fetchOrders, which either asks the server or only reloads
        // the local database, depending on network and sync mode.
        viewDataBinding!!.swipeRefreshLayout.setOnRefreshListener {
            fetchOrders()
        }
    }

    private fun initAdapter() {
        send_message_ready_to_collect = myApp.findSetting("send_message_ready_to_collect")
        appDatabase = myApp.appDatabase
        // All three adapters are created over the same, still empty, orders list. The tables
        // adapter resolves the order's table before moving on, while the delivery and takeaway
        // adapters go straight to openNewOrder.
        tablesAdapter = OrderAdapter(requireActivity(), orders) { order ->
            checkAndRedirectToNextScreen(order)
        }

        deliveryAdapter = OrderAdapter(requireActivity(), orders) { order ->
            openNewOrder(order)
        }
        takeawayAdapter = OrderAdapter(requireActivity(), orders) { order ->
            openNewOrder(order)
        }

        viewDataBinding!!.rvCurrentTables.adapter = tablesAdapter
        viewDataBinding!!.rvCurrentDelivery.adapter = deliveryAdapter
        viewDataBinding!!.rvCurrentTakeaway.adapter = takeawayAdapter

        // viewCurrentOrder enabled with viewOrderHistory disabled is the current-orders state.
        // onClick swaps the two, and later reloads read viewOrderHistory.isEnabled to choose which
        // statuses to show.
        viewDataBinding?.viewCurrentOrder?.isEnabled = true
        viewDataBinding?.viewOrderHistory?.isEnabled = false

        // The date label starts on today's date, formatted with the device's default locale.
        selectedDate = SimpleDateFormat("MMM dd, yyyy").format(Date())
        viewDataBinding?.tvSelectedDate?.text = selectedDate
    }

    /**
     * Looks up the tapped order's table by table_id on IO, then hands the table and the order to
     * the two-argument overload on the main thread. If the read throws, the stack trace is printed
     * and nothing further happens.
     */
    private fun checkAndRedirectToNextScreen(order: Order) = lifecycleScope.launch(Dispatchers.IO) {
        // Every lockThread in this class is paired with a releaseThread in a finally block, so an
        // exception in the body does not leave the lock held.
        myApp.lockThread()
        try {
            val table = appDatabase.tableDao().view(order.table_id)
            withContext(Dispatchers.Main) {
                checkAndRedirectToNextScreen(table, order)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            myApp.releaseThread()
        }
    }

    /**
     * Orders with status "10" (the id set together with "Order Rejected" on cancel) or status "5"
     * open the details dialog instead of the order screen.
     */
    internal fun openNewOrder(order: Order) {
        if (order.order_status_id == "10" || order.order_status_id == "5") {
            openOrderHistoryPage(order)
            return
        }
        val intent = Intent(requireActivity(), NewOrder::class.java)
        // The whole order travels to NewOrder as a Gson JSON string under "order_object", so the
        // receiving screen works from this serialized copy rather than from a database id.
        intent.putExtra("order_object", Gson().toJson(order))
        startActivity(intent)
    }

    /**
     * When serverOrders is given, they are merged into the local database first. Then the orders
     * for the chosen tab are read and the adapters are refreshed on the main thread. Every call in
     * this class passes no server orders, so here it only reloads. The status read runs after the
     * lock is released, whether or not the merge threw.
     */
    internal fun getLatestOrdersFromDatabase(
        isFromOrderHistory: Boolean = false,
        serverOrders: ArrayList<Order> = ArrayList()
    ) = lifecycleScope.launch(Dispatchers.IO) {
        myApp.lockThread()
        try {
            // An empty list skips every merge step below and goes straight to the read.
            if (serverOrders.isNotEmpty()) {

                // Server orders are split in two. Those whose unique_id already has a local row
                // are updated in the first loop, and the rest are collected in orderToBeAdded for
                // the insert loop.
                val uniqueIds = ArrayList<String>()
                val orderToBeAdded = ArrayList<Order>()
                for (order in serverOrders) {
                    uniqueIds.add(order.unique_id)
                }
                // One query fetches all local rows for the collected unique_ids, rather than one
                // lookup per server order.
                val listLocal = appDatabase.orderDao().listByUniqueIds(uniqueIds)
                for (order in serverOrders) {
                    var shallAddNewOrder = true
                    localDatabaseLoop@ for (localOrder in listLocal) {
                        if (order.unique_id == localOrder.unique_id) {
                            shallAddNewOrder = false
                            break@localDatabaseLoop
                        }
                    }
                    if (shallAddNewOrder) {
                        orderToBeAdded.add(order)
                    }
                }
                for (localOrder in listLocal) {
                    // A local row with no server counterpart is left untouched. If the server list
                    // repeats a unique_id, firstOrNull takes the first occurrence.
                    val order = serverOrders.firstOrNull { it.unique_id == localOrder.unique_id }
                        ?: continue


                    /*
                    THIS WILL UPDATE ORDERS THAT ALREADY EXIST LOCALLY
                     */
                    if (!localOrder.i_uploaded_on_server) {
                        // A local order that is not yet uploaded keeps its local state, so pending
                        // edits are not replaced by the server copy.
                        LogUtils.e("Order is not updated on server")
                        continue
                    }

                    // The order is skipped when updated_at matches ignoring letter case, total is
                    // equal and total_paid is equal. A difference only in case, such as a trailing
                    // z against Z, still counts as a match. A null local updated_at never matches,
                    // so such rows are always merged.
                    if (((localOrder.updated_at != null && localOrder.updated_at!!.lowercase(
                            Locale.ROOT
                        ) == order.updated_at!!.lowercase(
                            Locale.ROOT
                        )) && localOrder.total == order.total && localOrder.total_paid == order.total_paid)
                    ) {
                        LogUtils.e("Continuing... second")
                        continue
                    }

                    // The server customer is matched by customer_id. A new customer is inserted
                    // and the returned row id is used. An existing one is overwritten with the
                    // server copy while keeping the local _id.
                    var customerId = 0

                    val localCustomer = appDatabase.customerDao().view(order.customer_id)
                    val customer = order.customer
                    if (localCustomer == null) {
                        customerId = appDatabase.customerDao().insert(order.customer).toInt()
                    } else {
                        customer?._id = localCustomer._id
                        appDatabase.customerDao().update(customer)
                        customerId = customer!!._id
                    }

                    // The order and its embedded customer both take the local customer row id, and
                    // customer_name is copied from the server customer.
                    order._customer_id = customerId
                    order.customer!!._id = customerId
                    order.customer_name = customer?.name
                    // Giving the server copy the local _id makes the update below write over the
                    // existing row. orderId is the local id that every child row in this iteration
                    // attaches to.
                    order._id = localOrder._id
                    val orderId = localOrder._id
                    // When the local status is "5", the order row is written only if the server
                    // status is "10". The splits, payments and items below are merged in either
                    // case.
                    if (localOrder.order_status_id == "5" && order.order_status_id != "10") {
                        // A waiting order is only overwritten when the server rejects it
                    } else {
                        // When the local sub_total is larger and the server sent items, the local
                        // row is kept and only marked uploaded. For example, local 25.00 against
                        // server 20.00 with two items keeps the local row. With an empty or null
                        // server item list, the server row is written instead.
                        if (localOrder.sub_total > order.sub_total && order.order_items != null && order.order_items!!.isNotEmpty()) {
                            localOrder.i_uploaded_on_server = true
                            appDatabase.orderDao().update(localOrder)
                        } else {
                            order.i_uploaded_on_server = true
                            appDatabase.orderDao().update(order)
                        }
                    }
                    // splits collects the server ids for the cleanup call below. Each split is
                    // matched by its server id, then inserted or updated under the local _id.
                    val splits = ArrayList<String>()
                    if (order.order_splits != null) {
                        for (split in order.order_splits!!) {
                            splits.add(split.id)
                            split._order_id = orderId
                            val localSplit = appDatabase.orderSplitDao().view(split.id)
                            if (localSplit == null) {
                                split._id = appDatabase.orderSplitDao().insert(split).toInt()
                            } else {
                                split._id = localSplit._id
                                appDatabase.orderSplitDao().update(split)
                            }
                        }
                    }
                    // Runs even when the server sent no splits, in which case the id list passed
                    // is empty.
                    appDatabase.orderSplitDao()
                        .deleteOtherIdsButNotThis(orderId, splits)

                    val payments = ArrayList<String>()
                    if (order.order_payments != null) {
                        for (payment in order.order_payments!!) {
                            payments.add(payment.id)
                            payment._order_id = orderId

                            // Payments are matched by txn_id, not by their server id, to find the
                            // local _id. The id list handed to the cleanup call still holds server
                            // ids.
                            val localPayment =
                                appDatabase.orderPaymentDao().viewByTransactionId(payment.txn_id)
                            if (localPayment == null) {
                                payment._id =
                                    appDatabase.orderPaymentDao().insert(payment).toInt()
                            } else {
                                payment._id = localPayment._id
                            }
                            // A payment tied to a split gets the split's local _id. The splits
                            // loop runs first, so a split sent with the same order already has a
                            // row to link to.
                            if (!Validators.isNullOrEmpty(payment.order_split_id)) {
                                val localSplit =
                                    appDatabase.orderSplitDao().view(payment.order_split_id)
                                if (localSplit != null) {
                                    payment._order_split_id = localSplit._id
                                }
                            }
                            // The payment is written with the _id found or created just above.
                            appDatabase.orderPaymentDao().insert(payment)
                        }
                    }
                    appDatabase.orderPaymentDao()
                        .deleteOtherIdsButNotThis(orderId, payments)

                    // Each server item is attached to the local order id and matched to a stored
                    // item by item_unique_id.
                    if (order.order_items != null) {
                        for (i in order.order_items!!) {
                            i._order_id = orderId
                            val localExistingItem =
                                myApp.appDatabase.orderItemDao().viewByUniqueId(i.item_unique_id)

                            // Items link to a split's local _id the same way payments do. A split
                            // id with no local row leaves _order_split_id unchanged.
                            if (!Validators.isNullOrEmpty(i.order_split_id)) {
                                val localSplit = appDatabase.orderSplitDao().view(i.order_split_id)
                                if (localSplit != null) {
                                    i._order_split_id = localSplit._id
                                }
                            }

                            var orderItemId = 0
                            if (localExistingItem == null) {
                                try {
                                    orderItemId = appDatabase.orderItemDao().insert(i).toInt()
                                    try {
                                        i._id = orderItemId
                                    } catch (_: Exception) {
                                    }
                                } catch (_: Exception) {
                                }
                            } else {
                                orderItemId = localExistingItem._id
                                i._id = orderItemId
                                // The larger quantity wins. If the local item has more, the local
                                // row is written back as it is. Otherwise the server item replaces
                                // it under the local _id. For example, local 3 against server 2
                                // keeps the local row.
                                if (localExistingItem.quantity > i.quantity) {
                                    appDatabase.orderItemDao().update(localExistingItem)
                                } else {
                                    appDatabase.orderItemDao().update(i)
                                }
                            }

                            val orderItemsAddon = ArrayList<String>()
                            // totalAddonPrice sums quantity × price over the item's addons, giving
                            // the addon cost for one unit of the item.
                            var totalAddonPrice = 0.0f
                            if (i.order_item_addons != null) {
                                for (orderItemAddon in i.order_item_addons!!) {
                                    orderItemsAddon.add(orderItemAddon.id.toNonNullString())
                                    orderItemAddon._order_item_id = orderItemId
                                    // For example, an addon with quantity 2 at 0.75 gets a total
                                    // of 1.50.
                                    orderItemAddon.total =
                                        orderItemAddon.quantity * orderItemAddon.price
                                    totalAddonPrice += orderItemAddon.total

                                    // Addons are matched by their server id, then inserted or
                                    // updated under the local _id.
                                    val localAddon =
                                        appDatabase.orderItemAddonDao().view(orderItemAddon.id)
                                    if (localAddon == null) {
                                        orderItemAddon._id =
                                            appDatabase.orderItemAddonDao().insert(orderItemAddon)
                                                .toInt()
                                    } else {
                                        orderItemAddon._id = localAddon._id
                                        appDatabase.orderItemAddonDao().update(orderItemAddon)
                                    }
                                }
                            }
                            // Called with the item's id and the addon ids kept above, even when
                            // the server sent no addons.
                            appDatabase.orderItemAddonDao()
                                .deleteOtherIdsButNotThis(orderItemId, orderItemsAddon)

                            var totalIngAmount = 0f
                            if (i.order_item_ingredients != null) {
                                // When the server sends an ingredient list, deleteAll is called
                                // for the item before the list is written back. When the list is
                                // null, stored ingredients are left as they are and the ingredient
                                // amount below is zero.
                                appDatabase.orderItemIngredientDao().deleteAll(orderItemId)
                                for (ingredient in i.order_item_ingredients!!) {
                                    ingredient._order_item_id = orderItemId
                                    // Ingredient totals are price × quantity, summed per unit of
                                    // the item as for addons.
                                    ingredient.total = ingredient.price * ingredient.quantity
                                    totalIngAmount += ingredient.total
                                    val localIngredient =
                                        appDatabase.orderItemIngredientDao().view(ingredient.id)
                                    if (localIngredient == null) {
                                        ingredient._id =
                                            appDatabase.orderItemIngredientDao().insert(ingredient)
                                                .toInt()
                                    } else {
                                        ingredient._id = localIngredient._id
                                        appDatabase.orderItemIngredientDao().update(ingredient)
                                    }
                                }
                            }
                            val ingredientsPriceAmount: Float
                            val addonPriceAmount: Float
                            // Extras are multiplied by the same quantity that the item row kept.
                            // For example, addons at 1.50 and ingredients at 0.40 per unit, with
                            // local quantity 3 against server 2, give 4.50 and 1.20.
                            if (localExistingItem != null && localExistingItem.quantity > i.quantity) {
                                ingredientsPriceAmount =
                                    totalIngAmount * localExistingItem.quantity.toFloat()
                                addonPriceAmount = totalAddonPrice * localExistingItem.quantity
                            } else {
                                ingredientsPriceAmount = totalIngAmount * i.quantity.toFloat()
                                addonPriceAmount = totalAddonPrice * i.quantity
                            }
                            // The item's addon and ingredient amounts are stored only after all of
                            // its child rows have been written.
                            myApp.appDatabase.orderItemDao().updateOrderItemTotal(
                                orderItemId,
                                addonPriceAmount,
                                ingredientsPriceAmount
                            )
                        }
                    }
                }


                /*
                THIS WILL INSERT NEW ORDERS FETCHED FROM THE SERVER
                 */
                for (order in orderToBeAdded) {
                    // Orders from this loop are stored as already uploaded, because they came from
                    // the server.
                    order.i_uploaded_on_server = true
                    var orderId = 0
                    // The unique_id is looked up again. An existing row with the same updated_at,
                    // total and total_paid is skipped, as in the update loop.
                    val oldLocalOrder =
                        appDatabase.orderDao().viewByUniqueId(order.unique_id)
                    if ((oldLocalOrder?.updated_at != null && oldLocalOrder.updated_at!!.lowercase(
                            Locale.ROOT
                        ) == order.updated_at!!.lowercase(
                            Locale.ROOT
                        )) && oldLocalOrder.total == order.total && oldLocalOrder.total_paid == order.total_paid
                    ) {
                        LogUtils.e("Continuing...")
                        continue
                    }

                    var customerId = 0

                    val localCustomer = appDatabase.customerDao().view(order.customer_id)
                    val customer = order.customer
                    if (localCustomer == null) {

                        customerId = appDatabase.customerDao().insert(order.customer).toInt()
                    } else {

                        customer?._id = localCustomer._id
                        appDatabase.customerDao().update(customer)
                        customerId = customer!!._id
                    }

                    order._customer_id = customerId
                    order.customer!!._id = customerId
                    order.customer_name = customer?.name

                    // With no local row, the order is inserted and takes the new row id. Otherwise
                    // the local _id is reused, so child rows attach to the existing order.
                    if (oldLocalOrder == null) {

                        orderId = appDatabase.orderDao().insert(order).toInt()
                        order._id = orderId
                    } else {
                        order._id = oldLocalOrder._id
                        orderId = oldLocalOrder._id
                        if (oldLocalOrder.order_status_id == "5" && order.order_status_id != "10") {
                            // A waiting order is only overwritten when the server rejects it
                        } else {
                            appDatabase.orderDao().update(order)
                        }
                    }

                    val splits = ArrayList<String>()
                    if (order.order_splits != null) {
                        for (split in order.order_splits!!) {
                            splits.add(split.id)
                            split._order_id = orderId
                            val localSplit = appDatabase.orderSplitDao().view(split.id)
                            if (localSplit == null) {
                                split._id = appDatabase.orderSplitDao().insert(split).toInt()
                            } else {
                                split._id = localSplit._id
                                appDatabase.orderSplitDao().update(split)
                            }
                        }
                    }
                    appDatabase.orderSplitDao()
                        .deleteOtherIdsButNotThis(orderId, splits)

                    val payments = ArrayList<String>()
                    if (order.order_payments != null) {
                        for (payment in order.order_payments!!) {
                            payments.add(payment.id)
                            payment._order_id = orderId

                            val localPayment =
                                appDatabase.orderPaymentDao().viewByTransactionId(payment.txn_id)
                            if (localPayment == null) {
                                payment._id =
                                    appDatabase.orderPaymentDao().insert(payment).toInt()
                            } else {
                                payment._id = localPayment._id
                            }
                            if (!Validators.isNullOrEmpty(payment.order_split_id)) {
                                val localSplit =
                                    appDatabase.orderSplitDao().view(payment.order_split_id)
                                if (localSplit != null) {
                                    payment._order_split_id = localSplit._id
                                }
                            }
                            appDatabase.orderPaymentDao().insert(payment)
                        }
                    }
                    appDatabase.orderPaymentDao()
                        .deleteOtherIdsButNotThis(orderId, payments)

                    if (order.order_items != null) {
                        for (i in order.order_items!!) {
                            i._order_id = orderId
                            val localExistingItem =
                                myApp.appDatabase.orderItemDao().viewByUniqueId(i.item_unique_id)

                            if (!Validators.isNullOrEmpty(i.order_split_id)) {
                                val localSplit = appDatabase.orderSplitDao().view(i.order_split_id)
                                if (localSplit != null) {
                                    i._order_split_id = localSplit._id
                                }
                            }

                            var orderItemId = 0
                            if (localExistingItem == null) {
                                try {
                                    orderItemId = appDatabase.orderItemDao().insert(i).toInt()
                                    try {
                                        i._id = orderItemId
                                    } catch (_: Exception) {
                                    }
                                } catch (_: Exception) {
                                }
                            } else {
                                orderItemId = localExistingItem._id
                                i._id = orderItemId
                                // Unlike the update loop, an existing item here is always replaced
                                // by the server copy, and the totals below use the server
                                // quantity.
                                appDatabase.orderItemDao().update(i)
                            }

                            val orderItemsAddon = ArrayList<String>()
                            var totalAddonPrice = 0.0f
                            if (i.order_item_addons != null) {
                                for (orderItemAddon in i.order_item_addons!!) {
                                    orderItemsAddon.add(orderItemAddon.id.toNonNullString())
                                    orderItemAddon._order_item_id = orderItemId
                                    orderItemAddon.total =
                                        orderItemAddon.quantity * orderItemAddon.price
                                    totalAddonPrice += orderItemAddon.total

                                    val localAddon =
                                        appDatabase.orderItemAddonDao().view(orderItemAddon.id)
                                    if (localAddon == null) {
                                        orderItemAddon._id =
                                            appDatabase.orderItemAddonDao().insert(orderItemAddon)
                                                .toInt()
                                    } else {
                                        orderItemAddon._id = localAddon._id
                                        appDatabase.orderItemAddonDao().update(orderItemAddon)
                                    }
                                }
                            }
                            appDatabase.orderItemAddonDao()
                                .deleteOtherIdsButNotThis(orderItemId, orderItemsAddon)

                            var totalIngAmount = 0f
                            if (i.order_item_ingredients != null) {
                                appDatabase.orderItemIngredientDao().deleteAll(orderItemId)
                                for (ingredient in i.order_item_ingredients!!) {
                                    ingredient._order_item_id = orderItemId
                                    ingredient.total = ingredient.price * ingredient.quantity
                                    totalIngAmount += ingredient.total
                                    val localIngredient =
                                        appDatabase.orderItemIngredientDao().view(ingredient.id)
                                    if (localIngredient == null) {
                                        ingredient._id =
                                            appDatabase.orderItemIngredientDao().insert(ingredient)
                                                .toInt()
                                    } else {
                                        ingredient._id = localIngredient._id
                                        appDatabase.orderItemIngredientDao().update(ingredient)
                                    }
                                }
                            }
                            // For example, ingredients at 0.40 and addons at 1.50 per unit, with
                            // quantity 2, store 0.80 and 3.00.
                            val ingredientsPriceAmount = totalIngAmount * i.quantity
                            val addonPriceAmount = totalAddonPrice * i.quantity
                            myApp.appDatabase.orderItemDao().updateOrderItemTotal(
                                orderItemId,
                                addonPriceAmount,
                                ingredientsPriceAmount
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            myApp.releaseThread()
        }

        // History shows statuses "9", "10" and "5". Current orders show "1" to "4", "6" and "7".
        // Status "8" is in neither list.
        val allowedStatues = ArrayList<String>()
        if (isFromOrderHistory) {
            allowedStatues.add("9")
            allowedStatues.add("10")
            allowedStatues.add("5")
        } else {
            allowedStatues.add("1")
            allowedStatues.add("2")
            allowedStatues.add("3")
            allowedStatues.add("4")
            allowedStatues.add("6")
            allowedStatues.add("7")
        }
        // The status list selects the rows. Both tabs pass false as the second argument.
        orders = appDatabase.orderDao().getAllOrders(allowedStatues, false) as ArrayList<Order>
        // Types compare case-insensitively. Orders typed "Waiting" join collection orders in
        // takeaways.
        tables = orders.filter { it.order_type.equals("dine in", true) }.toCollection(ArrayList())
        deliveries = orders.filter { it.order_type.equals("delivery", true) }.toCollection(ArrayList())
        takeaways = orders.filter {
            it.order_type.equals(
                "collection",
                true
            ) || it.order_type.equals("Waiting", true)
        }.toCollection(ArrayList())
        // The adapters are refreshed on the main thread, after the IO read has finished.
        withContext(Dispatchers.Main) {
            refreshAdapters(isFromOrderHistory)
            // The refresh is over, so the next order push may refresh again.
            myApp.shallWeRefreshOrders = true
        }
    }

    /**
     * Wires the four views that onClick handles. The swipe refresh listener is set separately in
     * setupUI.
     */
    private fun setListener() {
        viewDataBinding!!.ivBackCurrentOrder.setOnClickListener(this)
        viewDataBinding!!.clCurrentOrders.setOnClickListener(this)
        viewDataBinding!!.clOrderHistory.setOnClickListener(this)
        viewDataBinding!!.llDateSelection.setOnClickListener(this)
    }

    /**
     * Shows a CalendarView in a popup anchored under the date row. Picking a day stores it,
     * updates the label and closes the popup.
     */
    private fun showCalender(llDateSelection: LinearLayout) {
        val inflater =
            requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customCalender = inflater.inflate(R.layout.custom_date_picker_dialog, null)

        val calenderView = customCalender.findViewById<CalendarView>(R.id.custom_date_picker)
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. The last argument makes the
        // popup focusable, so it takes touches until dismissed.
        val popup = PopupWindow(customCalender, -1, -2, true)

        popup.isOutsideTouchable = true
        popup.isFocusable = true

        if (calenderView != null) {
            // CalendarView months are zero-based, hence the +1. Month and day are not zero-padded,
            // and formatUnknownDateTime reads the string with "yyyy/MM/dd" to produce "MMM dd,
            // yyyy".
            calenderView.setOnDateChangeListener { calenderView, year, month, dayOfMonth ->
                Log.e("date", "${year}/${month + 1}/${dayOfMonth}")
                selectedDate = "${year}/${month + 1}/${dayOfMonth}"
                viewDataBinding?.tvSelectedDate?.text = CommonFunctions.formatUnknownDateTime(selectedDate, "yyyy/MM/dd", "MMM dd, yyyy")
                Log.e("Selected date is::", "${viewDataBinding?.tvSelectedDate?.text}")
                popup.dismiss()
            }
        }
        popup.showAsDropDown(llDateSelection)
    }

    /**
     * Handles the four views registered in setListener. Any other id, or a null view, does
     * nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBackCurrentOrder -> {
                requireActivity().onBackPressed()
            }

            // History tab: swaps the enabled markers and the header text colours, then loads
            // statuses "9", "10" and "5".
            R.id.clOrderHistory -> {

                viewDataBinding?.viewCurrentOrder?.isEnabled = false
                viewDataBinding?.viewOrderHistory?.isEnabled = true
                viewDataBinding?.text1?.setTextColor(ContextCompat.getColor(requireContext(), R.color.white_20))
                viewDataBinding?.text2?.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                getLatestOrdersFromDatabase(true)
            }

            // Current tab: the reverse styling, then loads the active statuses.
            R.id.clCurrentOrders -> {

                viewDataBinding?.viewCurrentOrder?.isEnabled = true
                viewDataBinding?.viewOrderHistory?.isEnabled = false
                viewDataBinding?.text1?.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                viewDataBinding?.text2?.setTextColor(ContextCompat.getColor(requireContext(), R.color.white_20))
                getLatestOrdersFromDatabase(false)
            }

            R.id.llDateSelection -> {
                showCalender(viewDataBinding!!.llDateSelection)
            }
        }
    }

    /***
     * ---------- ORDER DETAILS DIALOG AND PRINTING ----------
     */
    private fun openOrderHistoryPage(tempOrder: Order) {
        // Any earlier details dialog is closed before a new one replaces it.
        cartCheckoutDialog?.dismiss()
        cartCheckoutDialog = Dialog(requireContext(), R.style.RightToLeftDialogStyle)
        cartCheckoutDialog?.setContentView(R.layout.dialog_order_history)
        cartCheckoutDialog?.window
            ?.setBackgroundDrawableResource(android.R.color.transparent)
        cartCheckoutDialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        cartCheckoutDialog?.setCancelable(true)
        val ivClose = cartCheckoutDialog?.findViewById<ImageView>(R.id.ivCloseCheckout)
        val btnPrint = cartCheckoutDialog?.findViewById<TextView>(R.id.btnPrint)
        val btnReadyToCollect = cartCheckoutDialog?.findViewById<TextView>(R.id.btnReadyToCollect)
        val btnCancel = cartCheckoutDialog?.findViewById<TextView>(R.id.btnCancel)
        val tvCartTitle = cartCheckoutDialog?.findViewById<TextView>(R.id.tvCartTitle)
        // Dine-in orders show the table number in the title. Every other type shows
        // display_order_id.
        if (tempOrder.order_type_id == DINE_IN) {
            tvCartTitle?.text = "${getString(R.string.order_history)}(${tempOrder.table_number})"
        } else {
            tvCartTitle?.text =
                "${getString(R.string.order_history)}(${tempOrder.display_order_id})"
        }

        // For status "10" the cancel button becomes a close button. Its click listener checks the
        // same status to decide what it does.
        if (tempOrder.order_status_id == "10") {
            btnCancel?.text = getString(R.string.close)
        }

        ivClose?.setSafeOnClickListener {
            cartCheckoutDialog?.dismiss()
        }
        val tvOrderStatus = cartCheckoutDialog?.findViewById<TextView>(R.id.tvOrderStatus)
        // The status text is shown as stored on the order.
        tvOrderStatus?.text = tempOrder.order_status.toString()
        val paymentTypes = ArrayList<OrderCharges>()


        // A subtotal row is always added. Discount, gratuity, service charge and delivery charge
        // are added only when above zero, and all amounts use MyApp.df formatting.
        paymentTypes.add(
            OrderCharges(
                "Subtotal",
                MyApp.df.format(tempOrder.sub_total)
            )
        )

        if (tempOrder.discount > 0.0f) {
            paymentTypes.add(
                OrderCharges(
                    "Discount",
                    MyApp.df.format(tempOrder.discount)
                )
            )
        }
        if (tempOrder.gratuity > 0.0f) {
            paymentTypes.add(
                OrderCharges(
                    "Gratuity",
                    MyApp.df.format(tempOrder.gratuity)
                )
            )
        }
        if (tempOrder.service_charge > 0.0f) {
            paymentTypes.add(
                OrderCharges(
                    "Service Charge",
                    MyApp.df.format(tempOrder.service_charge)
                )
            )
        }
        if (tempOrder.delivery_charge > 0.0f) {
            paymentTypes.add(
                OrderCharges(
                    "Delivery Charge",
                    MyApp.df.format(tempOrder.delivery_charge)
                )
            )
        }

        // Printing needs a default printer. Without one, only a toast is shown.
        btnPrint?.setOnClickListener {
            if (defaultPrinter != null) {
                printOrder(tempOrder)
            } else {
                showCustomToast(requireContext(), "No printer model found.")
            }
        }

        // The message flag is true only when the setting exists and its value is "1" or "true" in
        // any letter case.
        btnReadyToCollect?.setOnClickListener {
            openReadyToCollectDialog(
                tempOrder,
                send_message_ready_to_collect != null && (send_message_ready_to_collect?.value.equals(
                    "1", true
                ) || send_message_ready_to_collect?.value.equals("true", true)),
                requireActivity().supportFragmentManager
            )
        }

        btnCancel?.setOnClickListener {
            if (tempOrder.order_status_id == "10") {
                cartCheckoutDialog?.dismiss()
            } else {
                // The status changes only if the user confirms. Dismissing the confirmation leaves
                // the order as it was.
                openConfirmationWithCallbackDialog(
                    requireContext(),
                    "Cancel order",
                    "Are you sure you want to cancel this order?",
                    "Cancel",
                    "Confirm",
                    false,
                    false,
                    false,
                    null, {
                        // Status is changed on the in-memory order first, then saveOrderAndUpload runs on
                        // IO with it.
                        tempOrder.order_status = "Order Rejected"
                        tempOrder.order_status_id = "10"
                        lifecycleScope.launch(Dispatchers.IO) {
                            saveOrderAndUpload(tempOrder)
                        }
                    }) {

                }

            }
        }
        val rvCartSelectedItems = cartCheckoutDialog?.findViewById<RecyclerView>(
            R.id.rvCartSelectedItems
        )
        val rvPaidVia = cartCheckoutDialog?.findViewById<RecyclerView>(
            R.id.rvPaidVia
        )
        val rvPaymentType = cartCheckoutDialog?.findViewById<RecyclerView>(
            R.id.rvPaymentType
        )
        val btnCartCheckout = cartCheckoutDialog?.findViewById<Button>(R.id.btnCartCheckout)
        val tvCartTotal = cartCheckoutDialog?.findViewById<TextView>(R.id.tvCartTotal)
        tvCartTotal?.text =
            "$currencySymbol${MyApp.df.format(tempOrder.total)}"
        rvPaymentType?.adapter = OrderChargesAdapter(paymentTypes) {

        }

        // The adapters start empty and the dialog is shown before the database read.
        // updateOrderDetails fills them once the read finishes.
        val orderItemsAdapter = OrderHistoryItemsAdapter(ArrayList())

        val orderPaidViaAdapter = OrderPaymentsAdapter(ArrayList(), true)
        // Both lists scroll vertically. The non-null assertions assume the dialog layout contains
        // these RecyclerViews.
        rvPaidVia!!.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        rvCartSelectedItems!!.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)

        rvCartSelectedItems.adapter = orderItemsAdapter
        rvPaidVia.adapter = orderPaidViaAdapter

        // The checkout button is only disabled for one second and starts no other action.
        btnCartCheckout?.setOnClickListener {
            it.disableForOneSecond()
        }


        cartCheckoutDialog?.setOnDismissListener { dialog ->
        }

        // The dialog is shown before the read starts. It first appears with the title, status,
        // charges and total already set, and with empty item and payment lists.
        cartCheckoutDialog?.show()
        lifecycleScope.launch(Dispatchers.IO) {
            myApp.lockThread()
            var customer: Customer? = null
            var orderItemWithAddonsIngredients: OrderWithItems? = null
            var orderItems = ArrayList<OrderItem>()
            var orderPayments = ArrayList<OrderPayment>()
            try {
                // The customer is read by the order's local _customer_id. The order with its
                // relations is read by the local _id.
                customer = appDatabase.customerDao().view(tempOrder._customer_id)

                orderItemWithAddonsIngredients =
                    appDatabase.orderDao().orderWithItems(tempOrder._id)
                orderItems = ArrayList()
                orderPayments = ArrayList()
                // Payments are copied only when the relation returns a non-empty list.
                if (orderItemWithAddonsIngredients?.orderPayments != null && orderItemWithAddonsIngredients?.orderPayments!!.isNotEmpty()) {
                    orderPayments.addAll(orderItemWithAddonsIngredients?.orderPayments!!)
                }
                // Each relation entry with a non-null orderItem gets its addons and ingredients
                // attached, but only when they are non-empty. Otherwise the item keeps whatever
                // lists it already carried.
                if (orderItemWithAddonsIngredients?.orderItems != null) {
                    for (i in 0 until orderItemWithAddonsIngredients?.orderItems!!.size) {
                        val orderItem = orderItemWithAddonsIngredients?.orderItems!![i].orderItem
                        if (orderItem != null) {

                            val orderItemAddons =
                                orderItemWithAddonsIngredients?.orderItems!![i].orderItemAddons
                            if (orderItemAddons != null && orderItemAddons.isNotEmpty()) {
                                orderItem.order_item_addons = orderItemAddons as ArrayList<OrderItemAddon>
                            }
                            val orderItemIngredients =
                                orderItemWithAddonsIngredients?.orderItems!![i].orderItemIngredients
                            if (orderItemIngredients != null && orderItemIngredients.isNotEmpty()) {
                                orderItem.order_item_ingredients =
                                    orderItemIngredients as ArrayList<OrderItemIngredient>
                            }
                            orderItems.add(orderItem)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                myApp.releaseThread()
            }
            // If the read throws, updateOrderDetails still runs, with whatever lists were filled
            // and a customer that may be null.
            withContext(Dispatchers.Main) {
                updateOrderDetails(
                    tempOrder,
                    orderItems,
                    orderPayments,
                    customer,
                    orderPaidViaAdapter,
                    orderItemsAdapter
                )
            }
        }

    }

    /**
     * Gathers payment wordings, footers, header, total visibility and the bill layout from
     * settings. It then sends the order to one of three printer helpers, picked by substrings of
     * the default printer's model name.
     */
    private fun printOrder(tempOrder: Order) {
        var printStyles: List<PrintStyle>? = null
        var printStructure: PrintStructure? = null
        var name = ""
        // paymentWordings gets an entry only for each setting that exists, keyed by the setting's
        // name, with a null value turned into a non-null string.
        val paymentWordings = HashMap<String, String>()
        var paidPaymentTitle = myApp.findSetting("paid_payment_title")
        var unpaidPaymentTitle = myApp.findSetting("unpaid_payment_title")
        var setting = myApp.findSetting("partial_payment_title")
        var cardPaymentType = myApp.findSetting("card_payment_type")
        var cashPaymentType = myApp.findSetting("cash_payment_type")
        if (paidPaymentTitle != null) {
            paymentWordings["paid_payment_title"] = paidPaymentTitle.value.toNonNullString()
        }

        if (unpaidPaymentTitle != null) {
            paymentWordings["unpaid_payment_title"] = unpaidPaymentTitle.value.toNonNullString()
        }

        if (setting != null) {
            paymentWordings["partial_payment_title"] = setting.value.toNonNullString()
        }
        if (cardPaymentType != null) {
            paymentWordings["card_payment_type"] = cardPaymentType.value.toNonNullString()
        }

        if (cashPaymentType != null) {
            paymentWordings["cash_payment_type"] = cashPaymentType.value.toNonNullString()
        }
        var footer = ""
        val footerA = myApp.findSetting("footer_a")
        val footerB = myApp.findSetting("footer_b")
        // setting is reused for the footer, chosen by order_type_id: 2 takeaway, 3 delivery, 5
        // waiting, 1 dine in. Any other type prints an empty footer.
        setting = null
        if (!tempOrder.order_type_id.isNullOrEmpty() && tempOrder.order_type_id == COLLECTION) {
            setting = myApp.findSetting("footer_takeaway")
        } else if (!tempOrder.order_type_id.isNullOrEmpty() && tempOrder.order_type_id == DELIVERY) {
            setting = myApp.findSetting("footer_delivery")
        } else if (!tempOrder.order_type_id.isNullOrEmpty() && tempOrder.order_type_id == WAITING) {
            setting = myApp.findSetting("footer_waiting")
        } else if (!tempOrder.order_type_id.isNullOrEmpty() && tempOrder.order_type_id == DINE_IN) {
            setting = myApp.findSetting("footer_dinein")
        }
        // With no matching footer setting, or an order type outside the four checked, footer stays
        // empty.
        if (setting != null) {
            footer = setting.value.toNonNullString()
        }
        var footerAString = ""
        if (footerA != null) {
            footerAString = footerA.value.toNonNullString()
        }

        var footerBString = ""
        if (footerB != null) {
            footerBString = footerB.value.toNonNullString()
        }

        val totalVisible = myApp.findSetting("kitchen_total_visible")
        // Totals are shown unless the setting exists and reads "no", "false" or "0". For example,
        // "No" hides them, while a missing setting or "yes" shows them.
        val isTotalVisible = !(totalVisible != null && (
                totalVisible.value.equals("no", true) || totalVisible.value.equals(
                    "false",
                    true
                ) || totalVisible.value == "0"
                ))

        // The raw setting value is passed on. It is empty when the setting is missing.
        val timeAndDate = myApp.findSetting("date_time_in_receipt_printing")
        var dateTimeVisible = ""
        if (timeAndDate != null) {
            dateTimeVisible = timeAndDate.value.toNonNullString()
        }
        val ticketHeader = myApp.findSetting("ticket_header")
        val ticketHeaderType = myApp.findSetting("ticket_header_type")
        // Alignment stays 0 for a missing setting or any value other than "right" or "center".
        var ticketHeaderAlignment = 0;
        if (ticketHeaderType != null && ticketHeaderType.value == "right") {
            ticketHeaderAlignment = 2 // right
        }
        if (ticketHeaderType != null && ticketHeaderType.value == "center") {
            ticketHeaderAlignment = 1 // center
        }
        // The loop does not stop at a match, so when both "Bill" and "Custom Bill" exist, the
        // later one in the list wins.
        for (i in printSettings!!) {
            if (i.name.equals("Bill", true) || i.name.equals("Custom Bill", true)) {
                name = i.name.toString()
                printStructure = i.print_structure
                printStyles = i.list_print_structure
            }
        }

        // The first matching branch wins. This branch connects by IP and waits 250 ms before
        // printing. "Custom Bill" uses the sequence method with printStyles, and any other name
        // uses the plain method.
        if (defaultPrinter!!.printer_model_name!!.lowercase(Locale.getDefault())
                .contains("88 h")
        ) {
            zoneRichPrinter!!.connectPrinter(
                defaultPrinter!!.ip!!
            )

            CommonFunctions.functionThatDelay(250)
            if (name.equals("Custom Bill", true)) {
                zoneRichPrinter!!.printOrderEposFoodHubSequence(myApp.businessLogo, "Full Order", ticketHeader?.value, ticketHeaderAlignment, dateTimeVisible, isTotalVisible, tempOrder, printStructure!!, printStyles!!, footerAString, footerBString, footer, paymentWordings, false, myApp.myPreferences, 0.0f)
            } else {
                zoneRichPrinter!!.printOrderEpos(myApp.businessLogo, "Full Order", ticketHeader?.value, ticketHeaderAlignment, dateTimeVisible, isTotalVisible, tempOrder, printStructure!!, footerAString, footerBString, footer, paymentWordings, false, myApp.myPreferences, 0.0f)
            }

        } else if (defaultPrinter!!.printer_model_name!!.lowercase(Locale.ROOT)
                .contains("t2")
            || defaultPrinter!!.printer_model_name!!.lowercase(Locale.ROOT)
                .contains("sunmi")

        ) {
            // Here too, "Custom Bill" prints with printStyles, defaulting to an empty list. Other
            // names use the plain method.
            if (name.equals("Custom Bill", true)) {
                sunmiPrinter?.printOrderEposFoodHubSequence(
                    printStyles ?: emptyList(),
                    myApp.businessLogo,
                    "Full Order",
                    ticketHeader?.value,
                    ticketHeaderAlignment,
                    dateTimeVisible,
                    isTotalVisible,
                    tempOrder,
                    printStructure!!,
                    footerAString,
                    footerBString,
                    footer,
                    paymentWordings,
                    false,
                    myPreferences,
                    0.0f
                )

            } else {
                sunmiPrinter?.printOrderEpos(
                    myApp.businessLogo,
                    "Full Order",
                    ticketHeader?.value,
                    ticketHeaderAlignment,
                    dateTimeVisible,
                    isTotalVisible,
                    tempOrder,
                    printStructure!!,
                    footerAString,
                    footerBString,
                    footer,
                    paymentWordings,
                    false,
                    myPreferences,
                    0.0f
                )
            }

        } else if (defaultPrinter!!.printer_model_name!!.lowercase(Locale.ROOT)
                .contains("pos-80")
            || defaultPrinter!!.printer_model_name!!.lowercase(Locale.ROOT)
                .contains("pos 80")
            || defaultPrinter!!.printer_model_name!!.lowercase(Locale.ROOT)
                .contains("yoke4")
        ) {
            // This branch always uses the sequence method, whatever the bill name. A model name
            // that matches none of the three branches prints nothing.
            cs20PrintHelper?.printOrderEposFoodHubSequence(
                printStyles ?: emptyList(),
                myApp.businessLogo,
                "Full Order",
                ticketHeader?.value,
                ticketHeaderAlignment,
                dateTimeVisible,
                isTotalVisible,
                tempOrder,
                printStructure!!,
                footerAString.toNonNullString(),
                footerBString.toNonNullString(),
                footer.toNonNullString(),
                paymentWordings,
                false,
                myPreferences,
                0.0f
            )
        }
    }



    /***
     * --------------- ORDERS FUNCTIONS ---------------
     */

    private fun fetchOrders() {
        // Asks the server only when the fragment is attached, the network is up and the sync mode
        // is "auto" in any letter case. Otherwise it reloads local orders for the active tab.
        try {
            if (activity != null && isNetworkConnected(myApp) &&
                "auto".equals(myApp.myPreferences.orderSyncMode, true)) {
                fetchOnlineOrders()
            } else {
                // The spinner is stopped here because no server callback will follow on this path.
                viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                getLatestOrdersFromDatabase(viewDataBinding!!.viewOrderHistory.isEnabled)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the spinner, works out the time window on IO from the most recently updated local
     * order, and enqueues the fetch. The result goes to OnlineOrdersCallback with this fragment.
     */
    private fun fetchOnlineOrders() {
        try {
            if (isNetworkConnected(requireContext())) {
                viewDataBinding!!.swipeRefreshLayout.visibility = View.VISIBLE
                viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
                LogUtils.e("ORDERS", "API CALL")
                val cal = Calendar.getInstance()
                // Two days back is the fallback start for from_updated_at when no local order
                // exists.
                cal.add(Calendar.DATE, -2)
                lifecycleScope.launch(Dispatchers.IO) {
                    // With orderTypeId set, the newest order is looked up within that type only.
                    val latestOrder: Order? = if (Validators.isNullOrEmpty(orderTypeId)) {
                        appDatabase.orderDao().lastUpdatedOrder()
                    } else {
                        appDatabase.orderDao().lastUpdatedOrder(orderTypeId)
                    }
                    if (latestOrder != null) {
                        LogUtils.e("Latest Order: ${latestOrder._id} &ID:${latestOrder.id} &updated_at:${latestOrder.updated_at} & created_at:${latestOrder.created_at}")
                    }
                    // If the Retrofit instance is null, call is null and nothing is enqueued, so
                    // the spinner stays on.
                    val call = RetrofitClientInstance.getRetrofitInstance()?.create(
                        InterfaceAPI::class.java
                    )?.fetchOrders(getOrdersParameters(latestOrder, cal))
                    call?.enqueue(OnlineOrdersCallback(this@OrderHistory))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * from_date is yesterday and to_date is today, both as "yyyy-MM-dd". from_updated_at is the
     * newest local updated_at minus four hours, or the given calendar time minus four hours when
     * no local order exists.
     */
    private fun getOrdersParameters(
        latestOrder: Order?,
        calendar: Calendar
    ): HashMap<String, String> {
        val params = HashMap<String, String>()
        val cal = Calendar.getInstance()
        cal.add(Calendar.DATE, -1)

        val toCal = Calendar.getInstance()
        // The stored updated_at is converted from PHP_DATE_TIME_FORMAT_ZULU to
        // PHP_DATE_TIME_FORMAT, then parsed into a Date.
        val updatedAt = CommonFunctions.convertToDate(
            if (latestOrder?.updated_at != null) {
                CommonFunctions.formatUnknownDateTime(
                    latestOrder.updated_at,
                    PHP_DATE_TIME_FORMAT_ZULU,
                    PHP_DATE_TIME_FORMAT
                )
            } else {
                CommonFunctions.convertMsToDesiredFormat(
                    calendar.timeInMillis,
                    PHP_DATE_TIME_FORMAT
                )
            }, PHP_DATE_TIME_FORMAT
        )

        val newTimeAgain = Calendar.getInstance()
        newTimeAgain.time = updatedAt
        // For example, a newest order updated at 10:30 gives a from_updated_at of 06:30 the same
        // day. With no local order, the result is two days ago minus four hours.
        newTimeAgain.add(Calendar.HOUR_OF_DAY, -4)
        val updatedAtString = CommonFunctions.formatMiliToDesireFormat(
            newTimeAgain.timeInMillis,
            PHP_DATE_TIME_FORMAT
        )
        LogUtils.e("Fetching after updated $updatedAtString")
        // archived is always "0" and nopaginate always "1".
        params["archived"] = "0"
        params["nopaginate"] = "1"
        params["from_date"] =
            CommonFunctions.formatMiliToDesireFormat(cal.timeInMillis, "yyyy-MM-dd")
        params["from_updated_at"] = updatedAtString
        params["to_date"] =
            CommonFunctions.formatMiliToDesireFormat(toCal.timeInMillis, "yyyy-MM-dd")

        // order_type_id is sent only for a non-empty value other than "0".
        if (!Validators.isNullOrEmpty(orderTypeId) && !orderTypeId.equals("0", true)) {
            params["order_type_id"] = orderTypeId
        }
        return params
    }

    /**
     * Stops the spinner on the UI thread, then reloads local orders for the active tab so the
     * lists still refresh after a failed fetch.
     */
    internal fun orderErrorUI() {
        if (activity != null) {
            requireActivity().runOnUiThread {
                viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
            }
        }
        getLatestOrdersFromDatabase(viewDataBinding!!.viewOrderHistory.isEnabled)
    }

    /***
     * --------------- BROADCAST FUNCTIONS ---------------
     */

    var orderUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // Only intents with result true are handled. refreshAll always fetches, ignoring
                // the flag.
                if (intent.getBooleanExtra("result", false)) {
                    if (intent.hasExtra("refreshAll")) {
                        fetchOrders()
                    } else if (myApp.shallWeRefreshOrders) {
                        if (!viewDataBinding!!.swipeRefreshLayout.isRefreshing) {
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
                        }
                        fetchOrders()
                    } else {
                        // When the flag is off, this event only sets it back to true, so the next
                        // update is able to refresh.
                        myApp.shallWeRefreshOrders = true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    var newOrderReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // Only intents with refresh true are handled. While the flag is off, further
                // pushes only keep it off.
                if (intent.getBooleanExtra("refresh", false)) {
                    LogUtils.e("shallWeRefreshOrders?" + myApp.shallWeRefreshOrders)
                    if (myApp.shallWeRefreshOrders) {
                        // A "tables" section is ignored. An "order_delete" section with an
                        // order_id deletes locally. Anything else fetches the named order, or all
                        // orders when no order_id is given.
                        if (intent.hasExtra("notification_section") && intent.getStringExtra("notification_section")
                                .equals("tables", true)
                        ) {
                            // Table notifications do not trigger a refresh here
                        } else if (intent.hasExtra("notification_section") && intent.getStringExtra(
                                "notification_section"
                            ).equals("order_delete", true) && intent.hasExtra("order_id")
                        ) {
                            // The flag is cleared before the work starts, so pushes arriving
                            // meanwhile do not start a second refresh.
                            myApp.shallWeRefreshOrders = false
                            if (!viewDataBinding!!.swipeRefreshLayout.isRefreshing) {
                                viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
                            }
                            if (intent.getStringExtra("order_id").toNonNullString()
                                    .isNotEmpty()
                            ) {
                                deleteOrderAsync(intent.getStringExtra("order_id").toNonNullString())
                            }
                        } else {
                            LogUtils.e("Already not refreshing")
                            myApp.shallWeRefreshOrders = false
                            if (!viewDataBinding!!.swipeRefreshLayout.isRefreshing) {
                                viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
                            }
                            // A non-empty order_id fetches just that order. Otherwise a full fetch
                            // runs.
                            if (intent.hasExtra("order_id") && !Validators.isNullOrEmpty(
                                    intent.getStringExtra(
                                        "order_id"
                                    )
                                )
                            ) {
                                fetchByOrderId(intent.getStringExtra("order_id").toNonNullString())
                            } else {
                                fetchOrders()
                            }
                        }
                    } else {
                        LogUtils.e("Already refreshing")
                        myApp.shallWeRefreshOrders = false
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Socket updates only reload from the local database, for the active tab.
     */
    private var socketOrderUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Skipped while the fragment is detached, since the reload reads the binding for the
            // active tab.
            if (isAdded && activity != null) {
                getLatestOrdersFromDatabase(viewDataBinding!!.viewOrderHistory.isEnabled)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // In "manual" sync mode, a pending dashboard refresh flag causes one local reload on
        // resume. The flag is cleared so later resumes skip it.
        if (myApp.shallWeRefreshDashboard && isAdded && activity != null &&
            "manual".equals(myApp.myPreferences.orderSyncMode, true)) {
            myApp.shallWeRefreshDashboard = false
            getLatestOrdersFromDatabase(viewDataBinding!!.viewOrderHistory.isEnabled)
        }
        // Receivers are registered in onResume and unregistered in onPause, so broadcasts are only
        // handled while the fragment is resumed.
        registerBroadcast()
    }

    override fun onPause() {
        super.onPause()
        unregisterBroadcast()
    }

    /**
     * All three receivers are removed together, matching registerBroadcast.
     */
    private fun unregisterBroadcast() {
        if (activity != null) {
            LocalBroadcastManager.getInstance(requireActivity())
                .unregisterReceiver(orderUpdateReceiver)
            LocalBroadcastManager.getInstance(requireActivity())
                .unregisterReceiver(newOrderReceiver)
            LocalBroadcastManager.getInstance(requireActivity())
                .unregisterReceiver(socketOrderUpdateReceiver)
        }
    }

    /**
     * Each receiver listens on the local broadcast manager for its own action.
     */
    private fun registerBroadcast() {
        if (activity != null) {
            LocalBroadcastManager.getInstance(requireActivity())
                .registerReceiver(orderUpdateReceiver, IntentFilter(EPOS_ORDER_UPDATE))
            LocalBroadcastManager.getInstance(requireActivity())
                .registerReceiver(newOrderReceiver, IntentFilter(EPOS_NEW_ORDER))
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                socketOrderUpdateReceiver,
                IntentFilter(Constants.SOCKET_ORDER_UPDATE)
            )
        }
    }

    /**
     * Uses the same gate as fetchOrders: attached, online and "auto" sync mode. Otherwise it falls
     * back to a local reload of the active tab.
     */
    private fun fetchByOrderId(orderId: String) {
        try {
            if (activity != null && isNetworkConnected(myApp) &&
                "auto".equals(myApp.myPreferences.orderSyncMode, true)) {
                fetchOrdersById(orderId)
            } else {
                getLatestOrdersFromDatabase(viewDataBinding!!.viewOrderHistory.isEnabled)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes every local order whose online id matches orderId, then calls
     * refreshOrdersAfterDelete on the main thread. No match still triggers the refresh.
     */
    private fun deleteOrderAsync(orderId: String) = lifecycleScope.launch(Dispatchers.IO) {
        myApp.lockThread()
        try {
            val ids = ArrayList<String>()
            ids.add(orderId)
            val localOrders = appDatabase.orderDao().listWithOnlineIds(ids)
            if (localOrders != null) {
                for (order in localOrders) {
                    // For each order, payments, splits and items are removed before the order row
                    // itself.
                    appDatabase.orderPaymentDao().deleteAll(order._id)
                    appDatabase.orderSplitDao().deleteAll(order._id)
                    appDatabase.deleteOrderItems(order._id)
                    appDatabase.orderDao().delete(order)
                }
            }
            withContext(Dispatchers.Main) {
                refreshOrdersAfterDelete(this@OrderHistory)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            myApp.releaseThread()
        }
    }

    /**
     * Shows the spinner on the main thread, then runs fetchOrderFromServer on IO with this
     * fragment.
     */
    private fun fetchOrdersById(orderId: String) {
        try {
            viewDataBinding!!.swipeRefreshLayout.visibility = View.VISIBLE
            viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
            lifecycleScope.launch(Dispatchers.IO) {
                fetchOrderFromServer(orderId, this@OrderHistory)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
