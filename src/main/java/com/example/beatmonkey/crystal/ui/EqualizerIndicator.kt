/*
 * Three bars bouncing out of phase in the given colour: marks the track or set that is playing.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Three bars animated by one infinite transition; their heights alone drive the drawing, so the
 * canvas redraws as the values change and nothing else needs to be keyed.
 */
@Composable
fun EqualizerIndicator(color: Color, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "equalizer")
    // Each bar runs the same 520 ms linear tween between 25% and full height, reversing each
    // cycle, and starts after 0, 180 or 360 ms, so the bars move out of step; the list's length
    // sets the bar count.
    val heights = listOf(0, 180, 360).map { offset ->
        transition.animateFloat(
            initialValue = 0.25f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(520, delayMillis = offset, easing = LinearEasing), RepeatMode.Reverse),
            label = "bar$offset",
        )
    }
    Canvas(modifier = modifier.size(16.dp)) {
        // The width is split into five slots and the bars take slots 0, 2 and 4 (x = 0, 2w/5,
        // 4w/5), leaving a gap between bars; on the 16 dp box each bar is 3.2 dp wide.
        val barWidth = size.width / 5f
        heights.forEachIndexed { i, h ->
            val barHeight = size.height * h.value
            // The top is size.height minus barHeight, so bars grow up from the bottom edge; at
            // value 0.25 a bar fills the lowest quarter of the box.
            drawRect(color, topLeft = Offset(barWidth * (2 * i), size.height - barHeight), size = androidx.compose.ui.geometry.Size(barWidth, barHeight))
        }
    }
}

