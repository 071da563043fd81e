/*
 * Dismisses a notification when a broadcast arrives carrying its integer id, and hands the cancel
 * to NotificationHelper.
 */
package com.example.beatmonkey.crystal.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.example.beatmonkey.crystal.util.NotificationHelper

class ClearNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // -1 marks a missing extra, so a broadcast without an id is ignored instead of cancelling
        // anything.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
        if (notificationId != -1) {
            NotificationHelper.cancelNotification(context, notificationId)
        }
    }

    companion object {
        val ACTION_CLEAR_NOTIFICATION = "com.example.beatmonkey.crystal.ACTION_CLEAR_NOTIFICATION"
        const val EXTRA_NOTIFICATION_ID = "extra_notification_id"
    }
}
