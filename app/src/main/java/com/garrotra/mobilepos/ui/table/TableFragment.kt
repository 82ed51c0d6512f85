/*
 * Shows the floors and tables stored in the local app database and, when opened for a new order,
 * turns a tap on a vacant table into a locally saved dine-in order. Database reads and writes run
 * on the IO dispatcher, and the results are handed to the two adapters on the main thread. In
 * new-order mode a tapped vacant table opens a dialog that collects the customer and the guest
 * count, then createOrderOffline locks the table and stores the order. Otherwise a tap can only
 * unlock a table. While the fragment is resumed, a local broadcast for the "tables" section
 * reloads the lists, gated by the shared myApp.shallWeRefreshOrders flag.
 */
package com.garrotra.mobilepos.ui.table

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.adapter.CustomerAutoSuggestAdapter
import com.garrotra.mobilepos.adapter.FloorListAdapter
import com.garrotra.mobilepos.adapter.TableListAdapter
import com.garrotra.mobilepos.data.model.Customer
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.Table
import com.garrotra.mobilepos.data.model.TableStatus
import com.garrotra.mobilepos.databinding.FragmentTableBinding
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.BaseFragment
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.DINE_IN
import com.garrotra.mobilepos.utils.EPOS_NEW_ORDER
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.disableForOneSecond
import com.garrotra.mobilepos.utils.showCustomToast
import com.garrotra.mobilepos.utils.toNonNullString
import com.garrotra.mobilepos.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TableFragment : BaseFragment<FragmentTableBinding>() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_table
    }

    lateinit var tableListAdapter: TableListAdapter
    lateinit var floorListAdapter: FloorListAdapter
    /**
     * Set by the dialog's suggestion pick and replaced on save, then read by createOrderOffline;
     * it keeps its value between dialogs.
     */
    var selectedCustomer: Customer? = null
    var isFromNewOrder: Boolean = false
    private val args by navArgs<TableFragmentArgs>()
    val myApp = MyApp.ourInstance
    /**
     * Resolved once when the fragment is constructed; tables whose status id equals this id count
     * as vacant and open the order dialog.
     */
    var vacantStatus: TableStatus? = myApp.findStatus("Vacant")
    /**
     * Customer cache for the name autocomplete; it is filled only in new-order mode, and the same
     * list instance is passed to the suggestion adapter.
     */
    private val customers = ArrayList<Customer>()
    override fun setupUI() {
        // New-order mode changes the title, shows the floor strip and lays tables out in a
        // three-column grid.
        if (args.isFromNewOrder) {
            viewDataBinding!!.tvCartTitle.text = getString(R.string.tables)
            viewDataBinding!!.rvFloorList.visibility = View.VISIBLE
            viewDataBinding!!.rvTableList.layoutManager =
                GridLayoutManager(requireContext(), 3)
        }
        viewDataBinding!!.ivCloseCheckout.setOnClickListener {
            findNavController().popBackStack()
        }
        // The adapters must be created before the first fetch, because that fetch's main-thread
        // step calls updateList on these lateinit fields.
        initAdapter()
        fetchTableListFromDatabase()
    }

    private fun initAdapter() {
        floorListAdapter = FloorListAdapter(
            arrayListOf()
        ) {
            // Tapping a floor reloads the table grid for that floor.
            fetchFloorById(it.id)
        }

        tableListAdapter = TableListAdapter(
            arrayListOf(),
            args.isFromNewOrder,
            onTableSelected = {
                Log.e("it.locked)", "lockedisis " + it.locked + " tablestatus " + it.table_status_id + " isFromNewOrder " + args.isFromNewOrder)
                if (args.isFromNewOrder) {
                    if (it.locked) {
                        requireContext().showCustomToast("Table ${it.number} is locked")
                    } else {
                        // Only vacant tables open the dialog; an unlocked table in any other
                        // status does nothing.
                        if (it.table_status_id == vacantStatus?.id) {

                            openAddDineInOrderDialog() { noOfDiner ->
                                createOrderOffline(
                                    it,
                                    noOfDiner
                                )
                            }
                        }
                    }
                } else if (!args.isFromNewOrder) {
                    Log.e("it.locked)", "lockedisis " + it.locked + " tablestatus " + it.table_status_id)
                    // Outside new-order mode, a tap unlocks a locked table unless its status id is
                    // "1". The adapter's item is changed in place and the change is written on the
                    // IO dispatcher.
                    if (it.locked && (it.table_status_id.toNonNullString() != "1")) {
                        it.locked = false
                        lifecycleScope.launch(Dispatchers.IO) {
                            myApp.appDatabase.tableDao().update(it)
                        }
                    }
                }
            })

        viewDataBinding!!.rvFloorList.adapter = floorListAdapter
        viewDataBinding!!.rvTableList.adapter = tableListAdapter
    }

    /**
     * Reads every table first and narrows to the floor only in new-order mode with a non-empty id;
     * for example, floorId "" keeps the full table list.
     */
    private fun fetchFloorById(floorId: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            var tables = myApp.appDatabase.tableDao().list()
            if (args.isFromNewOrder && (floorId.toNonNullString() != "")) {
                tables = myApp.appDatabase.tableDao().list(floorId)
            }
            withContext(Dispatchers.Main) {
                tableListAdapter.updateList(tables)
            }
        }
    }

    /**
     * Shows progress, loads floors and tables off the main thread, then dismisses progress and
     * fills both adapters. In new-order mode the grid starts on the first floor, or on all tables
     * when there are no floors.
     */
    private fun fetchTableListFromDatabase() {
        progressDialog?.show()
        lifecycleScope.launch(Dispatchers.IO) {
            val floors = myApp.appDatabase.floorDao().list()
            var tables = myApp.appDatabase.tableDao().list()
            if (args.isFromNewOrder) {
                if (!floors.isNullOrEmpty()) {
                    tables =
                        myApp.appDatabase.tableDao().list(floors[0].id.toNonNullString())
                }
            }

            if (args.isFromNewOrder) {
                // A null customer list leaves the existing cache as it is.
                myApp.appDatabase.customerDao().list()?.let {
                    customers.clear()
                    customers.addAll(it)
                }
            }
            withContext(Dispatchers.Main) {
                progressDialog?.dismiss()
                floorListAdapter.updateList(floors)
                tableListAdapter.updateList(tables)
            }
        }
    }

    private fun tableListApiCall() {
        val retrofitInstance = RetrofitClientInstance.getRetrofitInstance()
        val api = retrofitInstance?.create(InterfaceAPI::class.java)
        val call = api?.tableList()
        call?.enqueue(object : Callback<ArrayList<Table>> {
            override fun onResponse(
                call: Call<ArrayList<Table>>,
                response: Response<ArrayList<Table>>
            ) {
            }

            override fun onFailure(call: Call<ArrayList<Table>>, t: Throwable) {
                t.printStackTrace()
            }
        })
    }

    private fun openAddDineInOrderDialog(
        onCreateCallBack: (String) -> Unit
    ) {
        val dialog = Dialog(requireContext(), R.style.RightToLeftDialogStyle)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(R.layout.dialog_dinein_order)
        val ivCloseCustomer = dialog.findViewById<ImageView>(R.id.ivCloseCustomer)
        val etFirstName = dialog.findViewById<MaterialAutoCompleteTextView>(R.id.etFirstName)
        val constNoOfGuest = dialog.findViewById<ConstraintLayout>(R.id.constNoOfGuest)
        val etPhone = dialog.findViewById<EditText>(R.id.etPhone)
        val etPostcode = dialog.findViewById<EditText>(R.id.etPostcode)
        val etModifyQty = dialog.findViewById<EditText>(R.id.etModifyQty)
        val ivCartMinus = dialog.findViewById<ImageView>(R.id.ivCartMinus)
        val ivCartPlus = dialog.findViewById<ImageView>(R.id.ivCartPlus)
        val btnSave = dialog.findViewById<Button>(R.id.btnSave)

        val progressCustomer = dialog.findViewById<ProgressBar>(R.id.progressCustomer)

        // Starts at one guest. The text watcher below keeps this count equal to whatever is typed,
        // so the buttons and manual edits share one value.
        var guestCount = 1
        etModifyQty.setText(guestCount.toString())
        etModifyQty.setSelection(etModifyQty.length())

        etFirstName.setAdapter(CustomerAutoSuggestAdapter(requireActivity(), customers))

        // Keep the guest count in sync with manual edits
        etModifyQty.doAfterTextChanged {
            // Empty or non-numeric text becomes 0; for example, "abc" gives 0, and the save button
            // then rejects it.
            guestCount = it.toString().toIntOrNull() ?: 0
        }

        ivCartMinus.setOnClickListener {
            // The buttons never go below 1, but typing can still set 0.
            if (guestCount > 1) {
                guestCount -= 1
                // setText fires the text watcher, which re-parses the same value; the cursor is
                // then moved to the end.
                etModifyQty.setText(guestCount.toString())
                etModifyQty.setSelection(etModifyQty.length())
            }
        }

        ivCartPlus.setOnClickListener {
            guestCount += 1
            etModifyQty.setText(guestCount.toString())
            etModifyQty.setSelection(etModifyQty.length())
        }



        etFirstName.setOnItemClickListener { adapterView, view, i, l ->

            val selectedIndex = customers.indexOf(adapterView.getItemAtPosition(i))
            if (selectedIndex != -1) {
                selectedCustomer = customers[selectedIndex]
                etPhone.setText(selectedCustomer?.mobile.toNonNullString())
            }
        }

        btnSave.setOnClickListener { it ->
            if (guestCount <= 0) {
                etModifyQty.setError("No of guest must be greater than 0")
                etModifyQty.requestFocus()
                return@setOnClickListener
            }
            disableForOneSecond(it)
            // Save always builds a new Customer from the typed name and phone with a fixed
            // country, so a picked customer's other fields do not reach the order.
            selectedCustomer = Customer()
            selectedCustomer?.name = etFirstName.text.toString()
            selectedCustomer?.mobile = etPhone.text.toString()
            selectedCustomer?.country = "United Kingdom"
            dialog.dismiss()
            // The guest count is passed on as a string, which createOrderOffline stores as
            // no_guest.
            onCreateCallBack(guestCount.toString())
        }

        ivCloseCustomer.setOnClickListener {
            disableForOneSecond(it)
            dialog.dismiss()
        }
        dialog.setCancelable(true)
        dialog.show()
    }

    private fun createOrderOffline(
        table: Table? = null,
        noOfDiner: String = "1",
    ) {
        // The try covers only the synchronous order building; a failure inside the coroutine
        // launched below is not caught here.
        try {
            val order = Order()
            if (table != null) {
                // The table is locked and moved to the "Taking Order" status in memory, and it is
                // written back to the database after the order is inserted.
                table.locked = true
                val status = myApp.findStatus("Taking Order")
                table.table_status_id = status?.id.toNonNullString()
                table.status = status?.status.toNonNullString()
                order.table = table
                order.no_guest = noOfDiner
                order.table_id = table.id
                order.table_number = table.number
            }

            // Falls back to an empty Customer when none was chosen, then normalises name, mobile
            // and house number through toNonNullString.
            val customer =
                if (selectedCustomer != null) selectedCustomer else Customer()
            customer?.name = customer?.name.toNonNullString()
            customer?.mobile = customer?.mobile.toNonNullString()
            customer?.house_no = customer?.house_no.toNonNullString()
            // print_id is 1 when the remote device setting is enabled, otherwise 0.
            if (myApp.myPreferences.remoteDeviceEnableStatus) {
                order.print_id = 1
            } else {
                order.print_id = 0
            }

            order.customer_id = customer?.id
            order.customer = customer
            order.updater_id = myApp.myPreferences.loggedInUser?.id
            order.order_status_id = "1"
            order.order_status = "Taking Order"
            order.order_type = "Dine In"
            order.order_type_id = DINE_IN
            order.order_items = arrayListOf()
            order.device_id = myApp.myPreferences.registeredDevice?.id
            // The id joins epoch seconds, business id and device id as text; for example, 1000
            // seconds, business "7" and device "12" give "1000712".
            order.unique_id = (System.currentTimeMillis() / 1000).toString() + myApp.myPreferences.businessId + order.device_id
            // Each of the three timestamps reads the clock separately, so they can differ
            // slightly.
            order.created_at = CommonFunctions.convertMsToDesiredFormat(
                System.currentTimeMillis(),
                PHP_DATE_TIME_FORMAT_ZULU
            )
            order.updated_at = CommonFunctions.convertMsToDesiredFormat(
                System.currentTimeMillis(),
                PHP_DATE_TIME_FORMAT_ZULU
            )
            order.delivery_date = CommonFunctions.convertMsToDesiredFormat(
                System.currentTimeMillis(),
                PHP_DATE_TIME_FORMAT_ZULU
            )
            // The order of these steps matters: the customer row is inserted first so that its
            // returned row id can fill order._customer_id before the order is saved, and the table
            // update comes last. The work is tied to the fragment's lifecycleScope.
            lifecycleScope.launch(Dispatchers.IO) {
                customer?.let { order._customer_id = myApp.appDatabase.customerDao().insert(it).toInt() }
                myApp.appDatabase.orderDao().insert(order)
                table?.let { myApp.appDatabase.tableDao().update(it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The receiver is registered only while the fragment is resumed and is removed in onPause, so
     * broadcasts sent while it is paused are missed.
     */
    override fun onResume() {
        super.onResume()
        registerBroadcast()
    }

    override fun onPause() {
        super.onPause()
        unregisterBroadcast()
    }

    private fun unregisterBroadcast() {
        if (activity != null) {
            LocalBroadcastManager.getInstance(requireActivity())
                .unregisterReceiver(newOrderReceiver);
        }
    }

    private fun registerBroadcast() {
        if (activity != null) {
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                newOrderReceiver,
                IntentFilter(EPOS_NEW_ORDER)
            );
        }
    }

    /**
     * Listens for EPOS_NEW_ORDER local broadcasts and reloads floors and tables when a completed
     * refresh for the tables section arrives.
     */
    private var newOrderReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                LogUtils.e("getBooleanExtra?${myApp.shallWeRefreshOrders} is ${intent.getBooleanExtra("is_update_completed", true)} refersg ${intent.getBooleanExtra("refresh", true)}")
                // "refresh" must be sent as true (its default here is false), while a missing
                // "is_update_completed" counts as true.
                if (intent.getBooleanExtra("refresh", false) && intent.getBooleanExtra(
                        "is_update_completed",
                        true
                    )
                ) {
                    LogUtils.e("shallWeRefreshOrders?${myApp.shallWeRefreshOrders}")
                    // Only a "tables" section, compared without case, reloads and clears the
                    // shared flag. When the flag is already false, it is simply set false again.
                    if (myApp.shallWeRefreshOrders) {
                        if (intent.hasExtra("notification_section") &&
                            intent.getStringExtra("notification_section").equals("tables", true)) {
                            myApp.shallWeRefreshOrders = false
                            fetchTableListFromDatabase()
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
}
