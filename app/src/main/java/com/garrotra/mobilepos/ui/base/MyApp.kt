/*
 * Application subclass that builds process-wide state at startup and exposes it to the rest of the
 * app through the static ourInstance. onCreate creates the socket and order-sync managers, loads
 * each notification sound into its own MediaPlayer, requests a Firebase messaging token, opens the
 * Room database, loads categories on an IO coroutine and then decodes the logo bitmaps, tracks the
 * visible activity, and fetches payment settings from the server. Other screens read and write the
 * shared fields here: cart items, site settings, table and order statuses, categories and refresh
 * flags. They also call its helpers for choosing prices by order type, looking up settings, laying
 * out receipt text and broadcasting socket emit requests. findSetting(key) and the getters built
 * on it read the siteSettings field, and nothing in this class fills that field.
 */
package com.garrotra.mobilepos.ui.base

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.Pair

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.room.Room

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.stripe.stripeterminal.TerminalApplicationDelegate
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.dao.AppDatabase
import com.garrotra.mobilepos.data.model.Addon
import com.garrotra.mobilepos.data.model.Category
import com.garrotra.mobilepos.data.model.CategoryWithChildren
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.OrderItem
import com.garrotra.mobilepos.data.model.OrderPayment
import com.garrotra.mobilepos.data.model.OrderStatuses
import com.garrotra.mobilepos.data.model.Product
import com.garrotra.mobilepos.data.model.Table
import com.garrotra.mobilepos.data.model.TableStatus
import com.garrotra.mobilepos.model.Business
import com.garrotra.mobilepos.model.EposUserPermission
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.service.SingleOrderUploaderService
import com.garrotra.mobilepos.service.SocketIoForegroundService
import com.garrotra.mobilepos.socket_manage.OrderSyncInDatabaseManager
import com.garrotra.mobilepos.socket_manage.SocketManager
import com.garrotra.mobilepos.ui.new_order.ItemNotSendInKitchen
import com.garrotra.mobilepos.utils._ORDER_ID
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.COLLECTION
import com.garrotra.mobilepos.utils.Constants
import com.garrotra.mobilepos.utils.DELIVERY
import com.garrotra.mobilepos.utils.DINE_IN
import com.garrotra.mobilepos.utils.FAILED_ORDER_COUNT
import com.garrotra.mobilepos.utils.FAILED_ORDER_RECEIVER
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.WAITING
import com.garrotra.mobilepos.utils.isNetworkConnected
import com.garrotra.mobilepos.utils.showCustomToast
import com.garrotra.mobilepos.utils.toNonNullString

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.URL
import java.util.concurrent.locks.ReentrantLock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * ourInstance points at this object once onCreate has run, so code that reaches it statically must
 * not run before that.
 */
class MyApp : Application() {
    /**
     * Player for the new-order sound. stopOrderSound replaces it after releasing it, because a
     * released MediaPlayer cannot be started again.
     */
    private var mp: MediaPlayer? = null
    lateinit var myPreferences: MyPreferences
    var socketManager: SocketManager? = null
    /**
     * Set in onCreate. updateOrderInDatabase and deleteOrder dereference it with !!, so calling
     * them earlier throws a NullPointerException.
     */
    var orderSyncInDatabaseManager: OrderSyncInDatabaseManager? = null
    private var mpReservations: MediaPlayer? = null
    /**
     * Channel id used by createNotificationChannel. Anything posting to that channel must use the
     * same id.
     */
    var CHANNEL_ID: String = "socket_io_service_channel"
    lateinit var appDatabase: AppDatabase
    /**
     * Filled only by getRestaurantId, from the "res_id" setting.
     */
    var restaurant_id: String? = null
    /**
     * lockThread and releaseThread do nothing while this is null. Once it is set, each lockThread
     * needs a matching releaseThread on the same thread, because ReentrantLock counts holds per
     * thread and throws IllegalMonitorStateException when a thread that does not own it unlocks
     * it.
     */
    var lock: ReentrantLock? = null
    var isOnlineOrderBySocket: Boolean = true

    private var delayedOrderMP: MediaPlayer? = null
    private var paymentSuccessMP: MediaPlayer? = null
    private var paymentFailedMP: MediaPlayer? = null
    private var newMessageMP: MediaPlayer? = null
    var shallWeRefreshDashboard = false

    /**
     * Shared cart list. setOrderItems changes its contents in place, so any reference held
     * elsewhere sees the new items.
     */
    var cartItems = ArrayList<OrderItem>()
    /**
     * Clears the list and then copies the argument in, keeping the same list instance. A null
     * argument leaves the cart empty. Passing cartItems itself also ends with an empty cart,
     * because the clear runs first.
     */
    fun setOrderItems(orderItems: ArrayList<OrderItem>?) {
        this.cartItems.clear()
        orderItems?.let { this.cartItems.addAll(it) }
    }

