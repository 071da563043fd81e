/*
 * Captures every argument of one dig home screen call, including the changed, changed1 and
 * defaults values, so the call can be replayed later as a (Composer, Int) function. Each invoke
 * forwards these fixed values to restartDigHomeScreen, adding the composer and flags it is given.
 * Because the fields never change after construction, every replay passes the same arguments.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.SavedPlaybackState

// Holds the screen's arguments and replays the DigHomeScreen call with them.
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
) : @Composable () -> Unit {
  /** Replays the stored arguments in DigHomeScreen's parameter order. */
  @Suppress("UNCHECKED_CAST")
  @Composable
  override fun invoke() = DigHomeScreen(
    viewModel,
    liveset,
    isPlaying,
    positionMs,
    durationMs,
    tracklist,
    savedPlaybackState,
    onRecentlyPlayedPlay as (String) -> Unit,
    onRecentlyPlayedSelect as (CatalogueLaunchRequest) -> Unit,
    { set, startMs -> onPlayLiveset(set, startMs ?: 0L) },
    onTogglePlayPause,
    onExpandPlayer,
    scrollConnection,
    modifier,
    onSelect as (String) -> Unit,
  )
}
