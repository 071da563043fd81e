/*
 * Draws the notification at a given index as a NotificationCard. It wraps the two id callbacks in
 * per-item action objects so the card gets no-argument handlers.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.beatmonkey.crystal.data.NotificationItem
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

// One inbox entry: title and message, bold while unread; a tap marks it read, the cross deletes it.
@Composable
internal fun NotificationCard(item: NotificationItem, onMarkAsRead: () -> Unit, onDelete: () -> Unit) {
    val colors = LocalWhiteLabelColors.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .background(colors.card.copy(alpha = if (item.isRead) 0.5f else 1f), RoundedCornerShape(12.dp))
            .clickable(onClick = onMarkAsRead).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(item.title, color = colors.ink, fontWeight = if (item.isRead) FontWeight.Normal else FontWeight.Bold)
            Text(item.message, color = colors.ink2, fontSize = 13.sp)
        }
        IconButton(onClick = onDelete) { NotificationCloseIconContent(colors) }
    }
}