    /**
     * Order matters here. ourInstance is assigned before getFirebaseToken, which reads it.
     * initDatabase runs before setupData, which queries appDatabase, and before
     * fetchSiteSettingsRmsApi, which writes through myPreferences.
     */
    override fun onCreate() {
        super.onCreate()
        orderSyncInDatabaseManager = OrderSyncInDatabaseManager()
        socketManager = SocketManager()
        ourInstance = this
        // Startup hook required by the Stripe Terminal library, called from the application's
        // onCreate.
        TerminalApplicationDelegate.onCreate(this)
        initPaymentSuccessMP()
        initOrderSoundMP()
        initDelayedOrderSoundMP()
        initNewMessageSoundMP()
        initPaymentFailedMP()
        initReservationsSoundMP()
        getFirebaseToken()
        initDatabase()
        setupData()
        activityCallBack()
        fetchSiteSettingsRmsApi()
    }

    /**
     * Chooses the addon price column by order type, ignoring case. WAITING and COLLECTION both use
     * takeaway_price, DELIVERY uses delivery_price, and null or any other type, dine-in included,
     * falls back to price.
     */
    fun calculatedAddonPrice(orderTypeId: String?, addon: Addon): Float {
        return when {
            orderTypeId == null -> addon.price
            orderTypeId.equals(DELIVERY, true) -> addon.delivery_price
            orderTypeId.equals(WAITING, true) -> addon.takeaway_price
            orderTypeId.equals(COLLECTION, true) -> addon.takeaway_price
            else -> addon.price
        }
    }

