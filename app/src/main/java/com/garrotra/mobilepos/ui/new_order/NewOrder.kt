/*
 * Keeps one Order and its splits in memory and treats Room as the record. Every change is written
 * on the IO dispatcher; then upload starts the server sync, and loadOrder reads everything back
 * and redraws through showOrder on the main thread. Each load replaces order as a whole, so
 * background blocks capture it in a local first. splits is the same list that SplitGroupAdapter
 * shows and is only changed in place, and selectedSplit is matched by identity. OrderPaymentManage
 * is created on the first payment and reports back through paymentListener, which reloads with
 * afterPayment set.
 */
package com.garrotra.mobilepos.ui.new_order

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.garrotra.mobilepos.adapter.OrderHistoryItemsAdapter
import com.garrotra.mobilepos.adapter.OrderPaymentsAdapter
import com.garrotra.mobilepos.data.model.CardReaderPrintModel
import com.garrotra.mobilepos.data.model.ExclusionModel
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.OrderItem
import com.garrotra.mobilepos.data.model.OrderSplit
import com.garrotra.mobilepos.data.model.PaymentMethod
import com.garrotra.mobilepos.data.model.Product
import com.garrotra.mobilepos.databinding.ActivityNewOrderBinding
import com.garrotra.mobilepos.interface_package.DialogDismissListenerChargers
import com.garrotra.mobilepos.model.PrintSetting
import com.garrotra.mobilepos.model.PrintStructure
import com.garrotra.mobilepos.model.PrintStyle
import com.garrotra.mobilepos.model.Printer
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.printer.CS20PrintHelper
import com.garrotra.mobilepos.printer.SunmiPrinter
import com.garrotra.mobilepos.printer.ZoneRichPrinter
import com.garrotra.mobilepos.service.SingleOrderUploaderService
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.new_order.addon_ingrid.AddonIngridSpecialInst
import com.garrotra.mobilepos.ui.new_order.addon_ingrid.updateOrderTotals
import com.garrotra.mobilepos.ui.reports.MenuAdapter
import com.garrotra.mobilepos.utils.CARD_READER_PAYMENT_SUCCESS
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.EPOS_ORDER_UPDATE
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.ORDER_OBJECT
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.RecyclerviewItemClickListener
import com.garrotra.mobilepos.utils.ToastUtils
import com.garrotra.mobilepos.utils.openConfirmationWithCallbackDialog
import com.garrotra.mobilepos.utils._ORDER_ID
import com.garrotra.mobilepos.utils.toNonNullString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The order screen. It gets the order as Gson JSON under ORDER_OBJECT; with none (or "null") a new,
 * empty order is kept in memory until its first product is added. The order is read again from
 * Room, with its items, payments and customer, on every resume and after a cart line or a payment
 * is saved. The menu lists the categories with their sub-categories and the products of the chosen
 * one, with the units already on the order; tapping a product adds one unit. Tapping a cart line
 * opens the line editor. Cash, Card and Pay by link go through OrderPaymentManage for the
 * remaining balance, or for the selected split. Split divides what is not yet in a split by an
 * amount or by a number of guests. Print prints the bill, with the selected split's amount when a split is selected.
 * Each stored change (products, a line, a payment, a split, completion) is uploaded by
 * SingleOrderUploaderService.
 * The members below are read by printOrderItemsBlock, updateSplitPaymentViews and
 * OrderPaymentManage.
 */
class NewOrder : AppCompatActivity() {

    /**
     * Read once, when the activity is constructed.
     */
    val myApp: MyApp = MyApp.ourInstance
    val myPreferences: MyPreferences = myApp.myPreferences
    private lateinit var binding: ActivityNewOrderBinding
    /**
     * A default Order until onCreate parses the intent; each load replaces it with the copy read
     * from Room.
     */
    var order = Order()

