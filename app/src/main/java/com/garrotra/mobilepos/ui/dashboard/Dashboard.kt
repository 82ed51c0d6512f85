/*
 * Drives the dashboard screen: a list of recent open orders, sales totals split by cash and card,
 * and product counts split by dine-in and other order types, all read from the local Room
 * database. setupUI loads cached settings and table statuses into MyApp and starts or pings the
 * socket foreground service. It then shows stored orders and, in "auto" sync mode with a network,
 * asks the server for unsynced orders. getLatestOrdersFromDatabase merges any server orders into
 * the local tables, then reloads the list, counts and totals, with its database work bracketed by
 * myApp.lockThread and releaseThread. Local broadcast receivers are registered in onResume and
 * removed in onPause; they turn socket and push events into reloads, single-order fetches or local
 * deletes. MyApp.shallWeRefreshOrders is set false when a push refresh starts and true when a
 * reload finishes.
 */
package com.garrotra.mobilepos.ui.dashboard

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.transition.Slide
import android.transition.TransitionManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.CalendarView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.adapter.DateSelectionAdapter
import com.garrotra.mobilepos.adapter.OrderAdapter
import com.garrotra.mobilepos.data.dao.AppDatabase
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.Table
import com.garrotra.mobilepos.databinding.FragmentDashboardBinding
import com.garrotra.mobilepos.model.Printer
import com.garrotra.mobilepos.model.User
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.printer.AidlUtil
import com.garrotra.mobilepos.service.SocketIoForegroundService
import com.garrotra.mobilepos.ui.MainActivity
import com.garrotra.mobilepos.ui.base.BaseFragment
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.new_order.NewOrder
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.Constants
import com.garrotra.mobilepos.utils.DINE_IN
import com.garrotra.mobilepos.utils.EPOS_NEW_ORDER
import com.garrotra.mobilepos.utils.EPOS_ORDER_UPDATE
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.disableForOneSecond
import com.garrotra.mobilepos.utils.format2Digit
import com.garrotra.mobilepos.utils.isNetworkConnected
import com.garrotra.mobilepos.utils.setSafeOnClickListener
import com.garrotra.mobilepos.utils.showCustomToast
import com.garrotra.mobilepos.utils.toNonNullString
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fragment bound to fragment_dashboard; it is its own View.OnClickListener for the order-history
 * links and the six filter rows of the sales and products cards.
 */
class Dashboard : BaseFragment<FragmentDashboardBinding>(), View.OnClickListener {
    /**
     * Set true by newOrderReceiver whenever a push broadcast starts a refresh or a delete.
     */
    var isFromNotification = false
    lateinit var appDatabase: AppDatabase
    /**
     * Set true when the user pulls the swipe layout to start a refresh.
     */
    var isPullToRefresh = false
    lateinit var myApp: MyApp
    /**
     * Backing list for OrderAdapter; a reload replaces the whole reference, so the adapter is
     * rebuilt rather than notified.
     */
    private var orders = ArrayList<Order>()
    /**
     * Set true in unregisterBroadcast so that onResume reloads from the database after a pause;
     * socketOrderUpdateReceiver clears it when it reloads on its own.
     */
    var refreshOnResumeSocket = false
    private lateinit var orderAdapter: OrderAdapter
    private val navData = ArrayList<User>()
    /**
     * Tells socketIsConnected whether the pending socket check came from tapping an order (open
     * clickedOrder) or from the new-order card (slide in newOrderView).
     */
    private var isOrderClicked: Boolean = false
    private var clickedOrder: Order? = null
    /**
     * Read from preferences in setupUI; onResume picks the printer connection step from its model
     * name.
     */
    var defaultPrinter: Printer? = null
    /**
     * Product counts from the order item DAO; null is shown as 0 in onClick.
     */
    var totalProduct: Int? = null
    var totalProductIn: Int? = null
    var totalProductOut: Int? = null
    /**
     * Sums of payment-method values in the currency's main unit, rebuilt at each reload and shown
     * in tvPound only when a sales filter row is tapped.
     */
    var totalSales = 0F
    var totalCash = 0F
    var totalCard = 0F
    /**
     * Holds "MMM dd, yyyy" text after setup and an unpadded "year/month/day" string after a
     * calendar pick.
     */
    var selectedDate: String? = null
    /**
     * Sent as archived "1" or "0" by getOrdersParameters.
     */
    var isArchived = false
    override fun getLayoutId(): Int {
        return R.layout.fragment_dashboard
    }

    /**
     * The order of steps matters: myApp must be assigned first because every later step reads it,
     * and appDatabase must be set before checkSiteSettingData and getLatestOrdersFromDatabase
     * start their IO coroutines.
     */
    override fun setupUI() {
        myApp = MyApp.ourInstance
        (requireActivity() as MainActivity).updateDrawerText()

        viewDataBinding!!.txtFilter.setOnClickListener {
            showFilterDialog()
        }
        // A pull starts the same path as a normal refresh; the reload's UI step stops the spinner.
        viewDataBinding!!.swipeRefreshLayout.setOnRefreshListener {
            isPullToRefresh = true
            fetchOrders()
        }

        setListener()

        // Print settings are requested only when a network is present; nothing retries them later
        // on this screen.
        if (isNetworkConnected(requireContext()))
            fetchPrintSettings()

        defaultPrinter = myApp.myPreferences.defaultPrinter

        appDatabase = myApp.appDatabase

        // Tapping an order does not open it at once: the order is remembered and the socket
        // service is asked for its state, and socketIsConnected continues the flow when the reply
        // arrives.
        orderAdapter = OrderAdapter(requireActivity(), orders) {
            clickedOrder = it
            isOrderClicked = true
            checkSocketConnection()
        }
        viewDataBinding!!.rvOrders.adapter = orderAdapter

        // A null business name leaves the title empty; fetchRestaurantDetails sets it again later
        // from the same preference.
        viewDataBinding!!.tvRestaurantName.text = myApp.myPreferences.loggedInAdmin?.selected_business?.name

        // Create the adapter using a custom layout defined in XML
        val adapter = DateSelectionAdapter(requireActivity(), R.layout.date_spinner_layout, items)
        // items is a property initialised at construction, so it already holds the three labels
        // here even though it is declared further down.
        viewDataBinding!!.dateSpinner.adapter = adapter
        setOnClickListener()

        // SimpleDateFormat uses the default locale, so the month abbreviation follows the device
        // language.
        val dateFormat = SimpleDateFormat("MMM dd, yyyy")
        val currentDate = dateFormat.format(Date())
        selectedDate = currentDate
        viewDataBinding?.tvSelectedDate?.setText(currentDate)

        Log.e("checkSiteSettingData", "checkSiteSettingData ")
        // Settings and table statuses are loaded in the background while the stored orders are
        // read; both coroutines wrap their database work in myApp.lockThread and releaseThread.
        checkSiteSettingData()

        // Stored orders are shown first so the list is not empty while fetchOrders may wait on the
        // server.
        getLatestOrdersFromDatabase()
        fetchOrders()
    }

    /**
     * Shows the progress dialog and asks the socket service, through the SOCKET_BROADCAST_TOPIC
     * local broadcast, whether it is connected. The answer comes back on SOCKET_CONNECTION_UPDATE
     * to socketIsConnected, which dismisses the dialog, so that receiver must be registered
     * (between onResume and onPause) for the flow to finish.
     */
    private fun checkSocketConnection() {
        progressDialog?.show()
        val serviceIntent = Intent(Constants.SOCKET_BROADCAST_TOPIC)
        serviceIntent.putExtra(
            Constants.SOCKET_TOPIC,
            Constants.IS_SOCKET_CONNECTED
        )
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(serviceIntent)
    }

