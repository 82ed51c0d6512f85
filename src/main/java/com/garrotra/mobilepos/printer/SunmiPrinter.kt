package com.garrotra.mobilepos.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.Validators
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * Construction starts and binds the woyou print service.
 */
class SunmiPrinter(context: Context) {

    private lateinit var context: Context
    var myApp: MyApp = MyApp.getOurInstance()

    var woyouService: IWoyouService? = null
    var printBlockBill: SiteSetting? = myApp.findSetting("print_block_bill")

    var connService: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            // Cleared so later calls hit the null check instead of a dead binder.
            woyouService = null

        }

        override fun onServiceConnected(
            name: ComponentName,
            service: IBinder
        ) {
            // This runs asynchronously after bindService, so woyouService stays null until then,
            // and print calls made just after construction do nothing.
            woyouService = IWoyouService.Stub.asInterface(service)
        }
    }

    private var formatter: DecimalFormat = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat

    init {
        this.context = context
        startService(context)
    }

    /**
     * Pass the same context that bound the service, because unbinding an unbound connection throws
     * IllegalArgumentException.
     */
    fun unBindService( context: Context){
        context.unbindService(connService)
    }

    private fun startService( context: Context) {
        val intent = Intent()
        // Since Android 5 an implicit service Intent throws, so the package has to be set
        // explicitly along with the action.
        intent.setPackage("woyou.aidlservice.jiuiv5")
        intent.action = "woyou.aidlservice.jiuiv5.IWoyouService"
        context.startService(intent)
        // startService keeps the print service running after unBindService, while the binding only
        // supplies the interface.
        context.bindService(intent, connService, Context.BIND_AUTO_CREATE)
    }

    fun openCashDrawer() {
        AidlUtil.getInstance().openCashDrawer()
    }

    fun CutPaper() { // CUTTING

        // Without a binding the cut is skipped and only logged.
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

    fun printBitmap(bitmap: Bitmap?) {

        try {
            // Without a binding the bitmap is dropped silently.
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
                // Receipt printing goes through AidlUtil rather than woyouService, so it does not
                // wait on this instance's binding.
                AidlUtil.getInstance()?.printBitmap(bm)
            }

            if(!Validators.isNullOrEmpty(header)) {
                AidlUtil.getInstance().printText(header, 32, true, false, headerAlignment)
            }

            if(!Validators.isNullOrEmpty(header1)) {
                AidlUtil.getInstance()?.printText(header1, 32, true, false, headerAlignment)
            }

            if(!Validators.isNullOrEmpty(rePrintTitle)) {
                AidlUtil.getInstance()?.printText(rePrintTitle, 40, true, false, 1)
            }

            AidlUtil.getInstance()?.printText(title, 40, true, false, 1)

            AidlUtil.getInstance()?.printText("--------------------------------", 24, true, false, 1)

            // The actual and tip amounts print only when there is a tip, otherwise only the grand
            // total is shown.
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
            // The bill is flagged as printed before the cut, and only if no line above threw.
            setPrint(myPreferences,true)

            AidlUtil.getInstance()?.CutPaper()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    private fun setPrint(myPreferences: MyPreferences , isPrint:Boolean) {
        myPreferences.saveIsPrintBill(isPrint)

    }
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

            // For example, "£12.50\n" becomes "12.50 GBP".
            val mAmount: String = amount.replace("£","")
                .replace("\n","")+" GBP"

            AidlUtil.getInstance()?.printText(mAmount, 52, true, false, 1)
            // For example, "Card :" becomes "Card: ".
            AidlUtil.getInstance()?.printText(main_content.replace(" :", ": "), 22, true, false, 0)
            AidlUtil.getInstance()?.printText(date_final, 26, true, false, 1)
            AidlUtil.getInstance()?.printText(please, 26, true, false, 1)
            AidlUtil.getInstance()?.printText("--------------------------------", 24, true, false, 1)
            AidlUtil.getInstance()?.printText(footer, 32, true, false, 1)
            AidlUtil.getInstance()?.printText(footer1, 32, true, false, 1)
            setPrint(myPreferences,true)
            AidlUtil.getInstance()?.CutPaper()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
