package com.garrotra.mobilepos.service

import com.garrotra.mobilepos.ui.base.MyApp
import org.json.JSONObject

/**
 * Shows the error sent by the socket server in a dialog, replacing
 * the connection error dialog.
 */
internal class InitializeSocketErrorTask(
    private val errorObj : JSONObject,
    private val service : SocketIoForegroundService,
    private val myApp: MyApp
) {

    fun run() {
        // Both keys are required. Otherwise nothing is shown and the connection error dialog stays
        // open.
        if (errorObj.has("message") && errorObj.has("header")){
            service.dialogConnectionError?.dismiss()
            service.showCustomDialog(
                "${errorObj.getString("header")} \n\n ${errorObj.getString("message")}",
                myApp,
                isError = true
            )
        }
    }
}