    /**
     * Fills MyApp's in-memory site settings and table statuses from Room, each only when the
     * cached list is empty, so later visits skip the queries. It then makes sure the socket
     * service runs and loads restaurant details. Any exception is printed, and the finally block
     * releases myApp's lock in every case.
     */
    private fun checkSiteSettingData() {
        lifecycleScope.launch(Dispatchers.IO) {
            myApp.lockThread()
            try {
                // The stored EPOS permission is copied into the static MyApp.userPermission on
                // every run, even when the caches are already filled.
                MyApp.userPermission =
                    myApp.myPreferences.eposUserPermission
                // A fresh list is assigned before the query so the cache is empty rather than
                // stale if the DAO returns null; rows are added on the main thread.
                if (myApp.siteSettings.isEmpty()) {
                    myApp.siteSettings = ArrayList()
                    val siteSettingList = appDatabase.siteSettingDao()!!.list()
                    if (siteSettingList != null) {
                        withContext(Dispatchers.Main) {
                            myApp.siteSettings.addAll(siteSettingList)
                        }
                        // getRestaurantId is called only when site setting rows were read.
                        myApp.getRestaurantId()
                    }
                    Log.d("Site Settings", "size: " + myApp.siteSettings.size)
                }

                if (myApp.tableStatuses.isEmpty()) {
                    myApp.tableStatuses = ArrayList()
                    val tableStatusList = appDatabase.tableStatusDao()!!.list()
                    if (tableStatusList != null) {
                        withContext(Dispatchers.Main) {
                            myApp.tableStatuses.addAll(tableStatusList)
                        }
                    }
                    LogUtils.e("Table Statuses")
                    LogUtils.e(myApp.tableStatuses)
                }

                // SOCKET
                if (!myApp.isServiceRunning(requireContext(), SocketIoForegroundService::class.java)) {
                    // The notification channel is created before startForegroundService, because a
                    // foreground service's notification needs a channel on Android 8 and later.
                    myApp.createNotificationChannel(requireContext())
                    val serviceIntent = Intent(requireContext(), SocketIoForegroundService::class.java)
                    requireActivity().startForegroundService(serviceIntent)
                } else {
                    // When the service already runs, it is told to check its socket connection, as
                    // after a restart.
                    val serviceIntent = Intent(Constants.SOCKET_BROADCAST_TOPIC)
                    serviceIntent.putExtra(
                        Constants.SOCKET_TOPIC,
                        Constants.SOCKET_CONNECTION_CHECK_ON_RESTART
                    )
                    LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(serviceIntent)
                }

                // Runs on this IO coroutine while the lock is held; fetchRestaurantDetails
                // switches to the main thread itself for its toast and title update.
                fetchRestaurantDetails()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                myApp.releaseThread()
            }
        }
    }

    /**
     * Dine-in orders with a table, in "auto" sync mode, are checked for other orders on the same
     * table before opening; the table row is read on IO and the check runs on Main. Every other
     * order opens NewOrder directly, and the return keeps the two paths apart.
     */
    private fun checkAndRedirectToNextScreen(order: Order) {
        if (!Validators.isNullOrEmpty(order.table_id)
            && toNonNullString(order.order_type_id) == DINE_IN
            && "auto".equals(
                myApp.myPreferences.orderSyncMode,
                true
            )
        ) {
            lifecycleScope.launch(Dispatchers.IO) {
                val table = appDatabase.tableDao().view(order.table_id)
                withContext(Dispatchers.Main) {
                    checkMultipleOrderOnSameTable(order, "", table)
                }
            }
            return
        }
        redirectOrderScreen(order)
    }

    /**
     * Passes the order to NewOrder as JSON under "order_object"; a null order becomes the JSON
     * text "null".
     */
    fun redirectOrderScreen(order: Order?) {
        val intent = Intent(requireActivity(), NewOrder::class.java)
        intent.putExtra("order_object", Gson().toJson(order))
        startActivity(intent)
    }

    /**
     * All eight views go to onClick, which tells them apart by view id.
     */
    private fun setListener() {
        viewDataBinding!!.tvOrderHistory.setOnClickListener(this)
        viewDataBinding!!.txtSeeAll.setOnClickListener(this)
        viewDataBinding!!.constAll.setOnClickListener(this)
        viewDataBinding!!.constCard.setOnClickListener(this)
        viewDataBinding!!.constCash.setOnClickListener(this)
        viewDataBinding!!.constAllItems.setOnClickListener(this)
        viewDataBinding!!.constIn.setOnClickListener(this)
        viewDataBinding!!.constOut.setOnClickListener(this)
    }

