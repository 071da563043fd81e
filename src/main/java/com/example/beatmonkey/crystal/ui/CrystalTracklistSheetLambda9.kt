/*
 * Holds two Long values, the track list and an index, and forwards them with the DrawScope to
 * invokeLambda9 when drawing.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

// Function1<androidx.compose.ui.graphics.drawscope.DrawScope,kotlin.Unit>
class CrystalTracklistSheetLambda9(
  private val primary: Long,
  private val secondary: Long,
  private val tracks: List<TracklistTrack>,
  private val index: Int,
) : Function1<DrawScope, Unit> {
  /**
   * The DrawScope is passed as the final argument.
   */
  override fun invoke(p1: DrawScope): Unit = invokeLambda9(primary,
      secondary, tracks, index, p1)
}
