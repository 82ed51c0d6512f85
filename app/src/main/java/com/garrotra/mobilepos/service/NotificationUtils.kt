/*
 * Shows a tray notification for an incoming push and plays the order sound through MyApp.
 * isAppIsInBackground lets the caller decide which of the two to use.
 */
package com.garrotra.mobilepos.service

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.garrotra.mobilepos.ui.base.MyApp

/** Sound and tray notification for the pushes that MyOnlineFirebaseMessagingService receives. */
class NotificationUtils(private val context: Context) {

    fun playNotificationSound() {
        MyApp.ourInstance.startOrderSound()
    }

    /**
     * Returns true when no foreground process lists this package. It also returns true when the
     * system gives no process list at all.
     */
    fun isAppIsInBackground(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.runningAppProcesses?.none {
            it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && it.pkgList.contains(context.packageName)
        } ?: true
    }

    /**
     * Each call posts with an id taken from the current time in milliseconds, cut to Int, so a new
     * push adds a tray entry rather than replacing the last one. Tapping the entry opens intent
     * and removes the entry.
     */
    fun showNotificationMessage(title: String, message: String, timeStamp: String, intent: Intent) {
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, MyApp.ourInstance.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(message)
            .setSubText(timeStamp)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(System.currentTimeMillis().toInt(), notification)
    }
}
