/*
 * Captures every argument of one dig home screen call, including the changed, changed1 and
 * defaults values, so the call can be replayed later as a (Composer, Int) function. Each invoke
 * forwards these fixed values to restartDigHomeScreen, adding the composer and flags it is given.
 * Because the fields never change after construction, every replay passes the same arguments.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.SavedPlaybackState

// Holds the screen's arguments and hands them, with the composer, to restartDigHomeScreen.
class DigHomeScreenRestartLambda(
    val viewModel: LivesetViewModel,
    val liveset: LivesetItem,
    val isPlaying: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val tracklist: TracklistResponse,
    val savedPlaybackState: SavedPlaybackState,
    val onRecentlyPlayedPlay: Function1<*, *>,
    val onRecentlyPlayedSelect: Function1<*, *>,
    val onPlayLiveset: (LivesetItem, Long) -> Unit,
    val onTogglePlayPause: () -> Unit,
    val onExpandPlayer: () -> Unit,
    val scrollConnection: NestedScrollConnection,
    val modifier: Modifier,
    val onSelect: Function1<*, *>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The argument order must match restartDigHomeScreen's parameter list exactly, with composer and
   * flags placed after the stored values; nothing is transformed on the way through.
   */
  override fun invoke(composer: Composer, flags: Int) = restartDigHomeScreen(
    viewModel,
    liveset,
    isPlaying,
    positionMs,
    durationMs,
    tracklist,
    savedPlaybackState,
    onRecentlyPlayedPlay,
    onRecentlyPlayedSelect,
    onPlayLiveset,
    onTogglePlayPause,
    onExpandPlayer,
    scrollConnection,
    modifier,
    onSelect,
    changed,
    changed1,
    defaults,
    composer,
    flags,
  )
}
