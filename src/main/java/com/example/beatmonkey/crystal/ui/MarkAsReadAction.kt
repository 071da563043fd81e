/*
 * Binds one notification to the mark-as-read callback, so calling it with no arguments passes that
 * item's id.
 */
package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.NotificationItem

internal class MarkAsReadAction(
    private val onMarkAsRead: (String) -> Unit,
    private val item: NotificationItem,
) : () -> Unit {
    override fun invoke(): Unit = onMarkAsRead(item.id)
}
