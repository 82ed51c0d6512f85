/*
 * Shared top-level helpers for the POS screens. It holds the key, request-code and date-pattern
 * constants, null-safe string and date conversions, toasts, and builders for plain dialogs and
 * dialog fragments. Many Kotlin extension functions have a @JvmName twin that forwards to them, so
 * Java code can call them under a distinct JVM name. Dialog builders inflate a shared layout, hide
 * any title, text or button whose text is empty, and report the user's choice through callbacks.
 * The table and booking dialogs read and write the local database through MyApp on an IO coroutine
 * and switch to Main before touching views.
 */
package com.garrotra.mobilepos.utils

import android.animation.Animator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.location.Location
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.adapter.TableListAdapter
import com.garrotra.mobilepos.data.model.DateHeader
import com.garrotra.mobilepos.data.model.OnlineReservation
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.Reservation
import com.garrotra.mobilepos.data.model.Table
import com.garrotra.mobilepos.interface_package.DialogDismissListener
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.new_order.MiscDialogFragment
import com.garrotra.mobilepos.ui.new_order.PrintOptionsDialogFragment
import com.garrotra.mobilepos.ui.new_order.SendOrderDialogFragment
import com.garrotra.mobilepos.ui.new_order.TipDiscountDialogFragment
import com.garrotra.mobilepos.ui.ready_to_collect.ReadyToCollectFragment
import com.garrotra.mobilepos.ui.reservation.RejectReasonDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The values declared var can be reassigned by any code at runtime, and every later reader sees
 * the new value; const val entries are compile-time constants inlined into their callers.
 */
var PROGRESS = "progress"
var PRINTORDER = "printorder"
var PRINTORDEREPOS = "printOrderEpos"
var PRINTORDEREPOSNEW = "printOrderEposNew"
var PRINTMOTORECEIPT = "printMotoReceipt"
var PRINTCARDREADERRECEIPT = "printCardReaderReceipt"
var KP_80 = "kp-80"
var KP80 = "kp80"
var STRIPEBLUETOOTH = "stripebluetooth"
var TAPTOPAY = "TAPTOPAY"
var POSBLUETOOTH = "posbluetooth"
const val PORT = 1995
var CARD_READER_MESSAGE = "card_reader_status"
/**
 * These are SimpleDateFormat patterns. Several entries spell the same pattern under different
 * names, so changing one name's text does not change the others.
 */
var DATE_FORMAT = "yyyy-MM-dd"
var DEL_TIMEFORMAT = "yyyy-MM-dd"
var EPOS_PUSH_NOTIFICATION = "epos_push_notification"
var EPOS_NEW_ORDER = "epos_new_order"
var EPOS_ORDER_UPDATE = "single_order_upload"
var RESERVATION_UPLOAD_UPDATE = "single_reservation_upload"
var VOUCHER_UPLOAD_UPDATE = "single_voucher_upload"
var EPOS_ORDER_COUNT_UPDATE = "epos_order_count_update"
var EPOS_CART_UPDATE = "cart_update"
var EPOS_ORDER_TYPE_CLICK = "order_type_click"
var FRAGMENT_CHANGE = "fragment_changed"
val GRATITUDE = "gratitude_"
const val PERMISSION_CODE_LOCATION = 99
var PERMISSION_CODE_STORAGE = 100
var CODE_DATA_RECEIVE = 101
var CODE_IMAGE_PICKER = 15
var CODE_REFRESH = 5
const val CODE_ADMIN_LOGOUT = 6
var PAYMENT_WEBVIEW_CARDREADER = 14
var PAYMENT_MPOS_CARDREADER = 15
const val ORDER_OBJECT = "order_object"
const val QUANTITY_MODIFIED_ADD = "quantity_modified_add"
const val QUANTITY_MODIFIED_MINUS = "quantity_modified_minus"
var YYYY_MM_DD = "yyyy-MM-dd"
/**
 * The quoted T and Z are matched as literal text, so no zone is read from the input and parsing
 * uses the device's default time zone. This is the default pattern of convertToDate.
 */
var PHP_DATE_TIME_FORMAT_ZULU = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'"
/**
 * The unquoted Z here expects a numeric offset such as +0100 directly after the compact time
 * digits.
 */
var PHP_DATE_TIME_FORMAT_ZULU_SHORT = "yyyy-MM-dd'T'hhmmssZ"
var DDMMYYYY = "dd/MM/yyyy"
var HHMMA = "hh:mm a"
var DDMMYYYYHHMMA = "dd/MM/yyyy hh:mm a"
var DD_MM_YYYY = "dd-MM-yyyy"
var BUSINESS_EVENING_END_TIME = "business_evening_end_time"
var ISFROMUBSIDIWALLET = "isFromGarrotraWallet"
/**
 * Order types are kept as numeric strings "1" to "6", so comparisons against them must be string
 * comparisons.
 */
val DINE_IN = "1"
val COLLECTION = "2"
val DELIVERY = "3"
val BAR = "4"
val WAITING = "5"
val ONLINE_ORDER = "6"
val HHMMA_ = "HH:mm a"
val EEEddmmmmyyy = "EEEE dd MMMM yyyy"
val EEEyyyy = "EEEE dd MMMM yyyy . HH:mm a"
val yyyy = "yyyy"
val ddEEEyyyy = "dd MMMM, yyyy"
val ddEEEyyyyHHMM = "dd MMMM yyyy, HH:mm a"
val yyyyMMdd = "yyyy-MM-dd"
val yyyyMMddHHMMSS = "yyyy-MM-dd HH:mm:ss"
val ddmmyyyHHMM = "dd/MM/yyyy , HH:mm"
val SEND_ORDER_ = "send_order_"
val SPLIT_ = "split_"
val PRINT_ORDER_ = "print_order_"
val DISCOUNT_ = "discount_"
val SERVICE_CHARGE = "service_charge_"
val dd = "dd"
val ddMMyyyy = "dd-MM-yyyy"
val dd_MM_yyyy = "dd/MM/yyyy"
val CARD_READER_PAYMENT_SUCCESS = 9001
var SUCCESS_MESSAGE = "success_message"
var NET_UPDATE = "net_update"
var NOTIFICATION = "notification"
var PUSH_NOTIFICATION = "push_notification"
var PREPARATION_TIME = "preparation_time"
var BOOKING_AUTO_UPDATE = "BOOKING_AUTO_UPDATE"
var PAYMENT_NOTIFICATION = "payment_link_notification"
var BOOK_TABLE_SUCCESS = "book_table_success"
var ORDER_STATUS_CHANGE = "order_status_change"
var AUTO_ACCEPT = "auto_accept"
var BOOKING_ID = "booking_id"
var IS_ORDER_RESET_AUTO = "is_order_reset_auto"
var LOGIN_UPDATE = "login_update"

