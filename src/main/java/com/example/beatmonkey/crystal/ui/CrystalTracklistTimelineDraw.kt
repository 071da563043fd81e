/*
 * Holds two Long values, the track list and an index, and forwards them with the DrawScope to
 * drawCrystalTracklistTimeline when drawing.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

// Function1<androidx.compose.ui.graphics.drawscope.DrawScope,kotlin.Unit>
class CrystalTracklistTimelineDraw(
  private val primary: Long,
  private val secondary: Long,
  private val tracks: List<TracklistTrack>,
  private val index: Int,
) : Function1<DrawScope, Unit> {
  /**
   * The DrawScope is passed as the final argument.
   */
  override fun invoke(p1: DrawScope): Unit = drawCrystalTracklistTimeline(primary,
      secondary, tracks, index, p1)
}

// The tracklist's timeline: a thin bar filled up to the position (primary, seconds) of the total
// (secondary, seconds), with a tick at every timed track and the active one (index) in pink.
internal fun drawCrystalTracklistTimeline(primary: Long, secondary: Long, tracks: List<TracklistTrack>, index: Int, scope: DrawScope) = with(scope) {
    drawRect(Color.White.copy(alpha = 0.15f))
    if (secondary <= 0L) return@with
    drawRect(Color.White.copy(alpha = 0.45f), size = Size(size.width * (primary.toFloat() / secondary).coerceIn(0f, 1f), size.height))
    tracks.forEachIndexed { i, track ->
        if (!track.hasValidTimestamp) return@forEachIndexed
        val x = size.width * (track.timestamp.toFloat() / secondary).coerceIn(0f, 1f)
        drawLine(if (i == index) Color(0xFFFF4FD8) else Color.White, Offset(x, 0f), Offset(x, size.height), strokeWidth = 2f)
    }
}
