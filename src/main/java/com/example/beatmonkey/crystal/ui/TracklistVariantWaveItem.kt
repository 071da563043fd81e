/*
 * Renders one row of a lazy track list as a composable function object that receives the item
 * scope and an index. It looks up the track, marks it active when its index equals
 * activeTrackIndex, binds the callbacks to that track, and hands everything to CrystalTrackItem.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.beatmonkey.crystal.ui.components.CrystalTrackItem

internal class TracklistVariantWaveItem(
    private val items: List<TracklistTrack>,
    private val activeTrackIndex: Int,
    private val currentPlaybackSec: Long,
    private val totalDurationSec: Long,
    private val tracklist: List<TracklistTrack>,
    private val onTrackClick: (TracklistTrack) -> Unit,
    private val onTrackLongClick: (TracklistTrack, Int) -> Unit,
    private val handleShare: (TracklistTrack) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // This throws if index falls outside items, so the lazy list's item count must match
        // items.size.
        val track = items[index]
        val isActive = index == activeTrackIndex
        // Keyed on the callback and track, this lambda stays the same across recompositions until
        // one of them changes.
        val onClick = remember(onTrackClick, track) { { onTrackClick(track) } }
        // The index is also a key because the long-click callback receives the row position.
        val onLongClick =
            remember(onTrackLongClick, track, index) { { onTrackLongClick(track, index) } }
        val onShare = remember(handleShare, track) { { handleShare(track) } }
        CrystalTrackItem(
            track = track,
            isActive = isActive,
            currentPosition = currentPlaybackSec,
            totalDuration = totalDurationSec,
            tracks = tracklist,
            index = index,
            onTrackClick = onClick,
            onTrackLongClick = onLongClick,
            onShareClick = onShare,
            modifier = with(itemScope) { Modifier.animateItem() },
        )
    }
}