var DELETE_ORDER_SUCCESS = "delete_order_success"

var FAILED_ORDER_COUNT = "failed_order_count"
var FAILED_ORDER_RECEIVER = "failed_order_receiver"

var DOWNLOAD_PROGRESS = "download_progress"
var IS_FROM_UPLOAD_FAILED_ORDER = "IS_FROM_UPLOAD_FAILED_ORDER"
var IS_FROM_ERROR = "is_from_error"
var _ORDER_ID = "_order_id"
var INTERNET = "internet"
var TODAY_CLICKED = "today_clicked"
var YESTERDAY_CLICKED = "yesterday_clicked"
var DAY_BEFORE_YESTERDAY_CLICKED = "day_before_yesterday_clicked"
var _2_DAY_BEFORE_YESTERDAY_CLICKED = "_2_day_before_yesterday_clicked"
var APPROVED = "Approved"
var DECLINED = "Declined"
var EXTERNAL_CARD_READER_PAYMENT = "external_card_reader_payment"

/**
 * This variable is a separate value from MyApp.currencySymbol, which is what getCurrencySymbol and
 * the payment dialog read.
 */
var currencySymbol = "£"

/**
 * The JvmName is needed because the top-level var currencySymbol already generates a JVM getter
 * called getCurrencySymbol. Without it the two declarations would clash.
 */
@JvmName("appCurrencySymbol") fun getCurrencySymbol(): String = MyApp.currencySymbol

var PHP_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"

val MMMDD = "MMM dd"

/**
 * Maps both null and the literal text "null" to an empty string, so "null" becomes "". The check
 * is case-sensitive, so "Null" passes through unchanged. Every dialog builder below uses this to
 * decide which views to hide.
 */
fun String?.toNonNullString(): String = if (this == null || this == "null") "" else this

@JvmName("toNonNullStringOf") fun toNonNullString(value: String?): String = value.toNonNullString()

/**
 * Returns true whenever the system reports an active network object. Neither its connection state
 * nor internet reachability is examined.
 */
fun Context.isNetworkConnected(): Boolean {
    val connectivityManager: ConnectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivityManager.activeNetworkInfo != null
}

@JvmName("isNetworkConnectedOf") fun isNetworkConnected(context: Context): Boolean = context.isNetworkConnected()

fun Context.showCustomToast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}

/**
 * The parameter order is message first, then context. The JvmName overloads below exist because
 * the extension forms compile to the same JVM signatures as this function and the next one.
 */
fun showCustomToast(msg: String, context: Context) {
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}

/**
 * The extension Context.showCustomToast compiles to showCustomToast(Context, String), so this
 * same-shaped plain function needs its own JVM name.
 */
@JvmName("showCustomToastIn") fun showCustomToast(context: Context, msg: String) = context.showCustomToast(msg)

/**
 * The compiled form would be showCustomToast(String, Context), the same JVM signature as the
 * message-first function above, hence the rename.
 */
@JvmName("showCustomToastOf") fun String.showCustomToast(context: Context) = context.showCustomToast(this)

/**
 * Shows a toast only for a live Activity. A null context shows nothing. A non-Activity context
 * fails the cast, and the exception is caught and printed, so no toast appears.
 */
fun makeSnackToast(activity: Context?, message: String?) {
    try {
        if (activity != null && !(activity as Activity).isFinishing
        ) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * On the JVM this compiles to the same signature as makeSnackToast(Context?, String?), because
 * nullability is not part of a JVM signature.
 */
@JvmName("makeSnackToastOn") fun Context.makeSnackToast(message: String?) = makeSnackToast(this, message)

/**
 * Appends a space after every character, trailing one included. For example, "ab" becomes "a b "
 * and "" stays "".
 */
fun String.stringAppender(): String {
    val newText = StringBuilder()
    for (char in this) {
        newText.append(char).append(" ")
    }
    return newText.toString()

}

/**
 * The receiver is the pattern and ms is epoch milliseconds, rendered in the default locale and
 * time zone. A null receiver makes the SimpleDateFormat constructor throw.
 */
fun String?.convertMsToDesiredFormat(ms: Long): String {
    return SimpleDateFormat(
        this,
        Locale.getDefault()
    ).format(Date(ms))
}

/**
 * Formats with the default locale and half-up rounding to two decimals. For example, 1.5f gives
 * "1.50", and some locales use a comma as the separator.
 */
fun Float.format2Digit(): String {
    return String.format("%.2f", this)
}

@JvmName("format2DigitOf") fun format2Digit(value: Float): String = value.format2Digit()

/**
 * A call with no argument resolves to the Pair-returning overload below, because Kotlin prefers
 * the candidate that needs no defaults. So this String version runs only when a pattern is passed.
 */
fun Date.toAny(desireFormat: String = yyyyMMdd): String {
    return SimpleDateFormat(desireFormat, Locale.getDefault()).format(this)
}

/**
 * Returns the date part (weekday, day, full month name, year) and the time part as two separate
 * strings, both in the default locale.
 */
fun Date.toAny(): Pair<String, String> {
    val d_format = EEEddmmmmyyy
    val t_format = HHMMA_
    return Pair(
        SimpleDateFormat(d_format, Locale.getDefault()).format(this).toNonNullString(),
        SimpleDateFormat(t_format, Locale.getDefault()).format(this).toNonNullString()
    )
}

/**
 * Text that does not match inputFormat is logged and replaced by the current date and time, so
 * callers cannot tell a failed parse from "now". Only ParseException is caught.
 */
fun String.toCal(inputFormat: String = yyyyMMdd): Date {
    val d_format = SimpleDateFormat(inputFormat, Locale.getDefault())
    var d = Date()
    try {
        d = d_format.parse(this)
    } catch (e: ParseException) {
        e.printStackTrace()
    }
    return d
}

/**
 * The dialog's content must already be in place, or the design_bottom_sheet lookup returns null
 * and the !! throws. Dragging and hiding are turned off while the sheet is sized. The sheet is
 * then forced to a fixed height and full screen width and opened expanded, so it fills the screen.
 */
fun setAsBottomSheet(dialog: BottomSheetDialog, context: Context) {

    val bottomSheetLayout = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)


    // BottomSheetBehavior.from throws if the view's layout params do not carry a
    // BottomSheetBehavior. The Material design_bottom_sheet container carries one.
    val sheetBehavior = BottomSheetBehavior.from(bottomSheetLayout!!)

    sheetBehavior.isDraggable = false
    sheetBehavior.isHideable = false


    bottomSheetLayout.setBackgroundColor(Color.parseColor("#1A1B21"))
    
    // getRealMetrics and getMetrics write into the object they are given. Working on a copy keeps
    // the Resources' own DisplayMetrics unchanged.
    val displayMetrics = DisplayMetrics().apply { setTo(context.resources.displayMetrics) }
    // Metrics come from the owner activity's display when there is one; without an owner activity
    // a copy of the resource metrics is used as it is.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On R and later the full real display size is read. Earlier releases read the default
        // display's metrics.
        dialog.ownerActivity?.display?.getRealMetrics(displayMetrics)
    } else {
        dialog.ownerActivity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
    }

    // The status bar height is subtracted only when isNavBarVisible reports true. For example, a
    // 2400 px display with an 80 px status bar gives a peek height of 2320.
    val peekHeight = if (dialog.isNavBarVisible()) {
        displayMetrics.heightPixels - getStatusBarHeight(dialog.window!!)
    } else {
        displayMetrics.heightPixels
    }
    sheetBehavior.peekHeight = peekHeight

    sheetBehavior.isHideable = true

    sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {}

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    })
    dialog.setCancelable(false)
    // The same peek height becomes the layout height. The width comes from the system-wide
    // metrics, not from the context's.
    bottomSheetLayout.layoutParams.height = peekHeight
    bottomSheetLayout.layoutParams.width = Resources.getSystem().displayMetrics.widthPixels
    sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    dialog.window?.statusBarColor = Color.parseColor("#1A1B21")

    // This assignment replaces every previous system UI flag on the decor view with just
    // LAYOUT_STABLE.
    dialog.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE

}

