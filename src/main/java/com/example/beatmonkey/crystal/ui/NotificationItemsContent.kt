/*
 * Draws the notification at a given index as a NotificationCard. It wraps the two id callbacks in
 * per-item action objects so the card gets no-argument handlers.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.beatmonkey.crystal.data.NotificationItem

class NotificationItemsContent(
    private val items: List<NotificationItem>,
    private val onMarkAsRead: (String) -> Unit,
    private val onDeleteNotification: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keying remember on both the callback and the item rebuilds the action only when either
        // one changes. The card then gets the same instance across recompositions.
        val markAsReadAction = remember(onMarkAsRead, item) {
            MarkAsReadAction(
                onMarkAsRead = onMarkAsRead,
                item = item,
            )
        }
        // Built the same way as the mark-as-read action, so a new item or a new delete callback
        // yields a fresh action bound to the current id.
        val deleteNotificationAction = remember(onDeleteNotification, item) {
            DeleteNotificationAction(
                onDeleteNotification = onDeleteNotification,
                item = item,
            )
        }
        NotificationCard(
            item,
            markAsReadAction,
            deleteNotificationAction,
        )
    }
}
