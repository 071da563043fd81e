/*
 * Draws the playback position and total length as a small bold monospace label in mm:ss / mm:ss
 * form.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.ui.theme.CrystalPink

@Composable
private fun TrackTimeLabel(currentPlaybackSec: Long, totalDurationSec: Long) {
    // Whole minutes are not folded into hours. For example, 125 and 3600 seconds give "02:05 /
    // 60:00", and lengths of 100 minutes or more show three minute digits.
    Text(
        text = "%02d:%02d / %02d:%02d".format(
            currentPlaybackSec / 60, currentPlaybackSec % 60,
            totalDurationSec / 60, totalDurationSec % 60
        ),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
        color = CrystalPink,
        style = MaterialTheme.typography.labelSmall.copy(
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            fontSize = 10.sp
        )
    )
}
