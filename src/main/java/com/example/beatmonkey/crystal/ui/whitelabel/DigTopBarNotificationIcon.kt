/*
 * Draws the 24 dp outlined notifications bell for the top bar, tinted with the white-label ink
 * colour and labelled through a string resource.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

@Composable
internal fun DigTopBarNotificationIcon(colors: WhiteLabelColors) {
    // The size is fixed at 24 dp, and the description is resolved during composition, so it
    // follows the current locale.
    Icon(
        imageVector = Icons.Outlined.Notifications,
        contentDescription = stringResource(R.string.wl_dig_notifications_cd),
        tint = colors.ink,
        modifier = Modifier.size(24.dp)
    )
}
