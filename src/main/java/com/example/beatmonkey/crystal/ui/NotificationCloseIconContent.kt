/*
 * Draws a fixed-size close glyph tinted from the caller's palette and handles no clicks itself, so
 * any tap behavior must come from the surrounding component.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

/**
 * De "verwijder"-iconinhoud van een notificatiekaart: een klein X-icoon
 * van 16dp, getint met de ink3-kleur uit de meegegeven kleuren.
 */
@Composable
fun NotificationCloseIconContent(colors: WhiteLabelColors) {
    // Accessibility services announce the content description; there is no modifier parameter, so
    // callers cannot change the icon's size or layout.
    Icon(Icons.Default.Close, contentDescription = "Verwijder", modifier = Modifier.size(16.dp), tint = colors.ink3)
}
