/*
 * Holds the track list, position, two Long values, album details, liveset, view model, callbacks
 * and three flag words. When called with a Composer and an Int, it forwards all of them to
 * invokeLambda2.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.runtime.Composer
import com.example.beatmonkey.crystal.data.LivesetItem

// Function2<androidx.compose.runtime.Composer,Int,kotlin.Unit>
class CrystalTracklistSheetLambda2(
  private val tracks: List<TracklistTrack>,
  private val index: Int,
  private val primary: Long,
  private val secondary: Long,
  private val albumId: String,
  private val albumTitle: String,
  private val albumArtist: String,
  private val liveset: LivesetItem,
  private val viewModel: LivesetViewModel,
  private val onSelect: Function1<TracklistSelection, Unit>,
  private val content: Function2<*, *, *>,
  private val onConfirm: Function1<Int, Unit>,
  private val flags: Int,
  private val flags2: Int,
  private val flags3: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Argument order must line up with invokeLambda2's parameters. The star-projected content
   * function is passed on unchanged, and the Composer and Int go last.
   */
  override fun invoke(p1: Composer, p2: Int): Unit = invokeLambda2(tracks,
      index, primary, secondary, albumId, albumTitle, albumArtist, liveset, viewModel, onSelect,
      content, onConfirm, flags, flags2, flags3, p1, p2)
}