    /**
     * Merges a list of server orders into the local database, then reloads the dashboard list,
     * product counts and payment totals. Server orders are split by unique_id: those that already
     * have a local row are updated in place by the first loop, and the rest go through the second
     * loop, which inserts or updates them. With the default empty list, nothing is merged and only
     * the reload happens. The lock is released in finally before the main-thread step, which runs
     * even after an exception and shows whatever orders then holds.
     */
    fun getLatestOrdersFromDatabase(parameterOrders: List<Order> = listOf()) {
        lifecycleScope.launch (Dispatchers.IO) {
            myApp.lockThread()
            // The unique ids are gathered so a single listByUniqueIds query finds every local
            // match.
            val parameterOrderUniqueIds = ArrayList<String>()
            val newOnlineOrders = ArrayList<Order>()

            parameterOrders.forEach {
                parameterOrderUniqueIds.add(it.unique_id)
            }

            try {
                val localOrdersWithOnlineID = appDatabase.orderDao().listByUniqueIds(parameterOrderUniqueIds)

                // A server order with no local row of the same unique_id is queued for the second
                // loop. If the same unique_id arrives twice, both copies are queued, and the
                // second one finds the row the first one inserted through viewByUniqueId.
                parameterOrders.forEach { parameterOrder ->
                    if (!localOrdersWithOnlineID!!.any { localOrder -> localOrder.unique_id == parameterOrder.unique_id }) {
                        newOnlineOrders.add(parameterOrder)
                    }
                }

                localOrdersWithOnlineID!!.forEach { order ->
                    val parameterOrder = parameterOrders.find { parameterOrder -> parameterOrder.unique_id == order.unique_id }

                    // Inside apply, bare names such as total, customer or order_items belong to
                    // the server copy, while order is the local row.
                    parameterOrder?.apply {
                        // The server copy is skipped in two cases: the local row has not yet been
                        // uploaded, so its pending changes are kept, or updated_at (compared
                        // without case), total and total_paid all match, so nothing changed.
                        // Otherwise the order and its children are written.
                        if (!order.i_uploaded_on_server) {
                            LogUtils.e("Order is not updated on server")
                        } else if (order.updated_at != null
                            && order.updated_at!!.lowercase() == updated_at!!.lowercase()
                            && order.total == total && order.total_paid == total_paid) {
                            LogUtils.e("Continuing... second")
                        } else {
                            // FETCHING CUSTOMERS
                            val localCustomer = appDatabase.customerDao().view(customer_id)
                            // The customer is looked up by the server customer_id. A missing
                            // customer is inserted from the server's customer object and the new
                            // row id is used; an existing one takes the local _id and is updated.
                            // The resulting id goes to _customer_id and customer._id, and
                            // customer_name is copied from the customer.
                            var customerID = if (localCustomer == null) {
                                appDatabase.customerDao().insert(customer).toInt()
                            } else {
                                customer?._id = localCustomer._id
                                appDatabase.customerDao().update(customer)
                                customer!!._id
                            }
                            _customer_id = customerID
                            customer!!._id = customerID
                            customer_name = customer?.name


                            // FETCHING ORDER
                            _id = order._id
                            // _id was just set from the local row so that update(this) overwrites
                            // that row instead of adding one; localOrderDB is the parent id for
                            // every child row below.
                            val localOrderDB = order._id
                            // A local status of "5" protects the row unless the server status is
                            // "10". A local sub_total larger than the server's, with a non-empty
                            // server item list, keeps the local row and only marks it uploaded.
                            // For example, local 12.50 against server 10.00 with two items saves
                            // the local row, while an empty server item list saves the server
                            // copy.
                            if (order.order_status_id != "5" || order_status_id == "10") {
                                if (order.sub_total > sub_total && order_items != null) {
                                    if ((order_items?.size ?: 0) > 0) {
                                        order.i_uploaded_on_server = true
                                        appDatabase.orderDao().update(order)
                                    } else {
                                        i_uploaded_on_server = true
                                        appDatabase.orderDao().update(this)
                                    }
                                } else {
                                    i_uploaded_on_server = true
                                    appDatabase.orderDao().update(this)
                                }
                            }

                            // FETCHING ORDER SPLITS
                            val listOfSplitIds = ArrayList<String>()
                            // Splits are matched by server id and written before payments and
                            // items, because both of those look up splits by server id to fill
                            // _order_split_id. After the loop, deleteOtherIdsButNotThis gets the
                            // local order id with every server split id seen, which is an empty
                            // list when the order has none.
                            order_splits?.forEach { orderSplit ->
                                listOfSplitIds.add(orderSplit.id)
                                orderSplit._order_id = localOrderDB
                                val localSplitDB = appDatabase.orderSplitDao().view(orderSplit.id)
                                if (localSplitDB == null) {
                                    orderSplit._id = appDatabase.orderSplitDao().insert(orderSplit).toInt()
                                } else {
                                    orderSplit._id = localSplitDB._id
                                    appDatabase.orderSplitDao().update(orderSplit)
                                }
                            }

                            appDatabase.orderSplitDao().deleteOtherIdsButNotThis(
                                localOrderDB,
                                listOfSplitIds
                            )


                            // FETCHING ORDER PAYMENTS
                            val listOfOrderPaymentIds = ArrayList<String>()
                            // Payments are matched by txn_id rather than by id. A new one gets its
                            // row id from the first insert; an existing one takes the local _id.
                            // The closing insert then carries that _id together with the resolved
                            // split link.
                            order_payments?.forEach { orderPayment ->
                                listOfOrderPaymentIds.add(orderPayment.id)

                                orderPayment._order_id = localOrderDB
                                val localOrderPaymentDB = appDatabase.orderPaymentDao().viewByTransactionId(orderPayment.txn_id)
                                if (localOrderPaymentDB == null) {
                                    orderPayment._id =
                                        appDatabase.orderPaymentDao().insert(orderPayment).toInt()
                                } else {
                                    orderPayment._id = localOrderPaymentDB._id
                                }

                                if (!Validators.isNullOrEmpty(orderPayment.order_split_id)) {
                                    val orderSplitDB = appDatabase.orderSplitDao()
                                        .view(orderPayment.order_split_id)
                                    orderSplitDB?.let { orderPayment._order_split_id = it._id }
                                }
                                appDatabase.orderPaymentDao().insert(orderPayment)
                            }

                            appDatabase.orderPaymentDao().deleteOtherIdsButNotThis(
                                localOrderDB,
                                listOfOrderPaymentIds,
                            )
                            // FETCHING ORDER ITEMS
                            order_items?.forEach { orderItem ->
                                orderItem._order_id = localOrderDB
                                // Items are matched by item_unique_id across the whole item table,
                                // not only within this order. When the local quantity is larger,
                                // the local row is saved again instead of the server item, and its
                                // _id is used as the parent id. An insert that throws gives id 0,
                                // and the addon and ingredient rows below use that id as their
                                // parent.
                                val localOrderItem =
                                    myApp.appDatabase.orderItemDao()
                                        .viewByUniqueId(orderItem.item_unique_id)

                                if (!Validators.isNullOrEmpty(orderItem.order_split_id)) {
                                    val orderSplitDB = appDatabase.orderSplitDao()
                                        .view(orderItem.order_split_id)
                                    orderSplitDB?.let { orderItem._order_split_id = it._id }
                                }
                                val orderItemDBID = if (localOrderItem != null) {
                                    orderItem._id = localOrderItem._id
                                    if (localOrderItem.quantity > orderItem.quantity) {
                                        appDatabase.orderItemDao()
                                            .update(localOrderItem)
                                    } else {
                                        appDatabase.orderItemDao()
                                            .update(orderItem)
                                    }
                                    localOrderItem._id
                                } else {
                                    try {
                                        val newId = appDatabase.orderItemDao()
                                            .insert(orderItem).toInt()
                                        orderItem._id = newId
                                        newId
                                    } catch (e: Exception) {
                                        0
                                    }
                                }
                                // Each addon's total is price × quantity and is added to
                                // addonTotalPrice. For example, 1.50 × 2 plus 0.50 × 1 gives 3.50.
                                // Addons are upserted by server id, and deleteOtherIdsButNotThis
                                // then gets the item's local id with all addon ids seen.
                                val listOfAddonIds = ArrayList<String>()
                                var addonTotalPrice = 0f
                                orderItem.order_item_addons?.forEach { addon ->
                                    listOfAddonIds.add(toNonNullString(addon.id))
                                    addon._order_item_id = orderItemDBID

                                    addon.total = addon.price * addon.quantity
                                    addonTotalPrice += addon.total

                                    val addonDB =
                                        appDatabase.orderItemAddonDao().view(addon.id)
                                    if (addonDB == null) {
                                        addon._id =
                                            appDatabase.orderItemAddonDao().insert(addon).toInt()
                                    } else {
                                        addon._id = addonDB._id
                                        appDatabase.orderItemAddonDao().update(addon)
                                    }
                                }
                                appDatabase.orderItemAddonDao()
                                    .deleteOtherIdsButNotThis(orderItemDBID, listOfAddonIds)

                                var ingredientTotalPrice = 0f

                                // Ingredients are handled only when the server sent a list,
                                // non-null even if empty. In that case every stored ingredient of
                                // the item is deleted first, then each one is written with total =
                                // price × quantity, and ingredientTotalPrice collects those
                                // totals.
                                orderItem.order_item_ingredients?.let { ingredients ->
                                    appDatabase.orderItemIngredientDao()
                                        .deleteAll(orderItemDBID)
                                    ingredients.forEach { ingredient ->
                                        ingredient._order_item_id = orderItemDBID
                                        ingredient.total = ingredient.price * ingredient.quantity
                                        ingredientTotalPrice += ingredient.total

                                        val ingredientDB =
                                            appDatabase.orderItemIngredientDao()
                                                .view(ingredient.id)
                                        if (ingredientDB == null) {
                                            ingredient._id =
                                                appDatabase.orderItemIngredientDao()
                                                    .insert(ingredient).toInt()
                                        } else {
                                            ingredient._id = ingredientDB._id
                                            appDatabase.orderItemIngredientDao()
                                                .update(ingredient)
                                        }
                                    }
                                }

                                // The larger of the local and the received quantity is kept
                                val quantity = if (localOrderItem != null && localOrderItem.quantity > orderItem.quantity) {
                                    localOrderItem.quantity
                                } else {
                                    orderItem.quantity
                                }

                                // Both sums are multiplied by the kept quantity. For example,
                                // addons of 3.50 and ingredients of 1.00 at quantity 2 give total
                                // 7.00 and totalPrice 2.00, passed to updateOrderItemTotal in that
                                // order.
                                val totalPrice = ingredientTotalPrice * quantity

                                val total = addonTotalPrice * quantity

                                myApp.appDatabase.orderItemDao().updateOrderItemTotal(orderItemDBID, total, totalPrice)
                            }
                        }
                    }
                }

                // Each order is marked as uploaded before it is written. The row is looked up by
                // unique_id again because an earlier iteration of this loop may have inserted it.
                // The unchanged check matches the first loop's.
                newOnlineOrders.forEach { order ->
                    order.i_uploaded_on_server = true
                    val localOrderDB =
                        appDatabase.orderDao().viewByUniqueId(order.unique_id)
                    if (localOrderDB?.updated_at != null
                        && localOrderDB.updated_at!!.lowercase() == order.updated_at!!.lowercase()
                        && localOrderDB.total == order.total && localOrderDB.total_paid == order.total_paid) {
                        LogUtils.e("Continuing...")
                    } else {
                        // FETCHING CUSTOMERS
                        val localCustomer = appDatabase.customerDao().view(order.customer_id)
                        // Same customer upsert as in the first loop, using the order's own
                        // customer fields.
                        var customerID =
                            if (localCustomer == null) {
                                appDatabase.customerDao().insert(order.customer).toInt()
                            } else {
                                order.customer?._id = localCustomer._id
                                appDatabase.customerDao().update(order.customer)
                                order.customer!!._id
                            }

                        order._customer_id = customerID
                        order.customer!!._id = customerID
                        order.customer_name = order.customer?.name

                        // FETCHING ORDER
                        val localOrderDBID = if (localOrderDB == null) {
                            val newId = appDatabase.orderDao().insert(order).toInt()
                            order._id = newId
                            newId
                        } else {
                            order._id = localOrderDB._id
                            // The same "5"/"10" status guard applies. When it blocks the update,
                            // the local _id is still returned, so splits, payments and items are
                            // written under the existing order. Unlike the first loop, there is no
                            // sub_total comparison here.
                            if (localOrderDB.order_status_id != "5" || order.order_status_id == "10") {
                                appDatabase.orderDao().update(order)
                            }
                            localOrderDB._id
                        }

                        // Splits come before payments and items here too, so their split lookups
                        // by server id succeed.
                        val listOfSplitIds = ArrayList<String>()
                        order.order_splits?.forEach { orderSplit ->
                            listOfSplitIds.add(orderSplit.id)
                            orderSplit._order_id = localOrderDBID
                            val localSplitDB =
                                appDatabase.orderSplitDao().view(orderSplit.id)
                            if (localSplitDB == null) {
                                orderSplit._id =
                                    appDatabase.orderSplitDao().insert(orderSplit).toInt()
                            } else {
                                orderSplit._id = localSplitDB._id
                                appDatabase.orderSplitDao().update(orderSplit)
                            }
                        }

                        appDatabase.orderSplitDao()
                            .deleteOtherIdsButNotThis(localOrderDBID, listOfSplitIds)


                        // FETCHING ORDER PAYMENTS
                        val listOfOrderPaymentIds = ArrayList<String>()
                        // Payment handling matches the first loop: match by txn_id, insert when
                        // missing, link the split, and write again with the resolved ids.
                        order.order_payments?.forEach { orderPayment ->
                            listOfOrderPaymentIds.add(orderPayment.id)

                            orderPayment._order_id = localOrderDBID
                            val localOrderPaymentDB =  appDatabase.orderPaymentDao().viewByTransactionId(orderPayment.txn_id)

                            if (localOrderPaymentDB == null) {
                                orderPayment._id =
                                    appDatabase.orderPaymentDao().insert(orderPayment).toInt()
                            } else {
                                orderPayment._id = localOrderPaymentDB._id
                            }

                            if (!Validators.isNullOrEmpty(
                                    orderPayment.order_split_id
                                )
                            ) {
                                val orderSplitDB = appDatabase.orderSplitDao()
                                    .view(orderPayment.order_split_id)
                                orderSplitDB?.let { orderPayment._order_split_id = it._id }
                            }

                            appDatabase.orderPaymentDao().insert(orderPayment)
                        }

                        appDatabase.orderPaymentDao().deleteOtherIdsButNotThis(
                            localOrderDBID,
                            listOfOrderPaymentIds
                        )

                        // FETCHING ORDER ITEMS
                        order.order_items?.forEach { orderItem ->
                            orderItem._order_id = localOrderDBID
                            // Unlike the first loop, an existing item is always overwritten by the
                            // server item, whatever its quantity.
                            val localOrderItem =
                                myApp.appDatabase.orderItemDao()
                                    .viewByUniqueId(orderItem.item_unique_id)
                            if (!Validators.isNullOrEmpty(orderItem.order_split_id)) {
                                val orderSplitDB = appDatabase.orderSplitDao()
                                    .view(orderItem.order_split_id)
                                orderSplitDB?.let { orderItem._order_split_id = it._id }
                            }

                            // A failed insert yields 0 and the loop continues with the next item.
                            val orderItemDBID = if (localOrderItem == null) {
                                try {
                                    val newId =
                                        appDatabase.orderItemDao().insert(orderItem).toInt()
                                    orderItem._id = newId
                                    newId
                                } catch (e: Exception) {
                                    0
                                }
                            } else {
                                orderItem._id = localOrderItem._id
                                appDatabase.orderItemDao().update(orderItem)
                                localOrderItem._id
                            }

                            val listOfAddonIds = ArrayList<String>()
                            var addonTotalPrice = 0f
                            orderItem.order_item_addons?.forEach { addon ->
                                listOfAddonIds.add(toNonNullString(addon.id))
                                addon._order_item_id = orderItemDBID

                                addon.total = addon.price * addon.quantity
                                addonTotalPrice += addon.total

                                val addonDB =
                                    appDatabase.orderItemAddonDao().view(addon.id)
                                if (addonDB == null) {
                                    addon._id =
                                        appDatabase.orderItemAddonDao().insert(addon).toInt()
                                } else {
                                    addon._id = addonDB._id
                                    appDatabase.orderItemAddonDao().update(addon)
                                }
                            }
                            appDatabase.orderItemAddonDao()
                                .deleteOtherIdsButNotThis(orderItemDBID, listOfAddonIds)

                            var ingredientTotalPrice = 0f

                            orderItem.order_item_ingredients?.let { ingredients ->
                                appDatabase.orderItemIngredientDao().deleteAll(orderItemDBID)
                                // Ingredient rows of this item are cleared before the server list
                                // is written, as in the first loop.
                                ingredients.forEach { ingredient ->
                                    ingredient._order_item_id = orderItemDBID
                                    ingredient.total = ingredient.price * ingredient.quantity
                                    ingredientTotalPrice += ingredient.total

                                    val ingredientDB =
                                        appDatabase.orderItemIngredientDao()
                                            .view(ingredient.id)
                                    if (ingredientDB == null) {
                                        ingredient._id =
                                            appDatabase.orderItemIngredientDao()
                                                .insert(ingredient).toInt()
                                    } else {
                                        ingredient._id = ingredientDB._id
                                        appDatabase.orderItemIngredientDao()
                                            .update(ingredient)
                                    }
                                }
                            }

                            // Here the server quantity alone scales both sums; for example,
                            // ingredients of 0.80 at quantity 3 give a totalPrice of 2.40.
                            val totalPrice =
                                ingredientTotalPrice * orderItem.quantity
                            val total = addonTotalPrice * orderItem.quantity

                            myApp.appDatabase.orderItemDao().updateOrderItemTotal(orderItemDBID, total, totalPrice)
                        }
                    }
                }

                Log.e("localOrdersWithOnlineID", "localOrdersWithOnlineID ${localOrdersWithOnlineID.size} newOnlineOrders ${newOnlineOrders.size} parameterOrders ${parameterOrders.size}")

                // Six status ids are passed to getLast5Orders with false; "5" is not among them.
                val orderStatusIds = ArrayList<String>()
                orderStatusIds.add("1")
                orderStatusIds.add("2")
                orderStatusIds.add("3")
                orderStatusIds.add("4")
                orderStatusIds.add("6")
                orderStatusIds.add("7")
                val fetchedOrderList = appDatabase.orderDao().getLast5Orders(orderStatusIds, false)
                // The list reference is replaced; the main-thread step below builds a new adapter
                // around it.
                orders = fetchedOrderList as ArrayList<Order>

                // The popular items are only written to the log.
                val popularItems = appDatabase.orderItemDao().popularItems()
                Log.e("popularItems", "popularItemspopularItems $popularItems")

                // DINE_IN is passed to both the "in" and the "out" query; the DAO methods decide
                // how each uses it.
                totalProduct = appDatabase.orderItemDao().totalProductSales()
                totalProductIn =
                    appDatabase.orderItemDao().totalProductSalesOrderIn(DINE_IN)
                totalProductOut =
                    appDatabase.orderItemDao().totalProductSalesOrderOut(DINE_IN)

                // The totals are reset only when the DAO returns a list, so a null result keeps
                // the previous figures.
                var totalPayments =
                    appDatabase.paymentMethodDao().totalPayments()
                if (totalPayments != null) {
                    totalSales = 0F
                    totalCash = 0F
                    totalCard = 0F
                    totalPayments.forEach {
                        // Names are matched without case, and "cash" is tested first, so a name
                        // containing both "cash" and "card" counts as cash. Names with "card",
                        // "manual" or "link" count as card, and other names and empty values are
                        // skipped. For example, Cash 12.5, Card 20 and Voucher 5 give cash 12.5,
                        // card 20 and sales 32.5. A value that toFloat cannot parse throws, and
                        // the catch ends the reload with the sums reached so far.
                        if (toNonNullString(it.name).contains("cash", true) && toNonNullString(it.value) != "") {
                            totalSales += toNonNullString(it.value).toFloat()
                            totalCash += toNonNullString(it.value).toFloat()
                        }  else if ((toNonNullString(it.name).contains("card", true) || toNonNullString(it.name).contains("manual", true) || toNonNullString(it.name).contains("link", true)) && toNonNullString(it.value) != "") {
                            totalCard += toNonNullString(it.value).toFloat()
                            totalSales += toNonNullString(it.value).toFloat()
                        }
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                myApp.releaseThread()
            }
            // Runs after the lock is released. It stops the spinner, allows the next push-driven
            // refresh, and replaces the adapter so the list shows the reloaded orders; the totals
            // reach the screen only when a filter row is tapped.
            withContext(Dispatchers.Main){
                viewDataBinding?.swipeRefreshLayout?.isRefreshing = false
                // The refresh is over, so the next order push may refresh again.
                myApp.shallWeRefreshOrders = true
                orderAdapter = OrderAdapter(requireActivity(), orders) {
                    clickedOrder = it
                    isOrderClicked = true
                    checkSocketConnection()
                }
                viewDataBinding?.rvOrders?.adapter = orderAdapter
            }
        }
    }

    /**
     * Uses the server only when the fragment is attached, a network is present and the sync mode
     * is "auto" in any case; otherwise it just reloads stored orders.
     */
    private fun fetchOrders() {
        try {
            if (activity != null && isNetworkConnected(myApp) && "auto".equals(myApp.myPreferences.orderSyncMode, true)) {
                fetchOnlineOrders()
            } else {
                getLatestOrdersFromDatabase()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the swipe layout and starts its spinner, then asks the server for orders changed since
     * the newest stored order. Every path ends in getLatestOrdersFromDatabase, either with the
     * server list or through orderErrorUI, and that reload stops the spinner.
     */
    private fun fetchOnlineOrders() {
        try {
            if (isNetworkConnected(requireContext())) {
                viewDataBinding!!.swipeRefreshLayout.isVisible = true

                viewDataBinding!!.swipeRefreshLayout.apply {
                    isRefreshing = true
                }

                LogUtils.e("ORDERS", "API CALL")

                val twoDaysAgo = Calendar.getInstance().apply {
                    add(Calendar.DATE, -2)
                }

                lifecycleScope.launch(Dispatchers.IO) {
                    // restaurant_website is the API base and the path is appended directly, so the
                    // value must end with "/". If the setting is missing or empty, no request is
                    // sent and the spinner stops on the stored orders.
                    val setting = appDatabase.siteSettingDao()?.view("restaurant_website")
                    if (setting != null && toNonNullString(setting.value) != "") {
                        val retrofitInstance = RetrofitClientInstance.getRetrofitInstance()
                        val apiInterface = retrofitInstance?.create(InterfaceAPI::class.java)
                        // The sync point is the newest stored order timestamp, so only orders
                        // changed after it are requested.
                        val lastSyncTime = myApp.appDatabase.orderDao().lastUpdatedOrderTimeStamp()
                        // The query carries businessId from preferences, that timestamp, and the
                        // device's default time-zone id; the values are concatenated into the
                        // query string as they are.
                        val call = apiInterface?.callUnSyncOrderApi(setting.value + "v1/orders/unsyncedOrders?businessId=" + myApp.myPreferences.businessId + "&lastSyncTime=" + lastSyncTime + "&timezone=" + TimeZone.getDefault().id)
                        // A successful response with a body is merged; any other status, a null
                        // body or a transport failure falls back to the stored orders.
                        call?.enqueue(object : Callback<ArrayList<Order>> {
                            override fun onResponse(call: Call<ArrayList<Order>>, response: Response<ArrayList<Order>>) {
                                val body = response.body()
                                if (response.isSuccessful && body != null) {
                                    getLatestOrdersFromDatabase(body)
                                } else {
                                    orderErrorUI()
                                }
                            }

                            override fun onFailure(call: Call<ArrayList<Order>>, t: Throwable) {
                                orderErrorUI()
                            }
                        })
                    } else {
                        orderErrorUI()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * May be called from the IO coroutine, so the spinner is stopped through runOnUiThread. The
     * stored orders are reloaded even when the fragment is detached.
     */
    fun orderErrorUI(){
        if (activity != null){
            requireActivity().runOnUiThread {
                viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
            }
        }
        getLatestOrdersFromDatabase()
    }

    /**
     * Builds query parameters for an orders request. from_date is yesterday and to_date is today,
     * both as yyyy-MM-dd. from_updated_at is the latest order's updated_at, converted from the
     * Zulu format to PHP_DATE_TIME_FORMAT (or the time in cl when there is none), moved back four
     * hours; for example, an updated_at at 14:30 gives 10:30.
     */
    private fun getOrdersParameters(latestOrder: Order?, cl: Calendar): HashMap<String, String> {
        val parameters = HashMap<String, String>()

        // The apply block moves this calendar to one day back; also then uses it for from_date.
        Calendar.getInstance().apply {
            add(Calendar.DATE, -1)
        }.also { calendar ->
            val currentDateTime = Calendar.getInstance()

            var fetchingFrom: String
            if (latestOrder?.updated_at != null) {
                fetchingFrom = CommonFunctions.formatUnknownDateTime(
                    latestOrder.updated_at,
                    PHP_DATE_TIME_FORMAT_ZULU,
                    PHP_DATE_TIME_FORMAT
                )
            }else{
                fetchingFrom = CommonFunctions.convertMsToDesiredFormat(cl.timeInMillis,PHP_DATE_TIME_FORMAT)
            }

            // The four-hour step back widens the window, so orders updated shortly before the
            // reference time are fetched again.
            val updatedAt = Calendar.getInstance().apply {
                time = CommonFunctions.convertToDate(fetchingFrom, PHP_DATE_TIME_FORMAT)
                this.add(Calendar.HOUR_OF_DAY, -4)
            }

            val fetchingAfter = CommonFunctions.formatMiliToDesireFormat(updatedAt.timeInMillis, PHP_DATE_TIME_FORMAT)

            LogUtils.e("Fetching after updated $fetchingAfter")

            parameters["archived"] = if (isArchived) "1" else "0"
            parameters["nopaginate"] = "1"
            parameters["from_date"] = CommonFunctions.formatMiliToDesireFormat(calendar.timeInMillis,"yyyy-MM-dd")
            parameters["from_updated_at"] = fetchingAfter
            parameters["to_date"] = CommonFunctions.formatMiliToDesireFormat(currentDateTime.timeInMillis,"yyyy-MM-dd")

            // An empty orderTypeId or "0" leaves out the order_type_id parameter.
            if (!Validators.isNullOrEmpty(orderTypeId) && !"0".equals(orderTypeId,true)) {
                parameters["order_type_id"] = orderTypeId
            }
        }

        return parameters
    }

    /**
     * Shows the socket error dialog once if MyApp asked for it, reconnects the default printer,
     * reloads orders at most once, and then registers the receivers.
     */
    override fun onResume() {
        super.onResume()
        // The flag is cleared before the broadcast, so the dialog is requested only once per
        // request.
        if (myApp.isDisplayDisconnectDialog) {
            myApp.isDisplayDisconnectDialog = false
            val serviceIntent = Intent(Constants.SOCKET_BROADCAST_TOPIC)
            serviceIntent.putExtra(Constants.SOCKET_TOPIC, Constants.IS_SOCKET_ERROR_DIALOG)
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(serviceIntent)
        }

        // A model name containing "88 h" gets an IP check on port 9100; a name containing "sunmi"
        // or "t2" binds the AIDL printer service if it is not bound yet. Any other model does
        // nothing here.
        defaultPrinter?.let {
            if (!Validators.isNullOrEmpty(it.printer_model_name) && toNonNullString(it.printer_model_name).lowercase().contains("88 h")) {
                lifecycleScope.launch (Dispatchers.IO) {
                    myApp.checkPrinterIP(defaultPrinter!!.ip,9100)
                }
            } else if (toNonNullString(it.printer_model_name) != "" && (toNonNullString(it.printer_model_name).lowercase().contains("sunmi") || toNonNullString(it.printer_model_name).lowercase().contains("t2"))) {
                lifecycleScope.launch (Dispatchers.IO) {
                    if (!AidlUtil.getInstance().isConnect) {
                        AidlUtil.getInstance().connectPrinterService(
                            requireActivity()
                        )
                    }
                }
            }
        }

        // The first matching branch wins, so at most one reload runs. The two flag branches apply
        // only in "manual" sync mode, and the first also needs a network. In "auto" mode, only
        // refreshOnResumeSocket, set in onPause, causes a reload on return.
        if (myApp.shallWeRefreshOrders && isAdded && activity != null
            && isNetworkConnected(myApp)
            && "manual".equals(
                myApp.myPreferences.orderSyncMode,
                true
            )
        ) {
            myApp.shallWeRefreshOrders = false
            getLatestOrdersFromDatabase()
        } else if (myApp.shallWeRefreshDashboard && isAdded && activity != null
            && "manual".equals(
                myApp.myPreferences.orderSyncMode,
                true
            )
        ) {
            myApp.shallWeRefreshDashboard = false
            getLatestOrdersFromDatabase()
        } else if (refreshOnResumeSocket) {
            refreshOnResumeSocket = false
            getLatestOrdersFromDatabase()
        }
        // Receivers live from here until onPause, so socket replies and push events are handled
        // only while the screen is resumed.
        registerBroadcast()
    }

    override fun onPause() {
        super.onPause()
        unregisterBroadcast()
    }

    /**
     * Handles EPOS_ORDER_UPDATE when the "result" extra is true. With a "refreshAll" extra of any
     * value it fetches at once. Otherwise it fetches only when shallWeRefreshOrders is set; when
     * that flag is clear, the event just sets it, so the next event refreshes.
     */
    private var orderUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (intent.getBooleanExtra("result", false)) {
                    if (intent.hasExtra("refreshAll")) {
                        fetchOrders()
                    } else {
                        if (myApp.shallWeRefreshOrders) {
                            if (viewDataBinding!!.swipeRefreshLayout.isRefreshing != true) {
                                viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
                            }
                            fetchOrders()
                        } else {
                           myApp.shallWeRefreshOrders = true
                        }
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Socket order updates reload from the database only, without a network call, and clear
     * refreshOnResumeSocket because the list is already current.
     */
    private var socketOrderUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (isAdded && activity != null) {
                refreshOnResumeSocket = false
                getLatestOrdersFromDatabase()
            }
        }
    }

    /**
     * Removes every receiver registered in registerBroadcast. refreshOnResumeSocket is set because
     * events sent while the receivers are removed are not seen, so the list is reloaded on the
     * next onResume.
     */
    private fun unregisterBroadcast() {
        if (activity != null) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(
                socketIsConnected
            )
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(
                orderUpdateReceiver
            )
            refreshOnResumeSocket = true
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(
                orderUpdateReceiver
            )
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(
                newOrderReceiver
            )
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(
                socketOrderUpdateReceiver
            )
        }
    }

    /**
     * Receives the socket service's reply to checkSocketConnection and dismisses its progress
     * dialog. A reply with MERGE_ORDER_DIALOG set is ignored. When connected, a tapped order goes
     * on to the table check and otherwise the new-order panel slides in; when not connected, the
     * service is asked to show its error dialog.
     */
    private val socketIsConnected: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            progressDialog?.dismiss()
            if (!intent.getBooleanExtra(Constants.MERGE_ORDER_DIALOG, false)) {
                if (intent.getBooleanExtra(Constants.IS_SOCKET_CONNECTED1, false)) {
                    if (isOrderClicked) {
                        isOrderClicked = false
                        checkMultipleOrderOnSameTable(clickedOrder!!, "", clickedOrder?.table)
                    } else {
                        animateLayout(viewDataBinding?.newOrderView, viewDataBinding?.cardView1)
                    }
                } else {
                    val serviceIntent = Intent(Constants.SOCKET_BROADCAST_TOPIC)
                    serviceIntent.putExtra(Constants.SOCKET_TOPIC, Constants.IS_SOCKET_ERROR_DIALOG)
                    LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(serviceIntent)
                }
            }

        }
    }

    /**
     * Four receivers, each on its own action: socket state, order updates, new-order pushes and
     * socket order updates.
     */
    private fun registerBroadcast() {
        if (activity != null) {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
                socketIsConnected,
                IntentFilter(Constants.SOCKET_CONNECTION_UPDATE)
            )

            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                orderUpdateReceiver,
                IntentFilter(EPOS_ORDER_UPDATE)
            )
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                newOrderReceiver,
                IntentFilter(EPOS_NEW_ORDER)
            )
           LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                socketOrderUpdateReceiver,
                IntentFilter(Constants.SOCKET_ORDER_UPDATE)
            )
        }
    }

    /**
     * Wires the card views: the tables card opens the table screen with true, the menu icon opens
     * MainActivity's drawer, cardView1 starts the new-order flow and the date row opens the
     * calendar popup.
     */
    private fun setOnClickListener() {
        viewDataBinding!!.cardViewTables.setSafeOnClickListener {
            findNavController().navigate(
                DashboardDirections.actionDashboardToTableFragment(
                    true
                )
            )
        }

        viewDataBinding!!.ivMenu.setSafeOnClickListener {
            if (activity != null){
                val mainActivity = requireActivity() as MainActivity
                mainActivity.openDrawer()
            }
        }

        // isOrderClicked is cleared so the socket reply slides in the new-order panel instead of
        // opening the last tapped order.
        viewDataBinding!!.cardView1.setSafeOnClickListener {
            isOrderClicked = false
            checkSocketConnection()
        }

        viewDataBinding!!.cardView2.setSafeOnClickListener {

        }

        viewDataBinding!!.cardView3.setSafeOnClickListener {

        }

        viewDataBinding!!.cardView4.setSafeOnClickListener {

        }

        viewDataBinding!!.llDateSelection.setSafeOnClickListener {
            showCalender(viewDataBinding!!.llDateSelection)
        }
    }

    /**
     * Slides targetedView in from the start edge over 600 ms inside parentView's transition;
     * beginDelayedTransition must come before the visibility change for that change to animate.
     * For the new-order panel, NewOrder starts 500 ms later, and onStop hides the panel again.
     */
    private fun animateLayout(targetedView: View?, parentView: CardView?) {
        targetedView?.disableForOneSecond()
        val slideTransition = Slide(Gravity.START)
        slideTransition.duration = 600
        slideTransition.addTarget(targetedView)

        // Start Transition
        TransitionManager.beginDelayedTransition(parentView, slideTransition)

        targetedView?.visibility = View.VISIBLE

        if (targetedView?.id == R.id.newOrderView) {
            targetedView?.postDelayed({ startActivity(Intent(requireActivity(), NewOrder::class.java)) }, 500)
        }
    }

    /**
     * Copies the table's id into the order when a table is given, then hands the order, the shown
     * progress dialog and the destination to orderSyncInDatabaseManager; nothing more runs here
     * when that manager is null.
     */
    private fun checkMultipleOrderOnSameTable(order: Order, destination:String, table: Table?) {
        progressDialog?.show()
        table?.let {
            order.table_id = it.id
        }

        myApp.orderSyncInDatabaseManager?.checkMultipleOrderForTable(order, requireActivity(), myApp, progressDialog!!, childFragmentManager, destination)
    }

    /**
     * Shows a focusable popup under the date row with a CalendarView; touching outside or picking
     * a date closes it.
     */
    private fun showCalender(llDateSelection: LinearLayout) {
        val inflater =
            requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Inflate a custom view
        val popupView = inflater.inflate(R.layout.custom_date_picker_dialog, null)

        val datePicker: CalendarView? =
            popupView.findViewById<CalendarView>(R.id.custom_date_picker)

        // create PopupWindow
        val popupWindow = PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT, true).apply {
            // set properties
            isOutsideTouchable = true
            isFocusable = true
        }
        // Set up the date selection listener
        datePicker?.setOnDateChangeListener { view, year, month, dayOfMonth ->

            // This lambda function will be called when the date is changed

            // Display the selected date
            Log.e("date", "$year/${month+1}/$dayOfMonth")
            // CalendarView months are zero-based, so month index 2 becomes 3 and the stored text
            // has no zero padding; it is then reformatted from "yyyy/MM/dd" to "MMM dd, yyyy" for
            // display.
            selectedDate = "$year/${month+1}/$dayOfMonth"
            viewDataBinding?.tvSelectedDate?.text = CommonFunctions.formatUnknownDateTime(
                selectedDate,
                "yyyy/MM/dd",
                "MMM dd, yyyy"
            )

            Log.e("Selected date is::", viewDataBinding?.tvSelectedDate?.text.toString())
            popupWindow.dismiss()
        }

        // Show the PopupWindow below the date selection view
        popupWindow.showAsDropDown(llDateSelection)
    }

    /**
     * Clears the saved user and both tokens before navigating to the login screen; any exception
     * on the way is printed.
     */
    private fun doUserLogout() {
        try {
            myApp.myPreferences.saveLoggedInUser(null)
            myApp.myPreferences.saveUserTokens(null, null)
            findNavController().navigate(DashboardDirections.actionDashboardToUserLogin())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both order-history views open the same screen. The sales rows show the matching total as
     * MyApp.currencySymbol followed by format2Digit, and the product rows show the matching count
     * with null as 0.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.txtSeeAll -> {
                findNavController().navigate(DashboardDirections.actionDashboardToOrderHistory())
            }

            R.id.tvOrderHistory -> {
                findNavController().navigate(DashboardDirections.actionDashboardToOrderHistory())
            }

            R.id.constAll -> {
                changeTextColor(view, viewDataBinding!!.cardView2)
                viewDataBinding!!.tvPound.text = MyApp.currencySymbol + format2Digit(totalSales)
            }

            R.id.constCard -> {
                changeTextColor(view, viewDataBinding!!.cardView2)
                viewDataBinding!!.tvPound.text = MyApp.currencySymbol + format2Digit(totalCard)
            }

            R.id.constCash -> {
                changeTextColor(view, viewDataBinding!!.cardView2)
                viewDataBinding!!.tvPound.text = MyApp.currencySymbol + format2Digit(totalCash)
            }

            R.id.constAllItems -> {
                changeTextColor(view, viewDataBinding!!.cardView4)
                viewDataBinding!!.tvTotal.text = (totalProduct ?: 0).toString()
            }

            R.id.constIn -> {
                changeTextColor(view, viewDataBinding!!.cardView4)
                Log.e("totalProductIn", "totalProductIntotalProductIn " + totalProductIn)
                viewDataBinding!!.tvTotal.text = (totalProductIn ?: 0).toString()
            }

            R.id.constOut -> {
                changeTextColor(view, viewDataBinding!!.cardView4)
                Log.e("totalProductIn", "totalProductOuttotalProductOut " + totalProductOut)
                viewDataBinding!!.tvTotal.text = (totalProductOut ?: 0).toString()
            }
        }
    }

    /**
     * Treats each card as a radio group. The card passed in decides which three rows are reset
     * (cardView2 for sales, cardView4 for products), then the tapped row is activated and its
     * underline shown. Cards are compared by reference, so only those two binding views reset
     * anything.
     */
    private fun changeTextColor(view: View?, cardView: View) {
        if (cardView == viewDataBinding!!.cardView2) {
            viewDataBinding!!.tvAll.isActivated = false
            viewDataBinding!!.tvCard.isActivated = false
            viewDataBinding!!.tvCash.isActivated = false
            viewDataBinding!!.viewAll.visibility = View.INVISIBLE
            viewDataBinding!!.viewCard.visibility = View.INVISIBLE
            viewDataBinding!!.viewCash.visibility = View.INVISIBLE
        }

        if (cardView == viewDataBinding!!.cardView4) {
            viewDataBinding!!.tvAllItems.isActivated = false
            viewDataBinding!!.tvIn.isActivated = false
            viewDataBinding!!.tvOut.isActivated = false
            viewDataBinding!!.viewAllItems.visibility = View.INVISIBLE
            viewDataBinding!!.viewIn.visibility = View.INVISIBLE
            viewDataBinding!!.viewOut.visibility = View.INVISIBLE
        }

        when (view?.id) {
            R.id.constAll -> {
                viewDataBinding!!.tvAll.isActivated = true
                viewDataBinding!!.viewAll.visibility = View.VISIBLE
            }

            R.id.constCard -> {
                viewDataBinding!!.tvCard.isActivated = true
                viewDataBinding!!.viewCard.visibility = View.VISIBLE
            }

            R.id.constCash -> {
                viewDataBinding!!.tvCash.isActivated = true
                viewDataBinding!!.viewCash.visibility = View.VISIBLE
            }

            R.id.constAllItems -> {
                viewDataBinding!!.tvAllItems.isActivated = true
                viewDataBinding!!.viewAllItems.visibility = View.VISIBLE
            }

            R.id.constIn -> {
                viewDataBinding!!.tvIn.isActivated = true
                viewDataBinding!!.viewIn.visibility = View.VISIBLE
            }

            R.id.constOut -> {
                viewDataBinding!!.tvOut.isActivated = true
                viewDataBinding!!.viewOut.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Hides the new-order panel and views 2 to 4 so that, on return, animateLayout slides the
     * panel in from hidden again.
     */
    override fun onStop() {
        super.onStop()
        viewDataBinding?.newOrderView?.visibility = View.GONE
        viewDataBinding?.view2?.visibility = View.GONE
        viewDataBinding?.view3?.visibility = View.GONE
        viewDataBinding?.view4?.visibility = View.GONE
    }

    /**
     * The Retrofit call is built on IO and enqueued with FetchPrintSettingsCallback, which gets
     * this fragment.
     */
    private fun fetchPrintSettings() {
        LogUtils.e("HOME", "Fetching print settings")
        lifecycleScope.launch(Dispatchers.IO) {
            val retrofitInstance = RetrofitClientInstance.getRetrofitInstance()
            val apiInterface = retrofitInstance?.create(InterfaceAPI::class.java)
            val call = apiInterface?.fetchPrintSetting()
            call?.enqueue(FetchPrintSettingsCallback(this@Dashboard))
        }
    }

    /**
     * Generic callback that only logs whether the print-settings response succeeded and prints a
     * failure's stack trace.
     */
    private fun <T> printSettingsCallback(): Callback<T> = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            LogUtils.e("HOME", "Print settings response " + response.isSuccessful)
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Handles EPOS_NEW_ORDER pushes whose "refresh" extra is true. When shallWeRefreshOrders is
     * false, the push is only logged and the flag stays false. A "tables" section is ignored. An
     * "order_delete" section with an order_id deletes that order locally; any other push fetches
     * one order by id when one is given, or all orders otherwise. Both paths clear the flag first,
     * and the reload they end in sets it again.
     */
    var newOrderReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (intent.getBooleanExtra("refresh", false)) {
                    LogUtils.e("shallWeRefreshOrders?${myApp.shallWeRefreshOrders}")
                    if (myApp.shallWeRefreshOrders) {
                        if (!intent.hasExtra("notification_section") || !intent.getStringExtra("notification_section")
                                .equals("tables", true)
                        ) {
                            // By De Morgan, the else branch runs only when the section is present,
                            // equals "order_delete" without case, and an order_id extra is
                            // present.
                            if (!intent.hasExtra("notification_section") ||
                                !intent.getStringExtra("notification_section")
                                    .equals("order_delete", true) ||
                                !intent.hasExtra("order_id")
                            ) {
                                isFromNotification = true
                                LogUtils.e("Already not refreshing")
                                myApp.shallWeRefreshOrders = false
                                if (viewDataBinding!!.swipeRefreshLayout.isRefreshing != true) {
                                    viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
                                }
                                if (intent.hasExtra("order_id") && !Validators.isNullOrEmpty(intent.getStringExtra("order_id"))) {
                                    fetchByOrderId(toNonNullString(intent.getStringExtra("order_id")))
                                } else {
                                    fetchOrders()
                                }
                            } else {
                                myApp.shallWeRefreshOrders = false
                                if (viewDataBinding!!.swipeRefreshLayout.isRefreshing != true) {
                                    viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
                                }
                                isFromNotification = true
                                // An empty order id skips the delete, so no reload follows on this
                                // path.
                                if (toNonNullString(intent.getStringExtra("order_id")) != "") {
                                    deleteOrderAsync(
                                        toNonNullString(
                                            intent.getStringExtra(
                                                "order_id"
                                            )
                                        )
                                    )
                                }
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
     * In "auto" mode with a network, fetches the single order; otherwise reloads stored orders.
     */
    private fun fetchByOrderId(orderId: String) {
        try {
            if (activity != null && isNetworkConnected(myApp) && "auto".equals(myApp.myPreferences.orderSyncMode, true)) {
                fetchOrdersById(orderId)
            } else {
                getLatestOrdersFromDatabase()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes the local rows whose server id matches orderId, removing children before the order:
     * payments, splits, then items through appDatabase.deleteOrderItems. The lock is released
     * before the reload because getLatestOrdersFromDatabase takes it again in its own coroutine.
     */
    private fun deleteOrderAsync(orderId: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            myApp.lockThread()

            try {
                val orderIds = ArrayList<String>()
                orderIds.add(orderId)

                val localOrderDB = appDatabase.orderDao().listWithOnlineIds(orderIds)
                localOrderDB?.forEach { localOrder ->
                    appDatabase.orderPaymentDao().deleteAll(localOrder._id)
                    appDatabase.orderSplitDao().deleteAll(localOrder._id)
                    appDatabase.deleteOrderItems(localOrder._id)
                    appDatabase.orderDao().delete(localOrder)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                myApp.releaseThread()
            }

            withContext(Dispatchers.Main) {
                getLatestOrdersFromDatabase()
            }
        }
    }

    /**
     * Period labels for the date spinner, in display order.
     */
    val items: List<String> = listOf("Week","Month", "Year")
    /**
     * Order type filter for getOrdersParameters; empty or "0" means all types.
     */
    var orderTypeId: String = ""

    /**
     * The transparent window background lets the layout's own shape show; the close icon dismisses
     * the dialog, and it is also cancelable by back or outside touch.
     */
    private fun showFilterDialog()
    {
        val dialog = Dialog(requireContext())
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(R.layout.filter_dialog)
        dialog.setCancelable(true)
        dialog.findViewById<ImageView>(R.id.imgClose).setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })

        dialog.show()
    }

    /**
     * Called from checkSiteSettingData's IO coroutine. It reads the "res_id" site setting and,
     * when offline, shows a toast on Main and stops. An empty id stops here without a message.
     * Otherwise the String overload runs, and then the title is set again from the logged-in
     * admin's selected business.
     */
    private fun fetchRestaurantDetails() {
        val restaurantId = toNonNullString(myApp.findSetting("res_id")?.value)
        Log.e("FetchRestaurantDetails", "FetchRestaurantDetailsFetchRestaurantDetails $restaurantId")

        if (!isNetworkConnected(myApp)) {
            lifecycleScope.launch(Dispatchers.Main) {
                showCustomToast(getString(R.string.no_internet_connection), requireContext())
            }
            return
        }

        if (Validators.isNullOrEmpty(restaurantId)) return
        fetchRestaurantDetails(restaurantId)

        lifecycleScope.launch(Dispatchers.IO) {
            val business = myApp.myPreferences.loggedInAdmin?.selected_business
            withContext(Dispatchers.Main) {
                viewDataBinding?.tvRestaurantName?.text = business?.name
            }
        }
    }
}
