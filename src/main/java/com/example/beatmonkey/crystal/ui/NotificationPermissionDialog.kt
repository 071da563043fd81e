/*
 * Modal dialog asking the user to allow notifications. Every color comes from the current
 * white-label palette, and the caller decides what allowing or dismissing does.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WLType

@Composable
fun NotificationPermissionDialog(onDismiss: () -> Unit, onAllow: () -> Unit) {
    // Read from the CompositionLocal, so the dialog follows whichever palette the nearest ancestor
    // provides.
    val colors = LocalWhiteLabelColors.current
    // Back presses and taps outside call the same onDismiss as the secondary button, so the caller
    // gets one path for every kind of refusal.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onAllow,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.ink,
                    contentColor = colors.onInk
                )
            ) {
                // The confirm button draws text in onInk on an ink background, inverting the
                // palette used by the title and body.
                Text("Erlauben")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Niet nu", color = colors.ink2, style = WLType.body)
            }
        },
        title = { Text("Download Notificaties", color = colors.ink, style = WLType.sectionHeader.copy(fontSize = 19.sp)) },
        text = { Text("BeatMonkey wil notificaties sturen wanneer YouTube downloads en livesets klaar zijn om te beluisteren.", color = colors.ink2, style = WLType.body) },
        containerColor = colors.sheetBg,
        titleContentColor = colors.ink,
        textContentColor = colors.ink2
    )
}
