/*
 * Shows a track's display time as a small bold label. The colour switches to CrystalCyan when the
 * track is active and is GlassWhiteSecondary otherwise. The monospace font gives every digit the
 * same width, so times in stacked rows line up.
 */
package com.example.beatmonkey.crystal.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.beatmonkey.crystal.ui.TracklistTrack
import com.example.beatmonkey.crystal.ui.theme.CrystalCyan
import com.example.beatmonkey.crystal.ui.theme.GlassWhiteSecondary

// Tijdstip van de track, gemarkeerd wanneer de track actief is
@Composable
internal fun TrackTimeLabel(track: TracklistTrack, isActive: Boolean) {
    Text(
        text = track.displayTime,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
        color = if (isActive) CrystalCyan else GlassWhiteSecondary,
        style = MaterialTheme.typography.labelSmall.copy(
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    )
}
