/*
 * Shows a restaurant's unarchived online orders in one RecyclerView, grouped under status headers
 * with counts. setupUI builds the adapter and then calls fetchOrders, and pull-to-refresh calls
 * fetchOrders again. fetchOrders posts the restaurant id to one of two endpoints. A response with
 * a body is stored in ordersResponse, and setupAdapter rebuilds the shared ordersList that the
 * adapter reads. initAdapter must run before any fetch, because the callbacks use the lateinit
 * ordersAdapter.
 */
package com.garrotra.mobilepos.ui.online_order

import android.annotation.SuppressLint
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.databinding.FragmentOnlineOrderBinding
import com.garrotra.mobilepos.model.OrderStatusIndicatorHeader
import com.garrotra.mobilepos.model.RestaurantOrder
import com.garrotra.mobilepos.model.RestaurantOrderResponse
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.BaseFragment
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.ToastUtils
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.toNonNullString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OnlineOrder : BaseFragment<FragmentOnlineOrderBinding>() {


    override fun getLayoutId(): Int = R.layout.fragment_online_order

    /**
     * The order matters: fetchOrders ends in ordersAdapter.notifyDataSetChanged, which would fail
     * on an uninitialised lateinit adapter.
     */
    override fun setupUI() {
        initAdapter()
        fetchOrders()
    }

    /**
     * Holds the latest response that had a body; setupAdapter reads it and rebuilds the list from
     * it.
     */
    var ordersResponse: RestaurantOrderResponse?=null
    /**
     * Mixes OrderStatusIndicatorHeader rows and RestaurantOrder rows. The same instance is handed
     * to the adapter, so setupAdapter changes what is shown by clearing and refilling it in place.
     */
    private val ordersList = ArrayList<Any>()
    /**
     * Set to true just before the request is launched. onFailure always clears it, but onResponse
     * clears it only while the view is attached.
     */
    var isRequestOnGoing = false
    lateinit var ordersAdapter: OrdersAdapter

    @SuppressLint("NotifyDataSetChanged")
    fun initAdapter() {
        // Passes one listener each for status chips, viewing, printing and marking an order ready
        // to collect.
        ordersAdapter = OrdersAdapter(ordersList,StatusChipClickListener(),ViewOrderClickListener(),PrintOrderClickListener(),ReadyToCollectClickListener())

        viewDataBinding?.rvOrders?.adapter = ordersAdapter
        viewDataBinding!!.swipeRefreshLayout.setOnRefreshListener {
            fetchOrders()
        }
    }

    internal fun fetchOrders() {
        try {
            val ourInstance = MyApp.ourInstance
            val binding = viewDataBinding!!
            // When a pull-to-refresh started this call, its own spinner is already showing, so the
            // full loading layout stays hidden.
            if (binding.swipeRefreshLayout.isRefreshing) {
                binding.llLoading.visibility = View.GONE
            } else {
                binding.llLoading.visibility = View.VISIBLE
            }

            var urlToCall = RetrofitClientInstance.garrotraBaseUrl() + "tiffintom/orders/home/"
            // The socket server URL is used only when it is non-empty and isOnlineOrderBySocket
            // is on; otherwise the default base URL is kept.
            if (!Validators.isNullOrEmpty(ourInstance.myPreferences.socketUrl) && ourInstance.isOnlineOrderBySocket) {
                // This replaces the whole URL, base and path together, rather than appending to
                // the default.
                urlToCall = ourInstance.myPreferences.socketUrl + "v1/orders/home"
            }

            Log.e("urlurlurlurl","urlurlurl "+urlToCall)

            // Both values are sent as the request's parameters. Only unarchived orders are asked
            // for.
            val params = HashMap<String, String>()
            params["restaurant_id"] = ourInstance.myPreferences.loggedInRestaurant?.id.toNonNullString()
            params["archive_status"] = "unarchived"

            isRequestOnGoing = true
            // enqueue returns at once and the callback runs later. If retrofitInstance is null,
            // the safe-call chain skips the request, so no callback fires and the loading state
            // and isRequestOnGoing stay as set.
            lifecycleScope.launch(Dispatchers.IO) {

                RetrofitClientInstance.retrofitInstance?.create(InterfaceAPI::class.java)
                ?.fetchOnlineOrder(urlToCall, params)?.enqueue(object : Callback<RestaurantOrderResponse?> {
                            override fun onResponse(call: Call<RestaurantOrderResponse?>,response: Response<RestaurantOrderResponse?>) {

                                // A response without a body goes through onFailure with the HTTP
                                // status message, so both cases end the loading state the same
                                // way.
                                if (response.body() != null) {

                                    try {
                                        // The fragment may be detached by the time the response
                                        // arrives, and then binding and requireContext must not be
                                        // touched.
                                        if (view != null && isAdded) {
                                            isRequestOnGoing = false
                                            binding.llLoading.visibility = View.GONE
                                            binding.llRootData.visibility = View.VISIBLE
                                            binding.swipeRefreshLayout.isRefreshing = false

                                            ordersResponse = response.body()
                                            setupAdapter()
                                            // setupAdapter has already replaced the list's
                                            // contents, so a full rebind is needed.
                                            ordersAdapter.notifyDataSetChanged()

                                        }

                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                } else onFailure(call, Throwable(response.message()))

                            }

                            override fun onFailure(call: Call<RestaurantOrderResponse?>, t: Throwable) {
                                Log.e("Throwable", "ThrowableThrowable " + t.message)
                                isRequestOnGoing = false
                                if (view != null && isAdded) {
                                    binding.llLoading.visibility = View.GONE
                                    binding.swipeRefreshLayout.isRefreshing = false
                                    ToastUtils.makeToast(requireContext(), t.message)
                                }
                            }

                        })
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    @SuppressLint("NotifyDataSetChanged")
    internal fun setupAdapter() {

        try {
            if (ordersResponse != null) {

                // The list is rebuilt from scratch on every fetch, so sections never pile up
                // across refreshes.
                ordersList.clear()

                // Takeaway and dine-in lists are merged for each status, and a null list counts as
                // zero. For example, 2 pending plus a null dine-in list gives a count of 2.
                var pendingOrdersCount=0
                ordersResponse?.pending_orders?.let {
                    pendingOrdersCount=it.size
                }
                ordersResponse?.pending_dinein_orders?.let {
                    pendingOrdersCount+=it.size
                }


                if (pendingOrdersCount>0){
                    val pendingOrders=ArrayList<RestaurantOrder>()

                    ordersResponse?.pending_orders?.let { pendingOrders.addAll(it) }
                    ordersResponse?.pending_dinein_orders?.let { pendingOrders.addAll(it) }

                    val newListOfThisDay=ArrayList<RestaurantOrder>()
                    val preOrderList=ArrayList<RestaurantOrder>()
                    // Orders with an empty order_type always go to the "New order" group. Others
                    // go to "New order" when isPreOrderWithoutStatus returns true for their
                    // delivery_date, and to "Pre order" when it returns false.
                    for (order in pendingOrders) {
                        if (Validators.isNullOrEmpty(order.order_type)) {
                            newListOfThisDay.add(order)

                        } else {

                            val deliveryDate = order.delivery_date
                            val isPreOrder =
                                CommonFunctions.isPreOrderWithoutStatus(deliveryDate)
                            if (isPreOrder) {
                                newListOfThisDay.add(order)
                            } else {
                                preOrderList.add(order)
                            }
                        }
                    }

                    // Sections are added in a fixed order: pre order, new, in progress, completed.
                    // With 2 pre-orders and 3 new orders, the list starts with a "Pre order (2)"
                    // header, its 2 orders, then a "New order (3)" header and its 3 orders.
                    if (preOrderList.size>0){
                        ordersList.add(OrderStatusIndicatorHeader("Pre order (${preOrderList.size})"))
                        ordersList.addAll(sortOrdersByNew(preOrderList))
                    }
                    if (newListOfThisDay.size>0){
                        ordersList.add(OrderStatusIndicatorHeader("New order (${newListOfThisDay.size})"))
                        ordersList.addAll(sortOrdersByNew(newListOfThisDay))
                    }
                }

                var acceptedOrdersCount=0
                ordersResponse?.accepted_orders?.let {
                    acceptedOrdersCount=it.size
                }
                ordersResponse?.accepted_dinein_orders?.let {
                    acceptedOrdersCount+=it.size
                }
                if (acceptedOrdersCount>0){
                    val acceptedOrders=ArrayList<RestaurantOrder>()

                    ordersResponse?.accepted_orders?.let { acceptedOrders.addAll(it) }
                    ordersResponse?.accepted_dinein_orders?.let { acceptedOrders.addAll(it) }

                    // The header count is the combined takeaway and dine-in total, which matches
                    // the number of rows that follow.
                    ordersList.add(OrderStatusIndicatorHeader("Order in progress ($acceptedOrdersCount)"))
                    ordersList.addAll(sortOrdersByNew(acceptedOrders))
                }

                var completedOrdersCount=0
                ordersResponse?.completed_orders?.let {
                    completedOrdersCount=it.size
                }
                ordersResponse?.completed_dinein_orders?.let {
                    completedOrdersCount+=it.size
                }
                if ((completedOrdersCount)>0){

                    val completedOrders=ArrayList<RestaurantOrder>()
                    // The header goes in before the rows, just as in the other sections. Only the
                    // list being filled after the header differs.
                    ordersList.add(OrderStatusIndicatorHeader("Completed order ($completedOrdersCount)"))
                    ordersResponse?.completed_orders?.let { completedOrders.addAll(it) }
                    ordersResponse?.completed_dinein_orders?.let { completedOrders.addAll(it) }
                    ordersList.addAll(sortOrdersByNew(completedOrders))

                }

                // This toggle runs only when ordersResponse is non-null. A failed first fetch
                // leaves both layouts unchanged.
                if (ordersList.isEmpty()){
                    viewDataBinding!!.llNoDataLayout.visibility= View.VISIBLE
                    viewDataBinding!!.llRootData.visibility= View.GONE
                }else{
                    viewDataBinding!!.llRootData.visibility= View.VISIBLE
                    viewDataBinding!!.llNoDataLayout.visibility= View.GONE
                }

            }
        } catch (ex: Exception) {
            ex.printStackTrace()

        }
    }

    /**
     * Sorts the given list in place by a time parsed from each order and returns that same
     * instance. The result is in ascending order of the parsed values.
     */
    private fun sortOrdersByNew(orders: ArrayList<RestaurantOrder>): ArrayList<RestaurantOrder> {

        orders.sortWith { s1, s2 ->

            var createTimeFirst=if (!Validators.isNullOrEmpty(s1.order_type)){
                // For orders with an order_type, the date part of delivery_date (text before "T")
                // is joined with delivery_time as reformatted by convertTimeFormat. The result is
                // parsed with a 12-hour pattern that has an AM/PM marker. A null delivery_date
                // throws here, and the try in setupAdapter catches the exception.
                val time=s1.delivery_date!!.split("T")[0]+" "+ CommonFunctions.convertTimeFormat(s1.delivery_time)
                val format = "yyyy-MM-dd hh:mm a"
                CommonFunctions.convertStringDateToDate(
                    time,
                    format
                )
            }else{
                // Orders without an order_type are keyed on created instead. It is reformatted
                // from PHP_DATE_TIME_FORMAT_ZULU into the day-first pattern and parsed back with
                // that same pattern.
                val time=CommonFunctions.formatUnknownDateTime(s1.created, PHP_DATE_TIME_FORMAT_ZULU,"dd-MM-yyyy hh:mm a")
                val format = "dd-MM-yyyy hh:mm a"
                CommonFunctions.convertStringDateToDate(
                    time,
                    format
                )
            }

            // The second order is keyed by the same two rules, so orders of both kinds are
            // compared on one time scale.
            var createTimeSecond=if (!Validators.isNullOrEmpty(s2.order_type)){
                val time=s2.delivery_date!!.split("T")[0]+" "+ CommonFunctions.convertTimeFormat(s2.delivery_time)
                val format = "yyyy-MM-dd hh:mm a"
                CommonFunctions.convertStringDateToDate(
                    time,
                    format
                )
            }else{
                val time=CommonFunctions.formatUnknownDateTime(s2.created, PHP_DATE_TIME_FORMAT_ZULU,"dd-MM-yyyy hh:mm a")
                val format = "dd-MM-yyyy hh:mm a"
                CommonFunctions.convertStringDateToDate(
                    time,
                    format
                )
            }

            (createTimeFirst)!!.compareTo(createTimeSecond)
        }
        // Callers add this return value to ordersList, but it is the same list that was passed in.
        return orders

    }

}
