/*
 * Holds the values of the tracklist sheet's timeline and, when composed, passes them on to
 * CrystalTracklistTimelineCanvas, which draws the bar through CrystalTracklistTimelineDraw.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class CrystalTracklistTimeline(
  private val tracks: List<TracklistTrack>,
  private val activeIndex: Int,
  private val positionSec: Long,
  private val durationSec: Long,
  private val modifier: Modifier,
  private val flags: Int,
  private val flags2: Int,
) {
  /**
   * The captured fields go in fixed order.
   */
  @Composable
  operator fun invoke(): Unit = CrystalTracklistTimelineCanvas(tracks,
      activeIndex, positionSec, durationSec, modifier, flags, flags2)
}

// The timeline bar: positionSec of durationSec seconds, a tick per timed track, activeIndex active.
@Composable
internal fun CrystalTracklistTimelineCanvas(tracks: List<TracklistTrack>, activeIndex: Int, positionSec: Long, durationSec: Long, modifier: Modifier, flags: Int = 0, flags2: Int = 0) {
  Canvas(modifier = modifier, onDraw = CrystalTracklistTimelineDraw(positionSec, durationSec, tracks, activeIndex))
}