    /**
     * The same list object is handed to SplitGroupAdapter in initViews, so it is cleared and
     * refilled, never reassigned.
     */
    val splits = ArrayList<OrderSplit>()
    /** The split being paid; null pays the order's remaining balance (rbNotSplittedItem). */
    var selectedSplit: OrderSplit? = null
    /**
     * These view references are copied from the binding in initViews so that
     * updateSplitPaymentViews can reach them; they are null before that.
     */
    var splitGroupAdapter: SplitGroupAdapter? = null
    var rvGuest: RecyclerView? = null
    var rbNotSplittedItem: RadioButton? = null
    var tvRemainningAmount: TextView? = null
    var tvSplitGroupTotal: TextView? = null
    var tvSplitGroupTotalValue: TextView? = null

    /**
     * initPrinting fills the print fields below, except splitByPersonPrint, printableTotal and
     * footerHeading, which printBill sets just before each bill.
     */
    var isPrintOrSendOrder = false
    var splitByPersonPrint = false
    var printableTotal = 0f
    var printSettings: List<PrintSetting>? = null
    var printStructure: PrintStructure? = null
    var listPrintStructure: List<PrintStyle>? = null
    var defaultPrinter: Printer? = null
    var zoneRichPrinter: ZoneRichPrinter? = null
    var sunmiPrinter: SunmiPrinter? = null
    var cs20PrintHelper: CS20PrintHelper? = null
    var ticketHeaderSetting: SiteSetting? = null
    var headerAlignment = 0
    var dateTimeModeInPrint: String? = null
    var printTotalInPrint = true
    var footerA: String? = null
    var footerB: String? = null
    var footerHeading: String? = null
    /**
     * Holds only the setting keys that exist.
     */
    var settingsMap = HashMap<String, String>()
    var voucherPaymentDoneAmount = 0f

    /**
     * Created on the first payment and reused for later ones.
     */
    var orderPaymentManage: OrderPaymentManage? = null
    private var addonIngridSpecialInst: AddonIngridSpecialInst? = null
    /**
     * Both adapters start empty, and showOrder refills them.
     */
    private val itemsAdapter = OrderHistoryItemsAdapter(arrayListOf())
    private val paymentsAdapter = OrderPaymentsAdapter(arrayListOf(), false)
    private val categoryRows = ArrayList<ExclusionModel>()
    /**
     * products and productRows are kept in the same order, so a tapped row's position indexes the
     * product it shows.
     */
    private val products = ArrayList<Product>()
    private val productRows = ArrayList<ExclusionModel>()
    private val productsAdapter = MenuAdapter(productRows) { position, _ -> addProduct(products[position]) }

    /** Every payment result reloads the order; a card receipt is printed first. */
    private val paymentListener = RecyclerviewItemClickListener { code, data ->
        if (code == CARD_READER_PAYMENT_SUCCESS && data is CardReaderPrintModel && data.paymentSuccess) {
            // The receipt is printed before the reload; declined or non-card results skip it.
            printCardReceipt(data)
        }
        // afterPayment lets showOrder complete or upload the order and move to the next unpaid
        // split.
        loadOrder(afterPayment = true)
    }

    /** An upload has written the server's ids to Room: the order is read again, so later saves keep them. */
    private val orderUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A false or missing result extra is ignored.
            if (intent.getBooleanExtra("result", false)) loadOrder()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNewOrderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val json = intent.getStringExtra(ORDER_OBJECT)
        // A missing or empty extra starts a new order whose _id is 0, which marks it as not yet
        // stored in Room.
        order = if (json.toNonNullString() == "") newOrder() else Gson().fromJson(json, Order::class.java)
        // The parsed splits give loadOrder ids to re-read while the order is not stored.
        order.order_splits?.let { splits.addAll(it) }
        initPrinting()
        initViews()
        // Registered after initViews, because a reload redraws through binding.
        LocalBroadcastManager.getInstance(this).registerReceiver(orderUpdateReceiver, IntentFilter(EPOS_ORDER_UPDATE))
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, pairing the register in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(orderUpdateReceiver)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Every resume reloads from Room, so edits made while this screen was hidden appear.
        loadOrder()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded to the payment manager; before the first payment there is none, and nothing
        // happens.
        orderPaymentManage?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun newOrder(): Order {
        val now = CommonFunctions.convertMsToDesiredFormat(System.currentTimeMillis(), PHP_DATE_TIME_FORMAT_ZULU)
        val deviceId = myPreferences.getRegisteredDevice()?.id
        // unique_id joins epoch seconds, business id and device id as text: 1000 seconds, business
        // 7 and device 3 give "100073". Status 1 together with _id 0 marks an unsaved order in
        // progress.
        return Order(
            unique_id = (System.currentTimeMillis() / 1000).toString() + myPreferences.getBusinessId() + deviceId,
            order_status_id = "1", order_status = "Taking Order", device_id = deviceId,
            updater_id = myPreferences.getLoggedInUser()?.id, created_at = now, updated_at = now
        )
    }

