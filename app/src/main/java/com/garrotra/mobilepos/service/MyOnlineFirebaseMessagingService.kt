/*
 * Receives Firebase Cloud Messaging callbacks, saves refreshed registration tokens to preferences,
 * and turns data messages into local broadcasts that open screens listen for. onMessageReceived
 * parses the payload into JSON with a nested data object and picks one handler. Payloads with
 * notification_for go to sendEposNotification, after dropping updates from the logged-in user.
 * Those with amount go to handlePaymentLinkDataMessage, and all others go to handleDataMessage,
 * which forwards fields through sendPushNotificationBroadCast. Exceptions are caught and logged
 * within the service, so a malformed payload sends no broadcast instead of crashing. The title,
 * message and notificationUtils fields are overwritten by each message handled.
 */
package com.garrotra.mobilepos.service

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.dashboard.Dashboard
import com.garrotra.mobilepos.utils.AUTO_ACCEPT
import com.garrotra.mobilepos.utils.BOOKING_ID
import com.garrotra.mobilepos.utils.EPOS_NEW_ORDER
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.NOTIFICATION
import com.garrotra.mobilepos.utils.PAYMENT_NOTIFICATION
import com.garrotra.mobilepos.utils.PREPARATION_TIME
import com.garrotra.mobilepos.utils.PUSH_NOTIFICATION
import com.garrotra.mobilepos.utils.toNonNullString
import org.json.JSONException
import org.json.JSONObject

class MyOnlineFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = "MyOnlineFirebaseMessagingService"
    /**
     * Set from the payload's title and message keys by handleDataMessage; they keep the last
     * handled message's values between calls.
     */
    var title: String? = ""
    var message: String = ""

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        try {
            // If storing fails, the exception is only printed and the token is not saved.
            MyApp.ourInstance.myPreferences.userFCMToken = token
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            // The notification part is only logged; all routing below uses the data payload alone.
            if (remoteMessage.notification != null) {
                LogUtils.e("FCM: " + remoteMessage.notification!!.title)
            }
            LogUtils.e("FCM MESSAGE")
            if (remoteMessage.data.isNotEmpty()) {
                try {
                    // The data map's string form is parsed as JSON and must hold a nested data
                    // object; otherwise the JSONException is caught below and the message is
                    // dropped.
                    var message: String = remoteMessage.data.toString()
                    val json = JSONObject(message)
                    val data = json.getJSONObject("data")
                    Log.e("Notification", "data:" + data)
                    // Dispatch order matters: notification_for is checked before amount, so a
                    // payload with both is treated as an EPOS update, never as a payment.
                    if (data.has("notification_for")) {
                        if (data.has("updater_id")) {
                            val updaterId = data.getString("updater_id")
                            // The comparison ignores case; with no logged-in user, user?.id is
                            // null, equals returns false, and the update is processed.
                            val user = MyApp.ourInstance.myPreferences.loggedInUser
                            // Skip updates made by the logged-in user
                            if (updaterId.equals(user?.id, ignoreCase = true)) {
                                return
                            }
                        }
                        sendEposNotification(data)
                        return
                    }
                    if (data.has("amount")) {
                        handlePaymentLinkDataMessage(data)
                        return
                    }
                    handleDataMessage(data)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Broadcasts EPOS_NEW_ORDER only when notification_for equals epos in any case; any other
     * value makes this a no-op, and onMessageReceived still returns without trying other handlers.
     */
    private fun sendEposNotification(data: JSONObject) {
        try {
            if (data.getString("notification_for").equals("epos", ignoreCase = true)) {
                val rfsh = Intent(EPOS_NEW_ORDER)
                rfsh.putExtra("refresh", true)
                rfsh.putExtra("notification_for", data.getString("notification_for"))
                if (data.has("device_id")) {
                    rfsh.putExtra("device_id", data.getString("device_id"))
                }
                if (data.has("business_id")) {
                    rfsh.putExtra("business_id", data.getString("business_id"))
                }
                if (data.has("notification_section")) {
                    LogUtils.e("Notification section:" + data.getString("notification_section"))
                    rfsh.putExtra("notification_section", data.getString("notification_section"))
                    if (data.getString("notification_section").equals("orders", ignoreCase = true)) {
                        // In the orders section, print and order_id are required. A missing key
                        // throws, and the rethrown RuntimeException reaches onMessageReceived's
                        // outer catch, so no broadcast is sent. The numeric id goes under
                        // order_id_ here and, as a string, under order_id below.
                        rfsh.putExtra("print", data.getBoolean("print"))
                        rfsh.putExtra("order_id_", data.getInt("order_id"))
                    }
                    if (data.getString("notification_section").equals("tables", ignoreCase = true)) {
                        // table_id is required in the tables section; updateTableStatus runs only
                        // for a non-empty value, and it runs before the broadcast is sent.
                        if (data.getString("table_id").toNonNullString().isNotEmpty()) {
                            MyApp.ourInstance.updateTableStatus(data.getString("table_id"))
                        }
                    }
                }



                if (data.has("order_id")) {
                    LogUtils.e("new Order :" + data["order_id"])
                    // data[...] returns the raw value, so a numeric id such as 42 is sent as the
                    // string "42".
                    rfsh.putExtra("order_id", data["order_id"].toString())
                }
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(rfsh)
            }
        } catch (e: JSONException) {
            // onMessageReceived's inner catch matches only JSONException, so this RuntimeException
            // is caught and printed by its outer catch instead.
            throw RuntimeException(e)
        }
    }

    private fun handlePaymentLinkDataMessage(data: JSONObject) {
        LogUtils.e("Notification Message")
        LogUtils.e(data)
        try {

            // The sound plays before any field is read, so it sounds even if a later step throws
            // and no broadcast goes out.
            NotificationUtils(applicationContext).playNotificationSound()
            val rfsh = Intent(PAYMENT_NOTIFICATION)
            rfsh.putExtra("refresh", true)

            if (data.has("order_id")) {
                rfsh.putExtra("order_id", data["order_id"].toString())
                if (data.has("amount")) {
                    // Runs only when order_id is present; amount always is on this path, because
                    // onMessageReceived routes here only for payloads with amount. Both values are
                    // passed as strings, so a numeric amount 12.5 becomes "12.5".
                    MyApp.ourInstance.doOrderUpdateAndUpload(data["order_id"].toString(), data["amount"].toString())
                }
            }
            if (data.has("amount")) {
                rfsh.putExtra("amount", data.getString("amount"))
            }
            if (data.has("status")) {
                rfsh.putExtra("status", data.getString("status"))
            }
            if (data.has("transaction_id")) {
                rfsh.putExtra("transaction_id", data.getString("transaction_id"))
            }
            if (data.has("email")) {
                rfsh.putExtra("email", data.getString("email"))
            }
            if (data.has("phone")) {
                rfsh.putExtra("phone", data.getString("phone"))
            }

            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(rfsh)

        } catch (e: JSONException) {
            LogUtils.e(TAG, "Json Exception: " + e.message)
        } catch (e: Exception) {
            LogUtils.e(TAG, "Exception: " + e.message)
        }
    }

    private fun handleDataMessage(data: JSONObject) {
        LogUtils.e("Notification Message")
        LogUtils.e(data)
        try {
            // title, message and timestamp are required: a missing one throws JSONException, which
            // is logged and stops handling before any broadcast. The timestamp value is not kept;
            // the read fails only when the key is absent.
            title = data.getString("title")
            message = data.getString("message")
            data.getString("timestamp")
            val order_id: String? = if (data.has("order_id")) data.getString("order_id") else null
            val payment_status: String? =
                if (data.has("payment_status")) data.getString("payment_status") else null
            val order_status: String? =
                if (data.has("order_status")) data.getString("order_status") else null
            val order_type: String? =
                if (data.has("order_type")) data.getString("order_type") else null

            // Absent keys default to false for auto_accept and 0 for booking_id, so receivers see
            // 0 both for a missing booking id and for a real 0.
            val auto_accept: Boolean =
                if (data.has(AUTO_ACCEPT)) data.getBoolean(AUTO_ACCEPT) else false
            val booking_id: Int =
                if (data.has(BOOKING_ID)) data.getInt(BOOKING_ID) else 0
            val preparation_time: String? =
                if (data.has("preparation_time")) data.getString(
                    "preparation_time"
                ) else null

            LogUtils.e("OrderId=>$order_id")
            LogUtils.e("PaymentStatus=>$payment_status")
            LogUtils.e("OrderStatus=>$order_status")
            LogUtils.e("OrderType=>$order_type")

            LogUtils.e("booking_id=>$booking_id")
            LogUtils.e("auto_accept=>$auto_accept")


            // Sent for every message that parses this far, whether the app is in the foreground or
            // the background.
            sendPushNotificationBroadCast(
                title.toNonNullString(), message, order_id, payment_status, order_status, order_type,
                booking_id, auto_accept, preparation_time
                )

            val resultIntent = Intent(applicationContext, Dashboard::class.java)
            // A title of newTable in any case selects reservations; every other title, including
            // the empty string, selects orders.
            if (title.equals("newTable",ignoreCase =true)){
                resultIntent.putExtra("destination", "reservations")
            }else{
                resultIntent.putExtra("destination", "orders")
            }


            // In the foreground, refresh the open screens and play the sound
                notificationUtils = NotificationUtils(applicationContext)

                // When the app is in the background nothing more happens here, and the
                // PUSH_NOTIFICATION broadcast above is the only output.
                if (notificationUtils!!.isAppIsInBackground(applicationContext)) {
                } else {
                    val rfsh = Intent(NOTIFICATION)
                    rfsh.putExtra("refresh", true)
                    LocalBroadcastManager.getInstance(this).sendBroadcast(rfsh)
                    NotificationUtils(applicationContext).playNotificationSound()
                }

        } catch (e: JSONException) {
            LogUtils.e(TAG, "Json Exception: " + e.message)
        } catch (e: Exception) {
            LogUtils.e(TAG, "Exception: " + e.message)
        }
    }

    /**
     * Null strings are stored as null extras, so receivers reading order_id, order_status,
     * order_type, payment_status or preparation_time get null when the payload lacked them.
     */
    private fun sendPushNotificationBroadCast(
        title: String, message: String, order_id: String?,
        payment_status: String?, order_status: String?,
        order_type: String?, booking_id: Int, auto_accept: Boolean, preparation_time: String?
    ) {
        try {
            val rfsh = Intent(PUSH_NOTIFICATION)
            rfsh.putExtra("push", true)
            rfsh.putExtra("title", title)
            rfsh.putExtra("message", message)
            rfsh.putExtra("order_id", order_id)
            rfsh.putExtra("order_status", order_status)
            rfsh.putExtra("order_type", order_type)
            rfsh.putExtra("payment_status", payment_status)
            rfsh.putExtra(BOOKING_ID, booking_id)
            rfsh.putExtra(AUTO_ACCEPT, auto_accept)
            rfsh.putExtra(PREPARATION_TIME, preparation_time)
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(rfsh)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Showing notification with text only
     */
    private fun showNotificationMessage(
        context: Context,
        title: String,
        message: String,
        timeStamp: String,
        intent: Intent
    ) {
        notificationUtils = NotificationUtils(context)
           // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK
           // also removes the task's existing activities, so the target opens on a fresh stack.
           // The caller's intent is changed in place.
           intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        notificationUtils?.showNotificationMessage("Sample Restaurant", message, timeStamp, intent)
    }

    /**
     * Replaced with a new instance on each handleDataMessage and showNotificationMessage call.
     */
    private var notificationUtils: NotificationUtils? = null
}
