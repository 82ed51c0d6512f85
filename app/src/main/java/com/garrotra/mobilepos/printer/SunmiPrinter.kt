/*
 * Prints tickets on a built-in receipt printer reached through the IWoyouService AIDL interface:
 * card and Moto payment receipts, online order slips, till orders and kitchen tickets, and table
 * bookings. The constructor starts and binds the printer service, and woyouService stays null
 * until onServiceConnected fires. Methods that call woyouService directly either return early or
 * throw into their own catch blocks before then. Other methods print through the AidlUtil
 * singleton, and printOrderFoodHub uses both paths. Layouts come from a fixed sequence, from
 * PrintStructure visibility flags, or from a PrintStyle list walked in order, and all of them
 * share the padding helpers at the end for names, addons and totals. The receipt, till and booking
 * methods finish by saving the printed flag in MyPreferences and then cutting the paper.
 */
package com.garrotra.mobilepos.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.IBinder
import android.os.RemoteException
import android.text.Html
import android.util.Log
import com.garrotra.mobilepos.data.dao.AddonDao
import com.garrotra.mobilepos.data.model.Customer
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.OrderDetail
import com.garrotra.mobilepos.data.model.OrderItem
import com.garrotra.mobilepos.data.model.OrderItemAddon
import com.garrotra.mobilepos.data.model.OrderItemIngredient
import com.garrotra.mobilepos.data.model.OrderPayment
import com.garrotra.mobilepos.data.model.Reservation
import com.garrotra.mobilepos.model.PrintSetting
import com.garrotra.mobilepos.model.PrintStructure
import com.garrotra.mobilepos.model.PrintStyle
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.Constants
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.toNonNullString
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.Callable
import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * One instance binds once, at construction. Create it with a context that stays alive for as long
 * as printing goes on, and when printing is over call unBindService with that same context,
 * because connService stays registered until then.
 */
class SunmiPrinter(context: Context) {

    private lateinit var context: Context
    /**
     * Read from MyApp.ourInstance when the property is initialised, so the application object must
     * exist before any SunmiPrinter is built. printBlockBill below and the later reads of
     * preferences, the database and the payment link bitmap all go through this reference.
     */
    var myApp: MyApp = MyApp.ourInstance

    /**
     * Only connService writes this field: it holds the binder proxy once binding completes and
     * goes back to null on a disconnect. Direct calls use !!, so any text sent through this field
     * before the connection is up throws, and the method's own catch then takes over.
     */
    var woyouService: IWoyouService? = null
    /**
     * Looked up once, when the printer object is created, so changing the print_block_bill setting
     * later does not reach an existing instance. Bills draw dividers between item blocks only
     * while this setting's value equals "yes", ignoring case. Kitchen tickets do not consult it.
     */
    var printBlockBill: SiteSetting? = myApp.findSetting("print_block_bill")

