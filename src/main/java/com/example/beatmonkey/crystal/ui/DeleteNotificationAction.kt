/*
 * Pairs a notification with the delete callback, so invoking it with no arguments hands the
 * callback that item's id.
 */
package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.NotificationItem

internal class DeleteNotificationAction(
    private val onDeleteNotification: (String) -> Unit,
    private val item: NotificationItem,
) : () -> Unit {
    override fun invoke(): Unit = onDeleteNotification(item.id)
}