/**
 * Returns true only when the decor's visible frame ends exactly at the resource metrics' height
 * and width. For example, metrics of 1080×2400 with a frame reaching right 1080 and bottom 2400
 * give true. The dialog's window must not be null.
 */
fun BottomSheetDialog.isNavBarVisible(): Boolean {
    val r = Rect()
    val contentView: View = window!!.decorView
    contentView.getWindowVisibleDisplayFrame(r)
    val metrics: DisplayMetrics = context.resources.displayMetrics
    return metrics.heightPixels == r.bottom && metrics.widthPixels == r.right
}

/**
 * The visible frame's top offset is taken as the status bar height. It is meaningful only once the
 * window has been laid out; before that the frame can be empty and the result 0.
 */
fun getStatusBarHeight(window: Window): Int {
    val r = Rect()
    window.decorView.getWindowVisibleDisplayFrame(r)
    val statusbarHeight = r.top
    val view = window.findViewById<View>(Window.ID_ANDROID_CONTENT)
    val titlebarHeight = view.top - statusbarHeight
    Log.e("test", "titlebar : $titlebarHeight statusbar $statusbarHeight")
    return statusbarHeight
}

/**
 * Restaurant coordinates come from the address_latitude and address_longitude settings. If either
 * setting or either user coordinate is missing or empty, the result is ("", 0.0f).
 */
fun MyApp.calculateDistance(
    latitude: String,
    longitude: String,
): Pair<String, Float> {
    try {
        val longitudeSetting = findSetting("address_longitude")
        val latitudeSetting = findSetting("address_latitude")
        if (latitudeSetting != null && Validators.isNullOrEmpty(latitudeSetting.value).not() &&
            longitudeSetting != null && Validators.isNullOrEmpty(longitudeSetting.value).not() &&
            Validators.isNullOrEmpty(latitude).not() && Validators.isNullOrEmpty(longitude).not()
        ) {
            val locationA = Location("Restaurant Location")
            locationA.longitude = longitudeSetting.value!!.toDouble()
            locationA.latitude = latitudeSetting.value!!.toDouble()

            val locationB = Location("User Location")
            locationB.longitude = longitude.toDouble()
            locationB.latitude = latitude.toDouble()
            // distanceTo returns metres, so 1609.34 m becomes about 1.0 mile after the conversion
            // below.
            val distance = locationA.distanceTo(locationB)

            // metres to miles
            val miles = distance * 0.000621371f
            // The miles value is formatted with MyApp.df and parsed back, so the label and the
            // returned number carry the same rounding. A NumberFormatException from this step or
            // from any coordinate conversion ends in the empty result.
            val m = MyApp.df.format(miles).toFloat()
            return Pair("$m Miles Away", m)
        } else {
            return Pair("", 0.0f)
        }
    } catch (e: NumberFormatException) {
        e.printStackTrace()
        return Pair("", 0.0f)
    }
}

/**
 * A display-only confirmation dialog. Both buttons only dismiss it, no result is reported, and
 * back or an outside tap also closes it.
 */
fun Context.openConfirmationDialogCOMMON(
    title: String = "",
    subTitle: String = "",
    cancelButtonText: String? = "",
    confirmButtonText: String = "",
) {
    val d = Dialog(this, R.style.RightToLeftDialogStyle)
    d.window?.setBackgroundDrawableResource(android.R.color.transparent)
    d.setContentView(R.layout.dialog_confirmation_fragment)
    d.window?.setGravity(Gravity.CENTER)
    d.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    d.setCancelable(true)
    val tvTitle = d.findViewById<TextView>(R.id.tvTitle)
    val tvInfo = d.findViewById<TextView>(R.id.tvInfo)
    val btnCancel = d.findViewById<TextView>(R.id.btnCancel)
    val btnConfirm = d.findViewById<TextView>(R.id.btnConfirm)
    if (title.toNonNullString() == "") {
        tvTitle.visibility = View.GONE
    }
    if (subTitle.toNonNullString() == "") {
        tvInfo.visibility = View.GONE
    }
    if (cancelButtonText.toNonNullString() == "") {
        btnCancel.visibility = View.GONE
    }
    if (confirmButtonText.toNonNullString() == "") {
        btnConfirm.visibility = View.GONE
    }
    tvInfo.setText(subTitle)
    tvTitle.setText(title)
    btnCancel.setText(cancelButtonText)
    btnConfirm.setText(confirmButtonText)

    btnConfirm.setOnClickListener {
        d.dismiss()
    }
    btnCancel.setOnClickListener {
        d.dismiss()
    }
    d.show()

}

