/*
 * Renders one cue card row of a lazy list. The list calls this object with an index, and it takes
 * that entry from items. It then builds the card's click actions from the playback callbacks and
 * state it was given. Finally it passes those actions, with the album and timeline data, to
 * SetCueCard.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.LivesetViewModel

class SetCueCardItemContent(
    private val items: List<SetCueCardModel>,
    private val albumId: String,
    private val crateItem: CrateItem,
    private val effectiveTimelineDurationSec: Long,
    private val trackSpans: List<SetTrackSpan>,
    private val markedAsPlayedLocally: MutableState<Boolean>,
    private val isCurrentSet: Boolean,
    private val onSeekCurrentToMs: (Long) -> Unit,
    private val isPlaying: Boolean,
    private val onTogglePlayPause: () -> Unit,
    private val resolvedOfflineTrack: LivesetItem?,
    private val onPlayLiveset: (LivesetItem, Long) -> Unit,
    private val resolvedLiveset: LivesetItem?,
    private val viewModel: LivesetViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, so the list's item count has to equal items.size; with
        // three items, only indices 0 to 2 are valid.
        val item = items[index]
        // The click handler is rebuilt only when one of its captured inputs changes.
        val actions =
            remember(
                markedAsPlayedLocally,
                isCurrentSet,
                onSeekCurrentToMs,
                isPlaying,
                onTogglePlayPause,
                resolvedOfflineTrack,
                onPlayLiveset,
                resolvedLiveset,
                viewModel,
                albumId,
                item,
            ) {
                // markedAsPlayedLocally is passed as the state holder itself, not as its current
                // Boolean. This lets the action read or write the shared played flag later.
                setCueCardAction(
                    item = item,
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
                )
            }
        // The catalog shown on the card comes from crateItem.catNo. crateItem, the timeline
        // duration and trackSpans are not remember keys because they feed only the card, never the
        // actions.
        SetCueCard(
            item = item,
            albumId = albumId,
            selectedAlbumCatalog = crateItem.catNo,
            effectiveTimelineDurationSec = effectiveTimelineDurationSec,
            trackSpans = trackSpans,
            actions = actions,
        )
    }
}