    private fun initViews() {
        rvGuest = binding.rvGuest
        rbNotSplittedItem = binding.rbNotSplittedItem
        tvRemainningAmount = binding.tvRemainningAmount
        tvSplitGroupTotal = binding.tvSplitGroupTotal
        tvSplitGroupTotalValue = binding.tvSplitGroupTotalValue

        binding.rvCartItems.adapter = itemsAdapter
        binding.rvCartItems.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            // Each attached row gets a listener that looks up the item at the row's current
            // adapter position; getOrNull ignores -1 (NO_POSITION) and any position past the list.
            override fun onChildViewAttachedToWindow(view: View) {
                view.setOnClickListener {
                    order.order_items?.getOrNull(binding.rvCartItems.getChildAdapterPosition(view))?.let { editCartLine(it) }
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        })
        binding.rvPayments.adapter = paymentsAdapter
        // Each sub-category row follows its parent and has its name indented by two spaces; both
        // kinds of row carry their own id.
        myApp.categories.forEach { category ->
            categoryRows.add(ExclusionModel().apply { id = category.id; name = category.name })
            category.children?.forEach { child -> categoryRows.add(ExclusionModel().apply { id = child.id; name = "  ${child.name}" }) }
        }
        // Tapping either kind of row lists the products of that id.
        binding.rvCategories.adapter = MenuAdapter(categoryRows) { _, row -> showProducts((row as ExclusionModel).id) }
        binding.rvProducts.adapter = productsAdapter
        // A tapped split row selects that split for payment and for bill printing.
        splitGroupAdapter = SplitGroupAdapter(splits) { position, _ -> selectSplit(splits[position]) }
        binding.rvGuest.adapter = splitGroupAdapter
        // updateSplitPaymentViews reads isActivated.
        binding.rbNotSplittedItem.setOnCheckedChangeListener { view, isChecked -> view.isActivated = isChecked }
        binding.rbNotSplittedItem.setOnClickListener { selectSplit(null) }

        binding.ivBack.setOnClickListener { finish() }
        binding.ivPrint.setOnClickListener { printBill() }
        binding.btnCash.setOnClickListener { payByCash() }
        // Card and Pay by link charge the whole amount due, with no change.
        binding.btnCard.setOnClickListener { startPayment(PaymentMethod("cc", "Card"), amountDue(), 0f) }
        binding.btnPayByLink.setOnClickListener { startPayment(PaymentMethod("3", "Pay By Link"), amountDue(), 0f) }
        binding.btnSplit.setOnClickListener { askSplit() }
    }

    private fun initPrinting() {
        zoneRichPrinter = ZoneRichPrinter(this)
        cs20PrintHelper = CS20PrintHelper()
        sunmiPrinter = SunmiPrinter(this)
        printSettings = myPreferences.getPrintSetting()
        defaultPrinter = myPreferences.getDefaultPrinter(false)
        ticketHeaderSetting = myApp.findSetting("ticket_header")
        // 0 is left (also used when the setting is missing), 1 is center and 2 is right.
        headerAlignment = when (myApp.findSetting("ticket_header_type")?.value) {
            "right" -> 2
            "center" -> 1
            else -> 0
        }
        dateTimeModeInPrint = myApp.findSetting("date_time_in_receipt_printing")?.value.toNonNullString()
        // The total is printed unless kitchen_total_visible is "no", "false" or "0".
        val totalVisible = myApp.findSetting("kitchen_total_visible")?.value
        // A missing setting leaves the total printed.
        printTotalInPrint = !(totalVisible.equals("no", true) || totalVisible.equals("false", true) || totalVisible == "0")
        footerA = myApp.findSetting("footer_a")?.value.toNonNullString()
        footerB = myApp.findSetting("footer_b")?.value.toNonNullString()
        listOf("paid_payment_title", "unpaid_payment_title", "partial_payment_title", "card_payment_type", "cash_payment_type")
            .forEach { key -> myApp.findSetting(key)?.let { settingsMap[key] = it.value.toNonNullString() } }
    }