/**
 * A null context shows nothing, and the call then yields null.
 */
@JvmName("openConfirmationDialogCOMMONIn")
fun openConfirmationDialogCOMMON(context: Context?, title: String, subTitle: String, cancelButtonText: String?, confirmButtonText: String) =
    context?.openConfirmationDialogCOMMON(title, subTitle, cancelButtonText, confirmButtonText)

/**
 * Each setting is serialised with Gson, and a null setting is stored as the text "null". The keys
 * here must match the ones SendOrderDialogFragment reads.
 */
fun Context.getInstanceSendOrder(
    sendOrderMainSetting: SiteSetting?,
    sendOrderUpdateMainSetting: SiteSetting?,
    sendDupOrderMainSetting: SiteSetting?,
    sendDupOrderUpdateMainSetting: SiteSetting?,
): SendOrderDialogFragment {
    val args = Bundle()
    args.putString("sendOrderMainSetting", Gson().toJson(sendOrderMainSetting))
    args.putString("sendOrderUpdateMainSetting", Gson().toJson(sendOrderUpdateMainSetting))
    args.putString("sendDupOrderMainSetting", Gson().toJson(sendDupOrderMainSetting))
    args.putString("sendDupOrderUpdateMainSetting", Gson().toJson(sendDupOrderUpdateMainSetting))
    val fragment = SendOrderDialogFragment()
    fragment.arguments = args
    return fragment
}

/**
 * cardGrantTotal is stored under the key "grand_total", not under its parameter name.
 */
fun Context.getInstanceDiscount(
    title: String?,
    isFromWhichTask: String?,
    orderCharges: String?,
    sub_total: Float,
    cardGrantTotal: Float,
): TipDiscountDialogFragment {
    val args = Bundle()
    args.putString("title", title)
    args.putString("isFromWhichTask", isFromWhichTask)
    args.putString("orderCharges", orderCharges)
    args.putFloat("sub_total", sub_total)
    args.putFloat("grand_total", cardGrantTotal)
    val fragment = TipDiscountDialogFragment()
    fragment.arguments = args
    return fragment
}

/**
 * Any parse failure is logged and returns null, unlike toCal, which falls back to the current
 * date.
 */
