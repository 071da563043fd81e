/*
 * Wraps the cloud icon in an IconButton whose click sets the shared sheet flag to true, passing on
 * the unread count State for the icon's tint.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

// Button that opens the notification sheet
internal class NotificationSheetButton(
    private val showNotificationSheet: MutableState<Boolean>,
    private val unreadCount: State<Int>
) {

    @Composable
    operator fun invoke() {
        // remember without keys keeps the first lambda for as long as this call site stays in
        // composition.
        val onClick: () -> Unit = remember { { showNotificationSheet.value = true } }
        IconButton(onClick = onClick) {
            // The wrapper is built and then invoked at once with the trailing ().
            CloudDownloadIcon(unreadCount = unreadCount)()
        }
    }
}
