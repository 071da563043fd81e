/*
 * Click handler for a set cue card that holds the playback state, callbacks and view model it was
 * built with. When invoked, it passes them all unchanged to playOrSeekThisSet, with the card's
 * playStartMs as the start position.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.LivesetViewModel

/**
 * Every field is a val fixed at construction, so a new instance is needed whenever isCurrentSet or
 * isPlaying changes, or invoke acts on stale values.
 */
internal class PlayOrSeekCueAction(
    private val cue: SetCueCardModel,
    private val isCurrentSet: Boolean,
    private val onSeekCurrentToMs: (Long) -> Unit,
    private val isPlaying: Boolean,
    private val onTogglePlayPause: () -> Unit,
    private val resolvedOfflineTrack: LivesetItem?,
    private val onPlayLiveset: (LivesetItem, Long) -> Unit,
    private val resolvedLiveset: LivesetItem,
    private val viewModel: LivesetViewModel,
    private val albumId: String,
    private val markedAsPlayedLocally: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        playOrSeekThisSet(
            isCurrentSet = isCurrentSet,
            onSeekCurrentToMs = onSeekCurrentToMs,
            isPlaying = isPlaying,
            onTogglePlayPause = onTogglePlayPause,
            resolvedOfflineTrack = resolvedOfflineTrack,
            onPlayLiveset = onPlayLiveset,
            resolvedLiveset = resolvedLiveset,
            viewModel = viewModel,
            albumId = albumId,
            markedAsPlayedLocally = markedAsPlayedLocally,
            startPositionMs = cue.playStartMs,
        )
    }
}
