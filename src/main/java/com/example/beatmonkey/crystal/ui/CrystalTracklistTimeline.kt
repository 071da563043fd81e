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
  private val index: Int,
  private val primary: Long,
  private val secondary: Long,
  private val modifier: Modifier,
  private val flags: Int,
  private val flags2: Int,
) {
  /**
   * The captured fields go in fixed order.
   */
  @Composable
  operator fun invoke(): Unit = CrystalTracklistTimelineCanvas(tracks,
      index, primary, secondary, modifier, flags, flags2)
}

// The timeline bar: position primary of secondary seconds, a tick per timed track, index active.
@Composable
internal fun CrystalTracklistTimelineCanvas(tracks: List<TracklistTrack>, index: Int, primary: Long, secondary: Long, modifier: Modifier, flags: Int = 0, flags2: Int = 0) {
  Canvas(modifier = modifier, onDraw = CrystalTracklistTimelineDraw(primary, secondary, tracks, index))
}
