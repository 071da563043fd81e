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
  private val positionSec: Long,
  private val durationSec: Long,
  private val tracks: List<TracklistTrack>,
  private val activeIndex: Int,
) : Function1<DrawScope, Unit> {
  /**
   * The DrawScope is passed as the final argument.
   */
  override fun invoke(drawScope: DrawScope): Unit = drawCrystalTracklistTimeline(positionSec,
      durationSec, tracks, activeIndex, drawScope)
}

// The tracklist's timeline: a thin bar filled up to the position (positionSec) of the total
// (durationSec), with a tick at every timed track and the active one (activeIndex) in pink.
internal fun drawCrystalTracklistTimeline(positionSec: Long, durationSec: Long, tracks: List<TracklistTrack>, activeIndex: Int, scope: DrawScope) = with(scope) {
    drawRect(Color.White.copy(alpha = 0.15f))
    if (durationSec <= 0L) return@with
    drawRect(Color.White.copy(alpha = 0.45f), size = Size(size.width * (positionSec.toFloat() / durationSec).coerceIn(0f, 1f), size.height))
    tracks.forEachIndexed { i, track ->
        if (!track.hasValidTimestamp) return@forEachIndexed
        val x = size.width * (track.timestamp.toFloat() / durationSec).coerceIn(0f, 1f)
        drawLine(if (i == activeIndex) Color(0xFFFF4FD8) else Color.White, Offset(x, 0f), Offset(x, size.height), strokeWidth = 2f)
    }
}