fun String.convertToDate(dateFormat: String = PHP_DATE_TIME_FORMAT_ZULU): Date? {
    try {
        val sdf = SimpleDateFormat(dateFormat, Locale.getDefault())
        return sdf.parse(this)
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}

/**
 * The bundle keys "printBillSetting" and "printAllSetting" differ from the parameter names. A null
 * setting is stored as the text "null".
 */
fun getInstancePrintOptions(
    printBillMainSetting: SiteSetting?,
    printAllMainSetting: SiteSetting?,
): PrintOptionsDialogFragment {
    val args = Bundle()
    args.putString("printBillSetting", Gson().toJson(printBillMainSetting))
    args.putString("printAllSetting", Gson().toJson(printAllMainSetting))
    val fragment = PrintOptionsDialogFragment()
    fragment.arguments = args
    return fragment
}

fun Context.getInstanceMiscOrder(prepLocationList: String?): MiscDialogFragment {
    val args = Bundle()
    args.putString("prepLocationList", prepLocationList)
    val fragment = MiscDialogFragment()
    fragment.arguments = args
    return fragment
}

/**
 * The general confirmation dialog that the shorter overloads below forward to. onConfirmClick
 * receives the typed text when the input field is shown, and "" otherwise. onCancelClick runs only
 * from the cancel button, not from back or an outside tap.
 */
fun Context.openConfirmationWithCallbackDialog(
    title: String = "",
    subTitle: String = "",
    cancelButtonText: String = "",
    confirmButtonText: String = "",
    showEditText: Boolean = false,
    isFromCardReaderAmount: Boolean = false,
    isDismissTouchOutside: Boolean = false,
    comparePassword: String? = "",
    onConfirmClick: ((String) -> Unit),
    onCancelClick: (() -> Unit),
): Dialog {
    val d = Dialog(this, R.style.RightToLeftDialogStyle)
    d.window?.setBackgroundDrawableResource(android.R.color.transparent)
    d.setContentView(R.layout.dialog_confirmation_fragment)
    d.window?.setGravity(Gravity.CENTER)
    d.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    // With isDismissTouchOutside true, back and outside taps never close the dialog. Otherwise the
    // dialog closes that way only when at least one button is hidden. For example, "Cancel" plus
    // "Confirm" make it non-cancelable, while "" plus "OK" leave it cancelable.
    if (isDismissTouchOutside) {
        d.setCancelable(false)
    } else {
        d.setCancelable(
            cancelButtonText.toNonNullString() == "" || confirmButtonText.toNonNullString() == ""
        )
    }
    val tvTitle = d.findViewById<TextView>(R.id.tvTitle)
    val tvInfo = d.findViewById<TextView>(R.id.tvInfo)
    val etEnterPassword = d.findViewById<EditText>(R.id.etEnterPassword)
    val btnCancel = d.findViewById<TextView>(R.id.btnCancel)
    val btnConfirm = d.findViewById<TextView>(R.id.btnConfirm)
    if (title.toNonNullString() == "") {
        tvTitle.visibility = View.GONE
    }
    if (subTitle.toNonNullString() == "") {
        tvInfo.visibility = View.GONE
    }
    if (showEditText) {
        etEnterPassword.visibility = View.VISIBLE
        // The title doubles as the input hint and as the toast shown when the field is left empty.
        etEnterPassword.hint = title
    } else {
        etEnterPassword.visibility = View.GONE
    }

    if (isFromCardReaderAmount) {
        etEnterPassword.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        etEnterPassword.addTextChangedListener(MoneyTextWatcher(etEnterPassword))
    }

    // This runs after the money setup, so for a cheque title it overrides a numeric input type.
    // The title match ignores case.
    if (title.equals("Enter cheque number", true)) {
        etEnterPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
    }

    if (cancelButtonText.toNonNullString() == "") {
        btnCancel.visibility = View.GONE
    }
    if (confirmButtonText.toNonNullString() == "") {
        btnConfirm.visibility = View.GONE
    }
    tvInfo.setText(subTitle)
    tvTitle.setText(title)
    btnCancel.setText(cancelButtonText)
    btnConfirm.setText(confirmButtonText)

    // A confirm label of "Remove" or "Cancel", in any case, tints the confirm button with
    // cancel_color.
    if (confirmButtonText.toNonNullString().equals("Remove", true) || confirmButtonText.toNonNullString().equals("Cancel", true)) {
        btnConfirm.setBackgroundTintList(ContextCompat.getColorStateList(etEnterPassword.context, R.color.cancel_color))
    }
    // The callback runs before the dialog is dismissed.
    btnCancel.setOnClickListener {
        onCancelClick.invoke()
        d.dismiss()

    }
    // With the field shown, empty input only shows the title as a toast and keeps the dialog open.
    // If comparePassword is non-empty, the input must equal it ignoring case; otherwise the dialog
    // shows a toast and refocuses the field. Only a passing entry reaches onConfirmClick and
    // closes the dialog.
    btnConfirm.setOnClickListener {
        if (showEditText) {
            if (Validators.isNullOrEmpty(etEnterPassword.text.toString()).not()) {
                if (comparePassword.toNonNullString() != "" && etEnterPassword.text.toString()
                        .equals(comparePassword, true).not()
                ) {
                    showCustomToast("The password is invalid.")
                    etEnterPassword.requestFocus()
                } else {
                    onConfirmClick.invoke(etEnterPassword.text.toString())
                    d.dismiss()
                }
            } else {
                showCustomToast(title)
            }
        } else {
            onConfirmClick.invoke("")
            d.dismiss()
        }
    }
    d.show()
    return d
}

/**
 * The Java-facing form of the general dialog, with every argument required.
 */
@JvmName("openConfirmationWithCallbackDialogIn")
fun openConfirmationWithCallbackDialog(
    context: Context, title: String, subTitle: String, cancelButtonText: String, confirmButtonText: String, showEditText: Boolean,
    isFromCardReaderAmount: Boolean, isDismissTouchOutside: Boolean, comparePassword: String?, onConfirmClick: (String) -> Unit, onCancelClick: () -> Unit,
): Dialog = context.openConfirmationWithCallbackDialog(
    title, subTitle, cancelButtonText, confirmButtonText, showEditText, isFromCardReaderAmount, isDismissTouchOutside, comparePassword, onConfirmClick, onCancelClick
)

/** The amount-entry and receipt-copy form: fromEditText shows the field, fromNumberPad makes it a money field. */
fun Context.openConfirmationWithCallbackDialog(
    title: String = "", message: String = "", cancelButtonText: String = "", positiveButtonLabel: String = "", fromEditText: Boolean = false,
    fromNumberPad: Boolean = false, positiveCallback: (String) -> Unit, negativeCallback: () -> Unit = {},
): Dialog = openConfirmationWithCallbackDialog(
    title, message, cancelButtonText, positiveButtonLabel, fromEditText, fromNumberPad, onConfirmClick = positiveCallback, onCancelClick = negativeCallback
)

/** negativeText labels the one (cancel-side) button. */
fun Context.openConfirmationWithCallbackDialog(
    title: String = "", message: String = "", negativeText: String = "", onYesButtonCallBack: (String) -> Unit, onNoButtonCallBack: () -> Unit,
): Dialog = openConfirmationWithCallbackDialog(title, message, negativeText, "", onConfirmClick = onYesButtonCallBack, onCancelClick = onNoButtonCallBack)

/**
 * Named arguments route this call to the general overload. Positional arguments would try to bind
 * the callbacks to its Boolean parameters.
 */
fun Context.openConfirmationWithCallbackDialog(
    title: String, subTitle: String, cancelButtonText: String, confirmButtonText: String, callback: (String) -> Unit, onCancelClick: () -> Unit,
): Dialog = openConfirmationWithCallbackDialog(title, subTitle, cancelButtonText, confirmButtonText, onConfirmClick = callback, onCancelClick = onCancelClick)


/**
 * Uses the default dialog theme. It closes from the close icon, back or an outside tap.
 */
fun Context.openSplitInfoDialog() {
    val d = Dialog(this)
    d.window?.setBackgroundDrawableResource(android.R.color.transparent)
    d.setContentView(R.layout.dialog_split_info)
    d.setCancelable(true)
    val ivCloseSplitInfo = d.findViewById<ImageView>(R.id.ivCloseSplitInfo)
    ivCloseSplitInfo.setOnClickListener {
        d.dismiss()
    }
    d.show()
}

/**
 * The dialog cannot be cancelled and closes either when the animation ends or when the close icon
 * is tapped. Both paths dismiss it and then call onAnimatedEnd. With a changeAmount of 2.5, the
 * message gains "Change due: " plus the app currency symbol and "2.50".
 */
fun Context.openPaymentDoneDialog(changeAmount: Float = 0.0f, onAnimatedEnd: () -> Unit) {
    val paymentDialog = Dialog(this, R.style.RightToLeftDialogStyle)
    paymentDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    paymentDialog.setContentView(R.layout.dialog_payment)
    paymentDialog.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    paymentDialog.setCancelable(false)
    val animationView = paymentDialog.findViewById<LottieAnimationView>(R.id.animation_view)
    val ivPaymentClose = paymentDialog.findViewById<ImageView>(R.id.ivPaymentClose)
    val tvMessage = paymentDialog.findViewById<TextView>(R.id.tvMessage)

    // With a zero or negative change amount, the layout's own message text is kept.
    if (changeAmount > 0) {
        tvMessage.setText(getString(R.string.payment_accepted) + "\n\n" + "Change due: ${MyApp.currencySymbol}" + changeAmount.format2Digit())
    }

    animationView.addAnimatorListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
        }

        override fun onAnimationEnd(animator: Animator) {
            paymentDialog.dismiss()
            onAnimatedEnd.invoke()
        }

        override fun onAnimationCancel(animator: Animator) {
        }

        override fun onAnimationRepeat(animator: Animator) {
        }

    })
    ivPaymentClose.setOnClickListener {
        animationView.cancelAnimation()
        paymentDialog.dismiss()
        onAnimatedEnd.invoke()
    }
    paymentDialog.show()

}