    /**
     * Registers the migrations from version 1→2 through 4→5. Any other version change falls back
     * to destructive migration, which drops and recreates the tables and loses local data.
     * allowMainThreadQueries stops Room from throwing when DAO calls run on the main thread.
     */
    private fun initDatabase() {
        myPreferences = MyPreferences(this)
        appDatabase = Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java,
            "epos_mobile_database"
        ).addMigrations(AppDatabase.MIGRATION_1_2)
            .addMigrations(AppDatabase.MIGRATION_2_3)
            .addMigrations(AppDatabase.MIGRATION_3_4)
            .addMigrations(AppDatabase.MIGRATION_4_5)
            .fallbackToDestructiveMigration().allowMainThreadQueries()
            .build()
    }

    /**
     * Builds a probe SiteSetting that carries only the key and finds it with indexOf, so a match
     * depends on how SiteSetting.equals compares objects. With duplicates, the first match wins. A
     * null key throws at the !! before any search.
     */
    fun findSetting(key: String?, siteSettings: List<SiteSetting>): SiteSetting? {
        val mySetting = SiteSetting()
        mySetting.key = key!!
        val typeIndex = siteSettings.indexOf(mySetting)
        return if (typeIndex == -1) {
            null
        } else if (!siteSettings.isEmpty() && siteSettings.size - 1 >= typeIndex) siteSettings.get(
            typeIndex
        ) else {
            null
        }
    }

    /**
     * Same lookup as the overload above, but against the shared siteSettings field rather than a
     * list passed in.
     */
    fun findSetting(key: String?): SiteSetting? {
        val mySetting = SiteSetting()
        mySetting.key = key!!
        val typeIndex = siteSettings.indexOf(mySetting)
        return if (typeIndex == -1) {
            null
        } else if (siteSettings.size != 0 && siteSettings.size - 1 >= typeIndex) siteSettings.get(
            typeIndex
        ) else {
            null
        }
    }

    /**
     * Reads Settings.Secure.ANDROID_ID on every access rather than caching it.
     */
    val deviceId: String?
        get() {
            return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        }

    /**
     * Initialises Firebase and then asks for the messaging token asynchronously. If the task
     * fails, nothing is written, so any token saved earlier stays in preferences.
     */
    private fun getFirebaseToken() {
        FirebaseApp.initializeApp(ourInstance)
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@addOnCompleteListener
                }

                val token = task.result

                myPreferences.setUserFCMToken(token)
            }
    }

    /**
     * On an IO coroutine, copies each parent category, replaces its children with only the enabled
     * ones, and then swaps the whole result into categories. The shared list is cleared only after
     * the loop finishes. The logo bitmaps are generated only when the DAO returned a list.
     */
    fun setupData() {
        CoroutineScope(Dispatchers.IO).launch {
            val tempCategoryList = java.util.ArrayList<Category>()

            val categoriesWithChildren = appDatabase.categoryDao().listWithChild() as ArrayList<CategoryWithChildren>?
            if (categoriesWithChildren != null) {
                for (categoryWithChildren in categoriesWithChildren) {
                    val category = categoryWithChildren.category!!
                    category.children = categoryWithChildren.children as ArrayList<Category>

                    // Keep only the enabled child categories
                    val filteredChildren = java.util.ArrayList<Category>()
                    for (child in category.children!!) {
                        if (!child.disabled) {
                            filteredChildren.add(child)
                        }
                    }
                    category.children = filteredChildren
                    tempCategoryList.add(category)
                }
                categories.clear()
                categories.addAll(tempCategoryList)
                generateBusinessLogoBitmap()
                generateTiffintomLogoBitmap()

            }
        }
    }

    /**
     * Downloads and decodes the image at the "logo" setting's URL on an IO coroutine. A missing or
     * empty setting sets businessLogo to null. On IOException the previous bitmap is kept.
     * BitmapFactory.decodeStream returns null for data it cannot decode.
     */
    fun generateBusinessLogoBitmap() {
        CoroutineScope(Dispatchers.IO).launch {
            val logoUrl = findSetting("logo")
            if (logoUrl == null || Validators.isNullOrEmpty(logoUrl.value)) {
                businessLogo = null
                return@launch
            }
            try {
                val url = URL(logoUrl.value)
                businessLogo = url.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                Log.e("BITMAP::", "PRINT::URL::$url")
            } catch (e: IOException) {
                e.printStackTrace()
                Log.e("BITMAP::", "PRINT::" + Log.getStackTraceString(e))
            }
        }
    }
    var businessLogo: Bitmap? = null
    /**
     * Decodes the two bundled printer logo drawables off the main thread, one full size and one
     * medium.
     */
    fun generateTiffintomLogoBitmap() {
        CoroutineScope(Dispatchers.IO).launch {
            tiffintomLogo = BitmapFactory.decodeResource(resources,R.drawable.printer_tiffinotom_logo)
            tiffintomLogoSmall = BitmapFactory.decodeResource(resources,R.drawable.printer_tiffinotom_logo_medium)
        }
    }
    var tiffintomLogo: Bitmap? = null
    var tiffintomLogoSmall: Bitmap? = null
    var paymentLinkBitmap: Bitmap? = null

    /**
     * Returns nothing. The result lands in restaurant_id as toNonNullString of the "res_id" value,
     * and is read from the shared siteSettings.
     */
    fun getRestaurantId() {
        val resIdSetting = findSetting("res_id")
        Log.e("getRestaurantId", "resIdSetting " + toNonNullString(resIdSetting?.value) + " siteSettings " + siteSettings.size)
        this.restaurant_id = toNonNullString(resIdSetting?.value)
    }

    /**
     * A missing setting gives false. Otherwise the result is true unless the value equals "no"
     * ignoring case, so "No" gives false, while "yes", an empty value or a null value give true.
     */
    fun productImageEnabled(): Boolean {
        val productImageEnabled = findSetting("product_image_visible") ?: return false
        return !productImageEnabled.value.equals("no", true)
    }

    /**
     * Sums the quantities of cart lines whose product_id matches, ignoring case, that have no
     * order_split_id and are not marked i_delete. Example: lines with quantities 2 and 1 for the
     * same product, where the second has a split id, give 2. A null productId matches nothing.
     */
    fun getCartProductsCount(productId: String?): Int {
        var productCount = 0
        for (items in cartItems) {
            if (!Validators.isNullOrEmpty(items.product_id) && items.product_id.equals(
                    productId,
                    true
                ) && Validators.isNullOrEmpty(items.order_split_id) && !items.i_delete
            ) {
                productCount += items.quantity
            }
        }
        return productCount
    }

    /**
     * Banquet pricing applies only when banquetDay and banquetOrderTypes are both non-empty and
     * the product has i_banquet set. In that case, an order type whose keyword appears in
     * banquetOrderTypes (a case-sensitive substring check) gets waiting_price, and any other type
     * falls back to its normal column. Example: with "delivery,dinein", a collection order gets
     * takeaway_price and a dine-in order gets waiting_price.
     */
    fun calculatedProductPrice(orderTypeId: String?, product: Product): Float {
        val app = ourInstance
        if (!Validators.isNullOrEmpty(app.banquetDay) && !Validators.isNullOrEmpty(app.banquetOrderTypes) && product.i_banquet) {
            return when {
                orderTypeId == null -> product.price
                orderTypeId.equals(DELIVERY, true) -> if (toNonNullString(app.banquetOrderTypes).contains("delivery")) product.waiting_price else product.delivery_price
                orderTypeId.equals(WAITING, true) -> if (toNonNullString(app.banquetOrderTypes).contains("waiting")) product.waiting_price else product.takeaway_price
                orderTypeId.equals(COLLECTION, true) -> if (toNonNullString(app.banquetOrderTypes).contains("collection")) product.waiting_price else product.takeaway_price
                orderTypeId.equals(DINE_IN, true) -> if (toNonNullString(app.banquetOrderTypes).contains("dinein")) product.waiting_price else product.price
                else -> product.price
            }
        } else {
            // Non-banquet path. DINE_IN has no branch of its own here, so it reaches else and gets
            // price.
            return when {
                orderTypeId == null -> product.price
                orderTypeId.equals(DELIVERY, true) -> product.delivery_price
                orderTypeId.equals(WAITING, true) -> product.takeaway_price
                orderTypeId.equals(COLLECTION, true) -> product.takeaway_price
                else -> product.price
            }
        }
    }

    /**
     * Same probe-and-indexOf lookup as findSetting, using TableStatus equality against
     * tableStatuses. Unlike findSetting, a null status is allowed.
     */
    fun findStatus(status: String?): TableStatus? {
        val tableStatus = TableStatus()
        tableStatus.status = status
        val typeIndex = tableStatuses.indexOf(tableStatus)
        return if (typeIndex == -1) {
            null
        } else if (tableStatuses.size != 0 && tableStatuses.size - 1 >= typeIndex) tableStatuses.get(
            typeIndex
        ) else {
            null
        }
    }

    /**
     * Sends the caller's intent as an in-process local broadcast. A null context or intent throws
     * at the !!.
     */
    fun notifyCart(context: Context?, intent: Intent?) {
        val localBroadcastManager = LocalBroadcastManager.getInstance(context!!)
        localBroadcastManager.sendBroadcast(intent!!)
    }

    /**
     * Stays -1 until checkPrinterIP first runs. After that it holds 1 for reachable or 0 for
     * unreachable.
     */
    var printerStatus: Int = -1

    /**
     * True only when the setting exists and its value equals "show" ignoring case. Any exception
     * during the lookup gives false.
     */
    val subAddonStatus: Boolean
        get() {
            try {
                val statusValue = findSetting("prep_location_subaddon_status")
                return statusValue != null && statusValue.value != null && statusValue.value.equals(
                    "show",
                    true
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

    /**
     * Plays the sound once, since looping is switched off. Does nothing if the player could not be
     * created.
     */
    fun startOrderSound() {
        mp?.let { mp ->
            mp.start()
            mp.isLooping = false
            mp.setVolume(100f, 100f)
        }
    }

    /**
     * Acts only while the sound is playing. It stops, resets and releases the player, then creates
     * a new one so the next start works. A player that has already finished is left as it is and
     * can simply be started again.
     */
    fun stopOrderSound() {
        mp?.let { mp ->
            if (mp.isPlaying) {
                mp.stop()
                mp.reset()
                mp.release()
                initOrderSoundMP()
            }
        }
    }

    /**
     * MediaPlayer.create returns null when it fails, which turns every start and stop call for
     * this sound into a no-op.
     */
    private fun initOrderSoundMP() {
        mp = MediaPlayer.create(this, R.raw.notification)
    }

    fun startReservationsSound() {
        mpReservations?.let { mp ->
            mp.start()
            mp.isLooping = false
            mp.setVolume(100f, 100f)
        }
    }

    /**
     * Public, and the creation is wrapped in try/catch, so a failure is logged and leaves
     * mpReservations unchanged.
     */
    fun initReservationsSoundMP() {
        try {
            mpReservations = MediaPlayer.create(this, R.raw.notification)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initDelayedOrderSoundMP() {
        delayedOrderMP = MediaPlayer.create(this, R.raw.delayed_order)
    }

    private fun initPaymentSuccessMP() {
        paymentSuccessMP = MediaPlayer.create(this, R.raw.payment_approval_sound)
    }

    private fun initNewMessageSoundMP() {
        newMessageMP = MediaPlayer.create(this, R.raw.new_message)
    }

    /**
     * Releases the player and creates a new one only while it is playing. An IllegalStateException
     * from the player's state is caught and logged.
     */
    fun stopReservationsSound() {
        try {
            if (mpReservations != null) if (mpReservations!!.isPlaying) {
                mpReservations!!.stop()
                mpReservations!!.release()
                mpReservations = null
                initReservationsSoundMP()
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike stopReservationsSound, this runs whether or not the sound is playing and catches
     * nothing.
     */
    fun resetReservationsSound() {
        if (mpReservations != null) {
            mpReservations!!.stop()
            mpReservations!!.release()
            mpReservations = null
            initReservationsSoundMP()
        }
    }

    /**
     * Loops until stopDelayedOrderSound is called, which is the only sound here that repeats.
     */
    fun startDelayedOrderSound() {
        delayedOrderMP?.let { mp ->
            mp.start()
            mp.isLooping = true
            mp.setVolume(100f, 100f)
        }
    }

    fun stopDelayedOrderSound() {
        delayedOrderMP?.let { mp ->
            if (mp.isPlaying) {
                mp.stop()
                mp.reset()
                mp.release()
                initDelayedOrderSoundMP()
            }
        }
    }

    /**
     * The payment-success, new-message and payment-failed sounds all follow the same pattern:
     * start plays once, and stop releases the player and recreates it only while it is playing.
     */
    fun startPaymentSuccessSound() {
        paymentSuccessMP?.let { mp ->
            mp.start()
            mp.setVolume(100f, 100f)
        }
    }

    fun stopPaymentSuccessSound() {
        paymentSuccessMP?.let { mp ->
            if (mp.isPlaying) {
                mp.stop()
                mp.reset()
                mp.release()
                initPaymentSuccessMP()
            }
        }
    }

    fun startNewMessageSound() {
        newMessageMP?.let { mp ->
            mp.start()
            mp.setVolume(100f, 100f)
        }
    }

    fun stopNewMessageSound() {
        newMessageMP?.let { mp ->
            if (mp.isPlaying) {
                mp.stop()
                mp.reset()
                mp.release()
                initNewMessageSoundMP()
            }
        }
    }

    private fun initPaymentFailedMP() {
        paymentFailedMP = MediaPlayer.create(this, R.raw.decline_sound)
    }

    fun startPaymentFailedSound() {
        paymentFailedMP?.let { mp ->
            mp.start()
            mp.setVolume(100f, 100f)
        }
    }

    fun stopPaymentFailedSound() {
        paymentFailedMP?.let { mp ->
            if (mp.isPlaying) {
                mp.stop()
                mp.reset()
                mp.release()
                initPaymentFailedMP()
            }
        }
    }

    /**
     * Flag for other screens to read and write. This class never reads it.
     */
    var isPaymentLinkSent = false

    fun doOrderUpdateAndUpload(uniqueId: String, amount: String) {
        saveOrderPaidByLink(uniqueId, amount)
    }

    /**
     * On IO, looks up the order by unique id and does nothing if it is missing. amount.toFloat()
     * runs before any write, so a non-numeric amount throws NumberFormatException, is caught, and
     * leaves the database untouched. Otherwise a payment row is inserted and the order's status,
     * totals and updated_at are saved. The SingleOrderUploaderService is then started with the
     * local _id.
     */
    private fun saveOrderPaidByLink(uniqueId: String, amount: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                var orderIdOnMain = 0
                val dbOrder = appDatabase.orderDao().viewByUniqueId(uniqueId)
                if (dbOrder != null) {
                    orderIdOnMain = dbOrder._id
                    dbOrder.order_status_id = "5"
                    dbOrder.order_status = "Order Completed"

                    val orderPayment = OrderPayment()
                    orderPayment.payment_method_id = "11"
                    orderPayment.updater_id = myPreferences.getLoggedInUser()?.id
                    orderPayment.amount = amount.toFloat()
                    // The payment is linked by the server id when the order has one, otherwise by
                    // the local _id converted to a string.
                    if (Validators.isNullOrEmpty(dbOrder.id)) {
                        orderPayment.order_id = dbOrder._id.toString()
                    } else {
                        orderPayment.order_id = dbOrder.id
                    }

                    orderPayment.payment_method_name = "Pay By Link"
                    orderPayment._order_id = dbOrder._id
                    appDatabase.orderPaymentDao().insert(orderPayment)

                    dbOrder.total = amount.toFloat()
                    dbOrder.total_paid = amount.toFloat()

                    dbOrder.updated_at = CommonFunctions.convertMsToDesiredFormat(
                        System.currentTimeMillis(),
                        PHP_DATE_TIME_FORMAT_ZULU
                    )

                    appDatabase.orderDao().update(dbOrder)
                    // Back on the main thread once the paid order is stored
                    withContext(Dispatchers.Main) {
                        shallWeRefreshOrders = true
                        startService(Intent(this@MyApp, SingleOrderUploaderService::class.java).putExtra(_ORDER_ID, orderIdOnMain))
                        Log.e("orderSaveAsyncTask_", "Pay By Link order updated " + orderIdOnMain)
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    var needToPrint: Boolean = false
    var showBanquetProducts: Boolean = false
    var isFromDeleteOrder: Boolean = false
    var banquetOrderTypes: String? = null
    var current_day: String? = null
    var banquetDay: String? = null

    /**
     * Centres the text, padded with a space on each side, between dashes, and pads the end to
     * reach the full width. Example: width 32 and "TOTAL" gives " TOTAL " (7 characters), 12
     * dashes per side, 31 characters in total, plus one extra dash to make 32. Text longer than
     * the width makes charSize negative, so no dashes are added and the result is longer than the
     * width.
     */
    fun getBlockText(numberOfCharInLine: Int, textToPrint: String): String {
        val block = StringBuilder()
        val strToPrint = " $textToPrint "
        val charSize = (numberOfCharInLine - strToPrint.length) / 2
        for (i in 0 until charSize) {
            block.append("-")
        }
        block.append(strToPrint)
        for (i in 0 until charSize) {
            block.append("-")
        }

        val totalSize = block.length
        val moreChar = numberOfCharInLine - totalSize
        if (moreChar > 0) {
            for (i in 0 until moreChar) {
                block.append("-")
            }
        }
        return block.toString()
    }

    /**
     * ourInstance throws UninitializedPropertyAccessException if it is read before onCreate
     * assigns it.
     */
    companion object {
        var currencySymbol: String = "£"
        lateinit var ourInstance: MyApp
        var userPermission: EposUserPermission? = null
    }

    //Printing
    fun checkPrinterIP(ip: String?, port: Int): Int {
        LogUtils.e("Cheking iP ")
        var socket: Socket? = null
        try {
            val ipAddress: SocketAddress = InetSocketAddress(ip, port)
            socket = Socket()
            LogUtils.e("Cheking iP inside")
            socket.connect(ipAddress, 2000)
            LogUtils.e("IP Exists true")
            printerStatus = 1
            socket.close()
        } catch (e: IOException) {
            printerStatus = 0;
            try {
                socket?.close()
            } catch (ignored: Exception) {
                e.printStackTrace();
            }
            LogUtils.e("Cheking iP socket exception")
            e.printStackTrace()
            LogUtils.e(e.message)
        }
        return printerStatus
    }

    /**
     * Fetches one table from the server. Retrofit's enqueue is already asynchronous, and only a
     * successful response with a body is stored, through updateTableInDatabase on IO. A null
     * Retrofit instance or a network failure ends silently.
     */
    fun updateTableStatus(tableId: String) {
        val scope = MainScope()
        scope.launch(Dispatchers.IO) {
            val apiInterface =
                RetrofitClientInstance.retrofitInstance?.create(
                    InterfaceAPI::class.java
                )
            val call = apiInterface?.fetchTableById(tableId)

            call?.enqueue(object : Callback<Table?> {
                override fun onResponse(
                    call: Call<Table?>,
                    response: Response<Table?>
                ) {
                    if (response.body() != null) {
                        val table = response.body()!!
                        if (response.isSuccessful) {
                            try {
                                scope.launch(Dispatchers.IO) {
                                    updateTableInDatabase(table)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }
                }

                override fun onFailure(call: Call<Table?>, t: Throwable) {

                }
            })
        }
    }


    /**
     * The last started or resumed activity. It becomes null once that activity stops and no other
     * has started.
     */
    var currentActivity: Activity? = null
    private fun activityCallBack() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {

            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

            }

            // Every activity start broadcasts a request for socket listeners to recheck the
            // disconnect snackbar on the newly shown screen.
            override fun onActivityStarted(activity: Activity) {
                currentActivity = activity
                val anotherIntent = Intent(Constants.SOCKET_BROADCAST_TOPIC)
                anotherIntent.putExtra(Constants.SOCKET_TOPIC, Constants.CHECK_DISCONNECT_SNACK_BAR)
                LocalBroadcastManager.getInstance(activity).sendBroadcast(anotherIntent)
            }

            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {


            }

            // Cleared only when the stopping activity is still the current one, because the next
            // activity's onStart and onResume can run before the previous activity's onStop.
            override fun onActivityStopped(activity: Activity) {
                if (currentActivity == activity) {
                    currentActivity = null
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {

            }
        })

    }

    /**
     * A null table is ignored. Otherwise storage is handed to the sync manager with an empty
     * completion callback.
     */
    public fun updateTableInDatabase(table: Table?) {
        if (table != null) {
            orderSyncInDatabaseManager?.storeTableInDatabase(table, this) {

            }
        }
    }

    /**
     * Wraps a single order in a list, because the sync manager stores orders in batches.
     */
    fun updateOrderInDatabase(order: Order) {
        val orders = ArrayList<Order>()
        orders.add(order)
        orderSyncInDatabaseManager!!.storeOrderInDatabase(orders, this, true) {

        }
    }

    /**
     * A null uniqueId throws at the !! before reaching the manager.
     */
    fun deleteOrder(uniqueId: String?) {
        orderSyncInDatabaseManager!!.deleteOrder(uniqueId!!, this)
    }

    fun lockThread() {
        if (lock != null) lock!!.lock()
    }

    fun releaseThread() {
        if (lock != null) lock!!.unlock()
    }

    /**
     * Formats to two decimals with the default locale. Example: 3.456 gives "3.46", and locales
     * that use a comma separator give "3,46".
     */
    object df {
        fun format(value: Float): String {
            return String.format("%.2f", value)
        }
        fun format(value: Double): String {
            return String.format("%.2f", value)
        }
    }

    var lastConnectedReader: String = ""

    /**
     * Rounds half up to cents by scaling by 100. Example: 12.3456f becomes 1234.56, rounds to
     * 1235, and gives 12.35. Math.round(float) returns an Int, so values above about 21474836.47
     * clamp to Int.MAX_VALUE / 100.
     */
    fun roundTo(value: Float): Float {
        return Math.round(value * 100f) / 100f
    }

    /**
     * Broadcasts the failed-order count locally under FAILED_ORDER_COUNT, for receivers registered
     * on FAILED_ORDER_RECEIVER.
     */
    fun sendFailedBroadcast(failedOrderCount: Int) {
        val intent = Intent(FAILED_ORDER_RECEIVER)
        intent.putExtra(FAILED_ORDER_COUNT, failedOrderCount)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Matches by fully qualified class name. From API 26 onward, getRunningServices reports only
     * the caller's own services.
     */
    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (service.service.className == serviceClass.name) {
                return true
            }
        }
        return false
    }

    /**
     * NotificationChannel needs API 26 or later. Creating a channel whose id already exists does
     * not reset the user's settings for it.
     */
    fun createNotificationChannel(context: Context) {
        val serviceChannel = NotificationChannel(
            CHANNEL_ID,
            "Socket.IO Service Channel",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = context.getSystemService(
            NOTIFICATION_SERVICE
        ) as NotificationManager
        manager.createNotificationChannel(serviceChannel)
    }
    /**
     * All three overloads post to SOCKET_BROADCAST_TOPIC for the socket-side receiver. Only this
     * one skips the broadcast when the data is empty.
     */
    fun emitDataInSocket(data: String, topicName: String?, unlockTable: Boolean) {
        if (toNonNullString(data) != "") {
            Log.e("SocketService", "emitDataInSockettable $data")
            val anotherIntent = Intent(Constants.SOCKET_BROADCAST_TOPIC)
            anotherIntent.putExtra(Constants.SOCKET_DATA, data)
            anotherIntent.putExtra(Constants.SOCKET_TOPIC, topicName)
            anotherIntent.putExtra(Constants.SOCKET_UNLOCK_TABLE, unlockTable)
            LocalBroadcastManager.getInstance(this).sendBroadcast(anotherIntent)
        }
    }

    /**
     * Always sends, even when data is null, and adds the merge-order flag.
     */
    fun emitDataInSocket(data: String?, topicName: String?, unlockTable: Boolean, isFromMergeOrder: Boolean) {
        val anotherIntent = Intent(Constants.SOCKET_BROADCAST_TOPIC)
        anotherIntent.putExtra(Constants.SOCKET_DATA, data)
        anotherIntent.putExtra(Constants.SOCKET_TOPIC, topicName)
        anotherIntent.putExtra(Constants.SOCKET_UNLOCK_TABLE, unlockTable)
        anotherIntent.putExtra(Constants.IS_FROM_MERGE_ORDER, isFromMergeOrder)
        LocalBroadcastManager.getInstance(this).sendBroadcast(anotherIntent)
    }

    /**
     * Always sends, and adds the create-order flag and a list position for the receiver to use.
     */
    fun emitDataInSocket(data: String, topicName: String?, unlockTable: Boolean, isFromCreateOrder: Boolean, position: Int) {
        Log.e("SocketService", "emitDataInSockettable $data")
        val anotherIntent = Intent(Constants.SOCKET_BROADCAST_TOPIC)
        anotherIntent.putExtra(Constants.SOCKET_DATA, data)
        anotherIntent.putExtra(Constants.SOCKET_TOPIC, topicName)
        anotherIntent.putExtra(Constants.SOCKET_UNLOCK_TABLE, unlockTable)
        anotherIntent.putExtra(Constants.IS_FROM_CREATE_ORDER, isFromCreateOrder)
        anotherIntent.putExtra(Constants.POSITION, position)
        LocalBroadcastManager.getInstance(this).sendBroadcast(anotherIntent)
    }

    /**
     * Stops the socket foreground service through the caller's context.
     */
    fun stopMyService(context: Context) {
        context.stopService(Intent(context, SocketIoForegroundService::class.java))
    }

    /**
     * Relaunches the launcher activity in a fresh task and then ends the process with exit(0), so
     * nothing after this call runs. The !! throws if the package has no launch intent.
     */
    fun triggerRebirth(context: Context) {
        val intent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
        context.startActivity(Intent.makeRestartActivityTask(intent!!.component))
        Runtime.getRuntime().exit(0)
    }
    /**
     * Creates the dialog fragment with its texts stored in arguments under fixed keys, which the
     * fragment must read back using the same keys.
     */
    fun getInstanceItemNotSentInKitchenDialog(
        title: String?,
        info: String?,
        item_detail_text: String?,
        positiveButton: String?,
        negativeButton: String?
    ): ItemNotSendInKitchen {
        val fragment = ItemNotSendInKitchen()
        val args = Bundle()
        args.putString("title", title)
        args.putString("info", info)
        args.putString("positive_button", positiveButton)
        args.putString("negative_button", negativeButton)
        args.putString("item_detail_text", item_detail_text)

        fragment.arguments = args
        return fragment
    }

    /**
     * Shared settings list read by findSetting(key), subAddonStatus, productImageEnabled,
     * getRestaurantId and generateBusinessLogoBitmap.
     */
    var siteSettings = java.util.ArrayList<SiteSetting>()
    var tableStatuses = java.util.ArrayList<TableStatus>()
    var orderStatuses = java.util.ArrayList<OrderStatuses>()
    var categories = java.util.ArrayList<Category>()
    var refreshListonResume = false
    /**
     * Starts true, and saveOrderPaidByLink sets it true again after storing a paid order.
     */
    var shallWeRefreshOrders: Boolean = true
    var isCashDrawerOpen: Boolean = false
    var isReservationOpen: Boolean = false

    /**
     * Runs only when a network connection is available; otherwise it shows a toast. For each
     * Stripe mode and key setting with a non-empty value, the value is saved to preferences, and
     * an empty or missing value keeps the stored one. Failures are ignored.
     */
    private fun fetchSiteSettingsRmsApi() {
        if (isNetworkConnected(this)) {
            val scope = MainScope()
            scope.launch(Dispatchers.IO) {
                val apiInterface = RetrofitClientInstance.retrofitInstance?.create(InterfaceAPI::class.java)
                val call = apiInterface?.fetchSiteSettingsRmsApi()
                call?.enqueue(object : Callback<MutableList<SiteSetting>> {
                    override fun onResponse(call: Call<MutableList<SiteSetting>>, responseMain: Response<MutableList<SiteSetting>>) {
                        if (responseMain.body() != null) {
                            // This local list shadows the siteSettings field, so the response
                            // never replaces the shared settings.
                            val siteSettings = responseMain.body()!!
                            val mySettings = findSetting("connect_stripe_mode", siteSettings)
                            if (mySettings != null && !Validators.isNullOrEmpty(mySettings.value)) {
                                myPreferences.saveStripeMode(mySettings.value)
                            }

                            val connect_Stripe_Mode_TestKey = findSetting("connect_stripe_public_key_test", siteSettings)
                            if (connect_Stripe_Mode_TestKey != null && !Validators.isNullOrEmpty(connect_Stripe_Mode_TestKey.value)) {
                                myPreferences.saveConnectPublicTest(connect_Stripe_Mode_TestKey.value)
                            }

                            val connect_stripe_public_key_liveKey = findSetting("connect_stripe_public_key_live", siteSettings)
                            if (connect_stripe_public_key_liveKey != null && !Validators.isNullOrEmpty(connect_stripe_public_key_liveKey.value)) {
                                myPreferences.saveConnectStripePublicKeyLive(connect_stripe_public_key_liveKey.value)
                            }

                            val connect_stripe_private_key_liveKey = findSetting("connect_stripe_private_key_live", siteSettings)
                            if (connect_stripe_private_key_liveKey != null && !Validators.isNullOrEmpty(connect_stripe_private_key_liveKey.value)) {
                                myPreferences.saveConnectStripePrivateKeyLive(connect_stripe_private_key_liveKey.value)
                            }

                            val connect_stripe_private_key_testKey = findSetting("connect_stripe_private_key_test", siteSettings)
                            if (connect_stripe_private_key_testKey != null && !Validators.isNullOrEmpty(connect_stripe_private_key_testKey.value)) {
                                myPreferences.saveConnectStripePrivateTest(connect_stripe_private_key_testKey.value)
                            }
                        }
                    }

                    override fun onFailure(call: Call<MutableList<SiteSetting>>, t: Throwable) {

                    }
                })
            }
        } else {
            showCustomToast(this, getString(R.string.no_internet_connection))
        }
    }
    var isDeleteFromRunningOrder : Boolean = false
    var isDisplayDisconnectDialog : Boolean = false

    /**
     * Uses the connected-account keys from preferences when the business has an s_account_id and a
     * live public key is stored. Otherwise it uses the business's own live keys. The result is an
     * android.util.Pair with the private key first and the public key second.
     */
    fun getPaymentKeys(selectedBusiness: Business): Pair<String, String> {
        val stripe_private_key_live: String?
        val stripe_public_key_live: String?
        if (!Validators.isNullOrEmpty(selectedBusiness.s_account_id) && !Validators.isNullOrEmpty(
                myPreferences.getConnectStripePublicKeyLive()
            )
        ){
            stripe_private_key_live = myPreferences.getConnectStripePrivateKeyLive()
            stripe_public_key_live = myPreferences.getConnectStripePublicKeyLive()
        } else {
            stripe_private_key_live = selectedBusiness.stripe_private_key_live
            stripe_public_key_live = selectedBusiness.stripe_public_key_live
        }
        return Pair(toNonNullString(stripe_private_key_live), toNonNullString(stripe_public_key_live))
    }
}
