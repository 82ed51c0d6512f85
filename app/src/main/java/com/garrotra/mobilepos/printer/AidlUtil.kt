/*
 * Singleton wrapper over the bound IWoyouService. connectPrinterService starts the bind, the
 * connection callback stores the service proxy, and each print method reads that proxy once and
 * only logs when it is null. Each job is a series of separate remote calls. A RemoteException is
 * caught per method and only printed, so callers get no signal that a job failed.
 */
package com.garrotra.mobilepos.printer

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * Prints on the Sunmi built-in printer through its print service, bound once for the app by
 * connectPrinterService. Until the binding has connected, print calls do nothing.
 */
class AidlUtil private constructor() {

    /**
     * Null until the bind connects and null again after the service disconnects; isConnect reports
     * this same state.
     */
    private var woyouService: IWoyouService? = null

    private val connService: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            woyouService = IWoyouService.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            woyouService = null
        }
    }

    val isConnect: Boolean
        get() = woyouService != null

    /**
     * Binds the print service with the application context, so the binding outlives the activity.
     */
    fun connectPrinterService(activity: Activity?) {
        // With no activity there is no context to bind from, so the call returns without binding.
        val context = activity?.applicationContext ?: return
        val intent = Intent()
        intent.setPackage("woyou.aidlservice.jiuiv5")
        intent.action = "woyou.aidlservice.jiuiv5.IWoyouService"
        context.bindService(intent, connService, Context.BIND_AUTO_CREATE)
    }

    /**
     * Prints one line: text at the given size (24 is normal), bold and underline as asked, aligned
     * 0 left, 1 centre, 2 right. A null text gives an empty line.
     */
    fun printText(content: String?, size: Float, isBold: Boolean, isUnderLine: Boolean, align: Int) {
        val service = woyouService ?: return notConnected()
        try {
            // Bold and underline are sent as ESC byte commands on every call, so a line never
            // inherits them from the line before.
            service.sendRAWData(if (isBold) ESCUtil.boldOn() else ESCUtil.boldOff(), null)
            service.sendRAWData(if (isUnderLine) ESCUtil.underlineOn() else ESCUtil.underlineOff(), null)
            // Alignment and size are also set on every call, so each line's look depends only on
            // its own arguments.
            service.setAlignment(align, null)
            service.setFontSize(size, null)
            if (content != null) {
                service.printText(content, null)
            }
            service.lineWrap(1, null)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Overload for whole sizes; it forwards the value unchanged as a float, e.g. 24 becomes 24f.
     */
    fun printText(content: String?, size: Int, isBold: Boolean, isUnderLine: Boolean, align: Int) {
        printText(content, size.toFloat(), isBold, isUnderLine, align)
    }

    /** Prints the bitmap centred. */
    fun printBitmap(bitmap: Bitmap?) {
        val service = woyouService ?: return notConnected()
        if (bitmap == null) return
        try {
            // Alignment 1 centres the image. It stays set on the service until the next printText
            // sets its own alignment.
            service.setAlignment(1, null)
            service.printBitmap(bitmap, null)
            service.lineWrap(1, null)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /** Feeds the last lines out past the cutter, then cuts. */
    fun cutPaper() {
        val service = woyouService ?: return notConnected()
        try {
            service.lineWrap(3, null)
            service.cutPaper(null)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the bytes from ESCUtil.openCashDrawer as raw data, with OpenCashDrawerCallback to
     * receive the service's reply.
     */
    fun openCashDrawer() {
        val service = woyouService ?: return notConnected()
        try {
            service.sendRAWData(ESCUtil.openCashDrawer(), OpenCashDrawerCallback())
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun notConnected() {
        Log.e("SUNMI_PRINTER_LOG", "Printer Not Connected")
    }

    companion object {
        /**
         * Created eagerly when the class loads, so every caller shares one binding and one service
         * field.
         */
        private val instance = AidlUtil()

        @JvmStatic
        fun getInstance(): AidlUtil = instance
    }
}