/**
 * Each call posts its own re-enable 1000 ms later, and an earlier one is not cancelled. For
 * example, calls at 0 ms and 600 ms re-enable the view at 1000 ms. The handler keeps a reference
 * to the view until the runnable runs.
 */
fun View.disableForOneSecond() {
    isEnabled = false

    Handler(Looper.getMainLooper()).postDelayed({
        isEnabled = true
    }, 1000)
}

/**
 * A null view makes this a no-op.
 */
@JvmName("disableForOneSecondOf") fun disableForOneSecond(view: View?) = view?.disableForOneSecond()

/**
 * The confirm callback runs before the dismiss. The close icon, back and an outside tap only
 * dismiss the dialog.
 */
fun Context.askForLogout(
    message: String,
    onConfirmClick: (() -> Unit),
) {
    val logoutConfirmationDialog = Dialog(this)
    logoutConfirmationDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    logoutConfirmationDialog.setContentView(R.layout.dialog_logout)
    logoutConfirmationDialog.setCancelable(true)
    logoutConfirmationDialog.findViewById<TextView>(R.id.tvInfo).text = message
    val ivCloseSplitInfo = logoutConfirmationDialog.findViewById<ImageView>(R.id.ivCloseSplitInfo)
    val tvConfirmLogout = logoutConfirmationDialog.findViewById<TextView>(R.id.tvConfirmLogout)
    ivCloseSplitInfo.setOnClickListener {
        logoutConfirmationDialog.dismiss()
    }
    tvConfirmLogout.setOnClickListener {
        onConfirmClick.invoke()
        logoutConfirmationDialog.dismiss()
    }
    logoutConfirmationDialog.show()
}

@JvmName("askForLogoutIn") fun askForLogout(context: Context, message: String, onConfirmClick: (() -> Unit)) = context.askForLogout(message, onConfirmClick)

fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    setOnClickListener(SafeClickListener { onSafeClick(it) })
}

/**
 * There are four modes: new order, swap, merge, and, with no flag set, a status view.
 * onTableSelected is called only from the dismiss listener, so it receives null when the dialog is
 * closed without choosing a table. The table list is loaded on IO after the dialog is shown.
 */
fun Context.openTableSelectionDialog(
    myApp: MyApp,
    lifecycleCoroutineScope: LifecycleCoroutineScope,
    isFromNewOrder: Boolean = false,
    isFromSwapTable: Boolean = false,
    isFromMergeTable: Boolean = false,
    currentTableId: String = "",
    activity: Activity,
    onTableSelected: ((Table?) -> Unit)
) {
    val tableChoiceDialog = Dialog(this, R.style.RightToLeftDialogStyle)
    tableChoiceDialog.setContentView(R.layout.dialog_table_selection)
    tableChoiceDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    tableChoiceDialog.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    val tvSubTitle = tableChoiceDialog.findViewById<TextView>(R.id.tvSubTitle)
    val tvCartTitle = tableChoiceDialog.findViewById<TextView>(R.id.tvCartTitle)

    // Swap keeps the layout's subtitle text, and merge replaces it.
    if (isFromSwapTable || isFromMergeTable) {
        tvSubTitle.visibility = View.VISIBLE
        if (isFromMergeTable) {
            tvSubTitle.text = "Please select the table you want to merge."
        }
    }
    if (isFromNewOrder.not()) {
        tvCartTitle.text = "Table Status"
    }

    val ivCloseCheckout = tableChoiceDialog.findViewById<ImageView>(R.id.ivCloseCheckout)
    val rvTableList = tableChoiceDialog.findViewById<RecyclerView>(R.id.rvTableList)
    var selectedTable: Table? = null
    // The click handler works in two ways. In the status view, a tap on a locked table whose
    // status id is not "1" clears its lock and saves it. In every other mode a tap records the
    // table and dismisses the dialog, which triggers the callback.
    val tableListAdapter = TableListAdapter(
        tableList = mutableListOf(),
        clickable = isFromNewOrder,
        onTableSelected = {
            if (isFromNewOrder.not() && isFromSwapTable.not() && isFromMergeTable.not()) {
               Log.e("it.locked)", "lockedisis ${it.locked} tablestatus ${it.table_status_id}")
               if(it.locked && it.table_status_id.toNonNullString()!="1"){
                   // The flag is cleared on the adapter's own item before the save, so the
                   // in-memory list reflects the unlock even before the reload arrives.
                   it.locked=false
                   lifecycleCoroutineScope.launch(Dispatchers.IO) {
                       unlockTable(myApp,it, tvCartTitle, rvTableList)
                   }
               }
            }
            else{
                selectedTable = it
                tableChoiceDialog.dismiss()
            }
        }
    )

    rvTableList.adapter = tableListAdapter
    if (isFromNewOrder.not()) {
        tableChoiceDialog.setCancelable(true)
    }

    ivCloseCheckout.setOnClickListener {
        tableChoiceDialog.dismiss()
    }

    // This is the only place that reports a result, so selections, the close icon and back all go
    // through it.
    tableChoiceDialog.setOnDismissListener {
        onTableSelected(selectedTable)
    }


    lifecycleCoroutineScope.launch(Dispatchers.IO) {
        val selectedTabType = "1"
        // Swap loads tables of type "1", merge loads every table except currentTableId, and the
        // other modes load all tables.
        val tableList = if (isFromSwapTable) myApp.appDatabase.tableDao()
            .listByType(selectedTabType) else if (isFromMergeTable)  myApp.appDatabase.tableDao().listWithoutGivenTableId(currentTableId) else myApp.appDatabase.tableDao().list()
        withContext(Dispatchers.Main) {
            // The adapter starts empty, so the first load goes through submitList. Any later load,
            // or a load made after unlockTable has filled the list, goes through updateList.
            fun updateTableAdapter(list: List<Table>) {
                if (tableListAdapter.itemCount > 0) {
                    tableListAdapter.updateList(list)
                } else {
                    tableListAdapter.submitList(list)
                }
            }
            updateTableAdapter(tableList)
        }
    }
    tableChoiceDialog.show()

}

