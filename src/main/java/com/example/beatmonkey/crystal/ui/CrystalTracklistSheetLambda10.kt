/*
 * Holds the values a composable callback needs and, when called with a Composer and an Int, passes
 * all of them on to invokeLambda10.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Function2<androidx.compose.runtime.Composer,Int,kotlin.Unit>
class CrystalTracklistSheetLambda10(
  private val tracks: List<TracklistTrack>,
  private val index: Int,
  private val primary: Long,
  private val secondary: Long,
  private val modifier: Modifier,
  private val flags: Int,
  private val flags2: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The captured fields go first in fixed order, then the Composer and Int arguments last.
   */
  override fun invoke(p1: Composer, p2: Int): Unit = invokeLambda10(tracks,
      index, primary, secondary, modifier, flags, flags2, p1, p2)
}