    /**
     * Reads the order back from Room by its local id (or unique id) with its items, addons,
     * ingredients, payments and splits, and its customer (by _customer_id) when the intent brought
     * none. An order not in Room is shown as it came, with the known splits read again by their ids.
     */
    private fun loadOrder(afterPayment: Boolean = false) {
        // Copied on the main thread, because splits may change while the IO block runs.
        val knownSplits = ArrayList(splits)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val orderDao = myApp.appDatabase.orderDao()
                val splitDao = myApp.appDatabase.orderSplitDao()
                // The local id comes from the order itself or from the stored row with the same
                // unique_id; 0 means the order is not stored.
                val localId = if (order._id > 0) order._id else orderDao.viewByUniqueId(order.unique_id)?._id ?: 0
                val stored = if (localId > 0) orderDao.orderWithItems(localId) else null
                val items = ArrayList<OrderItem>()
                stored?.orderItems?.forEach { row ->
                    row.orderItem?.let { item ->
                        item.order_item_addons = ArrayList(row.orderItemAddons.orEmpty())
                        item.order_item_ingredients = ArrayList(row.orderItemIngredients.orEmpty())
                        // Items flagged i_delete are left off the screen.
                        if (!item.i_delete) items.add(item)
                    }
                }
                // A customer already in memory wins; otherwise it is loaded by the stored order's
                // _customer_id.
                val customer = order.customer ?: stored?.order?.let { myApp.appDatabase.customerDao().view(it._customer_id) }
                // A stored order takes all its splits from Room. Otherwise each known split is
                // re-read by local id, then by server id, and kept as it was when neither lookup
                // finds it.
                val refreshedSplits = if (localId > 0) splitDao.list(localId) else knownSplits.map { split ->
                    (if (split._id > 0) splitDao.view(split._id) else if (split.id != "") splitDao.view(split.id) else null) ?: split
                }
                withContext(Dispatchers.Main) {
                    // The Room copy replaces order but keeps the in-memory table and customer; an
                    // order that is not stored stays as it is.
                    stored?.order?.let { loaded ->
                        loaded.table = order.table
                        loaded.customer = customer
                        loaded.order_items = items
                        loaded.order_payments = stored.orderPayments.orEmpty().toMutableList()
                        order = loaded
                    }
                    // Refilled in place so that SplitGroupAdapter sees the new rows.
                    splits.clear()
                    splits.addAll(refreshedSplits)
                    order.order_splits = ArrayList(splits)
                    showOrder(afterPayment)
                }
            } catch (e: Exception) {
                // Failures are only logged, and the screen keeps its last state.
                e.printStackTrace()
            }
        }
    }

    private fun showOrder(afterPayment: Boolean) {
        // Example: display_order_id null and id "55" show "Order #55"; _id 0 with no id shows "New
        // Order".
        binding.tvOrderTitle.text = if (order._id == 0 && order.id == null) "New Order" else "Order #${order.display_order_id ?: order.id ?: order._id}"
        // Null or empty parts are dropped, and the rest are joined with a middle dot: type, "Table
        // 4", customer, status.
        binding.tvOrderInfo.text = listOf(order.order_type, order.table_number?.let { "Table $it" }, order.customer_name ?: order.customer?.name, order.order_status)
            .filter { !it.isNullOrEmpty() }.joinToString("  ·  ")
        itemsAdapter.updateListAndNotify(order.order_items)
        paymentsAdapter.updateListAndNotify(order.order_payments)
        binding.tvPaymentsTitle.visibility = if (order.order_payments.isNullOrEmpty()) View.GONE else View.VISIBLE
        // setOrderItems runs before showProductCounts, which reads the per-product counts through
        // myApp.
        myApp.setOrderItems(order.order_items)
        showProductCounts()

        binding.tvSubTotal.text = "Sub total: ${money(order.sub_total)}"
        val charges = ArrayList<String>()
        // Zero charges are hidden, and a nonzero discount is shown as a negative amount.
        if (order.delivery_charge != 0f) charges.add("Delivery charge: ${money(order.delivery_charge)}")
        if (order.service_charge != 0f) charges.add("Service charge: ${money(order.service_charge)}")
        if (order.gratuity != 0f) charges.add("Gratuity: ${money(order.gratuity)}")
        if (order.discount != 0f) charges.add("Discount: -${money(order.discount)}")
        binding.tvCharges.text = charges.joinToString("\n")
        binding.tvCharges.visibility = if (charges.isEmpty()) View.GONE else View.VISIBLE
        binding.tvTotal.text = "Total: ${money(order.total)}"
        binding.tvPaid.text = "Paid: ${money(order.total_paid)}"

        // Completion needs a payment result, a balance at or below zero and the manager's
        // orderCompleteAuto; any other payment result only uploads.
        if (afterPayment && remainingBalance() <= 0f && orderPaymentManage?.orderCompleteAuto == true) {
            completeOrder()
        } else if (afterPayment) {
            upload(order._id)
        }
        // The selected split is swapped for its reloaded copy; once it is paid, the next split
        // with something due is selected, or the whole order when none is left.
        var nextSplit = -1
        selectedSplit = selectedSplit?.let { selected -> splits.firstOrNull { it._id == selected._id } }
        // Example: with split A just paid and split B still owing 10, index 1 is selected and the
        // list scrolls to it. With nothing owing anywhere, nextSplit stays -1, getOrNull gives
        // null and the whole order is selected.
        if (afterPayment && selectedSplit != null && splitDue(selectedSplit!!) <= 0f) {
            nextSplit = splits.indexOfFirst { splitDue(it) > 0f }
            selectedSplit = splits.getOrNull(nextSplit)
        }
        binding.llSplitView.visibility = if (splits.isEmpty()) View.GONE else View.VISIBLE
        refreshSplitViews(nextSplit)
    }

    private fun selectSplit(split: OrderSplit?) {
        selectedSplit = split
        refreshSplitViews(-1)
    }

    private fun refreshSplitViews(scrollTo: Int) {
        // The whole-order radio is checked exactly when no split is selected.
        rbNotSplittedItem?.isChecked = selectedSplit == null
        updateSplitPaymentViews(remainingBalance(), scrollTo)
        // The match is by identity; with no split selected, the index passed is -1.
        splitGroupAdapter?.select(splits.indexOfFirst { it === selectedSplit })
    }

    /**
     * Example: total 25.00 and paid 10.00 give 15.00; an overpaid order gives a negative value.
     */
    private fun remainingBalance(): Float = myApp.roundTo(order.total - order.total_paid)

    /**
     * The selected split's own due amount, or the whole order's balance when no split is selected.
     */
    private fun amountDue(): Float = selectedSplit?.let { splitDue(it) } ?: remainingBalance()

    private fun money(value: Float) = "${MyApp.currencySymbol}${MyApp.df.format(value)}"

    /** Fully paid with order_complete_mode on auto: the order is completed and the screen closes. */
    private fun completeOrder() {
        // Status 5 marks the order as completed.
        order.order_status_id = "5"
        order.order_status = "Order Completed"
        order.updated_at = CommonFunctions.convertMsToDesiredFormat(System.currentTimeMillis(), PHP_DATE_TIME_FORMAT_ZULU)
        myApp.shallWeRefreshOrders = true
        // Captured so that the IO block writes this object even if order is replaced before it
        // runs.
        val completed = order
        lifecycleScope.launch(Dispatchers.IO) {
            myApp.appDatabase.orderDao().update(completed)
            withContext(Dispatchers.Main) {
                upload(completed._id)
                // The upload is started before the screen closes.
                finish()
            }
        }
    }

    /** The order, as stored, goes to the server; its rows get the server's ids back. */
    private fun upload(orderId: Int) {
        // The service receives the order's local Room id under _ORDER_ID.
        startService(Intent(this, SingleOrderUploaderService::class.java).putExtra(_ORDER_ID, orderId))
    }

    /** The products of the chosen category or sub-category, from Room. */
    private fun showProducts(categoryId: String?) {
        lifecycleScope.launch(Dispatchers.IO) {
            // The query runs off the main thread; the list is swapped on the main thread.
            val list = myApp.appDatabase.productDao().listByCategory(categoryId)
            withContext(Dispatchers.Main) {
                products.clear()
                products.addAll(list)
                showProductCounts()
            }
        }
    }

    /** Each product with the units of it on the order and its price for the order's type. */
    private fun showProductCounts() {
        productRows.clear()
        products.forEach { product ->
            val count = myApp.getCartProductsCount(product.id)
            // Example row: "2 x Tea  " followed by the currency symbol and the formatted price.
            productRows.add(ExclusionModel().apply { name = "$count x ${product.name}  ${money(myApp.calculatedProductPrice(order.order_type_id, product))}" })
        }
        productsAdapter.notifyDataSetChanged()
    }

    /**
     * One unit of the product is added as a new cart line at the order type's price, and the
     * order's totals are recomputed as after a line edit. A new order is stored with it.
     */
    private fun addProduct(product: Product) {
        // The price is worked out on the main thread, from the current order type, before the
        // write starts.
        val price = myApp.calculatedProductPrice(order.order_type_id, product)
        // A local reference, so a reload that replaces order during the write does not redirect
        // it.
        val current = order
        lifecycleScope.launch(Dispatchers.IO) {
            // The first product stores a new order and writes its Room id back into the same
            // object, so later taps find _id above 0.
            if (current._id == 0) current._id = myApp.appDatabase.orderDao().insert(current).toInt()
            // item_unique_id joins milliseconds, business id, device id and product id as text.
            myApp.appDatabase.orderItemDao().insert(OrderItem(
                _order_id = current._id, order_id = current.id, product_id = product.id, product_name = product.name,
                price = price, quantity = 1, sub_total = price, total = price, updater_id = myPreferences.getLoggedInUser()?.id,
                item_unique_id = System.currentTimeMillis().toString() + myPreferences.getBusinessId() + myPreferences.getRegisteredDevice()?.id + product.id
            ))
            // The totals are recomputed from the stored lines after the insert.
            myApp.appDatabase.updateOrderTotals(current._id)
            withContext(Dispatchers.Main) {
                upload(current._id)
                loadOrder()
            }
        }
    }

    private fun editCartLine(orderItem: OrderItem) {
        // Created once and reused for later line edits.
        if (addonIngridSpecialInst == null) addonIngridSpecialInst = AddonIngridSpecialInst(this, lifecycleScope)
        // The callback uploads the changed order and reloads the screen.
        addonIngridSpecialInst!!.openEditProductDialog(orderItem, order.order_type_id.toNonNullString()) { _, _ ->
            upload(order._id)
            loadOrder()
        }
    }

    /** Asks for the cash received; the amount due is paid from it and the rest is the change. */
    private fun payByCash() {
        // The due amount is taken when the dialog opens, not when it is confirmed.
        val due = amountDue()
        if (due <= 0f) {
            ToastUtils.makeToast(this, "There is nothing left to pay.")
            return
        }
        openConfirmationWithCallbackDialog(
            "Enter amount received", "Amount due: ${money(due)}", "Cancel", "Confirm",
            showEditText = true, isFromCardReaderAmount = true,
            onConfirmClick = { text ->
                val received = text.replace(",", "").toFloatOrNull()
                if (received != null && received > 0f) {
                    // Example: with 12.50 due, receiving 20 pays 12.50 with 7.50 change; receiving
                    // 10 pays 10 with no change and leaves 2.50 owing. Commas are stripped first,
                    // and text that is not a positive number does nothing.
                    startPayment(PaymentMethod("1", "Cash"), minOf(received, due), myApp.roundTo(maxOf(received - due, 0f)))
                }
            },
            onCancelClick = {}
        )
    }

    private fun startPayment(method: PaymentMethod, amount: Float, changeAmount: Float) {
        // Zero or negative amounts stop here, so the manager is never started when nothing is
        // owed.
        if (amount <= 0f) {
            ToastUtils.makeToast(this, "There is nothing left to pay.")
            return
        }
        try {
            // Created on first use and reused, so it keeps its state for later payments.
            if (orderPaymentManage == null) orderPaymentManage = OrderPaymentManage(this, lifecycleScope, this)
            val split = selectedSplit
            // Server ids go as text; the local split id is 0 when the whole order is paid.
            orderPaymentManage!!.initPayment(
                order, method, amount, order.id.toNonNullString(), split?.id.toNonNullString(), split?._id ?: 0,
                order.unique_id, order._id, changeAmount = changeAmount, onDismissClickListener = paymentListener
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // The exception's message is shown to the user.
            ToastUtils.makeToast(this, e.message)
        }
    }

    private fun askSplit() {
        // Example: with 30.00 left on the order and splits still owing 10.00, 20.00 is left to
        // split.
        val unsplit = myApp.roundTo(remainingBalance() - splits.sumOf { splitDue(it).toDouble() }.toFloat())
        if (unsplit <= 0f) {
            ToastUtils.makeToast(this, "There is nothing left to split.")
            return
        }
        AlertDialog.Builder(this).setTitle("Split the bill")
            .setItems(arrayOf("By amount", "By number of guests")) { _, which -> openSplitDialog(which == 1, unsplit) }
            .show()
    }

    /**
     * By amount, one split of the amount entered is added; by count, the part not yet in a split is
     * shared equally in whole pence, the last split taking the pennies left over.
     */
    private fun openSplitDialog(byCount: Boolean, unsplit: Float) {
        val dialog = EnterAmountSplitDialogFragment()
        val args = Bundle()
        // The dialog receives the unsplit amount, the mode and a starting count of 2.
        args.putFloat("amount", unsplit)
        args.putBoolean("isFromCount", byCount)
        args.putInt("split_count", 2)
        args.putString("title", if (byCount) "Enter number of guests" else "Enter split amount, up to ${MyApp.currencySymbol}")
        dialog.arguments = args
        dialog.setDialogDismissListener(object : DialogDismissListenerChargers {
            override fun onDialogDismiss(obj: Any?, s: String, i: Int) {
                // A result that is not a Float is ignored.
                val value = obj as? Float ?: return
                if (byCount) {
                    val count = value.toInt()
                    // A guest count under 1 adds nothing.
                    if (count < 1) return
                    // Example: 10.00 among 3 guests is 1000 pence, which integer division makes
                    // 333, so the parts are 3.33, 3.33 and 10.00 minus 6.66, which is 3.34.
                    val part = Math.round(unsplit * 100f) / count / 100f
                    addSplits(List(count) { if (it == count - 1) myApp.roundTo(unsplit - part * (count - 1)) else part })
                } else {
                    // By amount, one split of the rounded value is added.
                    addSplits(listOf(myApp.roundTo(value)))
                }
            }
        })
        dialog.show(supportFragmentManager, "split_amount")
    }

    private fun addSplits(amounts: List<Float>) {
        // Numbering continues from the existing splits: with two already there, the new ones start
        // at Split 3.
        val firstNumber = splits.size + 1
        val orderId = order._id
        lifecycleScope.launch(Dispatchers.IO) {
            val created = amounts.mapIndexed { index, amount ->
                val split = OrderSplit(_order_id = orderId, group_name = "Split ${firstNumber + index}", total = amount)
                // Each split gets its Room id before it is added to the list.
                split._id = myApp.appDatabase.orderSplitDao().insert(split).toInt()
                split
            }
            withContext(Dispatchers.Main) {
                upload(orderId)
                // The list is changed on the main thread, and the first new split becomes the
                // selection.
                splits.addAll(created)
                order.order_splits = ArrayList(splits)
                binding.llSplitView.visibility = View.VISIBLE
                selectSplit(created.firstOrNull())
            }
        }
    }

    private fun printBill() {
        // Without a default printer, nothing is printed.
        if (defaultPrinter == null) {
            ToastUtils.makeToast(this, "No printer model found.")
            return
        }
        // Order types 1, 2, 3 and 5 pick a footer setting; any other type reads no setting.
        footerHeading = when (order.order_type_id) {
            "1" -> "footer_dinein"
            "2" -> "footer_takeaway"
            "3" -> "footer_delivery"
            "5" -> "footer_waiting"
            else -> null
        }?.let { myApp.findSetting(it)?.value }.toNonNullString()
        // Set before printing because the bill reads them: with a split selected, only that
        // split's total is printed.
        splitByPersonPrint = selectedSplit != null
        printableTotal = selectedSplit?.let { splitTotal(it) } ?: order.total
        try {
            // A copy of the items is passed, with the title Bill.
            printOrderItemsBlock(true, ArrayList(order.order_items ?: arrayListOf()), "Bill", null)
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.makeToast(this, "The bill could not be printed.")
        }
    }

    /** The card payment's customer receipt on the default printer. */
    private fun printCardReceipt(model: CardReaderPrintModel) {
        val printer = defaultPrinter ?: return
        val business = myPreferences.getLoggedInAdmin()?.selected_business
        // The model is matched by lowercase substrings; a model that matches none prints no
        // receipt.
        val modelName = printer.printer_model_name.toNonNullString().lowercase()
        val amount = model.totalAmount.toNonNullString()
        try {
            if (modelName.contains("88 h")) {
                // ZoneRichPrinter connects by the printer's IP before each print.
                zoneRichPrinter!!.connectPrinter(printer.ip!!)
                zoneRichPrinter!!.printCardReaderReceipt(
                    myApp.businessLogo, "", "Customer Copy", business?.header_a.toNonNullString(), business?.header_b.toNonNullString(),
                    headerAlignment, amount, "", amount, model.mainContent, model.please, model.dateFinal,
                    business?.footer_a.toNonNullString(), business?.footer_b.toNonNullString(), myPreferences
                )
            } else if (modelName.contains("t2") || modelName.contains("sunmi")) {
                sunmiPrinter?.printCardReaderReceipt(
                    myApp.businessLogo, "", "Customer Copy", business?.header_a, business?.header_b,
                    headerAlignment, amount, "", amount, model.mainContent, model.please, model.dateFinal,
                    business?.footer_a, business?.footer_b, myPreferences
                )
            } else if (modelName.contains("pos-80") || modelName.contains("pos 80") || modelName.contains("yoke4")) {
                cs20PrintHelper?.printCardReaderReceipt(
                    myApp.businessLogo, "", "Customer Copy", business?.header_a, business?.header_b,
                    "", amount, "", amount, model.mainContent, model.please, model.dateFinal,
                    business?.footer_a, business?.footer_b
                )
            }
        } catch (e: Exception) {
            // A print failure is only logged, so the reload that follows in paymentListener still
            // runs.
            e.printStackTrace()
        }
    }

    /**
     * Opens the cash drawer on the default printer (ZoneRich or Sunmi; the CS20 has no drawer
     * call). OrderPaymentManage calls it, off the main thread, when
     * open_cash_drawer_after_cash_payment is on.
     */
    fun openCashDrawer() {
        val printer = defaultPrinter ?: return
        val modelName = printer.printer_model_name.toNonNullString().lowercase()
        try {
            // Any other model leaves the drawer shut and the flag unchanged.
            if (modelName.contains("88 h")) {
                zoneRichPrinter!!.connectPrinter(printer.ip!!)
                zoneRichPrinter!!.openCashDrawer()
                // The flag is set only after the drawer call returns without throwing.
                myApp.isCashDrawerOpen = true
            } else if (modelName.contains("t2") || modelName.contains("sunmi")) {
                sunmiPrinter?.openCashDrawer()
                myApp.isCashDrawerOpen = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