/**
 * Saves the table, already marked unlocked by the caller, and reloads the dialog's table list.
 * Like the table screen, only the local copy is changed.
 */
suspend fun unlockTable(myApp: MyApp, table: Table, tvCartTitle: TextView, rvTableList: RecyclerView) {
    // This must run off the main thread because it uses the database. The full table list is
    // reloaded, and only the adapter update switches to Main.
    myApp.appDatabase.tableDao().update(table)
    val tables = myApp.appDatabase.tableDao().list()
    withContext(Dispatchers.Main) {
        (rvTableList.adapter as? TableListAdapter)?.updateList(tables)
    }
}

/**
 * Every item must be an OnlineReservation or a Reservation; anything else fails the cast. groupBy
 * keeps dates in first-seen order and items in input order. For example, A(d1), B(d2), C(d1)
 * becomes header d1, A, C, header d2, B.
 */
fun groupItemsByDate(items: List<Any>): List<Any> {
    val groupedList = mutableListOf<Any>()
    val groupedItems = items.groupBy { item ->

        if (item is OnlineReservation) {
            item.booking_date
        } else {
            // Reservation keys are built in "yyyy-MM-dd", the layout of an OnlineReservation
            // booking_date (used as the key unchanged) and the one the header line parses back.
            CommonFunctions.formatUnknownDateTime((item as Reservation).reservation_date_time, PHP_DATE_TIME_FORMAT, "yyyy-MM-dd")

        }
    }
    for ((date, itemsForDate) in groupedItems) {
        // The header converts the key from "yyyy-MM-dd" to "dd-MM-yyyy".
        groupedList.add(DateHeader(CommonFunctions.formatUnknownDateTime(date, "yyyy-MM-dd", "dd-MM-yyyy")))
        groupedList.addAll(itemsForDate)
    }

    return groupedList
}

/**
 * Fills the detail dialog from either reservation type. Only online bookings show a status, and
 * only pending online bookings show both buttons. A Reservation with status id "1" shows just the
 * reject button, relabelled "Cancel". Both actions are confirmed before the matching listener is
 * called.
 */
fun Fragment.showBookingDetail(
    reservation: Any,
    myApp: MyApp,
    lifecycleCoroutineScope: LifecycleCoroutineScope,
    rejectDialogDismissListener: DialogDismissListener,
    acceptDialogDismissListener: DialogDismissListener,
) {
    val bookingDetailDialog = Dialog(requireContext(), R.style.RightToLeftDialogStyle)
    bookingDetailDialog.setContentView(R.layout.dialog_pending_reservation)
    bookingDetailDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    bookingDetailDialog.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    val tvGuest = bookingDetailDialog.findViewById<TextView>(R.id.tvGuests)
    val tvStatusLabel = bookingDetailDialog.findViewById<TextView>(R.id.tvStatusLabel)
    val tvStatus = bookingDetailDialog.findViewById<TextView>(R.id.tvStatus)
    val tvName = bookingDetailDialog.findViewById<TextView>(R.id.tvName)
    val tvDate = bookingDetailDialog.findViewById<TextView>(R.id.tvDate)
    val btnClose = bookingDetailDialog.findViewById<ImageView>(R.id.btnClose)
    val tvTime = bookingDetailDialog.findViewById<TextView>(R.id.tvTime)
    val tvPhone = bookingDetailDialog.findViewById<TextView>(R.id.tvPhone)
    val tvEmail = bookingDetailDialog.findViewById<TextView>(R.id.tvEmail)
    val btnAccept = bookingDetailDialog.findViewById<Button>(R.id.btnAccept)
    val btnReject = bookingDetailDialog.findViewById<Button>(R.id.btnReject)
    val buttonLayout = bookingDetailDialog.findViewById<ConstraintLayout>(R.id.buttonLayout)

    val isOnlineReservation = reservation is OnlineReservation
    if (isOnlineReservation) {
        val currentBooking = reservation
        tvName.text = currentBooking.customer_name
        tvEmail.text = currentBooking.booking_email
        tvPhone.text = currentBooking.booking_phone
        tvDate.text = currentBooking.booking_date
        tvTime.text = currentBooking.booking_time
        tvGuest.text = currentBooking.guest_count

    } else if (reservation is Reservation) {
        val currentBooking = reservation
        tvName.text = currentBooking.customer_name
        tvEmail.text = currentBooking.customer?.email
        tvPhone.text = currentBooking.customer?.mobile
        // Date and time are both cut from reservation_date_time, which is parsed with
        // PHP_DATE_TIME_FORMAT.
        tvDate.text = CommonFunctions.formatUnknownDateTime(currentBooking.reservation_date_time, PHP_DATE_TIME_FORMAT, "dd-MM-yyyy")
        tvTime.text = CommonFunctions.formatUnknownDateTime(currentBooking.reservation_date_time, PHP_DATE_TIME_FORMAT, "HH:mm:ss")
        tvGuest.text = currentBooking.diners.toString()
    }
    btnClose.setOnClickListener {
        bookingDetailDialog.dismiss()
    }
    if (isOnlineReservation) {
        val currentBooking = reservation
        // The raw status is shown title-cased, for example "PENDING" as "Pending". The cancel and
        // approved branches below replace it with string resources.
        tvStatus.text = currentBooking.status.toNonNullString().camelCase()

        if (currentBooking.status.equals("pending", true)) {
            buttonLayout.visibility = View.VISIBLE
        } else if (currentBooking.status.equals("cancel", true)) {
            tvStatus.text = getString(R.string.cancelled)
        } else if (currentBooking.status.equals("approved", true)) {
            tvStatus.text = getString(R.string.accepted)
        }

    } else {
        tvStatus.visibility = View.GONE
        tvStatusLabel.visibility = View.GONE
    }
    if (reservation is Reservation) {
        if (reservation.reservation_status_id == "1") {
            btnReject.text = "Cancel"
            buttonLayout.visibility = View.VISIBLE
            btnAccept.visibility = View.GONE
        }
    }
    btnReject.setOnClickListener {
        if (reservation is OnlineReservation) {
            // The status is set to "Cancel" on the passed object before a reason is chosen, so it
            // stays changed even if the reason dialog is closed.
            reservation.status = "Cancel"
            // The reasons go to the fragment as one comma-separated string. When the reason dialog
            // is dismissed, this dialog closes and the dismiss value is forwarded.
            val reasonDialog = getInstanceRejectReason(reasons = "Customer cancelled,Fully booked,Customer error,Other")
            reasonDialog.show(childFragmentManager, "reject_reservation")
            reasonDialog.setDialogDismissListener(object : DialogDismissListener {
                override fun onDialogDismiss(value: Any?) {
                    bookingDetailDialog.dismiss()
                    rejectDialogDismissListener.onDialogDismiss(value)
                }
            })
        }
        else {
            requireContext().openConfirmationWithCallbackDialog(
                title = "Confirmation",
                subTitle = "Are you sure you want to cancel this reservation?",
                cancelButtonText = "Cancel",
                confirmButtonText = "Confirm",
                onConfirmClick = {
                    bookingDetailDialog.dismiss()
                    rejectDialogDismissListener.onDialogDismiss("")
                }, onCancelClick = {

                })
        }
    }
    // Only online bookings act on accept. For a Reservation the button is hidden above, or does
    // nothing when tapped.
    btnAccept.setOnClickListener {
        if (reservation is OnlineReservation) {

            requireContext().openConfirmationWithCallbackDialog(
                title = "Confirmation",
                subTitle = "Are you sure you want to approve this reservation?",
                cancelButtonText = "Cancel",
                confirmButtonText = "Confirm",
                onConfirmClick = {
                    bookingDetailDialog.dismiss()
                    acceptDialogDismissListener.onDialogDismiss("")
                }, onCancelClick = {

                })
        }
    }
    bookingDetailDialog.setOnDismissListener {
    }
    lifecycleCoroutineScope.launch(Dispatchers.IO) {

    }
    bookingDetailDialog.show()
}

