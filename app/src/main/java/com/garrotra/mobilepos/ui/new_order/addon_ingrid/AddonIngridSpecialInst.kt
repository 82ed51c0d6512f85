/*
 * Shows a slide-in dialog for editing one cart line: its quantity, its addon choices, its
 * ingredient changes and a special instruction. openEditProductDialog binds the views and
 * listeners. productDetailsAsync then loads the product, its addon tree and its ingredients on the
 * IO dispatcher, restores the selections already stored for the line, and fills the two adapters
 * on the main thread. On checkout, validateItems enforces the addon group limits and builds the
 * rows in toBeSavedOrderItems. saveOrderItemAsync writes those rows and their children, recomputes
 * the order totals and reports back. Lowering the quantity splits the line: a copy of the original
 * row keeps the rest, and the edited quantity becomes a new row.
 */
package com.garrotra.mobilepos.ui.new_order.addon_ingrid

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.adapter.ProductIngredientsAdapter
import com.garrotra.mobilepos.adapter.ProductsAddonAdapter
import com.garrotra.mobilepos.data.dao.AppDatabase
import com.garrotra.mobilepos.data.model.OrderItem
import com.garrotra.mobilepos.data.model.OrderItemAddon
import com.garrotra.mobilepos.data.model.OrderItemIngredient
import com.garrotra.mobilepos.data.model.Product
import com.garrotra.mobilepos.data.model.ProductAddon
import com.garrotra.mobilepos.data.model.ProductIngredient
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.RecyclerviewItemClickListener
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.disableForOneSecond
import com.garrotra.mobilepos.utils.openConfirmationDialogCOMMON
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddonIngridSpecialInst(context: Context, lifecycleCoroutineScope: LifecycleCoroutineScope) {
     /**
      * The dialog is rebuilt on every openEditProductDialog call, so every view field below refers
      * to the dialog from the latest call.
      */
     lateinit var cartItems: Dialog
    private lateinit var ivClearInstructions: ImageView
    private lateinit var etInstructions: EditText
    private lateinit var btnEditCartCheckout: Button
    private lateinit var llAddonsSelect: LinearLayout
    private lateinit var llIngredientsSelect: LinearLayout
    private lateinit var tvMessage:TextView
    /**
     * Filled only by a successful validateItems and read only by saveOrderItemAsync. It holds the
     * remaining row, when the quantity was lowered, followed by the edited row.
     */
    private val toBeSavedOrderItems = arrayListOf<OrderItem>()

    private lateinit var tvIngredientsSelect: TextView
    private lateinit var tvAddonsSelect: TextView
    private lateinit var llIngredientsView: LinearLayout
    private lateinit var llLoading: LinearLayout
    private lateinit var llAddonsView: LinearLayout

    //Products Recyclerview
    private lateinit var rvEditProducts:RecyclerView
    internal lateinit var productAddonAdapter: ProductsAddonAdapter
    /**
     * This list is shared with productAddonAdapter, so it is only replaced on the main thread.
     * validateItems reads the selection state straight from its items.
     */
    internal val productAddons = arrayListOf<ProductAddon>()

    //Ingredients Recyclerview
    private lateinit var rvIngredients:RecyclerView
    internal lateinit var productIngredientsAdapter: ProductIngredientsAdapter
    internal val productIngredients = arrayListOf<ProductIngredient>()

    /**
     * This is the line being edited. productDetailsAsync may swap it for the stored copy, and
     * validateItems changes it in place into the row that is saved.
     */
    internal var orderItem:OrderItem? = null

    /**
     * A snapshot taken when the dialog opens. It is the baseline for detecting a quantity change,
     * the source of the remaining row, and its _order_id picks the order whose totals are
     * recomputed.
     */
    private var originalItem:OrderItem? = null
    /**
     * The plus and minus buttons keep this between 1 and the line's quantity. It starts at the
     * line's quantity, so an untouched dialog saves without a split.
     */
    private var modifiedQuantity = 1
    private lateinit var orderTypeId:String
    /**
     * Records which tab is showing, so that the tab can be clicked again once the data has loaded.
     */
    private var addonsViewSelected = true

    private val myApp = MyApp.ourInstance
    var appDatabase: AppDatabase = myApp.appDatabase
    private var context: Context? = context
    private var lifecycleCoroutineScope: LifecycleCoroutineScope? = lifecycleCoroutineScope

    /**
     * Stays null until productDetailsAsync resolves it. While it is null, validateItems leaves the
     * line's name, product id and price unchanged.
     */
    internal var product:Product? = null
    /**
     * After a successful save, this is called with position 0 and the edited line.
     */
    internal lateinit var onDismissClickListener: RecyclerviewItemClickListener

    /**
     * A non-null orderItem is required, since it is dereferenced at once. The views are bound
     * first and the adapters are built next, because they need orderTypeId and the RecyclerViews.
     * The listeners follow, the data load starts, and the dialog is shown while loading runs.
     */
    fun openEditProductDialog(orderItem: OrderItem? = null, orderTypeId: String = "", onDismissClickListener: RecyclerviewItemClickListener) {
        this.onDismissClickListener = onDismissClickListener
        // The copy is taken before any edit, so originalItem keeps the quantity and ids the dialog
        // opened with.
        originalItem = orderItem!!.copy()
        this.orderItem = orderItem
        modifiedQuantity = orderItem.quantity
        Log.e("orderItem", "orderItemorderItem "+orderItem)
        this.orderTypeId = orderTypeId
        cartItems = Dialog(context!!, R.style.RightToLeftDialogStyle)
        cartItems.window?.setBackgroundDrawableResource(android.R.color.transparent);
        cartItems.setContentView(R.layout.dialog_edit_cart_items)
        cartItems.setCancelable(true)
        btnEditCartCheckout = cartItems.findViewById(R.id.btnEditCartCheckout)
        btnEditCartCheckout.backgroundTintList = ContextCompat.getColorStateList(context!!, R.color.lavender)
        btnEditCartCheckout.setTextColor(ContextCompat.getColorStateList(context!!, R.color.white))

        llAddonsSelect = cartItems.findViewById(R.id.llAddonsSelect)
        tvMessage = cartItems.findViewById(R.id.tvMessage)
        tvIngredientsSelect = cartItems.findViewById(R.id.tvIngredientsSelect)
        tvAddonsSelect = cartItems.findViewById(R.id.tvAddonsSelect)
        llLoading = cartItems.findViewById(R.id.llLoading)

        llIngredientsSelect = cartItems.findViewById(R.id.llIngredientsSelect)
        llIngredientsView = cartItems.findViewById(R.id.llIngredientsView)
        llAddonsView = cartItems.findViewById(R.id.llAddonsView)

        rvEditProducts = cartItems.findViewById(R.id.rvEditProducts)
        rvIngredients = cartItems.findViewById(R.id.rvIngredients)
        val ivCloseEditCart = cartItems.findViewById<ImageView>(R.id.ivCloseEditCart)
        val ivCartPlus = cartItems.findViewById<ImageView>(R.id.ivCartPlus)
        val ivCartMinus = cartItems.findViewById<ImageView>(R.id.ivCartMinus)
        val tvCartProductPrice = cartItems.findViewById<TextView>(R.id.tvCartProductPrice)
        val tvCartProductName = cartItems.findViewById<TextView>(R.id.tvCartProductName)
        etInstructions = cartItems.findViewById(R.id.etInstructions)
        // Makes the keyboard offer a Done action on the instruction field.
        etInstructions.imeOptions = EditorInfo.IME_ACTION_DONE
        ivClearInstructions = cartItems.findViewById(R.id.ivClearInstructions)
        val tvCartQty = cartItems.findViewById<TextView>(R.id.tvCartQty)
        tvCartQty?.text = ""+modifiedQuantity
        tvCartProductName?.text = orderItem!!.product_name
        tvCartProductPrice.text = "${MyApp.currencySymbol}${MyApp.df.format(orderItem.price)}"
        etInstructions.setText(orderItem!!.special_instruction?:"")
        rvEditProducts.layoutManager = LinearLayoutManager(context!!)

        // This must run before productDetailsAsync, whose main-thread step calls
        // notifyDataSetChanged on both lateinit adapters.
        initAdapter()

        // Lowers the quantity by one but never below one. For example, 3 becomes 2, then 1, and
        // further taps leave it at 1.
        ivCartMinus.setOnClickListener {
            disableForOneSecond(it)
            try {
                if (modifiedQuantity > 1) {
                    modifiedQuantity -= 1
                }
                tvCartQty.text = "" + modifiedQuantity

            } catch (e: Exception) {
                e.printStackTrace()

            }

        }

        // Each tap raises the quantity by one. For example, a line opened at 4 and lowered to 2
        // can be raised back to 4, but no higher.
        ivCartPlus.setOnClickListener {
            disableForOneSecond(it)
            try {
                // The quantity can't go above the quantity of the original item
                if (modifiedQuantity < orderItem!!.quantity) {
                    modifiedQuantity += 1
                }
                tvCartQty.text = "" + modifiedQuantity

            } catch (e: Exception) {
                e.printStackTrace()

            }

        }

        ivCloseEditCart.setOnClickListener {
            disableForOneSecond(it)
            cartItems.dismiss()
        }

        // The save starts only after validateItems has returned true and refilled
        // toBeSavedOrderItems. The dialog closes only once the save succeeds.
        btnEditCartCheckout.setOnClickListener {
            disableForOneSecond(it)
            if(validateItems()){
                saveOrderItemAsync()
            }
        }

        // While the ingredient list is empty, including before loading finishes, the message panel
        // is shown instead of the list. The load re-clicks this tab when it is done.
        llIngredientsSelect.setOnClickListener {
            try {
                disableForOneSecond(it)
                addonsViewSelected = false
                changeColors(llIngredientsSelect)
                llAddonsView.visibility = View.GONE

                if(productIngredients.size==0){
                    showError("There are no ingredients available for\n selected product to modify")
                    llIngredientsView.visibility = View.GONE
                    return@setOnClickListener
                }

                llIngredientsView.visibility = View.VISIBLE
                llLoading.visibility = View.GONE
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
        // Works like the ingredients tab: with no addons loaded, the message panel replaces the
        // addon list.
        llAddonsSelect.setOnClickListener {
            try {
                disableForOneSecond(it)
                addonsViewSelected = true
                changeColors(llAddonsSelect)
                llIngredientsView.visibility = View.GONE

                if(productAddons.size==0){
                    llAddonsView.visibility = View.GONE
                    showError("There are no options available for\n selected product to apply")
                    return@setOnClickListener
                }
                llLoading.visibility = View.GONE
                llAddonsView.visibility = View.VISIBLE
            }catch (e:Exception){
                e.printStackTrace()
            }
        }

        // Only afterTextChanged is used. Whitespace-only text counts as empty here, so the clear
        // button stays hidden for it.
        etInstructions.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                // Show the clear button only while there is an instruction
                if (editable.toString().trim().isEmpty()) {
                    ivClearInstructions.visibility = View.GONE
                } else {
                    ivClearInstructions.visibility = View.VISIBLE
                }
            }
        })

        // Clearing the text also fires the watcher above. The explicit GONE here hides the button
        // either way.
        ivClearInstructions.setOnClickListener {
            disableForOneSecond(it)
            etInstructions.setText(null)
            ivClearInstructions.visibility = View.GONE
        }

        // The load is started before the dialog is shown, and the lists appear when it completes.
        productDetailsAsync()

        cartItems.show()
    }

    /**
     * Both tabs are first reset to white with black, half-transparent text. Then only v is tinted
     * lavender with white text. Any view other than the ingredients tab highlights the addons tab.
     */
    private fun changeColors(v:View){
        try{
            llIngredientsSelect.backgroundTintList = ContextCompat.getColorStateList(context!!, R.color.white)
            llAddonsSelect.backgroundTintList = ContextCompat.getColorStateList(context!!, R.color.white)
            tvAddonsSelect.setTextColor(ContextCompat.getColor(context!!, R.color.black))
            tvIngredientsSelect.setTextColor(ContextCompat.getColor(context!!, R.color.black))
            tvIngredientsSelect.alpha = 0.5f
            tvAddonsSelect.alpha = 0.5f
            if(v==llIngredientsSelect) {
                llIngredientsSelect.backgroundTintList = ContextCompat.getColorStateList(context!!, R.color.lavender)
                tvIngredientsSelect.setTextColor(ContextCompat.getColor(context!!, R.color.white))
            }else{
                llAddonsSelect.backgroundTintList = ContextCompat.getColorStateList(context!!, R.color.lavender)
                tvAddonsSelect.setTextColor(ContextCompat.getColor(context!!, R.color.white))
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * The loading panel is reused as the message area. Whichever tab shows the message has already
     * hidden its list.
     */
    private fun showError(message:String){
        try {
            llLoading.visibility = View.VISIBLE
            tvMessage.visibility = View.VISIBLE
            tvMessage.text = message
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Both adapters get the shared lists, so a later clear, addAll and notify refreshes them. The
     * click listeners passed here do nothing. validateItems reads the state from the list items
     * instead.
     */
    private fun initAdapter(){
        productAddonAdapter = ProductsAddonAdapter(context!!, productAddons,
            orderTypeId,
            RecyclerviewItemClickListener { view, positionNew -> }, RecyclerviewItemClickListener { view, positionNew -> })
        rvEditProducts.adapter = productAddonAdapter
        productIngredientsAdapter = ProductIngredientsAdapter(productIngredients, RecyclerviewItemClickListener { _, _ ->

        }, RecyclerviewItemClickListener { _, _ ->
        })
        rvIngredients.adapter = productIngredientsAdapter
    }

    /**
     * All database work runs on IO and collects into local lists. Those lists are copied into the
     * adapter-backed lists only on the main thread, so the RecyclerViews never see a half-built
     * list. Any exception is logged and leaves the lists as they were.
     */
    private fun productDetailsAsync(){
        val localAddons = arrayListOf<ProductAddon>()
        val localIngredients = arrayListOf<ProductIngredient>()
        lifecycleCoroutineScope!!.launch(Dispatchers.IO) {
            try {
                // A line already stored (_id > 0) is reloaded by its unique id, so that the stored
                // addon and ingredient rows can be matched to it below.
                if(orderItem!!._id > 0){
                    orderItem = appDatabase.orderItemDao().viewByUniqueId(orderItem!!.item_unique_id)
                }

                try {
                    // A line with no product_id gets a product built from its own name and prices
                    // and marked misc. Any other line looks its product up by id.
                    if (Validators.isNullOrEmpty(orderItem!!.product_id)){
                    product = Product()
                    product!!.name = orderItem!!.product_name
                    product!!.misc = true
                       product!!.delivery_price = orderItem!!.delivery_price
                       product!!.waiting_price = orderItem!!.waiting_price
                       product!!.web_price = orderItem!!.web_price
                       product!!.selected_price = orderItem!!.price
                       product!!.takeaway_price = orderItem!!.takeaway_price
                }else {
                    product = appDatabase.productDao()?.view(orderItem!!.product_id)
                }
                }catch (e:Exception){
                    e.printStackTrace()
                }

                // Without a product nothing more is loaded, and both adapter lists keep their
                // earlier contents.
                if(product == null){
                    return@launch
                }
                Log.e("ProductidProductid", "ProductidProductid "+product!!.id)
                        appDatabase.productAddonDao()?.getProductParentAddon(product!!.id)?.let { it1 ->
                            Log.e("ProductidProductid", "ititititit "+Gson().toJson(it1))
                            localAddons.addAll(it1) }
                        appDatabase.productIngredientDao()?.listByProduct(product!!.id)?.let { it1 -> localIngredients.addAll(it1) }
                        // Each product addon group is opened when it is required (min_quantity >
                        // 0). Its addon record is loaded together with three levels of children.
                        // Stored selections are restored for the group addon and the first two
                        // child levels. The deepest level is only loaded.
                        localAddons.forEach {
                            it.expended = it.min_quantity > 0
                            it.addon = appDatabase.addonDao()!!.view(it.addon_id)
                            it.addon!!.children = arrayListOf()
                            appDatabase.addonDao()?.list(it.addon!!.id)?.let { it1 -> it.addon!!.children!!.addAll(it1) }
                            //checking for the already selected addons
                            var quantity = 0
                            // A stored row for the group addon itself only marks it as selected.
                            // It adds nothing to the quantity.
                            if(orderItem!!._id > 0) {
                                appDatabase.orderItemAddonDao()!!.find(orderItem!!._id, it.addon_id)?.let { orderItemAddon ->
                                    it.addon!!.selected = true
                                }
                            }
                            if (it.addon!!.children != null) {
                                if (it.addon!!.children!!.size > 0) {
                                    it.addon!!.children!!.forEach { addon ->
                                        if(orderItem!!._id > 0) {
                                            appDatabase.orderItemAddonDao()!!.find(orderItem!!._id, addon.id)?.let { orderItemAddon ->
                                                quantity += orderItemAddon.quantity
                                                addon.selected = true
                                                addon.quantity = orderItemAddon.quantity
                                                it.selectedOrderItemAddon.add(orderItemAddon)
                                            }
                                        }
                                        // Each children list is replaced with a new list before it
                                        // is filled, so loading never appends to an earlier
                                        // result.
                                        addon.children = arrayListOf()
                                        appDatabase.addonDao()?.list(addon.id)?.let { it1 -> addon.children!!.addAll(it1) }
                                        if (addon.children != null) {
                                            if (addon.children!!.size > 0) {
                                                addon.children!!.forEach { ch ->
                                                    if(orderItem!!._id > 0) {
                                                        appDatabase.orderItemAddonDao()!!.find(orderItem!!._id, ch.id)?.let { orderItemAddon2 ->
                                                            quantity += ch.quantity
                                                            ch.selected = true
                                                            ch.quantity = orderItemAddon2.quantity
                                                            it.selectedOrderItemAddon.add(orderItemAddon2)
                                                        }
                                                    }
                                                    ch.children = arrayListOf()
                                                    appDatabase.addonDao()?.list(ch.id)?.let { it1 -> ch.children!!.addAll(it1) }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            it.selectedQuantity = quantity
                            LogUtils.e(it)
                        }

                        // For a stored line, each ingredient takes back its saved removal flag and
                        // quantity. Ingredients with no saved row keep their defaults.
                        localIngredients.forEach {
                            if(orderItem!!._id > 0) {
                                appDatabase.orderItemIngredientDao()!!.find(orderItem!!._id, it.id)?.let { orderItemIngredient ->
                                    it.alreadyRemoved = orderItemIngredient.without
                                    it.quantity = orderItemIngredient.quantity
                                }
                            }
                        }

                // After the lists are swapped and the adapters notified, performClick runs the
                // current tab's listener. That listener then shows either the list or the empty
                // message.
                withContext(Dispatchers.Main){
                    // Show the loaded addons and ingredients
                    productAddons.clear()
                    productAddons.addAll(localAddons)
                    productIngredients.clear()
                    productIngredients.addAll(localIngredients)
                    productAddonAdapter.notifyDataSetChanged()
                    productIngredientsAdapter.notifyDataSetChanged()
                    if (addonsViewSelected) {
                        llAddonsSelect.performClick()
                    } else {
                        llIngredientsSelect.performClick()
                    }
                }

            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns false if an addon group is out of range or if anything throws. toBeSavedOrderItems
     * is replaced only when the result is true. No change is made to orderItem until every addon
     * check has passed.
     */
    private fun validateItems():Boolean{
        try{
            //Create a array to save
            val tempSelectedFinalProducts = arrayListOf<OrderItem>()
            //Validate if there are some addons compulsory but haven't been selected

            //FIRST MAIN PRODUCT

            val mainQuantityChanged = originalItem!!.quantity != modifiedQuantity

            if(mainQuantityChanged) {
                // The remaining row is worked out on a copy, so a save refused below and tapped
                // again starts once more from the quantity the dialog opened with.
                val remainingItem = originalItem!!.copy()
                // With the numbers above, the remaining row gets quantity 3 and 3 sent to the
                // kitchen. At price 4, its sub_total is 12.
                remainingItem.sent_to_kitchen_quantity = remainingItem.quantity - modifiedQuantity
                remainingItem.quantity = remainingItem.quantity - modifiedQuantity
                remainingItem.sub_total = remainingItem.quantity * remainingItem.price
                // The remaining row is priced from the addon and ingredient rows it copied from
                // the original. Both helpers throw if those lists are null.
                remainingItem.addons_price = getAddonPrice(
                    remainingItem
                )
                remainingItem.ingredients_price = getIngredientPrice(remainingItem)
                // The per-unit extras are multiplied by quantity. For example, sub_total 12,
                // addons 1.5 and ingredients 0.5 at quantity 3 give 12 + 4.5 + 1.5 = 18.
                remainingItem.total = remainingItem.sub_total +
                        remainingItem.addons_price * remainingItem.quantity +
                        remainingItem.ingredients_price * remainingItem.quantity +
                        remainingItem.instruction_price * remainingItem.quantity

                remainingItem.updater_id = myApp.myPreferences.getLoggedInUser()?.id
                tempSelectedFinalProducts.add(remainingItem)
            }

            //FIRST MAIN PRODUCT

            //SECOND ADDONS
            val orderItemAddons = arrayListOf<OrderItemAddon>()
            // A group with nothing selected and min 0 is skipped. Any other group needs min ≤
            // selected ≤ max. With min 1 and max 2, a selection of 0 or of 3 fails. The failing
            // group is then expanded and a dialog is shown, and nothing is saved.
            for((index, pa) in  productAddons.withIndex()){
                val (_, _, _, _, _, min_quantity, max_quantity, _, _, addon, already_selected, orderItemAddon) = pa
                if(already_selected == 0 && min_quantity == 0)continue
                if(!((min_quantity <= already_selected) && (already_selected <= max_quantity))){
                    //pop up saying this addon is required
                    productAddonAdapter.expandedPosition = index
                    val name = if(addon!=null) "Please select ${addon.name}" else "Please select addon"
                    openConfirmationDialogCOMMON(context!!, "Addon required", name, "", "Okay")
                    productAddonAdapter.notifyDataSetChanged()
                    return false
                }
                    // Each accepted group adds a row for its own addon, at quantity 1 and its
                    // selected_price. The child rows carried in the group's last destructured
                    // component follow it.
                    OrderItemAddon().let {
                        it.addon_id = addon!!.id
                        it.addon_name = addon.name
                        it.price = addon.selected_price
                        it.updater_id = myApp.myPreferences.getLoggedInUser()?.id
                        it.quantity = 1
                        it.total = it.price * it.quantity
                        orderItemAddons.add(it)
                    }

                    orderItemAddons.addAll(orderItemAddon)
                }

            //SECOND ADDONS

            //THREE INGREDIENTS
            val orderItemIngredients = arrayListOf<OrderItemIngredient>()
            // Only ingredients with quantity > 0 become rows. A removed one is priced at
            // removed_price and marked without. Any other is priced at added_price and marked
            // with. For example, 2 × 0.75 gives a total of 1.5.
            for(product_ingredient in productIngredients){
                val (id, _, ingredient_id, _, _, _, _, _, ingredient_name,
                    added_price,
                    removed_price,
                    quantity, _, already_removed) = product_ingredient
                if(quantity > 0){
                    OrderItemIngredient().let {
                        it.product_ingredient_id = id
                        it.order_id = orderItem!!.order_id
                        it.updater_id = myApp.myPreferences.getLoggedInUser()?.id
                        it.ingredient_id = ingredient_id
                        it.ingredient_name = ingredient_name
                        it.quantity = quantity
                        if(already_removed){
                            it.without = true
                            it.with = false
                            it.price = removed_price
                            it.total = it.price * it.quantity
                        }else{
                            it.without = false
                            it.with = true
                            it.price = added_price
                            it.total = it.price * it.quantity
                        }
                        orderItemIngredients.add(it)
                    }
                }
            }

            //THREE INGREDIENTS


            if(mainQuantityChanged) {
                // In a split, the edited line loses its row ids, so it is saved as a new row. The
                // remaining row keeps the original ids.
                orderItem!!._id = 0
                orderItem!!.id = null
            }
            // For a non-misc line, the price is recalculated from the product for the current
            // order type. A misc line keeps its stored price.
            if(product!= null) {
                orderItem!!.product_name = product!!.name
                orderItem!!.product_id = product!!.id
                if (!orderItem!!.misc) {
                    orderItem!!.price = myApp.calculatedProductPrice(orderTypeId, product!!)
                }
            }
            orderItem!!.quantity = modifiedQuantity
            orderItem!!.sent_to_kitchen_quantity = modifiedQuantity
            // instruction_price ends as 0 whatever the text is, so the instruction adds nothing to
            // the total below.
            if (Validators.isNullOrEmpty(etInstructions.text.toString())) {
                orderItem!!.instruction_price = 0f
            } else {
                orderItem!!.instruction_price = 0f
            }

            orderItem!!.special_instruction = etInstructions.text.toString()
            // The sub_total uses the new quantity. The addon price is the sum of the row totals
            // built in the addon loop.
            orderItem!!.sub_total = orderItem!!.quantity * orderItem!!.price
            orderItem!!.order_item_addons = orderItemAddons
            orderItem!!.addons_price = getAddonPrice(orderItem!!)

            // Only a split line gets a new unique id. It concatenates seconds since the epoch, the
            // business id, the device id and the product id. An edit without a split keeps the
            // stored unique id.
            if(mainQuantityChanged) {
                orderItem?.item_unique_id =
                    (System.currentTimeMillis() / 1000).toString() + myApp.myPreferences.getBusinessId() + myApp.myPreferences.getRegisteredDevice()?.id + orderItem?.product_id
            }

            orderItem!!.order_item_ingredients = orderItemIngredients
            orderItem!!.ingredients_price = getIngredientPrice(orderItem!!)
            // Uses the same formula as the remaining row: the sub_total plus each per-unit extra
            // times the quantity.
            orderItem!!.total = orderItem!!.sub_total +
                    orderItem!!.addons_price * orderItem!!.quantity +
                    orderItem!!.ingredients_price * orderItem!!.quantity +
                    orderItem!!.instruction_price * orderItem!!.quantity
            orderItem!!.updater_id = myApp.myPreferences.getLoggedInUser()?.id

            // The edited line is added last, so saveOrderItemAsync writes the remaining row before
            // it.
            tempSelectedFinalProducts.add(orderItem!!)
            toBeSavedOrderItems.clear()
            toBeSavedOrderItems.addAll(tempSelectedFinalProducts)

            return true
        }catch (e:Exception){
            e.printStackTrace()
            return false
        }
    }

    /**
     * Adds up the total of each addon row. An empty list gives 0, and a null list throws.
     */
    private fun getAddonPrice(orderItem: OrderItem):Float{
        var total = 0f
       orderItem.order_item_addons!!.forEach {
           total += it.total
       }
        return total
    }

    /**
     * Adds up the total of each ingredient row. An empty list gives 0, and a null list throws.
     */
    private fun getIngredientPrice(orderItem: OrderItem):Float{
        var total = 0f
        orderItem.order_item_ingredients!!.forEach {
            total += it.total
        }
        return total
    }

    /**
     * For each row: insert it, take its row id, delete the addon and ingredient rows already under
     * that id, and insert the current children pointing at it. Then the order totals are
     * recomputed. If anything throws outside the inner catch, the dialog stays open and no
     * callback is made.
     */
    private fun saveOrderItemAsync() {
        lifecycleCoroutineScope!!.launch(Dispatchers.IO) {
            try {

                toBeSavedOrderItems.forEach {
                    // The Long id returned by insert is narrowed to Int and written back, so that
                    // the children and the callback use it.
                    it._id = appDatabase.orderItemDao().insert(it).toInt()
                    // Deleting first means a line saved again ends up with only its current
                    // children, not those plus the earlier ones.
                    appDatabase.orderItemAddonDao()!!.deleteAll(it._id)
                    appDatabase.orderItemIngredientDao().deleteAll(it._id)
                    // A failure while saving addons is caught here, so the ingredients of the same
                    // row are still saved.
                    try {
                        if (it.order_item_addons != null) {
                            it.order_item_addons!!.forEach { addon ->
                                addon._id = 0
                                addon.id = null
                                addon._order_item_id = it._id
                                addon.total = addon.quantity * addon.price
                            }
                            appDatabase.orderItemAddonDao().insertAll(it.order_item_addons!!)
                        }
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                    if (it.order_item_ingredients != null) {
                        it.order_item_ingredients!!.forEach { ingredient ->
                            ingredient._id = 0
                            ingredient.id = null
                            ingredient._order_item_id = it._id
                            ingredient.total = ingredient.quantity * ingredient.price
                        }
                        appDatabase.orderItemIngredientDao().insertAll(it.order_item_ingredients!!)
                    }
                }
                // Both items belong to the original's order, so its totals are recomputed once
                // after all rows are saved.
                appDatabase.updateOrderTotals(originalItem!!._order_id)
                withContext(Dispatchers.Main){
                    cartItems.dismiss()
                    // orderItem is the same object as the last saved row, so it carries the row id
                    // assigned on insert.
                    onDismissClickListener.onItemClick(0, orderItem)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

/**
 * Recomputes an order's sub-total from its items and its total from the sub-total and charges, and
 * stamps it updated. For example, a subtotal of 20 with delivery 2, service 1, gratuity 0 and
 * discount 3 gives 20.
 */
fun AppDatabase.updateOrderTotals(orderId: Int) {
    // When no order has this id, let skips everything and nothing is written. The sub-total comes
    // from getItemSubTotal over that order's items.
    orderDao().view(orderId)?.let {
        it.sub_total = orderDao().getItemSubTotal(orderId)
        it.total = it.sub_total +
                it.delivery_charge +
                it.service_charge +
                it.gratuity -
                it.discount
        it.updated_at = CommonFunctions.convertMsToDesiredFormat(System.currentTimeMillis(), PHP_DATE_TIME_FORMAT_ZULU)
        orderDao().update(it)
    }
}
