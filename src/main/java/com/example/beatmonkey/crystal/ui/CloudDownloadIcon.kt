/*
 * Draws a 24 dp cloud-download icon whose tint shows the unread notification count: pink while the
 * count is above zero, cyan at zero or below.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.ui.theme.CrystalCyan
import com.example.beatmonkey.crystal.ui.theme.CrystalPink

// Icon of the notification button; turns pink while there are unread notifications
internal class CloudDownloadIcon(private val unreadCount: State<Int>) {

    @Composable
    operator fun invoke() {
        // Reading unreadCount.value here subscribes this composable, so a change in the count
        // recomposes the icon and swaps the tint.
        Icon(
            imageVector = Icons.Filled.CloudDownload,
            contentDescription = "Media Downloaden & Meldingen",
            modifier = Modifier.size(24.dp),
            tint = if (unreadCount.value > 0) CrystalPink else CrystalCyan
        )
    }
}