@JvmName("showBookingDetailIn")
fun showBookingDetail(
    fragment: Fragment, reservation: Any, myApp: MyApp, lifecycleCoroutineScope: LifecycleCoroutineScope,
    rejectDialogDismissListener: DialogDismissListener, acceptDialogDismissListener: DialogDismissListener,
) = fragment.showBookingDetail(reservation, myApp, lifecycleCoroutineScope, rejectDialogDismissListener, acceptDialogDismissListener)

/**
 * Splits on the delimiter, lowercases each piece and capitalises its first character, then joins
 * with the separator. For example, "ready to COLLECT" becomes "Ready To Collect". Empty pieces
 * stay empty, so a double space is kept.
 */
fun String.camelCase(delimiter: String = " ", separator: String = " "): String {
    return split(delimiter).joinToString(separator = separator) {
        it.lowercase().replaceFirstChar { firstChar -> firstChar.titlecase() }
    }
}

/**
 * The reasons string is passed unchanged under the key "reasons".
 */
fun getInstanceRejectReason(reasons: String?): RejectReasonDialogFragment {
    val args = Bundle()
    args.putString("reasons", reasons)
    val fragment = RejectReasonDialogFragment()
    fragment.arguments = args
    return fragment
}


/**
 * Compares only the calendar day, so the time of day is ignored. The same calendar is moved back
 * one day and then forward two, so the third check tests tomorrow. The pattern is used only for
 * the fallback text.
 */
fun Date.getDateLabel(pattern: String = "dd-MM-yyyy"): String {
    val sdf = SimpleDateFormat(pattern, Locale.getDefault())
    val calendar = Calendar.getInstance()
    val inputCalendar = Calendar.getInstance()
    inputCalendar.time = this

    // Check if the date is today
    if (isSameDay(inputCalendar, calendar)) {
        return "Today"
    }

    // Check if the date is yesterday
    calendar.add(Calendar.DAY_OF_YEAR, -1)
    if (isSameDay(inputCalendar, calendar)) {
        return "Yesterday"
    }

    // Check if the date is tomorrow
    calendar.add(Calendar.DAY_OF_YEAR, 2)
    if (isSameDay(inputCalendar, calendar)) {
        return "Tomorrow"
    }

    // If neither, return the formatted date
    return sdf.format(this)
}
/**
 * Text is parsed and re-formatted with the same pattern, so a date that is not near today comes
 * back normalised. Unparseable text throws ParseException to the caller; the elvis branch only
 * covers a null result.
 */
fun String.getDateLabelUsingStringDate(pattern: String = "dd-MM-yyyy"): String {
    val sdf = SimpleDateFormat(pattern, Locale.getDefault())
    val date = sdf.parse(this) ?: return this

    val calendar = Calendar.getInstance()
    val inputCalendar = Calendar.getInstance()
    inputCalendar.time = date

    // Check if the date is today
    if (isSameDay(inputCalendar, calendar)) {
        return "Today"
    }

    // Check if the date is yesterday
    calendar.add(Calendar.DAY_OF_YEAR, -1)
    if (isSameDay(inputCalendar, calendar)) {
        return "Yesterday"
    }

    // Check if the date is tomorrow
    calendar.add(Calendar.DAY_OF_YEAR, 2)
    if (isSameDay(inputCalendar, calendar)) {
        return "Tomorrow"
    }

    // If neither, return the formatted date
    return sdf.format(date)
}

/**
 * Two calendars match when year and day of year are equal. Both are created in the default time
 * zone.
 */
private fun isSameDay(cal1: Calendar, cal2: Calendar): Boolean {
    return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
            cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
}

/**
 * The order is passed as Gson JSON, with null becoming the text "null", and the fragment is shown
 * at once under the tag "ready_to_collect_mark".
 */
fun openReadyToCollectDialog(
    order: Order?,
    havePermission: Boolean,
    fragmentManager: FragmentManager
) {
    val args = Bundle()
    args.putString("order", Gson().toJson(order))
    args.putBoolean("have_permission", havePermission)
    val fragment = ReadyToCollectFragment()
    fragment.arguments = args
    fragment.show(fragmentManager, "ready_to_collect_mark")
}