    /**
     * The bind callbacks arrive some time after bindService returns. Until onServiceConnected has
     * run, every path in this class that needs woyouService finds it null.
     */
    var connService: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            // Once this is cleared, cutPaper and printBitmap return early instead of calling a
            // dead binder, while the !! calls in the order layouts throw into their catch blocks.
            woyouService = null

        }

        override fun onServiceConnected(
            name: ComponentName,
            service: IBinder
        ) {
            // asInterface wraps the raw binder in the typed proxy that every direct woyouService
            // call in this class goes through.
            woyouService = IWoyouService.Stub.asInterface(service)
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale is. The cast
     * relies on the US number instance being a DecimalFormat. Only the addon totals in
     * printOrderEposFoodHubSequence use it; other amounts go through MyApp.df.
     */
    private var formatter: DecimalFormat = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat

    /**
     * Runs after the property initialisers above, so formatter already exists when its pattern is
     * applied, and binding starts as soon as the object is constructed.
     */
    init {
        this.context = context
        // With the pattern "0.00" every value gets exactly two decimals: 2.5 prints as "2.50" and
        // 3 as "3.00".
        formatter.applyPattern("0.00")
        startService(context)
    }

    /**
     * Releases connService from the given context. Android throws IllegalArgumentException when
     * the connection was never bound on that context, so call this once only, with the context
     * that was given to the constructor.
     */
    fun unBindService( context: Context){
        context.unbindService(connService)
    }

    private fun startService( context: Context) {
        // Android requires an explicit package on service intents. The package and the AIDL action
        // name together pick out the printer's own service.
        val intent = Intent()
        intent.setPackage("woyou.aidlservice.jiuiv5")
        intent.action = "woyou.aidlservice.jiuiv5.IWoyouService"
        // Starting the service as well as binding to it keeps the service running on its own,
        // apart from this binding. BIND_AUTO_CREATE also creates it while it is bound.
        context.startService(intent)
        context.bindService(intent, connService, Context.BIND_AUTO_CREATE)
    }

    fun openCashDrawer() {
        // Delegates to the AidlUtil singleton and makes no check on woyouService, so it does not
        // depend on the binding this class made.
        AidlUtil.getInstance().openCashDrawer()
    }

    /**
     * Feeds four blank lines and then cuts. Without a bound service it only logs and returns, and
     * a RemoteException from either call is printed and swallowed.
     */
    fun cutPaper() { // CUTTING

        if (woyouService == null) {
            Log.e("SUNMI_PRINTER_LOG","Printer Not Connected")
            return
        }
        try {
            woyouService!!.lineWrap(4, null)
            woyouService!!.cutPaper(null)
        } catch (e: RemoteException) {

            e.printStackTrace()
        }
    }

    /**
     * Centres the bitmap (alignment 1) and feeds two lines after it. A null service returns
     * silently. The outer catch also covers exceptions other than RemoteException, for example one
     * raised by the printer service call for a null bitmap.
     */
    fun printBitmap(bitmap: Bitmap?) {

        try {
            if (woyouService == null) {
                return
            }
            try {
                woyouService!!.setAlignment(1, null)
                woyouService!!.printBitmap(bitmap, null)
                woyouService!!.lineWrap(2, null)

            } catch (e: RemoteException) {

                e.printStackTrace()
            }
        } catch (e: Exception) {
             e.printStackTrace()
        }
    }

    /**
     * Prints a card terminal receipt from preformatted strings: an optional logo, the header lines
     * and reprint title, the title, the amounts, the body, the date and the footers. actual_amount
     * and tip_amount print as a pair only when tip_amount is non-empty, so a sale without a tip
     * shows the grand total alone, at the largest size (52).
     */
    fun printCardReaderReceipt(
        bm: Bitmap?,
        rePrintTitle: String?,
        title: String?,
        header: String?,
        header1: String?,
        headerAlignment: Int,
        actual_amount: String?,
        tip_amount: String?,
        grand_total: String?,
        main_content: String?,
        please: String?,
        final_date: String?,
        footer: String?,
        footer1: String?,
        myPreferences: MyPreferences
    ) {
        try {

            if(bm != null){
                AidlUtil.getInstance()?.printBitmap(bm)
            }

            // Both header lines use the caller's headerAlignment. Everything after them is centred
            // (1), except main_content and final_date, which print left-aligned (0).
            if(!Validators.isNullOrEmpty(header)) {
                AidlUtil.getInstance().printText(header, 32, true, false, headerAlignment)
            }

            if(!Validators.isNullOrEmpty(header1)) {
                AidlUtil.getInstance()?.printText(header1, 32, true, false, headerAlignment)
            }

            if(!Validators.isNullOrEmpty(rePrintTitle)) {
                AidlUtil.getInstance()?.printText(rePrintTitle, 40, true, false, 1)
            }

            // title, grand_total, main_content, please, final_date and the footers print even when
            // null or empty. Only the header lines, the reprint title and the tip pair are checked
            // first.
            AidlUtil.getInstance()?.printText(title, 40, true, false, 1)

            AidlUtil.getInstance()?.printText("--------------------------------", 24, true, false, 1)

            if(!Validators.isNullOrEmpty(tip_amount)) {
                AidlUtil.getInstance()?.printText(actual_amount, 36, true, false, 1)
                AidlUtil.getInstance()?.printText(tip_amount, 36, true, false, 1)
            }

            AidlUtil.getInstance()?.printText(grand_total, 52, true, false, 1)
            AidlUtil.getInstance()?.printText(main_content, 26, true, false, 0)

            AidlUtil.getInstance()?.printText(please, 26, true, false, 1)
            AidlUtil.getInstance()?.printText(final_date, 26, true, false, 0)

            AidlUtil.getInstance()?.printText("--------------------------------", 24, true, false, 1)

            AidlUtil.getInstance()?.printText(footer, 32, true, false, 1)
            AidlUtil.getInstance()?.printText(footer1, 32, true, false, 1)
            // The printed flag is saved before the cut, so it is already set even if cutPaper then
            // throws into the catch.
            setPrint(myPreferences,true)

            AidlUtil.getInstance()?.cutPaper()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * The single place where the print methods mark the bill as printed in preferences. Every call
     * in this class passes true.
     */
    private fun setPrint(myPreferences: MyPreferences , isPrint:Boolean) {
        myPreferences.saveIsPrintBill(isPrint)

    }
    /**
     * Prints the receipt for a Moto payment from preformatted strings. Unlike the card reader
     * receipt, the header prints unconditionally, and the amount is rewritten as a plain figure
     * followed by a currency code.
     */
    fun printMotoReceipt(
        bm: Bitmap?,
        title: String?,
        header: String?,
        headerAlignment: Int,
        amount: String,
        main_content: String,
        date_final: String?,
        please: String?,
        footer: String?,
        footer1: String?,
        myPreferences: MyPreferences
    ) {
        try {

            if(bm != null){
                AidlUtil.getInstance()?.printBitmap(bm)
            }

            AidlUtil.getInstance().printText(header, 32, true, false, headerAlignment)
            AidlUtil.getInstance()?.printText(title, 40, true, false, 1)
            AidlUtil.getInstance()?.printText("--------------------------------", 30, false, false, 1)

            // Strips the pound sign and any line breaks and then appends the code, so "£12.50\n"
            // becomes "12.50 GBP". The amount must be non-null, as the parameter type enforces.
            val mAmount: String = amount.replace("£","")
                .replace("\n","")+" GBP"

            AidlUtil.getInstance()?.printText(mAmount, 52, true, false, 1)
            // Moves each space that comes before a colon to after it, so "Card :1234" becomes
            // "Card: 1234".
            AidlUtil.getInstance()?.printText(main_content.replace(" :", ": "), 22, true, false, 0)
            // On this receipt the date line comes before the please line, the reverse of
            // printCardReaderReceipt, and both are centred here.
            AidlUtil.getInstance()?.printText(date_final, 26, true, false, 1)
            AidlUtil.getInstance()?.printText(please, 26, true, false, 1)
            AidlUtil.getInstance()?.printText("--------------------------------", 24, true, false, 1)
            AidlUtil.getInstance()?.printText(footer, 32, true, false, 1)
            AidlUtil.getInstance()?.printText(footer1, 32, true, false, 1)
            setPrint(myPreferences,true)
            AidlUtil.getInstance()?.cutPaper()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Prints an online order slip,
    // section by section, and prints kitchen copies again while more copies are requested.
    fun printOrderFoodHub(
        listPrintStructure: List<PrintStyle>, printSettings: List<PrintSetting>?, tiffintomBitmap: Bitmap?,
        businessLogo: Bitmap?,
        orderDetail: OrderDetail,
        kitchenCopy: Boolean,
        orderTiffinTomLogo: Boolean,
        onlineOrderPrintCount: String,
        nextMethod: Callable<Void>
    ) {
        // Maps order_type to a code: empty or null gives 0, "delivery" gives 1 and "pickup" gives
        // 2, both compared ignoring case, and anything else gives -1. The code gates sections
        // below. The date prints only above 0, and the delivery address only at 1. The code also
        // selects the label that getOnlineOrderType prints.
        var orderType = 0
        if (Validators.isNullOrEmpty(orderDetail.order_type)) {
            orderType = 0
        } else if (orderDetail.order_type.equals("delivery", ignoreCase = true)) {
            orderType = 1
        } else if (orderDetail.order_type.equals("pickup", ignoreCase = true)) {
            orderType = 2
        } else {
            orderType = -1
        }
        try {
            // orderTiffinTomLogo picks which logo heads the slip: false prints tiffintomBitmap and
            // true prints businessLogo. When the chosen bitmap is null the slip has no logo at
            // all; the other bitmap is never used in its place.
            if (!orderTiffinTomLogo) {
                if (tiffintomBitmap != null) {
                    AidlUtil.getInstance().printBitmap(tiffintomBitmap)
                    AidlUtil.getInstance().printText("\n", 0f, false, false, 0)
                }
            } else {
                if (businessLogo != null) {
                    AidlUtil.getInstance().printBitmap(businessLogo)
                    AidlUtil.getInstance().printText("\n", 0f, false, false, 0)
                }
            }
            // Sections print in the order of the list, and only keys present in it print at all. A
            // key that matches no branch is skipped silently. Each entry carries its own style,
            // size, alignment, separator, price and all_separator flags.
            for (i in listPrintStructure.indices) {
                // Defaults for each entry: size 30 and left alignment (0) when size or alignment
                // is missing or not recognised, and plain text unless style is exactly "bold" or
                // "underline".
                var alignInt = 0
                var size = 30f
                val key = listPrintStructure[i].key.toNonNullString()
                val all_separator = listPrintStructure[i].all_separator
                val price = listPrintStructure[i].price
                val style = listPrintStructure[i].style
                var isBoldText = false
                var isUnderlined = false
                if (style == "bold") {
                    isBoldText = true
                    isUnderlined = false
                } else if (style == "underline") {
                    isBoldText = false
                    isUnderlined = true
                }
                val sizes = listPrintStructure[i].size
                // size1 to size5 raise the font from 40 to 80 in steps of ten. Only 30, 40 and 50
                // have a wrap width in the item layout below.
                when (sizes) {
                    "size1" -> {
                        size = 40f
                    }
                    "size2" -> {
                        size = 50f
                    }
                    "size3" -> {
                        size = 60f
                    }
                    "size4" -> {
                        size = 70f
                    }
                    "size5" -> {
                        size = 80f
                    }
                }
                val alignment = listPrintStructure[i].alignment
                // "center" maps to 1, "right" to 2 and "left" to 0. These are the values passed as
                // the alignment argument of printText.
                if (alignment == "center") {
                    alignInt = 1
                } else if (alignment == "right") {
                    alignInt = 2
                } else if (alignment == "left") {
                    alignInt = 0
                }
                val separator = listPrintStructure[i].separator
                when (key) {
                    "online_title" -> {
                        // Both dates are formatted as dd-MM-yyyy and compared as strings, so an
                        // order created on any other calendar day gets the warning line, printed
                        // at this entry's style.
                        val todayDate =
                            CommonFunctions.getCurrentTimeFormatted("dd-MM-yyyy")
                        val orderDate = CommonFunctions.formatUnknownDateTime(
                            orderDetail.created,
                            PHP_DATE_TIME_FORMAT_ZULU,
                            "dd-MM-yyyy"
                        )
                        if (!todayDate.equals(orderDate, true)) {
                            AidlUtil.getInstance()
                                .printText("This Order Is Not For Today\n\n", size, isBoldText, isUnderlined, alignInt)
                        }
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_restaurant_address" -> {
                        // The business name and address are left off kitchen copies.
                        if (!kitchenCopy) {
                            // Reads the selected business from the signed-in admin every time.
                            // With no admin or no selected business the ?. calls yield null, which
                            // the string template prints as the text null.
                            AidlUtil.getInstance()
                                .printText(
                                    "${myApp.myPreferences.getLoggedInAdmin()?.selected_business?.name}, ${
                                        myApp.myPreferences.getLoggedInAdmin()?.selected_business?.address
                                    }" + "" + "",
                                    size,
                                    isBoldText,
                                    isUnderlined,
                                    alignInt
                                )
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_site" -> {
                        // A fixed line that uses no data from the order. Only this entry's style
                        // and separator flag change how it looks.
                        AidlUtil.getInstance().printText("shop.example sent you order\n", size, isBoldText, isUnderlined, alignInt)
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_requested_for" -> {
                        // assoonas equal to "now", in any case, prints ASAP. Any other value
                        // prints delivery_time and then delivery_date converted from yyyy-MM-dd to
                        // dd-MM-yyyy, on one line.
                        if (orderDetail.assoonas.equals("now", true)) {
                            AidlUtil.getInstance().printText("Requested for: ASAP", size, isBoldText, isUnderlined, alignInt)
                        } else {
                            AidlUtil.getInstance()
                                .printText(
                                    "Requested for: ${orderDetail.delivery_time} ${
                                        CommonFunctions.formatUnknownDateTime(
                                            orderDetail.delivery_date, "yyyy-MM-dd",
                                            "dd-MM-yyyy"
                                        )
                                    }", size, isBoldText, isUnderlined, alignInt
                                )

                        }
                        // The Confirmed for line appears only for accepted orders that have a
                        // non-empty preparation value, and always comes after the requested line.
                        if (orderDetail.status.equals("accepted", true)) {
                            if (!Validators.isNullOrEmpty(orderDetail.preparation)) {
                                AidlUtil.getInstance()
                                    .printText("Confirmed for: ${orderDetail.preparation}", size, isBoldText, isUnderlined, alignInt)
                            }
                        }
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_order_no" -> {
                        AidlUtil.getInstance()
                            .printText(
                                "ORDER NO: ${orderDetail.order_number}" + "",
                                size,
                                isBoldText,
                                isUnderlined,
                                alignInt
                            )
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_order_date" -> {
                        // Only delivery (1) and pickup (2) print a date or ASAP here. Dine-in (0)
                        // and unrecognised types (-1) print only the separator, when one is set.
                        if (orderType > 0) {
                            if (orderDetail.assoonas.equals("now", true)) {
                                AidlUtil.getInstance().printText("ASAP", size, isBoldText, isUnderlined, alignInt)
                            } else {
                                AidlUtil.getInstance()
                                    .printText(
                                        "${orderDetail.delivery_time} ${
                                            CommonFunctions.formatUnknownDateTime(
                                                orderDetail.delivery_date,
                                                "yyyy-MM-dd",
                                                "dd-MM-yyyy"
                                            )
                                        }" + "\n",
                                        size,
                                        isBoldText,
                                        isUnderlined,
                                        alignInt
                                    )
                            }
                        }
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_customer_details" -> {
                        // customer_name prints even when it is null, as the text null. The phone
                        // line is skipped when the phone is empty.
                        AidlUtil.getInstance().printText("${orderDetail.customer_name}", size, isBoldText, isUnderlined, alignInt)
                        if (!Validators.isNullOrEmpty(orderDetail.customer_phone)) {
                            AidlUtil.getInstance().printText("${orderDetail.customer_phone}", size, isBoldText, isUnderlined, alignInt)
                        }
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_delivery_address" -> {
                        // Only delivery orders (1) reach this code. finalName always ends in a
                        // line break, so the emptiness test below always passes, and a null
                        // address prints as the text null.
                        if (orderType == 1) {
                            val finalName = orderDetail.address + "\n"
                            val splitted_data =
                                finalName.split("[\\\\s,]+".toRegex()).dropLastWhile { it.isEmpty() }
                                    .toTypedArray()
                            val builder = StringBuilder()
                            for (i in splitted_data) {
                                builder.append(i).append("\n")
                            }
                            if (!Validators.isNullOrEmpty(finalName)) {
                                AidlUtil.getInstance().printText("${finalName}", size, isBoldText, isUnderlined, alignInt)
                                if (separator) {
                                    printSeparator()
                                }
                            }
                        }
                    }
                    "online_order_type" -> {
                        // The label comes from CommonFunctions.getOnlineOrderType for the code
                        // computed at the top, and -1 for an unrecognised type is passed through
                        // as well.
                        AidlUtil.getInstance().printText(CommonFunctions.getOnlineOrderType(orderType), size, isBoldText, isUnderlined, alignInt)
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_delivery_instruction" -> {
                        // The line and its separator appear only when there is an instruction. An
                        // empty instruction leaves nothing on the slip, not even the separator.
                        if (!Validators.isNullOrEmpty(orderDetail.delivery_instruction)) {
                            AidlUtil.getInstance()
                                .printText(
                                    "Delivery Instructions: ${orderDetail.delivery_instruction}" + "",
                                    size,
                                    isBoldText,
                                    isUnderlined,
                                    alignInt
                                )
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_items" -> {

                        // currentBlockId holds the print_block_id of the current block. The first
                        // non-null id only sets it, and each later change of id prints a separator
                        // before the item. Items with a null id never start a new block.
                        var currentBlockId: String? = null
                        // index counts items from 1 once it has been incremented below. The
                        // all_separator check uses it to leave out the divider after the last
                        // item.
                        var index = 0
                        orderDetail.cart_view.forEach {
                            index++
                            val blockId = it.print_block_id

                            if (currentBlockId == null) {
                                currentBlockId = blockId

                            }
                            // A new print block starts with a separator
                            if (blockId != null) {
                                if (currentBlockId != blockId) {
                                    currentBlockId = blockId
                                    printSeparator()
                                }
                            }
                            // productPrice stays empty unless this entry's price flag is set.
                            // priceString still reserves its two leading spaces, so a price-less
                            // line keeps the same shape.
                            var productPrice = ""
                            // A kitchen copy uses short_name when it is non-empty and falls back
                            // to menu_name otherwise. Bills always print menu_name.
                            val name =
                                if (kitchenCopy && !Validators.isNullOrEmpty(it.short_name)) {
                                    it.short_name
                                } else {
                                    it.menu_name
                                }
                            var quantity = it.quantity.toString()
                            if (price) {
                                productPrice += MyApp.df.format(it.total_price)
                            }
                            // Pads the quantity to a fixed column: the single digit "5" becomes "
                            // 5x ", two digits give "12x ", three give "123x " and four give
                            // "1234x". Five or more digits get no x at all.
                            if (quantity.length == 2) {
                                quantity += "x "
                            } else if (quantity.length == 1) {
                                quantity = " " + quantity + "x "
                            } else if (quantity.length == 3) {
                                quantity += "x "
                            } else if (quantity.length == 4) {
                                quantity += "x"
                            }
                            var finalPrice = "$quantity"
                            // Wrap the item name to the line width, with the price at the end of the first line
                            if (size == 30f || size == 40f || size == 50f) {
                                val splitted_data =
                                    name.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                                val count = splitted_data.size
                                finalPrice = "$quantity"

                                // Worked case at size 30 (38 characters per line): quantity " 2x
                                // ", name "Chicken Tikka Masala", price "9.50", so priceString is
                                // "  9.50". Every word fits, giving " 2x  Chicken Tikka Masala" at
                                // 25 characters. Then 38 - 6 - 25 = 7 spaces and the price fill
                                // the first line to exactly 38.
                                val priceString = "  $productPrice"

                                // Characters per line: 38 at size 30, 28 at size 40, and 23 at
                                // size 50.
                                val charatersInLine = if (size == 30f) {
                                    38
                                } else if (size == 40f) {
                                    28
                                } else {
                                    23
                                }
                                var line = 1
                                for (i in splitted_data.indices) {
                                    val string = splitted_data[i]
                                    Log.e(
                                        "finalPrice",
                                        "finalPrice ${priceString} string to apend ${string.length}"
                                    )
                                    // The limit is charatersInLine times the current line number.
                                    // It is measured against the whole accumulated string,
                                    // including earlier lines and their line breaks.
                                    if (finalPrice.length < charatersInLine * line) {
                                        // If the next word plus the reserved price would go past
                                        // the limit, the current line is closed. On the first line
                                        // it is padded to leave exactly enough room for
                                        // priceString, which is then appended. On later lines it
                                        // is padded with spaces up to the limit.
                                        if ((finalPrice + " $string" + priceString).length > (charatersInLine * line)) {
                                            val finalCharacterLength =
                                                (charatersInLine * line) - finalPrice.length
                                            if (line == 1) {


                                                val spaceAfterString =
                                                    finalCharacterLength - priceString.length
                                                for (abc in 0 until spaceAfterString) {
                                                    finalPrice = "$finalPrice "
                                                }
                                                finalPrice = "$finalPrice$priceString"
                                            } else {
                                                for (abc in 0 until finalCharacterLength) {
                                                    finalPrice = "$finalPrice "
                                                }
                                            }
                                            // The raw string puts a line break after finalPrice.
                                            // trimIndent strips the raw string's own indentation,
                                            // together with any leading whitespace that every
                                            // non-blank line of the result shares. The loop below
                                            // then indents the new line by the quantity's width,
                                            // so wrapped words sit under the name.
                                            line++
                                            finalPrice = """
                                            $finalPrice
                                            
                                            """.trimIndent()
                                            for (abc in 0 until quantity.length) {
                                                finalPrice = "$finalPrice "
                                            }
                                        }
                                    } else {
                                        // When the text is already past the limit before this
                                        // word, a new line is started straight away, without
                                        // padding, and indented by the quantity's width.
                                        line++
                                        finalPrice = """
                                        $finalPrice
                                        
                                        """.trimIndent()
                                        for (abc in 0 until quantity.length) {
                                            finalPrice = "$finalPrice "
                                        }
                                    }
                                    // Every word is appended with a leading space, so the name
                                    // always starts one space after the quantity column.
                                    finalPrice = "$finalPrice $string"

                                    if (count == (i + 1) && line == 1) {
                                        if (finalPrice.length < charatersInLine * line) {
                                            val finalCharacterLength =
                                                (charatersInLine * line) - priceString.length - finalPrice.length
                                            for (abc in 0 until finalCharacterLength) {
                                                finalPrice = "$finalPrice "
                                            }
                                            finalPrice = "$finalPrice$priceString"
                                        }
                                    }
                                }
                            }
                            // Everything built above, which may be several lines, goes out in a
                            // single printText call with this entry's style, size and alignment.
                            AidlUtil.getInstance().printText(finalPrice, size, isBoldText, isUnderlined, alignInt)
                            if (!Validators.isNullOrEmpty(it.subaddons_name)) {
                                try {
                                    // Entries are split on commas only. Spaces around each entry
                                    // are kept here and trimmed inside the pad helper.
                                    val subaddonArray = it.subaddons_name.toNonNullString().split(",")
                                    subaddonArray.forEach { subaddon ->
                                        val charactersInLine = if (kitchenCopy) 16 else 20
                                        // With a colon, the " - " prefix falls in the part before
                                        // it, and only the text after the first colon prints: " -
                                        // Pizza:Ham" becomes "   Ham" padded to 20 on a bill.
                                        // Without a colon, " - Cheese" becomes "   - Cheese"
                                        // padded to 20.
                                        var subaddonStringSpaceFinal =
                                            getSubaddonWithPadOnline(" - $subaddon", charactersInLine)
                                        AidlUtil.getInstance().printText(subaddonStringSpaceFinal.toNonNullString(), size, isBoldText, isUnderlined, alignInt)
                                    }

                                } catch (e: Exception) {
                                    // An entry with nothing after its colon has no second part, so
                                    // indexing it throws. This catch covers the whole forEach, so
                                    // any later sub-addons of the same item are skipped as well.
                                    Log.e("Addon_Error", e.message!!)
                                }
                            }
                            // With all_separator, every item except the last is followed by a
                            // divider: three items get dividers after the first and the second.
                            if (all_separator) {
                                if (orderDetail.cart_view.size > index) {
                                    printSeparator()
                                }
                            }

                        }
                        if (separator) {
                            printSeparator()
                        }

                    }
                    "online_sub_total" -> {
                        // formatTotal right-aligns the amount within 38 characters at size 30 and
                        // within 28 at any other size. When the label and amount together are
                        // already longer than that, no spaces are added between them.
                        AidlUtil.getInstance()
                            .printText(
                                formatTotal(
                                    size,
                                    "SubTotal:",
                                    MyApp.currencySymbol + MyApp.df.format(
                                        orderDetail.order_sub_total
                                    )
                                ),
                                size,
                                isBoldText,
                                isUnderlined,
                                alignInt
                            )
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_delivery_charge" -> {
                        // Optional charges print only when above zero, and their separator goes
                        // with them, so a zero charge leaves no line on the slip.
                        if (orderDetail.delivery_charge > 0f) {
                            AidlUtil.getInstance()
                                .printText(
                                    formatTotal(
                                        size,
                                        "Delivery Charge:",
                                        MyApp.currencySymbol + MyApp.df.format(
                                            orderDetail.delivery_charge
                                        )
                                    ),
                                    size,
                                    isBoldText,
                                    isUnderlined,
                                    alignInt
                                )
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_driver_tip" -> {
                        if (orderDetail.driver_tip > 0f) {
                            AidlUtil.getInstance()
                                .printText(
                                    formatTotal(
                                        size,
                                        "Driver Tip:",
                                        MyApp.currencySymbol + MyApp.df.format(
                                            orderDetail.driver_tip
                                        )
                                    ),
                                    size,
                                    isBoldText,
                                    isUnderlined,
                                    alignInt
                                )
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_service_charge" -> {
                        // The service charge is also hidden when service_charge_status is "no", in
                        // any case. A null status does not hide it.
                        if (orderDetail.service_charge > 0f && !"no".equals(
                                orderDetail.service_charge_status,
                                true
                            )
                        ) {
                            AidlUtil.getInstance()
                                .printText(
                                    formatTotal(
                                        size,
                                        "Service Charge:",
                                        MyApp.currencySymbol + MyApp.df.format(
                                            orderDetail.service_charge
                                        )
                                    ),
                                    size,
                                    isBoldText,
                                    isUnderlined,
                                    alignInt
                                )
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_offer" -> {
                        if (orderDetail.offer_amount > 0f) {
                            AidlUtil.getInstance()
                                .printText(
                                    formatTotal(
                                        size,
                                        "Offer:",
                                        MyApp.currencySymbol + MyApp.df.format(
                                            orderDetail.offer_amount
                                        )
                                    ),
                                    size,
                                    isBoldText,
                                    isUnderlined,
                                    alignInt
                                )
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_loyalty" -> {
                        if (orderDetail.reward_offer > 0f) {
                            AidlUtil.getInstance()
                                .printText(
                                    formatTotal(
                                        size,
                                        "Loyalty Point Discount:",
                                        MyApp.currencySymbol + MyApp.df.format(
                                            orderDetail.reward_offer
                                        )
                                    ),
                                    size,
                                    isBoldText,
                                    isUnderlined,
                                    alignInt
                                )
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_grand_total" -> {
                        // The grand total always prints, a zero total included, with this entry's
                        // price-independent label "Total:".
                        AidlUtil.getInstance()
                            .printText(
                                formatTotal(
                                    size,
                                    "Total:  ",
                                    MyApp.currencySymbol + MyApp.df.format(
                                        orderDetail.order_grand_total
                                    )
                                ),
                                size,
                                isBoldText,
                                isUnderlined, alignInt
                            )
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_payment_method" -> {
                        // Maps payment_method to a label: stripe gives ONLINE, cod gives COD,
                        // wallet or credit gives WALLET, and paypal gives PAYPAL, all ignoring
                        // case. Any other value leaves the label empty, and then the section
                        // prints nothing, separator included.
                        var paymentMethod = ""
                        if (orderDetail.payment_method.equals("stripe", true)) {
                            paymentMethod = "ONLINE"
                        }
                        if (orderDetail.payment_method.equals("cod", true)) {
                            paymentMethod = "COD"
                        }
                        if (orderDetail.payment_method.equals("wallet", true) || orderDetail.payment_method.equals(
                                "credit",
                                true
                            )
                        ) {
                            paymentMethod = "WALLET"
                        }
                        if (orderDetail.payment_method.equals("paypal", true)) {
                            paymentMethod = "PAYPAL"
                        }
                        if (!Validators.isNullOrEmpty(paymentMethod)) {
                            AidlUtil.getInstance().printText("${" Payment Type :"} $paymentMethod", size, isBoldText, isUnderlined, alignInt)
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_payment_status" -> {
                        // Only "np", in any case, counts as unpaid. Any other value, null
                        // included, prints PAID.
                        if (orderDetail.payment_status.equals("np", true)) {
                            AidlUtil.getInstance().printText(" " + "UNPAID", size, isBoldText, isUnderlined, alignInt)
                            if (separator) {
                                printSeparator()
                            }
                        } else {
                            AidlUtil.getInstance().printText(" " + "PAID", size, isBoldText, isUnderlined, alignInt)
                            if (separator) {
                                printSeparator()
                            }
                        }

                    }
                    "online_comment" -> {
                        if (!Validators.isNullOrEmpty(orderDetail.order_description)) {
                            AidlUtil.getInstance().printText("Comments: ${orderDetail.order_description}", size, isBoldText, isUnderlined, alignInt)
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                    "online_failed_reason" -> {
                        // The reason line needs the status failed, but the separator prints
                        // whatever the status is.
                        if (orderDetail.status.equals("failed", true)) {
                            AidlUtil.getInstance().printText("Reason: ${orderDetail.failed_reason}", size, isBoldText, isUnderlined, alignInt)
                        }
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_order_status" -> {
                        // This section prints the failed reason itself too, separately from the
                        // online_failed_reason entry.
                        AidlUtil.getInstance().printText("Order status: ${orderDetail.status}", size, isBoldText, isUnderlined, alignInt)
                        if (orderDetail.status.equals("failed", true)) {
                            AidlUtil.getInstance().printText("Reason: ${orderDetail.failed_reason}", size, isBoldText, isUnderlined, alignInt)
                        }
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_receipt_time" -> {
                        // The time is taken from the clock at printing, not from the order, in
                        // dd/MM/yyyy hh:mm a.
                        AidlUtil.getInstance().printText("Receipt Time:", size, isBoldText, isUnderlined, alignInt)
                        AidlUtil.getInstance()
                            .printText("${CommonFunctions.getCurrentTimeFormatted("dd/MM/yyyy hh:mm a")}", size, isBoldText, isUnderlined, alignInt)
                        if (separator) {
                            printSeparator()
                        }
                    }
                    "online_footer" -> {
                        // Thanks is left off kitchen copies, and so is its separator.
                        if (!kitchenCopy) {
                            AidlUtil.getInstance().printText("Thanks!", size, isBoldText, isUnderlined, alignInt)
                            if (separator) {
                                printSeparator()
                            }
                        }
                    }
                }
            }
            // The feed and the cut go to woyouService directly, while all the text above went
            // through AidlUtil. With no bound service the !! throws here, and the catch below
            // still moves the copy chain on.
            woyouService!!.lineWrap(2, null)
            woyouService!!.sendRAWData(ESCUtil.cutPaper(), null)
            // With onlineOrderPrintCount "3" this call prints one copy and recurses with "2", that
            // call recurses with "1", and only the last call runs nextMethod, so the callback
            // fires once per chain. Bills, and counts of 1 or empty, call it at once.
            if (kitchenCopy && !Validators.isNullOrEmpty(onlineOrderPrintCount)
                && onlineOrderPrintCount.toInt() > 1
            ) {
                CommonFunctions.functionThatDelay(100)
                printOrderFoodHub(
                    listPrintStructure,
                    printSettings,
                    tiffintomBitmap,
                    businessLogo,
                    orderDetail,
                    kitchenCopy,
                    orderTiffinTomLogo,
                    "${onlineOrderPrintCount.toInt() - 1}",
                    nextMethod
                )
            } else {
                nextMethod.call()
            }
        } catch (e: Exception) {
            // A failure anywhere above still moves the chain on. The failed copy counts as
            // printed: any remaining kitchen copies start again from the top with one fewer, or
            // else nextMethod runs.
            println(e)
            try {
                // A count that is not a number fails toInt in the try and fails again here, so the
                // inner catch only logs it and nextMethod is never called.
                if (kitchenCopy && !Validators.isNullOrEmpty(onlineOrderPrintCount)
                    && onlineOrderPrintCount.toInt() > 1
                ) {
                    CommonFunctions.functionThatDelay(100)
                    printOrderFoodHub(
                        listPrintStructure,
                        printSettings,
                        tiffintomBitmap,
                        businessLogo,
                        orderDetail,
                        kitchenCopy,
                        orderTiffinTomLogo,
                        "${onlineOrderPrintCount.toInt() - 1}",
                        nextMethod
                    )
                } else {
                    nextMethod.call()
                }
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
    }

    /**
     * Fills one line with the label and the amount by padding between them: width 38 at size 30
     * and 28 at any other size. "SUB TOTAL" (9 characters) with "   12.50" (8 characters) at size
     * 30 gets 38 - 17 = 21 spaces. A negative count adds none.
     */
    private fun formatTotal(widthSize:Float, titleOfTotal: String, totalValue: String): String {
        val length = if (widthSize == 30f) 38 else 28
        val numberOfSpaces = length - (titleOfTotal.length + totalValue.length)
        val sb = StringBuilder(titleOfTotal)
        for (i in 0 until numberOfSpaces) {
            sb.append(" ")
        }
        sb.append(totalValue)
        return sb.toString()
    }

    /**
     * Prints an online order in a fixed section order. structure only switches sections on or off,
     * while sizes and alignments are set in code. Kitchen copies use short names, larger item text
     * and no prices, and they repeat like printOrderFoodHub until onlineOrderPrintCount reaches 1,
     * calling nextMethod once at the end.
     */
    fun printOrder(structure: PrintStructure, printSettings:List<PrintSetting>?, tiffintomBitmap: Bitmap?, businessLogo: Bitmap?, orderDetail: OrderDetail, kitchenCopy:Boolean, orderTiffinTomLogo:Boolean, onlineOrderPrintCount:String, nextMethod: Callable<Void>){
        // Uses the same codes as printOrderFoodHub: 0 for an empty type, 1 for delivery, 2 for
        // pickup and -1 for anything else.
        val orderType = if(Validators.isNullOrEmpty(orderDetail.order_type)) 0 else if(orderDetail.order_type.equals("delivery",true)) 1 else
            if(orderDetail.order_type.equals("pickup",true)) 2 else -1

        try {
            // The boldOn bytes are sent once, before any text, so the early sections print bold.
            // The later sections pair their own boldOn and boldOff, and after the first boldOff
            // text stays plain until the next boldOn.
            woyouService!!.sendRAWData(ESCUtil.boldOn(), null)

            // The same logo choice as in printOrderFoodHub, but here the bitmap is centred and
            // followed by one line break through the service directly.
            if(!orderTiffinTomLogo && tiffintomBitmap!=null){
                woyouService!!.setAlignment(1,null)
                woyouService!!.printBitmap(tiffintomBitmap,null)
                woyouService!!.printText("\n", null)
            }
            else if(orderTiffinTomLogo && businessLogo!=null){
                woyouService!!.setAlignment(1,null)
                woyouService!!.printBitmap(businessLogo,null)
                woyouService!!.printText("\n", null)
            }

            // Every structure field used with !! must be non-null in the PrintStructure. Otherwise
            // the NullPointerException lands in the catch below and the remaining sections are
            // skipped. Only online_items is checked for null first.
            if(structure.online_title!!.visibility){
                val todaysDate = CommonFunctions.getCurrentTimeFormatted("dd-MM-yyyy")
                val orderDate = CommonFunctions.formatUnknownDateTime(orderDetail.created, PHP_DATE_TIME_FORMAT_ZULU, "dd-MM-yyyy")
                if(!todaysDate.equals(orderDate,true)){
                    // printText here takes no size or alignment, so every line relies on the last
                    // setFontSize and setAlignment calls, and those settings carry on into later
                    // sections.
                    woyouService!!.setFontSize(40f, null)
                    woyouService!!.setAlignment(1,null)
                    woyouService!!.printText("This Order Is Not For Today\n\n", null)
                }
            }

            if(structure.online_site!!.visibility) {
                woyouService!!.setAlignment(1,null)
                woyouService!!.setFontSize(26f, null)
                woyouService!!.printText("ordersite.example sent you order\n\n", null)
            }

            if(structure.online_order_type!!.visibility){
                woyouService!!.setAlignment(1,null)
                woyouService!!.setFontSize(36f, null)
                woyouService!!.printText("${CommonFunctions.getOnlineOrderType(orderType)}"+"\n", null)
                woyouService!!.setAlignment(1,null)
                woyouService!!.setFontSize(30f, null)
                // Html.fromHtml turns the <br> into a line break, so the row of dashes ends with a
                // newline, like the other text lines here.
                woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
            }

            if(structure.online_order_no!!.visibility){
                woyouService!!.setFontSize(36f, null)
                woyouService!!.printText("ORDER NO: ${orderDetail.order_number}"+"\n", null)
            }

            if(structure.online_order_date!!.visibility){

                // The date or ASAP prints only for delivery and pickup, but the divider under this
                // section prints whatever the type is.
                if(orderType>0) {
                    if (orderDetail.assoonas.equals("now", true)) {
                        woyouService!!.printText("ASAP\n", null)
                    } else {
                        woyouService!!.printText(
                            "${orderDetail.delivery_time} ${
                                CommonFunctions.formatUnknownDateTime(
                                    orderDetail.delivery_date,
                                    "yyyy-MM-dd",
                                    "dd-MM-yyyy"
                                )
                            }" + "\n", null
                        )
                    }
                }
                woyouService!!.setFontSize(30f, null)
                woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
            }

            if(structure.online_items!=null && structure.online_items!!.visibility) {
                // The per-item setFontSize below overrides this size before any item line prints,
                // so items actually print at 36 on kitchen copies and 30 on bills.
                if(kitchenCopy) woyouService!!.setFontSize(40f, null) else woyouService!!.setFontSize(30f, null)
                woyouService!!.setAlignment(0,null)
                var itemNumber = 0
                var lastPrintBlockId:String? = null
                var isDividerAddedForAtEnd = false
                orderDetail.cart_view.forEach {
                    // itemNumber is the 1-based position of the current item. With 5 items, the end
                    // flag is set only when a new block starts at the 4th item.
                    itemNumber++
                    if(lastPrintBlockId==null)
                        lastPrintBlockId = it.print_block_id

                    // A new print block starts: separate it from the previous one
                    if(it.print_block_id!=null && lastPrintBlockId!=it.print_block_id) {
                        lastPrintBlockId = it.print_block_id
                        // itemNumber is already incremented here, so the test matches only when
                        // the block change comes at the second-to-last item.
                        if (orderDetail.cart_view.size - 1==itemNumber)
                            isDividerAddedForAtEnd = true
                        printSeparator()
                    }

                    var fontSize: Float

                    var foodName = if (kitchenCopy && !Validators.isNullOrEmpty(it.short_name)) it.short_name else it.menu_name
                    var foodQuantity = it.quantity.toString()
                    // Bills show total_price formatted by MyApp.df. Kitchen copies pass an empty
                    // price, so nothing follows the padded name.
                    val price = if (kitchenCopy) "" else MyApp.df.format(it.total_price)
                    // Quantity column: a single digit gets a space on both sides (" 5 "), two or
                    // three digits get one trailing space, and four digits get none.
                    if (foodQuantity.length <= 1) {
                        foodQuantity = " $foodQuantity "
                    } else if (foodQuantity.length <= 2) {
                        foodQuantity = "$foodQuantity "
                    } else if (foodQuantity.length <= 3) {
                        foodQuantity = "$foodQuantity "
                    } else if (foodQuantity.length <= 4) {
                        foodQuantity = "$foodQuantity"
                    }

                    // The name width is 20 on kitchen copies and 28 on bills.
                    // getProductNameWithPad pads a shorter name and cuts a longer one into chunks
                    // of that width.
                    val splitItemPriceLength = if (kitchenCopy) 20 else 28

                    foodName = getProductNameWithPad(foodName,price,splitItemPriceLength).toNonNullString()
                    // For "Chips" priced "3.50" on a bill: " 1 " plus "Chips" padded to 28 plus "
                    // 3.50" makes 3 + 28 + 5 = 36 characters, then the newline.
                    val text = "$foodQuantity$foodName" + "\n"
                    fontSize = if (kitchenCopy) 36f else 30f
                    woyouService!!.setAlignment(0, null)
                    woyouService!!.setFontSize(fontSize, null)
                    woyouService!!.printText(text, null)

                    try {
                        if (!Validators.isNullOrEmpty(it.subaddons_name)){
                            // Addon names are split on commas and, unlike printOrderFoodHub, get
                            // no " - " prefix. With a colon, only the text after the first colon
                            // prints.
                            val addonsName = it.subaddons_name.toNonNullString().split(",")
                            addonsName.forEach { addonName ->
                                fontSize = if (kitchenCopy) 36f else 30f
                                // Addons are padded to 16 on kitchen copies and to 20 on bills,
                                // and each one prints as its own indented line.
                                val addonWidth = if (kitchenCopy) 16 else 20
                                val subaddon = getSubaddonWithPadOnline(addonName.toNonNullString(),addonWidth)
                                woyouService!!.setAlignment(0, null)
                                woyouService!!.setFontSize(fontSize, null)
                                woyouService!!.printText(subaddon.toNonNullString(), null)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("Addon_Error", e.message!!)
                    }
                }

                // When isDividerAddedForAtEnd is set, no closing divider is printed after the
                // items. Otherwise centred dashes at size 30 close the list.
                if (!isDividerAddedForAtEnd) {
                    woyouService!!.setAlignment(1,null)
                    woyouService!!.setFontSize(30f, null)
                    woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
                }
            }

            // padRightSpaces(label, 25) puts amounts at column 26 as long as the label is shorter
            // than 25. "SubTotal:" gets 16 spaces. The size 32 and left alignment set here carry
            // on into the charge lines below.
            if(structure.online_sub_total!!.visibility){
                woyouService!!.setAlignment(0, null)
                woyouService!!.setFontSize(32f, null)
                woyouService!!.printText(
                    "${padRightSpaces("SubTotal:",25)}${
                        MyApp.currencySymbol
                    }${MyApp.df.format(orderDetail.order_sub_total)}" + "\n",
                    null
                )
            }

            // Each charge line needs both its visibility flag and an amount above zero, and it
            // uses whatever font and alignment were set last, which is 32 and left when the
            // subtotal printed.
            if(structure.online_delivery_charge!!.visibility && orderDetail.delivery_charge>0){
                woyouService!!.printText(
                    "${padRightSpaces("Delivery Charge:",25)}${
                        MyApp.currencySymbol}${
                        MyApp.df.format(orderDetail.delivery_charge)}" + "\n",null
                )
            }

            if(structure.online_service_charge!!.visibility && orderDetail.service_charge >0 && !"no".equals(orderDetail.service_charge_status, ignoreCase = true)){
                woyouService!!.printText(
                    "${padRightSpaces("Service Charge:",25)}${
                        MyApp.currencySymbol}${
                        MyApp.df.format(orderDetail.service_charge)}" + "\n",null
                )
            }

            if(structure.online_driver_tip!!.visibility && orderDetail.driver_tip>0){
                woyouService!!.printText(
                    "${padRightSpaces("Driver Tip:",25)}${
                        MyApp.currencySymbol}${
                        MyApp.df.format(orderDetail.driver_tip)}" + "\n",null
                )
            }

            if(structure.online_loyalty!!.visibility && orderDetail.reward_offer>0){
                woyouService!!.printText(
                    "${padRightSpaces("Loyalty Point Discount:",25)}${
                        MyApp.currencySymbol}${
                        MyApp.df.format(orderDetail.reward_offer)}" + "\n",null
                )
            }

            if(structure.online_offer!!.visibility && orderDetail.offer_amount>0){
                woyouService!!.printText(
                    "${padRightSpaces("Offer:",25)}${
                        MyApp.currencySymbol}${
                        MyApp.df.format(orderDetail.offer_amount)}" + "\n",null
                )
            }

            // Surcharges print whatever structure says, one line for each amount above zero, with
            // the name padded to 16 instead of 25. A null name pads the text null.
            orderDetail.surcharges?.let {
                if (it.isNotEmpty()) {
                    it.forEach { surcharge ->
                        if(surcharge.surcharge_amount>0){
                            woyouService!!.printText(
                                "${padRightSpaces(surcharge.surcharge_name,16)}${
                                    MyApp.currencySymbol}${
                                    MyApp.df.format(surcharge.surcharge_amount)}" + "\n",null
                            )
                        }
                    }
                }
            }

            // The total prints at 36. The size then drops back to 30 and the alignment is centred
            // for the dashes that follow.
            if(structure.online_grand_total!!.visibility) {
                woyouService!!.setFontSize(36f, null)
                woyouService!!.printText(
                    "${padRightSpaces("Total:  ",25)}${
                        MyApp.currencySymbol
                    }${MyApp.df.format(orderDetail.order_grand_total)}" + "\n",
                    null
                )
                woyouService!!.setFontSize(30f, null)
                woyouService!!.setAlignment(1,null)
                woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
            }

            // Comments print at 40 on kitchen copies and at 32 on bills. An empty description
            // prints nothing, not even the divider.
            if (structure.online_comment!!.visibility) {
                woyouService!!.setAlignment(0,null)
                if (!Validators.isNullOrEmpty(orderDetail.order_description)) {
                    woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                    woyouService!!.setFontSize(if(kitchenCopy) 40f else 32f, null)
                    woyouService!!.printText("Comments: ${orderDetail.order_description}" + "\n", null)
                    woyouService!!.sendRAWData(ESCUtil.boldOff(), null)
                    woyouService!!.setAlignment(1,null)
                    woyouService!!.setFontSize(26f, null)
                    woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
                }
            }

            if (structure.online_delivery_instruction!!.visibility && !Validators.isNullOrEmpty(orderDetail.delivery_instruction)) {
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                woyouService!!.setFontSize(32f, null)
                woyouService!!.printText("Delivery Instructions: ${orderDetail.delivery_instruction}" + "\n", null)
                woyouService!!.sendRAWData(ESCUtil.boldOff(), null)
                woyouService!!.setAlignment(1,null)
                woyouService!!.setFontSize(26f, null)
                woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
            }

            if(structure.online_customer_details!!.visibility) {
                woyouService!!.setAlignment(0,null)
                woyouService!!.setFontSize(32f, null)
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                woyouService!!.printText("Cust Name: ${orderDetail.customer_name}" + "\n", null)
                if (!Validators.isNullOrEmpty(orderDetail.customer_phone)) {
                    woyouService!!.printText("Cust No: ${orderDetail.customer_phone}" + "\n", null)
                }
                woyouService!!.sendRAWData(ESCUtil.boldOff(), null)
                woyouService!!.setAlignment(1,null)
                woyouService!!.setFontSize(30f, null)
                woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
            }
            // Only delivery orders print the address: the raw address string with a line break, in
            // bold at size 32.
            if(structure.online_delivery_address!!.visibility && orderType == 1) {
                val list = Regex("[\\\\s,]+").split("${orderDetail.address}\n", 0)
                val firstPrintWord = list.take(list.indexOfLast { it.isNotEmpty() } + 1).toTypedArray()
                var orderAddress = ""
                firstPrintWord.forEach {
                    orderAddress = "$orderAddress" + it + "\n"
                }
                woyouService!!.setFontSize(32f, null)
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                woyouService!!.setAlignment(0,null)
                woyouService!!.printText("Del. address: ${orderDetail.address}" + "\n", null)
                woyouService!!.sendRAWData(ESCUtil.boldOff(), null)
                woyouService!!.setFontSize(26f, null)
                woyouService!!.setAlignment(1,null)
                woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
            }

            // Requested for prints for every recognised type (0 to 2) but never for -1. ASAP or
            // the time follows on the same line, because the label has no line break.
            if(structure.online_requested_for!!.visibility && orderType>=0) {
                woyouService!!.setAlignment(0,null)
                woyouService!!.setFontSize(36f, null)
                woyouService!!.setAlignment(0, null)
                woyouService!!.printText("Requested for: ", null)

                if (orderDetail.assoonas.equals("now", true)) {
                    woyouService!!.printText("ASAP\n", null)
                } else {
                    woyouService!!.printText(
                        "${orderDetail.delivery_time} ${
                            CommonFunctions.formatUnknownDateTime(
                                orderDetail.delivery_date,
                                "yyyy-MM-dd",
                                "dd-MM-yyyy"
                            )
                        }" + "\n", null
                    )
                }
                woyouService!!.setFontSize(26f, null)
                woyouService!!.setAlignment(1,null)
                woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)

                woyouService!!.setAlignment(0,null)
                if (orderDetail.status.equals("accepted", true) && !Validators.isNullOrEmpty(orderDetail.preparation)) {
                    woyouService!!.setFontSize(36f, null)
                    woyouService!!.setAlignment(0,null)
                    woyouService!!.printText("Confirmed for: ", null)
                    woyouService!!.printText("${orderDetail.preparation}" + "\n", null)
                    woyouService!!.setFontSize(26f, null)
                    woyouService!!.setAlignment(1,null)
                    woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
                }
            }

            // "np", in any case, prints Order Unpaid. Any other value, null included, prints Order
            // Paid.
            if(structure.online_payment_status!!.visibility){
                woyouService!!.setAlignment(0,null)
                woyouService!!.setFontSize(36f, null)
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                woyouService!!.printText("Order " + (if (orderDetail.payment_status.equals("np",true)) "Unpaid" else "Paid") + "\n", null)
                woyouService!!.sendRAWData(ESCUtil.boldOff(), null)
            }

            if(structure.online_payment_method!!.visibility){
                woyouService!!.setFontSize(26f, null)
                // The chained assignments keep the last label that matches. An unmatched method
                // prints " Payment Type : " with an empty label, whereas printOrderFoodHub skips
                // the line in that case.
                var paymentTypeStr = if (orderDetail.payment_method.equals("stripe",true)) "ONLINE" else ""
                paymentTypeStr = if (orderDetail.payment_method.equals("cod",true)) "COD" else paymentTypeStr
                paymentTypeStr = if (orderDetail.payment_method.equals("wallet",true) || orderDetail.payment_method.equals("credit",true)) "WALLET" else paymentTypeStr
                paymentTypeStr = if (orderDetail.payment_method.equals("paypal",true)) "PAYPAL" else paymentTypeStr
                woyouService!!.printText(" Payment Type : ${paymentTypeStr}" + "\n", null)
                woyouService!!.setFontSize(30f, null)

                woyouService!!.setAlignment(1,null)
                woyouService!!.printText("${Html.fromHtml("--------------------------------<br>")}", null)
            }

            if(structure.online_receipt_time!!.visibility) {
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                woyouService!!.setAlignment(0,null)
                woyouService!!.setFontSize(32f, null)
                woyouService!!.printText("Receipt Time:\n", null)
                woyouService!!.printText("${CommonFunctions.getCurrentTimeFormatted("dd/MM/yyyy hh:mm a")}\n", null)
                woyouService!!.sendRAWData(ESCUtil.boldOff(), null)
            }

            if(structure.online_order_status!!.visibility) {
                woyouService!!.printText("Order status: ${orderDetail.status}\n", null)
                if(orderDetail.status.equals("failed",true))
                    woyouService!!.printText("Reason: ${orderDetail.failed_reason}\n", null)
            }

            // Needs a signed-in admin with a selected business. Otherwise the !! throws, the feed
            // and cut below are skipped, and the catch still moves the copy chain on.
            if(structure.online_restaurant_address!!.visibility) {
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                woyouService!!.setFontSize(28f, null)
                woyouService!!.printText("${myApp.myPreferences.getLoggedInAdmin()?.selected_business!!.name}, ${myApp.myPreferences.getLoggedInAdmin()?.selected_business!!.address}\n", null)
            }

            if(structure.online_failed_reason!!.visibility && orderDetail.status.equals("failed",true)) {
                woyouService!!.printText("Reason: ${orderDetail.failed_reason}\n", null)
            }

            if(structure.online_footer!!.visibility) {
                woyouService!!.printText("Thanks!\n", null)
            }

            woyouService!!.lineWrap(3, null)
            woyouService!!.sendRAWData(ESCUtil.cutPaper(), null)

            // Kitchen copies are printed again until the requested count is used up
            if(kitchenCopy){
                // The same copy chain as in printOrderFoodHub: each kitchen call with a count
                // above 1 waits, then recurses with the count minus one, and only the final call
                // runs nextMethod.
                if(!Validators.isNullOrEmpty(onlineOrderPrintCount) && onlineOrderPrintCount.toInt()>1){
                    CommonFunctions.functionThatDelay(100)
                    printOrder(structure, printSettings, tiffintomBitmap, businessLogo, orderDetail, kitchenCopy, orderTiffinTomLogo, (onlineOrderPrintCount.toInt()-1).toString(), nextMethod)
                } else
                    nextMethod.call()
            }
            else
                nextMethod.call()

        }catch (e : Exception){
            println(e)
            // After a failure, the failed copy counts as printed and the chain continues with one
            // fewer copy or with nextMethod. A non-numeric count throws again here and only gets
            // logged.
            try {
                if(kitchenCopy){
                    if(!Validators.isNullOrEmpty(onlineOrderPrintCount) && onlineOrderPrintCount.toInt()>1) {
                        CommonFunctions.functionThatDelay(100)
                        printOrder(
                            structure,
                            printSettings,
                            tiffintomBitmap,
                            businessLogo,
                            orderDetail,
                            kitchenCopy,
                            orderTiffinTomLogo,
                            (onlineOrderPrintCount.toInt() - 1).toString(),
                            nextMethod
                        )
                    }
                    else
                        nextMethod.call()
                }
                else
                    nextMethod.call()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
    /**
     * Left-justifies str in a field of n characters: ("Offer:", 25) gives "Offer:" followed by 19
     * spaces. A longer string comes back whole, never cut, and a null str becomes "null" padded to
     * n.
     */
    fun padRightSpaces(str: String?, n: Int): String {
        return java.lang.String.format("%1\$-" + n + "s", str)
    }


    /**
     * Right-justifies str in a field of n characters: ("9.50", 8) gives four spaces and then
     * "9.50". A longer string comes back unchanged.
     */
    fun padLeftSpace(str: String?, n: Int): String? {
        return java.lang.String.format("%1\$" + n + "s", str)
    }

    // Prints an order receipt; a kitchen copy uses larger text, short names and no prices.
    fun printOrder(bitmap: Bitmap?, orderDetail: OrderDetail, kitchenCopy: Boolean) {
        // Starts at -1, so any type other than an empty one, delivery or pickup stays unknown. An
        // empty type becomes 0.
        var orderType = -1
        if (Validators.isNullOrEmpty(orderDetail.order_type)) {
            orderType = 0
        } else if (orderDetail.order_type.equals("delivery", ignoreCase = true)) {
            orderType = 1
        } else if (orderDetail.order_type.equals("pickup", ignoreCase = true)) {
            orderType = 2
        }
        try {
            // This slip has no PrintStructure, no repeat count and no callback. Every section
            // below always prints, gated only by the order's own data.
            woyouService!!.sendRAWData(ESCUtil.boldOn(), null)

            if (bitmap != null) {
                woyouService!!.setAlignment(1, null)
                woyouService!!.printBitmap(bitmap, null)
                woyouService!!.printText("\n", null)
            }

            val currentDate: String = CommonFunctions.getCurrentTimeFormatted("dd-MM-yyyy")
            val orderDate: String = CommonFunctions.formatUnknownDateTime(
                orderDetail.created, PHP_DATE_TIME_FORMAT_ZULU,
                "dd-MM-yyyy"
            )
            // Same not-for-today check as the other online layouts, comparing dd-MM-yyyy strings
            // of the current date and of created.
            if (!currentDate.equals(orderDate, ignoreCase = true)) {
                woyouService!!.setFontSize(40F, null)
                woyouService!!.setAlignment(1, null)
                woyouService!!.printText("This Order Is Not For Today\n\n", null)
            }

            // Two blank lines at size 26, centred, come before the fixed source line, so there is
            // space under the logo or the warning.
            woyouService!!.setAlignment(1, null)
            woyouService!!.setFontSize(26F, null)
            woyouService!!.printText("\n\n", null)

            woyouService!!.printText("orders.example sent you order\n\n", null)

            woyouService!!.setAlignment(1, null)
            woyouService!!.setFontSize(36F, null)
            woyouService!!.printText(CommonFunctions.getOnlineOrderType(orderType) + "\n", null)

            woyouService!!.setAlignment(1, null)
            woyouService!!.setFontSize(30F, null)
            woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)

            woyouService!!.setFontSize(36F, null)
            woyouService!!.printText("ORDER NO: " + orderDetail.order_number + "\n", null)

            // The date or ASAP prints only for delivery and pickup orders. The divider after it
            // prints for every type.
            if (orderType > 0) {
                if (orderDetail.assoonas.equals("now", ignoreCase = true)) {
                    woyouService!!.printText("ASAP\n", null)
                } else {
                    woyouService!!.printText(
                        orderDetail.delivery_time.toString() + " " + CommonFunctions.formatUnknownDateTime(
                            orderDetail.delivery_date,
                            "yyyy-MM-dd",
                            "dd-MM-yyyy"
                        ) + "\n", null
                    )

                }
            }
            woyouService!!.setFontSize(30F, null)
            woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)

            // Overridden by the per-item setFontSize before any item prints, so items come out at
            // 36 on kitchen copies and at 30 on bills.
            if (kitchenCopy) {
                woyouService!!.setFontSize(40F, null)
            } else {
                woyouService!!.setFontSize(30F, null)
            }
            woyouService!!.setAlignment(0, null)
            // This layout has no block dividers: items print back to back, each followed by its
            // addon lines.
            for (item in orderDetail.cart_view)
            {
                val itemNameToPrint: String = if (kitchenCopy && !Validators.isNullOrEmpty(item.short_name)) item.short_name else item.menu_name
                var strQuantity: String = item.quantity.toString()
                // Width 20 on kitchen copies and 28 on bills. Kitchen copies pass an empty price,
                // so names are only padded or chunked.
                val charactersInLine: Int = if (kitchenCopy) 20 else 28
                val strMenuWithPrice: String = toNonNullString(getProductNameWithPad(
                        itemNameToPrint,
                        if (!kitchenCopy) MyApp.df.format(
                            item.total_price
                        ) else "",
                        charactersInLine
                    ))
                // Quantity column: one digit gets a space on each side, two or three digits get a
                // trailing space, and four digits stay as they are.
                if (strQuantity.length <= 1) strQuantity = " $strQuantity " else if (strQuantity.length <= 2) strQuantity = "$strQuantity " else if (strQuantity.length <= 3) strQuantity += " " else if (strQuantity.length <= 4) strQuantity = "$strQuantity"

                strQuantity += "$strMenuWithPrice\n"
                val itemFontSize: Float = if (kitchenCopy) {
                    36f
                } else {
                    30f
                }
                woyouService!!.setAlignment(0, null)
                woyouService!!.setFontSize(itemFontSize, null)
                woyouService!!.printText(strQuantity, null) //printItem
                // Addons come from the comma-separated subaddons_name, padded to 16 or 20. An
                // entry with a colon prints only its text after the first colon.
                if (!Validators.isNullOrEmpty(item.subaddons_name)) {
                    try {
                        val addons: String = item.subaddons_name
                        val addonNames: List<String> = addons.split(",")
                        for (addon in addonNames) {
                            val addonWidth: Int
                            val fontSize: Float
                            if (kitchenCopy) {
                                fontSize = 36f
                                addonWidth = 16
                            } else {
                                fontSize = 30f
                                addonWidth = 20
                            }
                            val modAddon: String = getSubaddonWithPadOnline(toNonNullString(addon), addonWidth)
                            woyouService!!.setAlignment(0, null)
                            woyouService!!.setFontSize(fontSize, null)
                            woyouService!!.printText(toNonNullString(modAddon), null) //printAddon
                        }
                    } catch (e: Exception) {
                        // A failing addon entry stops the remaining addons of this item, but the
                        // next item still prints.
                        Log.e("Addon_Error", e.message!!)
                    }
                }
            }

            woyouService!!.setAlignment(1, null)
            woyouService!!.setFontSize(30F, null)
            woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)

            woyouService!!.setAlignment(0, null)
            woyouService!!.setFontSize(32F, null)
            woyouService!!.printText(
                padRightSpaces(
                    "SubTotal:",
                    25
                ) + MyApp.currencySymbol + MyApp.df.format(
                    orderDetail.order_sub_total
                ) + "\n", null
            )
            // Charges print in a fixed order (delivery, offer, service, driver tip, loyalty), each
            // only when above zero. The service charge is also hidden by the status "no".
            if (orderDetail.delivery_charge > 0) {
                woyouService!!.printText(
                    padRightSpaces(
                        "Delivery Charge:",
                        25
                    ) + MyApp.currencySymbol + MyApp.df.format(
                        orderDetail.delivery_charge
                    ) + "\n", null
                )
            }
            if (orderDetail.offer_amount > 0) {
                woyouService!!.printText(
                    padRightSpaces(
                        "Offer:",
                        25
                    ) + MyApp.currencySymbol + MyApp.df.format(
                        orderDetail.offer_amount
                    ) + "\n", null
                )
            }
            if (orderDetail.service_charge > 0 && !"no".equals(
                    orderDetail.service_charge_status,
                    ignoreCase = true
                )
            ) {
                woyouService!!.printText(
                    padRightSpaces(
                        "Service Charge:",
                        25
                    ) + MyApp.currencySymbol + MyApp.df.format(
                        orderDetail.service_charge
                    ) + "\n", null
                )
            }
            if (orderDetail.driver_tip > 0) {
                woyouService!!.printText(
                    padRightSpaces(
                        "Driver Tip:",
                        25
                    ) + MyApp.currencySymbol + MyApp.df.format(
                        orderDetail.driver_tip
                    ) + "\n", null
                )
            }
            if (orderDetail.reward_offer > 0) {
                woyouService!!.printText(
                    padRightSpaces(
                        "Loyalty Point Discount:",
                        25
                    ) + MyApp.currencySymbol + MyApp.df.format(
                        orderDetail.reward_offer
                    ) + "\n", null
                )
            }

            // The total prints at 36, and the size then returns to 30 for the centred divider.
            woyouService!!.setFontSize(36F, null)
            woyouService!!.printText(
                padRightSpaces(
                    "Total:  ",
                    25
                ) + MyApp.currencySymbol + MyApp.df.format(
                    orderDetail.order_grand_total
                ) + "\n", null
            )
            woyouService!!.setFontSize(30F, null)

            woyouService!!.setAlignment(1, null)
            woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)
            woyouService!!.setAlignment(0, null)

            // The comment prints in bold at 40 on kitchen copies and 32 on bills, followed by a
            // divider at size 26. Nothing prints when the description is empty.
            if (!Validators.isNullOrEmpty(orderDetail.order_description)) {
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                woyouService!!.setFontSize(if (kitchenCopy) 40F else 32F, null)
                woyouService!!.printText(
                    "Comments: " + orderDetail.order_description + "\n",
                    null
                )
                woyouService!!.sendRAWData(ESCUtil.boldOff(), null)

                woyouService!!.setAlignment(1, null)
                woyouService!!.setFontSize(26F, null)
                woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)

            }
            if (!Validators.isNullOrEmpty(orderDetail.delivery_instruction)) {
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
                woyouService!!.setFontSize(32F, null)
                woyouService!!.printText(
                    "Delivery Instructions: " + orderDetail.delivery_instruction + "\n",
                    null
                )
                woyouService!!.sendRAWData(ESCUtil.boldOff(), null)

                woyouService!!.setAlignment(1, null)
                woyouService!!.setFontSize(26F, null)
                woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)
            }

            woyouService!!.setAlignment(0, null)
            woyouService!!.setFontSize(32F, null)
            woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
            woyouService!!.printText("Cust Name: " + orderDetail.customer_name + "\n", null)
            if (!Validators.isNullOrEmpty(orderDetail.customer_phone)) {
                woyouService!!.printText("Cust No: " + orderDetail.customer_phone + "\n", null)
            }
            woyouService!!.sendRAWData(ESCUtil.boldOff(), null)

            woyouService!!.setAlignment(1, null)
            woyouService!!.setFontSize(30F, null)
            woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)

            // Only delivery orders print the address, as "Del. address: " followed by the address
            // and a line break.
            if (orderType == 1) {
                val orderAddress = orderDetail.address + "\n"
                val array: Array<String> =
                    orderAddress.split("[\\\\s,]+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val builder = StringBuilder()
                for (part in array) {
                    builder.append(part).append("\n")
                }
                woyouService!!.setFontSize(32f, null)
                woyouService!!.sendRAWData(ESCUtil.boldOn(), null)

                woyouService!!.setAlignment(0, null)
                woyouService!!.printText("Del. address: $orderAddress", null)

                woyouService!!.sendRAWData(ESCUtil.boldOff(), null)

                woyouService!!.setFontSize(26F, null)
                woyouService!!.setAlignment(1, null)
                woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)

            }

            // Requested for prints for types 0 to 2 and is skipped for -1. Confirmed for is added
            // only for accepted orders with a preparation value.
            if (orderType >= 0) {
                woyouService!!.setAlignment(0, null)
                woyouService!!.setFontSize(36F, null)
                woyouService!!.setAlignment(0, null)
                woyouService!!.printText("Requested for: ", null)
                if (orderDetail.assoonas.equals("now", ignoreCase = true)) {
                    woyouService!!.printText("ASAP\n", null)
                } else {
                    woyouService!!.printText(
                        orderDetail.delivery_time.toString() + " " + CommonFunctions.formatUnknownDateTime(
                            orderDetail.delivery_date,
                            "yyyy-MM-dd",
                            "dd-MM-yyyy"
                        ) + "\n", null
                    )
                }

                woyouService!!.setFontSize(26F, null)
                woyouService!!.setAlignment(1, null)
                woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)

                woyouService!!.setAlignment(0, null)
                if (orderDetail.status.equals("accepted", ignoreCase = true)
                    && !Validators.isNullOrEmpty(orderDetail.preparation)
                ) {
                    woyouService!!.setFontSize(36F, null)
                    woyouService!!.setAlignment(0, null)
                    woyouService!!.printText("Confirmed for: ", null)
                    woyouService!!.printText(orderDetail.preparation + "\n", null)

                    woyouService!!.setFontSize(26F, null)
                    woyouService!!.setAlignment(1, null)
                    woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)
                }
            }

            woyouService!!.setAlignment(0, null)

            woyouService!!.setFontSize(36F, null)
            woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
            // Only "np", in any case, gives Unpaid. Any other value, null included, gives Paid.
            val paymentStatus: String =
                if (orderDetail.payment_status.equals("np", ignoreCase = true)) "Unpaid" else "Paid"
            woyouService!!.printText("Order $paymentStatus\n", null)
            woyouService!!.sendRAWData(ESCUtil.boldOff(), null)

            woyouService!!.setFontSize(26F, null)
            // The same mapping as the other online layouts. An unmatched method still prints "
            // Payment Type : " with an empty label.
            var paymentMethod = ""
            if (orderDetail.payment_method.equals("stripe", ignoreCase = true)) {
                paymentMethod = "ONLINE"
            }
            if (orderDetail.payment_method.equals("cod", ignoreCase = true)) {
                paymentMethod = "COD"
            }
            if (orderDetail.payment_method.equals("wallet", ignoreCase = true) || orderDetail.payment_method.equals("credit",ignoreCase = true)) {
                paymentMethod = "WALLET"
            }
            if (orderDetail.payment_method.equals("paypal", ignoreCase = true)) {
                paymentMethod = "PAYPAL"
            }
            woyouService!!.printText(" Payment Type : $paymentMethod\n", null)
            woyouService!!.setFontSize(30F, null)
            woyouService!!.setAlignment(1, null)
            woyouService!!.printText("" + Html.fromHtml("--------------------------------<br>"), null)

            woyouService!!.sendRAWData(ESCUtil.boldOn(), null);
            woyouService!!.setAlignment(0, null)
            woyouService!!.setFontSize(32F, null)
            woyouService!!.printText("Receipt Time:\n", null)
            woyouService!!.printText("" + CommonFunctions.getCurrentTimeFormatted("dd/MM/yyyy hh:mm a") + "\n", null)
            woyouService!!.sendRAWData(ESCUtil.boldOff(), null);

            woyouService!!.printText("Order status: " + orderDetail.status + "\n", null)
            // The comparison here is case-sensitive, so only exactly "failed" adds the reason
            // line.
            if (orderDetail.status.equals("failed")) {
                woyouService!!.printText("Reason: " + orderDetail.failed_reason + "\n", null)
            }
            woyouService!!.sendRAWData(ESCUtil.boldOn(), null)
            woyouService!!.setFontSize(28F, null)
            // Needs a signed-in admin with a selected business. Otherwise the !! throws and the
            // catch ends the slip without a cut.
            woyouService!!.printText(
                myApp.myPreferences.getLoggedInAdmin()?.selected_business!!.name + ", " +
                        myApp.myPreferences.getLoggedInAdmin()?.selected_business!!.address + "\n", null
            )
            woyouService!!.printText("Thanks!\n", null)
            woyouService!!.lineWrap(3, null)
            woyouService!!.sendRAWData(ESCUtil.cutPaper(), null)
        } catch (e: Exception) {
            // Any failure, a null woyouService before the bind included, ends the slip here with
            // no cut and nothing reported beyond standard output.
            System.out.println(e)
        }
    }

    /**
     * Prints a bill or kitchen ticket for a locally stored Order in a fixed section order, each
     * section switched and styled by its PrintStyle in structure. kitchenCopy decides many
     * sections. Order type headings, the title and the footer table and order numbers print only
     * on the kitchen copy. The logo, ticket header, order type line, item prices and payment link
     * print only on the bill.
     */
    public fun printOrderEpos(
        tiffintomLogo: Bitmap?,
        title: String?,
        ticket_header: String?,
        headerAlignment: Int,
        dateTimeMode: String?,
        printTotalInPrint: Boolean,
        orderDetail: Order,
        structure: PrintStructure,
        footerA: String?,
        footerB: String?,
        orderTypeHeading: String?,
        settingMap: HashMap<String, String>,
        kitchenCopy: Boolean,
        myPreferences: MyPreferences?,
        voucherPaymentDoneAmount: Float
    ) {
        // This parse runs before the try, so a non-numeric order_type_id throws to the caller
        // instead of being caught. An empty value gives 0.
        val orderType =
            if (Validators.isNullOrEmpty(orderDetail.order_type_id)) 0 else toNonNullString(
                orderDetail.order_type_id
            ).toInt()
        try {
            /* ONLY LOGO  */
            // The kitchen copy never gets the logo or the ticket header. The header always prints
            // at 30F bold, with the caller's alignment.
            if (!kitchenCopy) {
                // The logo is printed through AidlUtil with no line break after it, unlike the
                // online layouts.
                if (tiffintomLogo != null) {
                    AidlUtil.getInstance().printBitmap(tiffintomLogo)
                }
            }
            /* Print Restaurant Name */
            if (!Validators.isNullOrEmpty(ticket_header) && !kitchenCopy) {

                // The ticket header always prints bold at size 30 with the caller's alignment,
                // whatever its structure entry says.
                AidlUtil.getInstance().printText(
                    ticket_header + "",
                    30F,
                    true,
                    false,
                    headerAlignment
                )
            }
            var textSize = 0F
            var isBold = false;
            var isUnderline = false;
            var textAlign = 0;
            // Each styled section repeats the same conversion: "bold" or "underline" sets its
            // flag, size1 to size5 give 40 to 80 and anything else 30, and center or right give 1
            // or 2, anything else 0. The results live in shared variables, so a line printed
            // without its own conversion uses whatever the previous section set.
            if (structure.header_order_type!!.visibility && kitchenCopy) {
                isBold = structure.header_order_type!!.style == "bold";
                isUnderline = structure.header_order_type!!.style == "underline";
                textSize =
                    when (structure.header_order_type!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F
                    };
                textAlign =
                    when (structure.header_order_type!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                // A heading "Takeaway" prints as "** Takeaway **". An empty heading prints
                // nothing, although the style variables have already been updated.
                if (!Validators.isNullOrEmpty(orderTypeHeading)) {
                    AidlUtil.getInstance().printText(
                        "** " + orderTypeHeading + " **",
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )
                }
            }
            // On the kitchen copy the table number also prints near the top, after a divider, when
            // the order has one. The same block is repeated near the end of the ticket.
            if (structure.footer_table_number != null) {
                if (structure.footer_table_number!!.visibility && kitchenCopy) {
                    isBold = structure.footer_table_number!!.style == "bold";
                    isUnderline = structure.footer_table_number!!.style == "underline";
                    textSize =
                        when (structure.footer_table_number!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F
                        };
                    textAlign =
                        when (structure.footer_table_number!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                    if (!Validators.isNullOrEmpty(orderDetail?.table_number)) {
                        AidlUtil.getInstance().printText(
                            "--------------------------------",
                            30F,
                            false,
                            false,
                            1
                        )

                        AidlUtil.getInstance().printText(
                            "Table No: " + orderDetail?.table_number,
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
            }
            if (structure.footer_order_number != null) {
                if (structure.footer_order_number!!.visibility && kitchenCopy) {
                    isBold = structure.footer_order_number!!.style == "bold";
                    isUnderline = structure.footer_order_number!!.style == "underline";
                    textSize =
                        when (structure.footer_order_number!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F
                        };
                    textAlign =
                        when (structure.footer_order_number!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                    // Without a display_order_id the local row id _id is printed instead, and the
                    // default id 0 prints no line.
                    if (Validators.isNullOrEmpty(orderDetail?.display_order_id)) {
                        if (orderDetail?._id != 0) {
                            AidlUtil.getInstance().printText(
                                "Order No: " + orderDetail?._id,
                                textSize,
                                isBold,
                                isUnderline,
                                textAlign
                            )
                        }
                    } else {
                        AidlUtil.getInstance().printText(
                            "Order No: " + orderDetail?.display_order_id,
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
            }
            if (structure.header_customer_name!!.visibility) {
                isBold = structure.header_customer_name!!.style == "bold";
                isUnderline = structure.header_customer_name!!.style == "underline";
                textSize =
                    when (structure.header_customer_name!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F

                    };
                textAlign =
                    when (structure.header_customer_name!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                // The customer name heads the ticket only for order types "2" and "5", on both
                // copies, and it prints again near the end when header_customer_name is visible.
                if ((orderDetail?.order_type_id.equals("2", true)
                            || orderDetail?.order_type_id.equals("5", true))
                    && !Validators.isNullOrEmpty(orderDetail?.customer_name)
                ) {

                    AidlUtil.getInstance().printText(
                        "" + orderDetail?.customer_name,
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )
                }
            }
            // This divider always prints, even when nothing above it did.
            AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)

            // The title prints only on the kitchen copy, and only when it is non-empty, followed
            // by its own divider.
            if (structure.title!!.visibility && kitchenCopy) {
                isBold = structure.title!!.style == "bold";
                isUnderline = structure.title!!.style == "underline";
                textSize =
                    when (structure.title!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F

                    };
                textAlign =
                    when (structure.title!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                if (!Validators.isNullOrEmpty(title)) {

                    AidlUtil.getInstance().printText("" + title, textSize, isBold, isUnderline, textAlign)
                    AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                }
            }

            // The order number prints on both copies. The kitchen copy adds a divider under it.
            if (structure.order_no!!.visibility) {
                isBold = structure.order_no!!.style == "bold";
                isUnderline = structure.order_no!!.style == "underline";
                textSize =
                    when (structure.order_no!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F
                    };
                textAlign =
                    when (structure.order_no!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                if (Validators.isNullOrEmpty(orderDetail?.display_order_id)) {
                    // _id > 0 here and != 0 in the footer sections. Both skip the default 0 of an
                    // order row.
                    if (orderDetail._id > 0) {
                        AidlUtil.getInstance().printText(
                            "Order No: " + orderDetail?._id,
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                } else {
                    AidlUtil.getInstance().printText(
                        "Order No: " + orderDetail?.display_order_id,
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )
                }
                if (kitchenCopy) {
                    AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                }
            }

            // Table and diners print only for order type 1. With both table_no and no_of_diners
            // visible they share one divider. With only one visible, that one prints alone. The
            // table-only branch prints its label whatever table_number holds.
            if (structure.table_no!!.visibility && structure.no_of_diners!!.visibility && orderType == 1) {
                isBold = structure.table_no!!.style == "bold";
                isUnderline = structure.table_no!!.style == "underline";
                textSize =
                    when (structure.table_no!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F
                    };
                textAlign =
                    when (structure.table_no!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                if (!Validators.isNullOrEmpty(orderDetail?.table_number)) {
                    AidlUtil.getInstance().printText(
                        "Table No: " + orderDetail?.table_number,
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )
                }

                isBold = structure.no_of_diners!!.style == "bold"
                isUnderline = structure.no_of_diners!!.style == "underline"
                textSize =
                    when (structure.no_of_diners!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F
                    };
                textAlign =
                    when (structure.no_of_diners!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                if (!Validators.isNullOrEmpty(orderDetail?.no_guest)) {
                    AidlUtil.getInstance().printText(
                        "   No of Diners: " + orderDetail?.no_guest,
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )
                }
                AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
            } else if (structure.table_no!!.visibility && orderType == 1) {
                isBold = structure.table_no!!.style == "bold";
                isUnderline = structure.table_no!!.style == "underline";
                textSize =
                    when (structure.table_no!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F
                    };
                textAlign =
                    when (structure.table_no!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }

                AidlUtil.getInstance().printText(
                    "Table No: " + orderDetail?.table_number,
                    textSize,
                    isBold,
                    isUnderline,
                    textAlign
                )
                AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
            } else if (structure.no_of_diners!!.visibility && orderType == 1) {
                isBold = structure.no_of_diners!!.style == "bold";
                isUnderline = structure.no_of_diners!!.style == "underline";
                textSize =
                    when (structure.no_of_diners!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F
                    };
                textAlign =
                    when (structure.no_of_diners!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }

                if (!Validators.isNullOrEmpty(orderDetail?.no_guest)) {
                    AidlUtil.getInstance().printText(
                        "No of Diners: " + orderDetail?.no_guest,
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )

                    AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                }
            }
            // A created_at containing Z is parsed with the zulu format, anything else with
            // PHP_DATE_TIME_FORMAT. An empty created_at leaves date and time null, so their lines
            // are skipped.
            var date: String? = null
            var time: String? = null
            if (!Validators.isNullOrEmpty(orderDetail.created_at)) {
                if (toNonNullString(orderDetail.created_at).contains("Z")) {
                    date = CommonFunctions.formatUnknownDateTime(
                        orderDetail.created_at,
                        PHP_DATE_TIME_FORMAT_ZULU, "dd-MM-yyyy"
                    )
                    time = CommonFunctions.formatUnknownDateTime(
                        orderDetail.created_at,
                        PHP_DATE_TIME_FORMAT_ZULU, "hh:mm a"
                    )
                } else {
                    date = CommonFunctions.formatUnknownDateTime(
                        orderDetail.created_at,
                        PHP_DATE_TIME_FORMAT, "dd-MM-yyyy"
                    )
                    time = CommonFunctions.formatUnknownDateTime(
                        orderDetail.created_at,
                        PHP_DATE_TIME_FORMAT, "hh:mm a"
                    )
                }
            }
            // updated_at is formatted in the same two ways and becomes the receipt date printed
            // near the end of the ticket.
            var updateDate: String? = null
            if (!Validators.isNullOrEmpty(orderDetail.updated_at)) {
                if (toNonNullString(orderDetail.updated_at).contains("Z")) {
                    updateDate = CommonFunctions.formatUnknownDateTime(
                        orderDetail.updated_at,
                        PHP_DATE_TIME_FORMAT_ZULU, "dd-MM-yyyy hh:mm a"
                    )
                } else {
                    updateDate = CommonFunctions.formatUnknownDateTime(
                        orderDetail.updated_at,
                        PHP_DATE_TIME_FORMAT, "dd-MM-yyyy hh:mm a"
                    )
                }
            }
            if (structure.order_date != null && structure.order_date!!.visibility) {
                isBold = structure.order_date!!.style == "bold";
                isUnderline = structure.order_date!!.style == "underline";
                textSize =
                    when (structure.order_date!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F

                    };
                textAlign =
                    when (structure.order_date!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }

                if (!Validators.isNullOrEmpty(date)) {
                    // When the time line follows, the date prints without a divider, so date and
                    // time share the one printed after the time.
                    if (structure.order_time != null && structure.order_time!!.visibility) {
                        AidlUtil.getInstance().printText(
                            "Date :" + date+" ",
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }else{
                        AidlUtil.getInstance().printText(
                            "Date :" + date+" ",
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                        AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                    }
                }
            }
            if (structure.order_time != null && structure.order_time!!.visibility) {
                isBold = structure.order_time!!.style == "bold";
                isUnderline = structure.order_time!!.style == "underline";
                textSize =
                    when (structure.order_time!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F

                    };
                textAlign =
                    when (structure.order_time!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                if (!Validators.isNullOrEmpty(time)) {
                    AidlUtil.getInstance().printText("Time :" + time, textSize, isBold, isUnderline, textAlign)
                    AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                }
            }
            // The order type line is for types above 1 and only on the bill. Its divider prints
            // even when order_type is empty.
            if (orderType > 1) {
                if (!kitchenCopy) {
                    if (!Validators.isNullOrEmpty(orderDetail?.order_type)) {
                        AidlUtil.getInstance().printText("Order Type: " + orderDetail?.order_type, 30F, false, false, 0)
                    }
                    AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                }
            }
            // Only the fixed column heading "Qty Name" prints, at the items_header style.
            if (structure.items_header!!.visibility) {
                isBold = structure.items_header!!.style == "bold";
                isUnderline = structure.items_header!!.style == "underline";
                textSize =
                    when (structure.items_header!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F

                    };
                textAlign =
                    when (structure.items_header!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                AidlUtil.getInstance().printText("Qty Name", textSize, isBold, isUnderline, textAlign)
            }
            // This block runs through the item loop and the divider after it, so with items hidden
            // neither the items nor that divider print. The style set here is the one the item
            // lines use.
            if (structure.items!!.visibility) {
                isBold = structure.items!!.style == "bold";
                isUnderline = structure.items!!.style == "underline";
                textSize =
                    when (structure.items!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F

                    };
                textAlign =
                    when (structure.items!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }


            var itemAddons: List<OrderItemAddon>? = null
            var itemIngredients: List<OrderItemIngredient>? = null
            var previousBlock: String? = null
            val lineDivider = "--------------------------------"
            var previousIsMisc = false
            // Consecutive items are grouped by block_id. A divider goes between two items whose
            // block_id differs, ignoring case. previousBlock is null only before the first item or
            // after an item whose block_id is null, so the misc-to-non-misc divider on the kitchen
            // copy can only fire in that case.
            for (item in orderDetail.order_items!!) {
                // Kitchen copies prefer product_short_name when it is non-empty, and bills always
                // use product_name.
                var itemName = if (kitchenCopy && !Validators.isNullOrEmpty(item.product_short_name)) item.product_short_name else item.product_name

                var qty = if (kitchenCopy) (if(item.sent_to_kitchen_quantity_for_local_use == 0) item.quantity else item.sent_to_kitchen_quantity_for_local_use).toString() else item.quantity.toString()

                var financials = if (!kitchenCopy) MyApp.df.format(item.total) else ""
                // The name is padded against the price with width 25 on the kitchen copy, where
                // financials is empty; on the bill name, space and price make 28. The quantity
                // column is prefixed later.
                itemName = if (kitchenCopy) getProductNameWithPad(toNonNullString(itemName), financials, 25) else getProductNameWithPad(toNonNullString(itemName), financials, 27 - financials.length)

                // The name can be multi-line when it is longer than its width, because
                // getProductNameWithPad cuts it into chunks.
                itemName = toNonNullString(itemName)
                // Quantity column: one digit gets spaces on both sides, two or three digits a
                // trailing space, and four or more digits stay unchanged.
                qty = if (qty.length <= 1) " $qty " else if (qty.length <= 2) "$qty " else if (qty.length <= 3) "$qty " else if (qty.length <= 4) "$qty" else qty
                val currBlock = item.block_id
                if (previousBlock != null){
                    if (!previousBlock.equals(currBlock, ignoreCase = true)) {
                        if(!kitchenCopy) {
                            if (printBlockBill != null && printBlockBill!!.value != null ) {
                                if (printBlockBill!!.value.equals("yes", ignoreCase = true)) {
                                    AidlUtil.getInstance().printText(lineDivider, 30F, false, false, 1)
                                }
                            }
                        }else{
                            AidlUtil.getInstance().printText(lineDivider, 30F, false, false, 1)
                        }

                    }
                }else if (previousIsMisc && !item.misc && kitchenCopy){
                    // This divider uses the current isBold and isUnderline, while the block
                    // divider above is plain.
                    AidlUtil.getInstance().printText(lineDivider, 30F, isBold, isUnderline, 1)

                }
                previousBlock = currBlock
                previousIsMisc = item.misc
                // The padded name is trimmed before the quantity is put in front, so trailing pad
                // spaces disappear on kitchen copies, where no price follows them.
                itemName = "$qty${itemName.trim()}"
                AidlUtil.getInstance().printText(itemName, textSize, isBold, isUnderline, textAlign)
                // The special instruction gets its own indented bold line at size 30,
                // left-aligned, right under the item.
                if (!Validators.isNullOrEmpty(item.special_instruction)) {
                    val commentLine = "   Instruction: " + item.special_instruction
                    AidlUtil.getInstance().printText(commentLine, 30F, true, false, 0)

                }
                itemAddons = item.order_item_addons
                if (itemAddons != null && !itemAddons.isEmpty()) {
                    // "Choose Your Base:" prints once per item that has addons, styled from
                    // items_header, and only when items_subaddon is visible.
                    if (structure.items_subaddon!!.visibility) {

                        isBold = structure.items_header!!.style == "bold";
                        isUnderline = structure.items_header!!.style == "underline";
                        textSize =
                            when (structure.items_header!!.size) {
                                "size1" -> 40F
                                "size2" -> 50F
                                "size3" -> 60F
                                "size4" -> 70F
                                "size5" -> 80F
                                else -> 30F

                            };
                        textAlign =
                            when (structure.items_header!!.alignment) {
                                "center" -> 1
                                "right" -> 2
                                else -> 0
                            }

                        AidlUtil.getInstance().printText("Choose Your Base:", textSize, isBold, isUnderline, textAlign)
                    }
                    for (orderItemaddon in itemAddons) {
                        // Addons are looked up per line in the database. When the DAO's list for
                        // this addon_id is non-empty and myApp.subAddonStatus is false, the addon
                        // line is skipped.
                        val dao: AddonDao = myApp.appDatabase.addonDao()
                        val addons = dao.list(orderItemaddon.addon_id)
                        if (addons != null && addons.size > 0 && !myApp.subAddonStatus) continue
                        var qtyAdd = orderItemaddon.quantity.toString()
                        var nameAdd = "" + orderItemaddon.addon_name
                        // A price shows only on the bill, and only when both the unit price and
                        // the line total are above zero.
                        var financialsAdd = if (kitchenCopy || (orderItemaddon.price <= 0.0f || orderItemaddon.total <= 0.0f)) "" else MyApp.df.format(orderItemaddon.total)

                        nameAdd = toNonNullString(if (kitchenCopy) getProductNameWithPad(nameAdd, financialsAdd, 25) else getProductNameWithPad(nameAdd, financialsAdd, 27 - financialsAdd.length))
                        qtyAdd = if (qtyAdd.length <= 1) " $qtyAdd " else if (qtyAdd.length <= 2) "$qtyAdd " else if (qtyAdd.length <= 3) "$qtyAdd " else if (qtyAdd.length <= 4) "$qtyAdd" else qtyAdd
                        // A quantity of 1 or less prints the bare name. A quantity of 2 or more
                        // gets the padded quantity in front, so "Cheese" with quantity 2 prints as
                        // " 2 Cheese".
                        val addonLine = if (orderItemaddon.quantity <= 1) nameAdd.trim() else qtyAdd + nameAdd.trim()
                        AidlUtil.getInstance().printText(addonLine, 30F, true, false, 0)
                    }
                }

                // order_item_ingredients must be non-null. OrderItem defaults it to an empty list,
                // which prints nothing.
                itemIngredients = item.order_item_ingredients!!
                for (orderItemIngredients in itemIngredients) {
                    var nameAdd = toNonNullString(orderItemIngredients.ingredient_name)
                    // With quantity 2, "Onion" with the with flag becomes "  2 Extra Onion", and
                    // with the without flag becomes "No Onion". An ingredient with both flags gets
                    // "No   2 Extra Onion".
                    if (orderItemIngredients.with) {
                        nameAdd = "  " + orderItemIngredients.quantity + " Extra " + nameAdd
                    }
                    if (orderItemIngredients.without) {
                        nameAdd = "No $nameAdd"
                    }

                    nameAdd = toNonNullString(getSubaddonWithPad(nameAdd, 30))
                    AidlUtil.getInstance().printText(nameAdd, 30F, true, false, 0)
                }
            }
            AidlUtil.getInstance().printText(lineDivider, 30F, false, false, 0)
        }

        // Totals print only when the caller asks for them. Each line still needs its own
        // visibility flag, and every line except the subtotal needs a value above zero.
        if (printTotalInPrint) {
                if (structure.subtotal!!.visibility) {
                    isBold = structure.subtotal!!.style == "bold";
                    isUnderline = structure.subtotal!!.style == "underline";
                    textSize =
                        when (structure.subtotal!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.subtotal!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }

                    AidlUtil.getInstance().printText(
                        "SubTotal :" + MyApp.df.format(orderDetail.sub_total),
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )
                }
                if (structure.gratuity!!.visibility) {
                    isBold = structure.gratuity!!.style == "bold";
                    isUnderline = structure.gratuity!!.style == "underline";
                    textSize =
                        when (structure.gratuity!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.gratuity!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                    if (orderDetail.gratuity > 0.0f) {

                        AidlUtil.getInstance().printText(
                            "Gratuity :" + MyApp.df.format(orderDetail.gratuity),
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
                if (structure.discount!!.visibility) {
                    isBold = structure.discount!!.style == "bold";
                    isUnderline = structure.discount!!.style == "underline";
                    textSize =
                        when (structure.discount!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.discount!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }

                    if (orderDetail.discount > 0.0f) {
                        AidlUtil.getInstance().printText(
                            "Discount :" + MyApp.df.format(orderDetail.discount),
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
                if (structure.delivery_charge!!.visibility) {
                    isBold = structure.delivery_charge!!.style == "bold";
                    isUnderline = structure.delivery_charge!!.style == "underline";
                    textSize =
                        when (structure.delivery_charge!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.delivery_charge!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }

                    if (orderDetail.delivery_charge > 0.0f) {
                        AidlUtil.getInstance().printText(
                            "Delivery charge :" + MyApp.df.format(orderDetail.delivery_charge),
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
                if (structure.service_charge!!.visibility) {
                    isBold = structure.service_charge!!.style == "bold";
                    isUnderline = structure.service_charge!!.style == "underline";
                    textSize =
                        when (structure.service_charge!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.service_charge!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }

                    if (orderDetail.service_charge > 0.0f) {
                        AidlUtil.getInstance().printText(
                            "Service charge :" + MyApp.df.format(orderDetail.service_charge),
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
                if (structure.grand_total!!.visibility) {
                    isBold = structure.grand_total!!.style == "bold";
                    isUnderline = structure.grand_total!!.style == "underline";
                    textSize =
                        when (structure.grand_total!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.grand_total!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                    // The voucher already paid is taken off the printed total: 25.00 with 5.00
                    // paid by voucher prints "Total : 20.00". This figure is not checked against
                    // zero.
                    AidlUtil.getInstance().printText(
                        "Total : " + MyApp.df.format(orderDetail.total-voucherPaymentDoneAmount),
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )
                }
                // A single divider closes the totals when any of the six lines is visible, even if
                // their amounts were zero and nothing printed above it.
                if (structure.subtotal!!.visibility
                    || structure.discount!!.visibility
                    || structure.delivery_charge!!.visibility
                    || structure.service_charge!!.visibility
                    || structure.gratuity!!.visibility
                    || structure.grand_total!!.visibility)
                    AidlUtil.getInstance().printText(
                        "--------------------------------",
                        30F,
                        false,
                        false,
                        0
                    )
            }

            // The header prints whenever it is visible, even for an order with no payments.
            if (structure.payment_detail_header != null && structure.payment_detail_header!!.visibility) {
                isBold = structure.payment_detail_header!!.style == "bold";
                isUnderline = structure.payment_detail_header!!.style == "underline";
                textSize =
                    when (structure.payment_detail_header!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F

                    };
                textAlign =
                    when (structure.payment_detail_header!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }

                AidlUtil.getInstance().printText(
                    "Payment Details: ",
                    textSize,
                    isBold,
                    isUnderline,
                    textAlign
                )
            }

            // Payments print only when there are some. The closing divider prints even when
            // payment_detail is hidden.
            if (orderDetail.order_payments != null && orderDetail.order_payments!!.size > 0) {
                if (structure.payment_detail != null && structure.payment_detail!!.visibility) {
                    isBold = structure.payment_detail!!.style == "bold";
                    isUnderline = structure.payment_detail!!.style == "underline";
                    textSize =
                        when (structure.payment_detail!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.payment_detail!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                    val loopOrderPayments: MutableList<OrderPayment> = orderDetail.order_payments!!
                    for (orderPayments in loopOrderPayments) {
                        // The payment method name picks the label, ignoring case: cash uses the
                        // cash_payment_type setting, Voucher gets a fixed label, and any other
                        // method uses card_payment_type.
                        val paymentTypeTitle: String =
                            if (orderPayments.payment_method_name.equals("cash", true)) {
                                settingMap["cash_payment_type"] + " Payment : " + MyApp.df.format(
                                    orderPayments.amount
                                )
                            } else if (orderPayments.payment_method_name.equals(
                                    "Voucher",
                                    true
                                )
                            ) {
                               "Paid Via Voucher: " + MyApp.df.format(orderPayments.amount) + "\n"
                            } else {
                                settingMap["card_payment_type"] + " Payment : " + MyApp.df.format(
                                    orderPayments.amount
                                )
                            }
                        AidlUtil.getInstance().printText(
                            paymentTypeTitle,
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                    AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                } else {
                    AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                }
            }
            // Served By uses the logged-in user's username and prints an empty name when there is
            // none.
            if (structure.serve_by!!.visibility) {
                isBold = structure.serve_by!!.style == "bold";
                isUnderline = structure.serve_by!!.style == "underline";
                textSize =
                    when (structure.serve_by!!.size) {
                        "size1" -> 40F
                        "size2" -> 50F
                        "size3" -> 60F
                        "size4" -> 70F
                        "size5" -> 80F
                        else -> 30F

                    };
                textAlign =
                    when (structure.serve_by!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                val serveText =
                    "Served By: " + toNonNullString(myApp.myPreferences.getLoggedInUser()?.username)
                AidlUtil.getInstance().printText(serveText, textSize, isBold, isUnderline, textAlign)

                AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
            }
            if (structure.customer_detail != null) {
                if (structure.customer_detail!!.visibility) {
                    isBold = structure.customer_detail!!.style == "bold";
                    isUnderline = structure.customer_detail!!.style == "underline";
                    textSize =
                        when (structure.customer_detail!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.customer_detail!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }


                    if (!Validators.isNullOrEmpty(orderDetail.customer_name)) {
                        AidlUtil.getInstance().printText(
                            "Cust Name:" + orderDetail.customer_name,
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                    // An order without a customer record prints the name line only.
                    val customer: Customer = orderDetail.customer ?: Customer()
                    if (!Validators.isNullOrEmpty(customer.mobile)) {
                        AidlUtil.getInstance().printText(
                            "Cust No:" + customer.mobile,
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                    var addressText: String? = null
                    // The address is only for order type 3, built from the customer's house
                    // number, street, state, country and postcode. toString turns a missing part
                    // into the text null.
                    if (orderType == 3) {
                        addressText = "Address : " + customer.house_no.toString() + "," + customer.street.toString() + ", " + customer.state.toString() + ", " + customer.country.toString() + ", " + customer.postcode.toString()

                        AidlUtil.getInstance().printText(
                            addressText,
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                    // The divider follows when a name printed. Without a name, it still follows
                    // when a mobile number or an address printed.
                    if (!Validators.isNullOrEmpty(orderDetail.customer_name)) {
                        AidlUtil.getInstance().printText(
                            "--------------------------------",
                            30F,
                            false,
                            false,
                            0
                        )
                    } else if (!Validators.isNullOrEmpty(customer.mobile) || !Validators.isNullOrEmpty(
                            addressText
                        )
                    ) {
                        AidlUtil.getInstance().printText(
                            "--------------------------------",
                            30F,
                            false,
                            false,
                            0
                        )
                    }
                }
            }

            if (structure.payment_status != null) {
                if (structure.payment_status!!.visibility) {
                    isBold = structure.payment_status!!.style == "bold";
                    isUnderline = structure.payment_status!!.style == "underline";
                    textSize =
                        when (structure.payment_status!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.payment_status!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }



                    // orderPaymentStatus results map to settings titles: -1 is unpaid, 1 paid and
                    // 0 partial. Any other result prints no status, but the divider still follows.
                    if (CommonFunctions.orderPaymentStatus(
                            orderDetail.total,
                            orderDetail.total_paid
                        ) == -1
                    ) {
                        AidlUtil.getInstance().printText(
                            "Payment Status: " + settingMap["unpaid_payment_title"],
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    } else if (CommonFunctions.orderPaymentStatus(
                            orderDetail.total,
                            orderDetail.total_paid
                        ) == 1
                    ) {
                        AidlUtil.getInstance().printText(
                            "Payment Status: " + settingMap["paid_payment_title"],
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    } else if (CommonFunctions.orderPaymentStatus(
                            orderDetail.total,
                            orderDetail.total_paid
                        ) == 0
                    ) {
                        AidlUtil.getInstance().printText(
                            "Payment Status: " + settingMap["partial_payment_title"],
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                    AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                }
            }


            // The order comment prints at 40 on kitchen copies and at 30 on bills, with a divider
            // under it.
            if (!Validators.isNullOrEmpty(orderDetail.comment)) {
                var commentLine = "Comment: " + orderDetail.comment
                AidlUtil.getInstance().printText(commentLine, if (kitchenCopy) 40F else 30F, false, false, 0)

                AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
            }
            // The delivery or collection slot prints bold at size 40 whenever one is set, with no
            // divider under it.
            if (!Validators.isNullOrEmpty(orderDetail.delivery_collection_time_slot)) {
                var commentLine = "Requested Time" + orderDetail.delivery_collection_time_slot
                AidlUtil.getInstance().printText(commentLine, 40F, true, false, 0)
            }

            // The order type heading repeats at the foot of kitchen copies, in the same "**
            // heading **" form as at the top.
            if (structure.footer_order_type != null) {
              if (structure.footer_order_type!!.visibility && kitchenCopy) {
                    isBold = structure.footer_order_type!!.style == "bold";
                    isUnderline = structure.footer_order_type!!.style == "underline";
                    textSize =
                        when (structure.footer_order_type!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F
                        };
                    textAlign =
                        when (structure.footer_order_type!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                if (!Validators.isNullOrEmpty(orderTypeHeading)) {
                    AidlUtil.getInstance().printText(
                        "** " + orderTypeHeading + " **",
                        textSize,
                        isBold,
                        isUnderline,
                        textAlign
                    )
                }
                }
            }
            if (structure.footer_table_number != null) {
                if (structure.footer_table_number!!.visibility && kitchenCopy) {
                    isBold = structure.footer_table_number!!.style == "bold";
                    isUnderline = structure.footer_table_number!!.style == "underline";
                    textSize =
                        when (structure.footer_table_number!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F
                        };
                    textAlign =
                        when (structure.footer_table_number!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                    if (!Validators.isNullOrEmpty(orderDetail?.table_number)) {
                        AidlUtil.getInstance().printText(
                            "--------------------------------",
                            30F,
                            false,
                            false,
                            0
                        )

                        AidlUtil.getInstance().printText(
                            "Table No: " + orderDetail?.table_number + "\n",
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
            }
            if (structure.footer_order_number != null) {
                if (structure.footer_order_number!!.visibility && kitchenCopy) {
                    isBold = structure.footer_order_number!!.style == "bold";
                    isUnderline = structure.footer_order_number!!.style == "underline";
                    textSize =
                        when (structure.footer_order_number!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F
                        };
                    textAlign =
                        when (structure.footer_order_number!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                    if (Validators.isNullOrEmpty(orderDetail?.display_order_id)) {
                        if (orderDetail?._id != 0) {
                            AidlUtil.getInstance().printText(
                                "Order No: " + orderDetail?._id + "\n",
                                textSize,
                                isBold,
                                isUnderline,
                                textAlign
                            )
                        }
                    } else {

                        AidlUtil.getInstance().printText(
                            "Order No: " + orderDetail?.display_order_id + "\n",
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
            }
            // The customer name for types "2" and "5" prints again at the end of the ticket, on
            // both copies.
            if (structure.header_customer_name != null) {
                if (structure.header_customer_name!!.visibility) {
                    isBold = structure.header_customer_name!!.style == "bold";
                    isUnderline = structure.header_customer_name!!.style == "underline";
                    textSize =
                        when (structure.header_customer_name!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.header_customer_name!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }
                    if ((orderDetail?.order_type_id.equals("2")
                                || orderDetail?.order_type_id.equals("5"))
                        && !Validators.isNullOrEmpty(orderDetail?.customer_name)
                    ) {
                        AidlUtil.getInstance().printText(
                            "" + orderDetail?.customer_name,
                            textSize,
                            isBold,
                            isUnderline,
                            textAlign
                        )
                    }
                }
            }
            // The receipt date needs updateDate, so an order without updated_at prints no receipt
            // line.
            if (structure.receipt_time != null && structure.receipt_time!!.visibility && !Validators.isNullOrEmpty(
                    updateDate
                )
            ) {
                val style: String? = structure.receipt_time!!.style
                isBold = style == "bold"
                isUnderline = style == "underline"
                textSize = when (structure.receipt_time!!.size) {
                    "size1" -> 40F
                    "size2" -> 50F
                    "size3" -> 60F
                    "size4" -> 70F
                    "size5" -> 80F
                    else -> 30F
                }
                textAlign =
                    when (structure.receipt_time!!.alignment) {
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                AidlUtil.getInstance().printText(
                    "Receipt Date :" + updateDate,
                    textSize,
                    isBold,
                    isUnderline,
                    textAlign
                )
            }
            if (structure.footer != null) {
                if (structure.footer!!.visibility) {
                    isBold = structure.footer!!.style == "bold";
                    isUnderline = structure.footer!!.style == "underline";
                    textSize =
                        when (structure.footer!!.size) {
                            "size1" -> 40F
                            "size2" -> 50F
                            "size3" -> 60F
                            "size4" -> 70F
                            "size5" -> 80F
                            else -> 30F

                        };
                    textAlign =
                        when (structure.footer!!.alignment) {
                            "center" -> 1
                            "right" -> 2
                            else -> 0
                        }

                    // footerA and footerB each print only when non-empty, both in the footer
                    // style.
                    if (!Validators.isNullOrEmpty(footerA)) {
                        AidlUtil.getInstance().printText(footerA, textSize, isBold, isUnderline, textAlign)
                    }
                    if (!Validators.isNullOrEmpty(footerB)) {
                        AidlUtil.getInstance().printText(footerB, textSize, isBold, isUnderline, textAlign)
                    }
                }
            }
            // Bills end with the payment link bitmap when myApp holds one. The two blank lines
            // before it use whichever style the last section set.
            if (!kitchenCopy && myApp.paymentLinkBitmap != null) {
                AidlUtil.getInstance().printText("\n\n", textSize, isBold, isUnderline, textAlign)
                AidlUtil.getInstance().printBitmap(myApp.paymentLinkBitmap)
            }
            // Needs a non-null myPreferences. Otherwise the !! throws into the catch and the paper
            // is not cut.
            setPrint(myPreferences!!, true)
            AidlUtil.getInstance().cutPaper()
        } catch (e: Exception) {
            LogUtils.e("PRINT::" , Log.getStackTraceString(e))
            println(e)
        }
    }

    // Lays out an order receipt or kitchen ticket line by line, following the configured print
    // structure, and sends each line to the printer.
    fun printOrderEposFoodHubSequence(listPrintStructure: List<PrintStyle>, tiffintomLogo: Bitmap?, title: String?, ticket_header: String?, headerAlignment: Int, dateTimeMode: String?, printTotalInPrint: Boolean, orderDetail: Order, structure: PrintStructure, footerA: String?, footerB: String?, orderTypeHeading: String?, settingMap: HashMap<String, String>, kitchenCopy: Boolean, myPreferences: MyPreferences?, voucherPaymentDoneAmount: Float) {
        // This parse runs before the try, so a non-numeric order_type_id reaches the caller. Type
        // 1 prints table and diners, types above 1 print the order type, and type 3 prints the
        // customer address.
        val orderTypeId: Int = if (Validators.isNullOrEmpty(orderDetail.order_type_id)) 0 else orderDetail.order_type_id!!.toInt()

        try {
            // The three date strings are worked out once, before the loop, so each key that uses
            // them reads the same value.
            val orderCreatedAtDate: String? =
                if (!Validators.isNullOrEmpty(orderDetail.created_at)) {
                    if (orderDetail.created_at!!.contains("Z")) {
                        CommonFunctions.formatUnknownDateTime(
                            orderDetail.created_at,
                            PHP_DATE_TIME_FORMAT_ZULU,
                            "dd-MM-yyyy"
                        )
                    } else {
                        CommonFunctions.formatUnknownDateTime(
                            orderDetail.created_at,
                            PHP_DATE_TIME_FORMAT,
                            "dd-MM-yyyy"
                        )
                    }
                } else {
                    null
                }
            val orderCreatedAtTime: String? = if (!Validators.isNullOrEmpty(orderDetail.created_at)) {
                if (orderDetail.created_at!!.contains("Z")) {
                    CommonFunctions.formatUnknownDateTime(
                        orderDetail.created_at,
                        PHP_DATE_TIME_FORMAT_ZULU,
                        "hh:mm a"
                    )
                } else {
                    CommonFunctions.formatUnknownDateTime(
                        orderDetail.created_at,
                        PHP_DATE_TIME_FORMAT,
                        "hh:mm a"
                    )
                }
            } else {
                null
            }


            val receiptReceivedDate: String? =
                if (!Validators.isNullOrEmpty(orderDetail.updated_at)) {
                    if (orderDetail.updated_at!!.contains("Z")) {
                        CommonFunctions.formatUnknownDateTime(
                            orderDetail.updated_at,
                            PHP_DATE_TIME_FORMAT_ZULU,
                            "dd-MM-yyyy hh:mm a"
                        )
                    } else {
                        CommonFunctions.formatUnknownDateTime(
                            orderDetail.updated_at,
                            PHP_DATE_TIME_FORMAT,
                            "dd-MM-yyyy hh:mm a"
                        )
                    }
                } else {
                    null
                }


            // These are shared across entries and items. After the loop, the comment and payment
            // link lines reuse the values of the last entry processed.
            var alignment = 0
            var fontSize = 0f
            var isBold = false
            var isUnderline = false

            for (i in listPrintStructure.indices) {


                val key = listPrintStructure[i].key
                val priceShow = listPrintStructure[i].price
                val separator_all_block = listPrintStructure[i].all_separator
                val block_name = listPrintStructure[i].block_name

                /*Style*/
                val style = listPrintStructure[i].style
                // Unlike the fixed layouts, every entry resets its style here, so nothing carries
                // over from the previous key.
                if (style == "bold") {
                    isBold = true
                    isUnderline = false
                } else if (style == "underline") {
                    isBold = false
                    isUnderline = true
                } else {
                    isBold = false
                    isUnderline = false
                }

                /*Size*/
                val printSize = listPrintStructure[i].size
                // size1 to size5 give 40 to 80, and any other value gives 30.
                fontSize = when (printSize) {
                    "size1" -> {
                        30f + 10f
                    }
                    "size2" -> {
                        30f + 20f
                    }
                    "size3" -> {
                        30f + 30f
                    }
                    "size4" -> {
                        30f + 40f
                    }
                    "size5" -> {
                        30f + 50f
                    }
                    else -> {
                        30f
                    }
                }


                /*Alignment*/
                val align = listPrintStructure[i].alignment
                if (align == "center") {
                    alignment = 1
                } else if (align == "right") {
                    alignment = 2
                } else {
                    alignment = 0
                }

                var showSeparator = listPrintStructure[i].separator

                // An entry without a key prints nothing, not even its separator.
                if (key != null) {
                    var value = ""
                    var isTotalRow = false
                    when (key) {
                        "table_no" -> {
                            if (orderTypeId == 1) {
                                AidlUtil.getInstance().printText("""
                                Table No: ${orderDetail.table_number}
                                
                                """.trimIndent(),
                                    fontSize,
                                    isBold,
                                    isUnderline,
                                    alignment
                                )
                                if (!structure.no_of_diners!!.visibility && showSeparator)
                                    printSeparator()
                            }


                        }
                        "no_of_diners" -> {
                            // The diners line is indented by three spaces and prints only for type
                            // 1, with its own separator.
                            if (orderTypeId == 1) {
                                AidlUtil.getInstance().printText(
                                    "   No of Diner: ${orderDetail.no_guest}",
                                    fontSize,
                                    isBold,
                                    isUnderline,
                                    alignment
                                )
                                if (showSeparator) {
                                    printSeparator()
                                }
                            }


                        }

                        "order_type" -> {


                            // The order type line needs a type above 1 and a non-empty order_type,
                            // on both copies.
                            if (orderTypeId > 1 && !Validators.isNullOrEmpty(orderDetail.order_type)) {
                                AidlUtil.getInstance().printText(
                                    "Order Type: ${orderDetail.order_type}",
                                    fontSize,
                                    isBold,
                                    isUnderline,
                                    alignment
                                )
                                if (showSeparator) {
                                    printSeparator()
                                }
                            }


                        }
                        "header_customer_name" -> {

                            // The header customer name is for types "2" and "5" only, and only
                            // when the name is non-empty.
                            if (orderDetail.order_type_id.equals("2") || orderDetail.order_type_id.equals("5")) {

                                if (!Validators.isNullOrEmpty(orderDetail.customer_name)) {
                                    AidlUtil.getInstance().printText(
                                        (orderDetail.customer_name),
                                        fontSize,
                                        isBold,
                                        isUnderline,
                                        alignment
                                    )
                                    if (showSeparator){
                                        printSeparator()
                                    }
                                }

                            }


                        }
                        "receipt_time" -> {


                            if (!Validators.isNullOrEmpty(receiptReceivedDate)) {

                                AidlUtil.getInstance().printText("Receipt Date :$receiptReceivedDate", fontSize, isBold, isUnderline, alignment)
                                if (showSeparator) {
                                    printSeparator()
                                }

                            }


                        }

                        "serve_by" -> {
                            // A missing user prints "Served By: null", because there is no
                            // toNonNullString here.
                            AidlUtil.getInstance().printText("Served By: ${myApp.myPreferences.getLoggedInUser()?.username}", fontSize, isBold, isUnderline, alignment)
                            if (showSeparator) {
                                printSeparator()
                            }
                        }
                        "order_no" -> {
                            // The order number prints bare, without the "Order No:" label that the
                            // footer_order_number key uses.
                            if (Validators.isNullOrEmpty(orderDetail.display_order_id)) {
                                /*orderNo*/
                                if (orderDetail._id > 0) {
                                    AidlUtil.getInstance().printText("" + orderDetail._id, fontSize, isBold, isUnderline, alignment)
                                }
                            } else {
                                AidlUtil.getInstance().printText("" + orderDetail.display_order_id, fontSize, isBold, isUnderline, alignment)
                            }
                            if (showSeparator) {
                                printSeparator()
                            }


                        }
                        "order_date" -> {

                            // The date skips its separator when order_time is visible in
                            // structure, so date and time share the one printed after the time.
                            if (!Validators.isNullOrEmpty(orderCreatedAtDate)) {

                                if (structure.order_time != null && structure.order_time!!.visibility) {
                                    AidlUtil.getInstance().printText("Date :$orderCreatedAtDate ", fontSize, isBold, isUnderline, alignment)
                                } else {
                                    AidlUtil.getInstance().printText("Date :$orderCreatedAtDate ", fontSize, isBold, isUnderline, alignment)
                                    if (showSeparator) {
                                        printSeparator()
                                    }
                                }

                            }

                        }
                        "order_time" -> {

                            if (!Validators.isNullOrEmpty(orderCreatedAtTime)) {

                                AidlUtil.getInstance().printText("Time :$orderCreatedAtTime", fontSize, isBold, isUnderline, alignment)
                                if (showSeparator) {
                                    printSeparator()
                                }

                            }


                        }

                        "header_order_type" -> {


                            // The heading prints upper-cased in the default locale, so "Takeaway"
                            // becomes "TAKEAWAY", and only on the kitchen copy.
                            if (kitchenCopy && !Validators.isNullOrEmpty(orderTypeHeading)) {
                                AidlUtil.getInstance().printText(("" + orderTypeHeading!!.uppercase(Locale.getDefault())), fontSize, isBold, isUnderline, alignment)
                                if (showSeparator) {
                                    printSeparator()
                                }
                            }


                        }

                        "customer_detail" -> {

                            // The name, the type 3 address and the mobile each print only when
                            // present. The separator needs at least one of them.
                            if (!Validators.isNullOrEmpty(orderDetail.customer_name)) {
                                AidlUtil.getInstance().printText("" + orderDetail.customer_name, fontSize, isBold, isUnderline, alignment)
                            }

                            // The address is built only for type 3 orders, whose customer
                            // formatAddress reads with !!.
                            var address: String? = null
                            if (orderTypeId == 3) {
                                address = formatAddress(orderDetail)
                                AidlUtil.getInstance().printText(address, fontSize, isBold, isUnderline, alignment)
                            }

                            if (!Validators.isNullOrEmpty(orderDetail.customer?.mobile)) {
                                AidlUtil.getInstance().printText("" + orderDetail.customer?.mobile, fontSize, isBold, isUnderline, alignment)
                            }

                            if (!Validators.isNullOrEmpty(orderDetail.customer_name) || !Validators.isNullOrEmpty(orderDetail.customer?.mobile) || !Validators.isNullOrEmpty(address)) {
                                if (showSeparator) {
                                    printSeparator()
                                }
                            }
                        }


                        "ticket_header" -> {


                            // The ticket header prints only on bills, bold at size 30 with
                            // headerAlignment, ignoring this entry's style.
                            if (!Validators.isNullOrEmpty(ticket_header)) {
                                if (!kitchenCopy) {
                                    AidlUtil.getInstance().printText("$ticket_header", 30f, true, false, headerAlignment)
                                    if (showSeparator) {
                                        printSeparator()
                                    }
                                }

                            }


                        }
                        "logo" -> {


                            // The logo prints only on bills and only when a bitmap was given.
                            if (!kitchenCopy && tiffintomLogo != null) {
                                AidlUtil.getInstance().printBitmap(tiffintomLogo)
                                if (showSeparator)
                                    printSeparator()
                            }


                        }
                        "items_header" -> {


                            // The fixed column heading "Qty Name", in this entry's style.
                            AidlUtil.getInstance().printText("Qty Name", fontSize, isBold, isUnderline, alignment)
                            if (showSeparator) {
                                printSeparator()
                            }

                        }

                        "items" -> {
                            // previousBlockId holds the previous item's block_id. It is null before
                            // the first item, so the first item never triggers a block change.
                            var previousBlockId: String? = null
                            var previousMisc = false
                            // count is zero-based and is used only to leave out the all_separator
                            // divider after the last item.
                            for ((count, orderItem) in orderDetail.order_items!!.withIndex()) {


                                /*Style*/
                                val style = structure.items!!.style
                                // Every item restyles from structure.items, because the addon
                                // section below overwrites the shared isBold, isUnderline,
                                // fontSize and alignment.
                                if (style == "bold") {
                                    isBold = true
                                    isUnderline = false
                                } else if (style == "underline") {
                                    isBold = false
                                    isUnderline = true
                                } else {
                                    isBold = false
                                    isUnderline = false
                                }

                                /*Size*/
                                val printSize = structure.items!!.size
                                fontSize = when (printSize) {
                                    "size1" -> {
                                        30f + 10f
                                    }
                                    "size2" -> {
                                        30f + 20f
                                    }
                                    "size3" -> {
                                        30f + 30f
                                    }
                                    "size4" -> {
                                        30f + 40f
                                    }
                                    "size5" -> {
                                        30f + 50f
                                    }
                                    else -> {
                                        30f
                                    }
                                }


                                /*Alignment*/
                                val align = structure.items!!.alignment
                                if (align == "center") {
                                    alignment = 1
                                } else if (align == "right") {
                                    alignment = 2
                                } else {
                                    alignment = 0
                                }




                                var quantity: String
                                val productName = (if (kitchenCopy && !Validators.isNullOrEmpty(orderItem.product_short_name)) orderItem.product_short_name else orderItem.product_name).toNonNullString()
                                var price = ""
                                // Kitchen copies print sent_to_kitchen_quantity_for_local_use,
                                // falling back to quantity when that is 0. Bills always print
                                // quantity.
                                if (kitchenCopy) {
                                    quantity = if (orderItem.sent_to_kitchen_quantity_for_local_use == 0) {
                                        "" + orderItem.quantity
                                    } else {
                                        "" + orderItem.sent_to_kitchen_quantity_for_local_use
                                    }

                                } else {
                                    quantity = "" + orderItem.quantity
                                }

                                // The price depends on this entry's price flag alone, so a kitchen
                                // copy can show prices too when its layout asks for them.
                                if (priceShow) {
                                    price = MyApp.df.format(orderItem.total)
                                }

                                // Width 28 is used only at sizes that wrapItemLine does not
                                // handle. At 30, 40 and 50 the line is built from the raw product
                                // name instead.
                                var pro_name = getProductNameWithPad(productName, price, 28)

                                // The same quantity column as printOrderFoodHub: "5" becomes " 5x
                                // ", "12" becomes "12x ", "123" becomes "123x " and "1234" becomes
                                // "1234x".
                                if (quantity.length <= 1) {
                                    quantity = " " + quantity + "x "
                                } else if (quantity.length <= 2) {
                                    quantity = quantity + "x "
                                } else if (quantity.length <= 3) {
                                    quantity = quantity + "x "
                                } else if (quantity.length <= 4) {
                                    quantity = quantity + "x"
                                }

                                // Block headings appear only when all_separator is off.
                                // printBlockText prints the heading of the new item's block, just
                                // before the item.
                                if (!separator_all_block) {
                                    if (previousBlockId != null) {
                                        if (!previousBlockId.equals(orderItem.block_id, ignoreCase = true)) {
                                            if (!kitchenCopy) {
                                                val printBillSetting = printBlockBill
                                                if (printBillSetting != null) {
                                                    if (printBillSetting.value != null) {
                                                        if (printBillSetting.value.equals("yes", ignoreCase = true)) {
                                                            printBlockText(orderItem, block_name)
                                                        }
                                                    }
                                                }
                                            } else {
                                                printBlockText(orderItem, block_name)
                                            }
                                        }
                                    } else {
                                        // Without a previous block id, a kitchen copy still starts
                                        // a heading where a misc item is followed by a non-misc
                                        // one.
                                        if (previousMisc && !orderItem.misc && kitchenCopy) {
                                            printBlockText(orderItem, block_name)
                                        }
                                    }
                                }

                                pro_name = quantity + pro_name.trim { it <= ' ' }

                                var result:String
                                // At 30, 40 and 50 the line is wrapped by wrapItemLine. Because
                                // priceValue already starts with two spaces, the gap before the
                                // price is four spaces.
                                if(fontSize == 30f || fontSize == 40f || fontSize == 50f){
                                    var priceValue="  "+price
                                    result = wrapItemLine(productName, priceValue, fontSize, quantity).toNonNullString()
                                }else{

                                    result = pro_name
                                }

                                AidlUtil.getInstance().printText(result, fontSize, isBold, isUnderline, alignment)

                                if (!Validators.isNullOrEmpty(orderItem.special_instruction)) {

                                    // The instruction always prints bold at size 30, left-aligned,
                                    // whatever the item style is.
                                    AidlUtil.getInstance().printText("   Instruction: ${orderItem.special_instruction}", 30F, true, false, 0)
                                }

                                var listAddon = orderItem.order_item_addons
                                if (listAddon != null && !listAddon.isEmpty()) {

                                    // The addon style comes from items_subaddon and stays in force
                                    // until the next item resets it.
                                    if (structure.items_subaddon!!.style == "bold") {
                                        isBold = true
                                        isUnderline = false
                                    } else if (structure.items_subaddon!!.style == "underline") {
                                        isBold = false
                                        isUnderline = true
                                    } else {
                                        isBold = false
                                        isUnderline = false
                                    }

                                    /*Size*/
                                    val subaddonPrintSize = structure.items_subaddon!!.size
                                    fontSize = when (subaddonPrintSize) {
                                        "size1" -> {
                                            30f + 10f
                                        }
                                        "size2" -> {
                                            30f + 20f
                                        }
                                        "size3" -> {
                                            30f + 30f
                                        }
                                        "size4" -> {
                                            30f + 40f
                                        }
                                        "size5" -> {
                                            30f + 50f
                                        }
                                        else -> {
                                            30f
                                        }
                                    }


                                    /*Alignment*/
                                    val subaddonAlignment = structure.items_subaddon!!.alignment
                                    if (subaddonAlignment == "center") {
                                        alignment = 1
                                    } else if (subaddonAlignment == "right") {
                                        alignment = 2
                                    } else {
                                        alignment = 0
                                    }


                                    // The heading needs items_subaddon to be visible, but the
                                    // addon lines below print either way.
                                    if (structure.items_subaddon!!.visibility) {
                                        AidlUtil.getInstance().printText(("Choose Your Base:"), fontSize, isBold, isUnderline, alignment)
                                    }
                                    for (j in listAddon.indices) {

                                        // The DAO result must be non-null. An addon line prints
                                        // when that list is empty, or when myApp.subAddonStatus is
                                        // set.
                                        val addonList = myApp.appDatabase.addonDao().list(listAddon[j].addon_id)!!
                                        if (addonList.isEmpty() || myApp.subAddonStatus) {

                                            quantity = "" + listAddon[j].quantity

                                            pro_name = "" + listAddon[j].addon_name

                                            // A price shows only on bills, and only when both the
                                            // unit price and the total are above zero.
                                            if (!kitchenCopy && !(listAddon[j].price <= 0) && !(listAddon[j].total <= 0)) {
                                                price = MyApp.df.format(listAddon[j].total)
                                            } else {
                                                price = ""
                                            }

                                            var addonName = ""
                                            if (kitchenCopy) {
                                                addonName = getProductNameWithPad(pro_name, price, 25)
                                            } else {
                                                addonName = getProductNameWithPad(pro_name, price, 28)
                                            }

                                            var result:String
                                            if(fontSize == 30f || fontSize == 40f || fontSize == 50f){
                                                // Without a price: a quantity above 1 gets "  - 3x",
                                                // an addon with a non-empty list shown under
                                                // subAddonStatus gets no prefix, and any other gets
                                                // "  -   ". The two prefixes are six characters
                                                // wide, so the names line up.
                                                if (kitchenCopy || listAddon[j].price <= 0 || listAddon[j].total <= 0) {
                                                    if (listAddon[j].quantity > 1) {
                                                        result = wrapItemLine(listAddon[j].addon_name.toNonNullString(), "", fontSize, "  - ${listAddon[j].quantity}x").toNonNullString()

                                                    } else {
                                                        if (!addonList.isEmpty() && myApp.subAddonStatus) {


                                                            result = wrapItemLine(listAddon[j].addon_name.toNonNullString(), "", fontSize, "").toNonNullString()
                                                        } else {


                                                            result = wrapItemLine(listAddon[j].addon_name.toNonNullString(), "", fontSize, "  -   ").toNonNullString()

                                                        }
                                                    }
                                                } else {

                                                    if (listAddon[j].quantity > 1) {

                                                        // Priced addons format their total with formatter,
                                                        // always with two decimals, for example 1.5 as
                                                        // "1.50".
                                                        result = wrapItemLine(listAddon[j].addon_name.toNonNullString(), formatter.format(listAddon[j].total), fontSize, "  - " + listAddon[j].quantity + "x").toNonNullString()
                                                    } else {

                                                        result = wrapItemLine(listAddon[j].addon_name.toNonNullString(), formatter.format(listAddon[j].total), fontSize, "  -   ").toNonNullString()
                                                    }
                                                }
                                            }else{
                                                // At the larger sizes there is no wrapping: "- 2x
                                                // name", the bare name for an addon with a non-empty
                                                // list, or "- 1x name".
                                                if (listAddon[j].quantity > 1) {
                                                    result = "- " + quantity + "x " + addonName.trim { it <= ' ' }
                                                } else if (!addonList.isEmpty() && myApp.subAddonStatus) {
                                                    result = "" + addonName.trim { it <= ' ' }
                                                } else {
                                                    result = "- 1x " + addonName.trim { it <= ' ' }
                                                }
                                            }


                                            AidlUtil.getInstance().printText(result, fontSize, isBold, isUnderline, alignment)

                                        }


                                    }


                                }

                                // Ingredients print the same way on both copies: the with and
                                // without wording, padded to 30, bold at size 30.
                                var list = orderItem.order_item_ingredients!!
                                for (k in list.indices) {
                                    var addname = list[k].ingredient_name.toNonNullString()

                                    if (list[k].with) {
                                        addname = "  " + list[k].quantity + " Extra " + addname
                                    }

                                    if (list[k].without) {
                                        addname = "No " + addname
                                    }

                                    if (!kitchenCopy) {

                                        addname = getSubaddonWithPad(addname, 30)

                                        AidlUtil.getInstance().printText(addname, 30F, true, false, 0)
                                    } else {
                                        addname = getSubaddonWithPad(addname, 30)

                                        AidlUtil.getInstance().printText(addname, 30F, true, false, 0)
                                    }
                                }
                                previousMisc = orderItem.misc


                                // previousBlockId takes the item's block_id even when it is null,
                                // so a null block id turns the next comparison into the misc
                                // check.
                                previousBlockId = orderItem.block_id
                                // With all_separator, every item except the last is followed by a
                                // divider. Three items get two.
                                if (separator_all_block) {
                                    if (orderDetail.order_items!!.size > (count + 1)) {
                                        AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
                                    }
                                }
                                // Block-named layouts without all_separator put a blank line after
                                // every item.
                                if (!separator_all_block && block_name) {
                                    AidlUtil.getInstance().printText("\n", 30F, false, false, 0)
                                }

                            }

                            if(showSeparator){
                                printSeparator()
                            }


                        }

                        "subtotal" -> {
                            // The total keys only set the flag here. Their lines are built
                            // together after the when.
                            isTotalRow = true
                        }

                        "discount" -> {
                            isTotalRow = true
                        }
                        "gratuity" -> {
                            isTotalRow = true
                        }

                        "delivery_charge" -> {
                            isTotalRow = true
                        }
                        "service_charge" -> {
                            isTotalRow = true
                        }
                        "grand_total" -> {
                            isTotalRow = true
                        }

                        "footer_table_number" -> {


                            // The table number at the foot prints only on kitchen copies, and only
                            // when the order has one.
                            if (kitchenCopy && !Validators.isNullOrEmpty(orderDetail.table_number)) {

                                AidlUtil.getInstance().printText("Table No: ${orderDetail.table_number}", fontSize, isBold, isUnderline, alignment)
                                if (showSeparator) {
                                    printSeparator()
                                }

                            }


                        }

                        "footer_order_number" -> {


                            // The kitchen footer order number uses display_order_id, falling back
                            // to _id. A default 0 id prints nothing, separator included.
                            if (kitchenCopy) {
                                if (Validators.isNullOrEmpty(orderDetail.display_order_id)) {
                                    if (orderDetail._id != 0) {
                                        AidlUtil.getInstance().printText("Order No: ${orderDetail._id}", fontSize, isBold, isUnderline, alignment)
                                        if (showSeparator) {
                                            printSeparator()
                                        }
                                    }
                                } else {
                                    AidlUtil.getInstance().printText("Order No: " + orderDetail.display_order_id, fontSize, isBold, isUnderline, alignment)
                                    if (showSeparator) {
                                        printSeparator()
                                    }
                                }

                            }


                        }
                        "footer_order_type" -> {
                            if (kitchenCopy && !Validators.isNullOrEmpty(orderTypeHeading)) {
                                AidlUtil.getInstance().printText("" + orderTypeHeading!!.uppercase(Locale.getDefault()), fontSize, isBold, isUnderline, alignment)
                                if (showSeparator) {
                                    printSeparator()
                                }
                            }


                        }
                        "footer" -> {
                            if (!Validators.isNullOrEmpty(footerA)) {
                                AidlUtil.getInstance().printText(footerA, fontSize, isBold, isUnderline, alignment)
                            }
                            if (!Validators.isNullOrEmpty(footerB)) {
                                AidlUtil.getInstance().printText(footerB, fontSize, isBold, isUnderline, alignment)
                            }
                            if (showSeparator) {
                                printSeparator()
                            }


                        }
                        "title" -> {
                            if (kitchenCopy && !Validators.isNullOrEmpty(title)) {

                                AidlUtil.getInstance().printText(title, fontSize, isBold, isUnderline, alignment)
                                if (showSeparator) {
                                    printSeparator()
                                }

                            }


                        }
                        "payment_status" -> {
                            // The status titles must exist in settingMap. A missing one makes the
                            // !! throw, and the catch ends the ticket without a cut.
                            if (CommonFunctions.orderPaymentStatus(orderDetail.total, orderDetail.total_paid) == -1) {
                                AidlUtil.getInstance().printText(("" + settingMap["unpaid_payment_title"]!!.uppercase(Locale.getDefault())), fontSize, isBold, isUnderline, alignment)
                            } else if (CommonFunctions.orderPaymentStatus(orderDetail.total, orderDetail.total_paid) == 1) {
                                AidlUtil.getInstance().printText(("" + settingMap["paid_payment_title"]!!.uppercase(Locale.getDefault())), fontSize, isBold, isUnderline, alignment)
                            } else if (CommonFunctions.orderPaymentStatus(orderDetail.total, orderDetail.total_paid) == 0) {
                                AidlUtil.getInstance().printText(("" + settingMap["partial_payment_title"]!!.uppercase(Locale.getDefault())), fontSize, isBold, isUnderline, alignment)
                            }


                            if (showSeparator){
                                printSeparator()
                            }
                        }

                        "payment_detail_header" -> {
                            // The header has no separator of its own. It relies on the
                            // payment_detail entry that follows it.
                            AidlUtil.getInstance().printText("Payment Details: ", fontSize, isBold, isUnderline, alignment)
                        }

                        "payment_detail" -> {

                            if (orderDetail.order_payments != null) {
                                if (orderDetail.order_payments!!.size > 0) {

                                    for (payment in orderDetail.order_payments!!) {
                                        var paymentMode: String = ""
                                        // The payment method name picks the label, compared
                                        // case-insensitively. Any value other than cash or Voucher
                                        // is labelled with the card title. If a settings key is
                                        // missing, toString makes the label "null".
                                        if (payment.payment_method_name.equals("cash", true)) {
                                            paymentMode = settingMap["cash_payment_type"].toString() + " Payment : " + (MyApp.df.format(payment.amount))
                                        } else if (payment.payment_method_name.equals("Voucher", true)) {
                                            paymentMode = """
                                     Paid Via Voucher: ${MyApp.df.format(payment.amount)}
                                     
                                     """.trimIndent()
                                        } else {
                                            paymentMode = settingMap["card_payment_type"].toString() + " Payment : " + (MyApp.df.format(payment.amount))
                                        }
                                        AidlUtil.getInstance().printText(paymentMode, fontSize, isBold, isUnderline, alignment)


                                    }

                                    if (showSeparator) {
                                        printSeparator()
                                    }

                                }
                            }


                        }
                    }


                    /*Commanly total for all total*/
                    if (isTotalRow && printTotalInPrint) {
                        // A zero gratuity, discount, service or delivery charge, or a total that
                        // is not positive, leaves value empty, so no line prints but the separator
                        // still does. The subtotal always has a value.
                        var totalTitle = ""
                        if (key.equals("gratuity", true)) {
                            if (orderDetail.gratuity > 0) {
                                value = MyApp.df.format(orderDetail.gratuity)
                            }
                            totalTitle = "GRATUITY"
                        } else if (key.equals("discount", true)) {
                            if (orderDetail.discount > 0) {
                                value = MyApp.df.format(orderDetail.discount)
                            }
                            totalTitle = "DISCOUNT"
                        } else if (key.equals("grand_total", true)) {
                            if (orderDetail.total > 0) {
                                // As in printOrderEpos, the voucher amount already paid is
                                // subtracted from the printed total.
                                value = MyApp.df.format(orderDetail.total - voucherPaymentDoneAmount)
                            }
                            totalTitle = "TOTAL"
                        } else if (key.equals("service_charge", true)) {
                            if (orderDetail.service_charge > 0) {
                                value = MyApp.df.format(orderDetail.service_charge)
                            }
                            totalTitle = "SERVICE CHARGE"
                        } else if (key.equals("delivery_charge", true)) {
                            if (orderDetail.delivery_charge > 0) {
                                value = MyApp.df.format(orderDetail.delivery_charge)
                            }
                            totalTitle = "DELIVERY CHARGE"
                        } else if (key.equals("subtotal", true)) {
                            value = MyApp.df.format(orderDetail.sub_total)
                            totalTitle = "SUB TOTAL"
                        }

                        if (!Validators.isNullOrEmpty(value)) {
                            val valueLength = value.length
                            var paddedValue: String? = null
                            // Values of 4 to 7 characters are left-padded to 8: "12.50" becomes "
                            // 12.50". Values of length 2 or less, or longer than 7, are used as
                            // they are.
                            if (valueLength <= 7 && valueLength > 2) {
                                if (valueLength == 4) {
                                    paddedValue = "    " + value
                                }
                                if (valueLength == 5) {
                                    paddedValue = "   " + value
                                }
                                if (valueLength == 6) {
                                    paddedValue = "  " + value
                                }
                                if (valueLength == 7) {
                                    paddedValue = " " + value
                                }
                            } else {
                                paddedValue = value
                            }
                            // formatTotal then spreads title and value over the line. "SUB TOTAL"
                            // with "   12.50" at size 30 gets 21 spaces.
                            value = formatTotal(fontSize, totalTitle, paddedValue!!)

                            AidlUtil.getInstance().printText(value, fontSize, isBold, isUnderline, alignment)
                        }

                        if (showSeparator) {
                            printSeparator()
                        }
                    }


                }


            }

            // The order comment prints at 40 on kitchen copies and at 30 on bills, followed by a
            // divider.
            if (!Validators.isNullOrEmpty(orderDetail.comment)) {
                AidlUtil.getInstance().printText("Comment: ${orderDetail.comment}", if (kitchenCopy) 30f + 10f else 30f, false, false, 0)
                AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
            }

            if (!Validators.isNullOrEmpty(orderDetail.delivery_collection_time_slot)) {
                AidlUtil.getInstance().printText("Requested Time" + "" + orderDetail.delivery_collection_time_slot, 30F + 10, true, false, 0)
            }

            // Bills end with the payment link bitmap when myApp holds one. The blank lines before
            // it reuse the last entry's style.
            if (!kitchenCopy && myApp.paymentLinkBitmap != null) {
                AidlUtil.getInstance().printText("\n\n",  fontSize, isBold, isUnderline, alignment)
                AidlUtil.getInstance().printBitmap(myApp.paymentLinkBitmap)
            }


            // Needs a non-null myPreferences. Otherwise the !! throws into the catch and the cut
            // is skipped.
            setPrint(myPreferences!!, true)

            AidlUtil.getInstance().cutPaper()


        } catch (e: Exception) {
            LogUtils.e("PRINT::", Log.getStackTraceString(e))
            println(e)
        }

    }

    /**
     * 32 dashes at size 30, left-aligned. Both the FoodHub layouts and printOrder call this, so it
     * always goes through AidlUtil, never woyouService.
     */
    fun printSeparator() {


        AidlUtil.getInstance().printText("--------------------------------", 30F, false, false, 0)
    }

    /**
     * Prints the new item's block name as an underlined, bold, centred heading at size 40.
     * block_name must be non-null. Without the block-name flag a line of asterisks comes first,
     * before the blank line.
     */
    private fun printBlockText(productDetail: OrderItem, isBlockName: Boolean) {
        if (isBlockName) {
            AidlUtil.getInstance().printText("\n", 30F, false, false, 0)
            AidlUtil.getInstance().printText(productDetail.block_name!!, 30F + 10F, true, true, 1)
        } else {
            AidlUtil.getInstance().printText("***************************", 30F, false, false, 0)

            AidlUtil.getInstance().printText("\n", 30F, false, false, 0)
            AidlUtil.getInstance().printText(productDetail.block_name!!, 30F + 10F, true, true, 1)
        }
    }

    // Wraps the quantity and product name word by word into lines of the width for the
    // given text size, placing the price at the end of the first line.
    private fun wrapItemLine(
        productName: String,
        price: String,
        size: Float,
        qty: String
    ): String {
        // Splits on single spaces, so two spaces in a row produce an empty word, which still adds
        // a leading space when it is appended.
        val list = productName.split(" ").dropLastWhile { it.isEmpty() }
        var finalPrice = ""
        var charatersInLine = 0
        // Characters per line: 38 at size 30, 28 at 40 and 22 at any other size. This differs from
        // the 23 that printOrderFoodHub uses at 50.
        if (size == 30F) {
            charatersInLine = 38
        } else if (size == 40F) {
            charatersInLine = 28
        } else {
            charatersInLine = 22
        }
        // The function adds two more spaces to whatever price it is given. Callers that already
        // pass a leading gap end up with four spaces before the price.
        finalPrice = "  " + price
        var line = 1
        // The line starts with qty, so wrapped lines are indented by qty's length to keep the
        // words under the name.
        var finalString = qty
        var wordCount = 0
        for (string in list) {
            wordCount++
            val len = string.length
            Log.e("finalPrice", "finalPrice $finalPrice" + "string to apend " + len)
            // The limit grows as the line width times the line count, measured on the whole
            // string, earlier lines and line breaks included.
            val max_characters_in_line = charatersInLine * line
            if (finalString.length < max_characters_in_line) {
                val length = (finalString + " " + string + finalPrice).length
                if (length > max_characters_in_line) {
                    var extraChar = max_characters_in_line - finalString.length
                    if (line == 1) {
                        extraChar = extraChar - finalPrice.length
                        for (char in 0 until extraChar) {
                            finalString = "$finalString "
                        }
                        finalString = finalString + finalPrice
                    } else {
                        for (char in 0 until extraChar) {
                            finalString = "$finalString "
                        }
                    }
                    line++

                    finalString =
                        (finalString + "\n")
                    // The new line is indented by one space per character of qty, so "  - 3x"
                    // gives six spaces.
                    var quantitySpace = 0
                    while (qty.length > quantitySpace) {
                        finalString = "$finalString "
                        quantitySpace++
                    }
                }

            } else {
                // Text that is already past the limit starts a new line without padding, indented
                // in the same way.
                line++
                finalString =
                    (finalString + "\n")
                var quantitySpace = 0
                while (qty.length > quantitySpace) {
                    finalString = "$finalString "
                    quantitySpace++
                }
            }
            // Words are appended with a leading space, so the first word sits one space after qty.
            finalString = finalString + " " + string
            if (list.size == wordCount && line == 1) {

                if (finalString.length < max_characters_in_line) {
                    if (line == 1) {
                        var extraChar = max_characters_in_line - finalString.length
                        extraChar = extraChar - finalPrice.length
                        for (char in 0 until extraChar) {
                            finalString = "$finalString "
                        }
                        finalString = finalString + finalPrice
                    }

                }
            }
        }

        return finalString
    }

    /**
     * Pads one addon entry for the online layouts. With a colon, only the text after the first
     * colon prints. Text longer than the width is cut into chunks, each on its own line and
     * indented by three spaces. Every line ends with a line break.
     */
    private fun getSubaddonWithPadOnline(productName: String, charactersInLine: Int): String {

        if (productName.contains(":")) {
            // dropLastWhile removes trailing empty parts, so "Pizza:" leaves a single part and the
            // index 1 below throws. Callers catch that.
            val subAddons = productName.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
            // "Pizza:Extra Cheese" at width 20 gives "   Extra Cheese" padded to 20 and a line
            // break. Text after a second colon is dropped.
            if (subAddons[1].length > charactersInLine) {
                val sb = StringBuilder()
                val parts: List<String> = getParts(subAddons[1], charactersInLine)
                for (part in parts) {
                    // Full-width chunks are printed trimmed and unpadded. A shorter last chunk is
                    // padded to the width.
                    if (part.length >= charactersInLine) {
                        sb.append("   ").append(part.trim { it <= ' ' })
                            .append("\n")

                    } else {
                        sb.append("   ").append(padRightSpaces(part.trim { it <= ' ' }, charactersInLine)).append("\n")
                    }
                }
                return sb.toString()
            } else {
                val sb = StringBuilder()
                    sb.append("   ").append(padRightSpaces(subAddons[1].trim { it <= ' ' }, charactersInLine)).append("\n")
                return sb.toString()
            }

        } else {
            // Without a colon the whole entry is used, prefix and all: " - Cheese" trims to "-
            // Cheese" and pads to the width.
            if (productName.length > charactersInLine) {
                val sb = StringBuilder()
                val parts: List<String> = getParts(productName, charactersInLine)
                for (part in parts) {
                    if (part.length >= charactersInLine) {
                        sb.append("   ").append(part.trim { it <= ' ' })
                            .append("\n")

                    } else {
                        sb.append("   ").append(padRightSpaces(part.trim { it <= ' ' }, charactersInLine)).append("\n")
                    }
                }
                return sb.toString()
            } else {
                val sb = StringBuilder()

                    sb.append("   ").append(padRightSpaces(productName.trim { it <= ' ' }, charactersInLine)).append("\n")

                return sb.toString()
            }
        }
    }

    /**
     * Pads a product name to a column and puts the price after it. A name longer than the width is
     * cut into chunks: full chunks print plain, with the price after the first one, and the short
     * last chunk is indented by three spaces and padded.
     */
    private fun getProductNameWithPad(
        productName: String,
        price: String,
        charactersInLine: Int
    ): String {

        // A name exactly at the width takes the short path. "Chips" at width 28 with price "3.50"
        // gives "Chips", 23 spaces, a space and "3.50".
        if (productName.length > charactersInLine) {
            val sb = StringBuilder()
            val parts: List<String> = getParts(productName, charactersInLine)
            var priceAdded = false
            for (part in parts) {
                // A 60-character name at width 28 gives chunks of 28, 28 and 4 characters: "chunk1
                // price", a line break, "chunk2", a line break, then "   chunk3" padded to 28.
                if (part.length >= charactersInLine) {
                    sb.append(part)
                    if (!priceAdded) {
                        sb.append(" ").append(price)
                        priceAdded = true

                    }
                    sb.append("\n")
                } else {
                    // The last chunk gets no line break of its own, so the caller's newline ends
                    // the line.
                    sb.append("   ").append(padRightSpaces(part, charactersInLine))
                }
            }
            return sb.toString()
        } else {

            return padRightSpaces(productName, charactersInLine) + " " + price
        }
    }

    /**
     * Cuts the string into pieces of partitionSize characters, the last one possibly shorter:
     * "abcdefg" with size 3 gives "abc", "def" and "g". An empty string gives an empty list.
     * partitionSize must be positive, or the loop never advances.
     */
    private fun getParts(string: String, partitionSize: Int): List<String> {
        val parts: MutableList<String> = ArrayList()
        val len: Int = string.length
        var i = 0
        while (i < len) {
            parts.add(string.substring(i, Math.min(len, i + partitionSize)))
            i += partitionSize
        }
        return parts
    }

    /**
     * Pads an addon or ingredient name for the till layouts. It works like
     * getSubaddonWithPadOnline, but joins its lines without a trailing line break, since printText
     * is given one entry at a time.
     */
    private fun getSubaddonWithPad(part: String, charatersInLine: Int): String {
        if (part.contains(":")) {
            // Split on ':' and drop trailing empty segments
            val split = part.split(":").let { list ->
                if (list.isNotEmpty()) {
                    // Walks the parts from the end and keeps everything up to the last non-empty
                    // one, the same result as dropLastWhile. A string that is only colons gives an
                    // empty list, and index 1 then throws.
                    for (index in list.listIterator(list.size).let {
                        object : Iterator<IndexedValue<String>> {
                            override fun hasNext() = it.hasPrevious()
                            override fun next(): IndexedValue<String> {
                                val index = it.previousIndex()
                                val value = it.previous()
                                return IndexedValue(index, value)
                            }
                        }
                    }) {
                        if (index.value.isNotEmpty()) {
                            return@let list.take(index.index + 1)
                        }
                    }
                }
                emptyList()
            }.toTypedArray()
            // Only the text after the first colon is used. Longer text is cut into width-sized
            // chunks, each indented by three spaces.
            if (split[1].length > charatersInLine) {
                val stringBuilder = StringBuilder()
                val partsList = getParts(split[1], charatersInLine)
                val partsCount = partsList.size
                var index = 0
                partsList.forEach {
                    if (it.length >= charatersInLine) {
                        stringBuilder.append("   ${it.trim { it <= ' ' }}")
                    } else {
                        stringBuilder.append(
                            "   ${
                                padRightSpaces(
                                    it.trim { it <= ' ' },
                                    charatersInLine
                                )
                            }"
                        )
                    }
                    // A line break goes between chunks only, never after the last one.
                    if (index++ < partsCount - 1) {
                        stringBuilder.appendLine()
                    }
                }
                return stringBuilder.toString()
            } else {
                return StringBuilder().append(
                    "   ${
                        padRightSpaces(
                            split[1].trim { it <= ' ' },
                            charatersInLine
                        )
                    }"
                ).toString()
            }
        } else {
            // Without a colon the whole text is padded: "No Onion" at width 30 becomes three
            // spaces and "No Onion" padded to 30.
            if (part.length > charatersInLine) {
                val stringBuilder = StringBuilder()
                val partsList = getParts(part, charatersInLine)
                val partsCount = partsList.size
                var index = 0
                partsList.forEach {
                    if (it.length >= charatersInLine) {
                        stringBuilder.append("   ${it.trim { it <= ' ' }}")
                    } else {
                        stringBuilder.append(
                            "   ${
                                padRightSpaces(
                                    it.trim { it <= ' ' },
                                    charatersInLine
                                )
                            }"
                        )
                    }
                    if (index++ < partsCount - 1) {
                        stringBuilder.appendLine()
                    }
                }
                return stringBuilder.toString()
            } else {
                return StringBuilder().append("   ${padRightSpaces(part.trim { it <= ' ' }, charatersInLine)}")
                    .toString()
            }
        }
    }

    /**
     * Builds a one-line address from the order's customer, which must be non-null. House number,
     * street, city and postcode give "12 High St Leeds LS1". The postcode is added only when a
     * city is present.
     */
    private fun formatAddress(orderDetail: Order): String {
        // Without a house number the street alone is used, and a null street becomes the text
        // null.
        var fullAddress = if (Validators.isNullOrEmpty(orderDetail.customer!!.house_no)) {
            orderDetail.customer!!.street.toString().trimIndent()
        } else {
            orderDetail.customer!!.house_no + " " + orderDetail.customer!!.street
        }
        if (!Validators.isNullOrEmpty(orderDetail.customer!!.city)) {
            fullAddress += " " + orderDetail.customer!!.city
            if (!Validators.isNullOrEmpty(orderDetail.customer!!.postcode)) fullAddress += " " + orderDetail.customer!!.postcode
        }
        return fullAddress
    }

    /**
     * Prints a table booking: an optional logo, the header, the title, the customer, the date and
     * time, the diners, any deposit and instructions, and the footers. The sizes are written as
     * products such as 16 * 2 and passed as Int to AidlUtil.printText.
     */
    fun printReservation(
        tiffintomLogo: Bitmap?,
        title: String?,
        ticket_header: String?,
        headerAlignment: Int,
        reservation: Reservation,
        footerA: String?,
        footerB: String?,
        myPreferences: MyPreferences?
    ) {
        try {
            // The logo is printed only when a bitmap is given. The header then prints
            // unconditionally with the caller's alignment.
            tiffintomLogo?.let {
                AidlUtil.getInstance().printBitmap(it)
            }

            AidlUtil.getInstance().printText(
                ticket_header,
                16 * 2,
                true,
                false,
                headerAlignment
            )
            if (!Validators.isNullOrEmpty(title)) {
                AidlUtil.getInstance().printText(title, 20 * 2, true, false, 1)
            }
            // This divider has 37 dashes, longer than the 32 used on order tickets.
            AidlUtil.getInstance().printText(
                "-------------------------------------",
                15 * 2,
                false,
                false,
                1
            )

            AidlUtil.getInstance()
                .printText(
                    "Customer Name" + ": " + reservation.customer_name,
                    16 * 2,
                    false,
                    false,
                    0
                )

            if (!Validators.isNullOrEmpty(reservation.telephone)) {
                AidlUtil.getInstance()
                    .printText(
                        "Customer Number  : " + reservation.telephone,
                        16 * 2,
                        false,
                        false,
                        0
                    )
            }

            AidlUtil.getInstance().printText(
                "-------------------------------------",
                15 * 2,
                false,
                false,
                1
            )
            // A date-time containing z or Z is read with the zulu format, anything else as
            // yyyy-MM-dd HH:mm:ss. Both print a dd/MM/yyyy date line and an hh:mm a time line.
            if (toNonNullString(reservation.reservation_date_time).lowercase()
                    .contains("z")
            ) {
                AidlUtil.getInstance().printText(
                    "Reservation Date" + " : " + CommonFunctions.formatUnknownDateTime(
                        reservation.reservation_date_time,
                        inputPattern = Constants.PHP_DATE_TIME_FORMAT_ZULU,
                        outputPattern = "dd/MM/yyyy"
                    ),
                    16 * 2,
                    false,
                    false,
                    0
                )

                AidlUtil.getInstance().printText(
                    "Reservation Time" + " : " + CommonFunctions.formatUnknownDateTime(
                        reservation.reservation_date_time,
                        inputPattern = Constants.PHP_DATE_TIME_FORMAT_ZULU,
                        outputPattern = "hh:mm a"
                    ),
                    16 * 2,
                    false,
                    false,
                    0
                )
            } else {
                AidlUtil.getInstance().printText(
                    "Reservation Date" + " : " + CommonFunctions.formatUnknownDateTime(
                        reservation.reservation_date_time,
                        inputPattern = "yyyy-MM-dd HH:mm:ss",
                        outputPattern = "dd/MM/yyyy"
                    ),
                    16 * 2,
                    false,
                    false,
                    0
                )

                AidlUtil.getInstance().printText(
                    "Reservation Time" + " : " + CommonFunctions.formatUnknownDateTime(
                        reservation.reservation_date_time,
                        inputPattern = "yyyy-MM-dd HH:mm:ss",
                        outputPattern = "hh:mm a"
                    ),
                    16 * 2,
                    false,
                    false,
                    0
                )
            }

            // The diners count always prints, 0 included.
            AidlUtil.getInstance()
                .printText(
                    " Diners" + "     : " + reservation.diners,
                    16 * 2,
                    false,
                    false,
                    0
                )

            // Deposit lines are only for bookings not made online. The type is skipped when empty,
            // but the amount always prints.
            if (!reservation.online_reservation) {
                if (!Validators.isNullOrEmpty(reservation.deposit_type)) {
                    AidlUtil.getInstance()
                        .printText(
                            "Deposit Type" + "     : " + reservation.deposit_type,
                            16 * 2,
                            false,
                            false,
                            0
                        )
                }
                AidlUtil.getInstance()
                    .printText(
                        "Deposit Amount" + "   : " + reservation.deposit_amount,
                        16 * 2,
                        false,
                        false,
                        0
                    )
            }
            AidlUtil.getInstance()
                .printText(
                    "-------------------------------------",
                    15 * 2,
                    false,
                    false,
                    1
                )

            // Special instructions get their own divider, and only when present.
            if (!Validators.isNullOrEmpty(reservation.special_instruction)) {
                AidlUtil.getInstance()
                    .printText(
                        "Special Instructions : " + reservation.special_instruction,
                        16 * 2,
                        false,
                        false,
                        0
                    )

                AidlUtil.getInstance()
                    .printText(
                        "-------------------------------------",
                        15 * 2,
                        false,
                        false,
                        1
                    )
            }

            // Both footers print centred and bold even when they are null.
            AidlUtil.getInstance().printText(footerA, 16 * 2, true, false, 1)
            AidlUtil.getInstance().printText(footerB, 16 * 2, true, false, 1)

            // Needs a non-null myPreferences. Otherwise the !! throws into the catch and the paper
            // is not cut.
            setPrint(myPreferences!!, true)
            AidlUtil.getInstance().cutPaper()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
