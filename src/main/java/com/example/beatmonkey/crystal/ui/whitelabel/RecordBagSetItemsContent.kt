/*
 * Renders one set row by index. It derives the row's current, playing, favorite and download flags
 * from the values given to the constructor. Each callback is wrapped in a remembered action object
 * bound to the selected set, and everything is passed to RecordBagSetRow.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem

internal class RecordBagSetItemsContent(
    private val items: List<LivesetItem>,
    private val currentPlayingSet: LivesetItem?,
    private val downloadStatusMap: Map<String, DownloadStatus>,
    private val isPlaying: Boolean,
    private val favoriteIds: Set<String>,
    private val onOpenSet: (String) -> Unit,
    private val onTogglePlayPause: () -> Unit,
    private val onPlayFromPosition: (LivesetItem, Long?) -> Unit,
    private val onToggleFavorite: (LivesetItem) -> Unit,
    private val onRetryDownload: (LivesetItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val selectedSet = items[index] as LivesetItem
        // Compares by id, so a different instance of the same set still counts as current; a null
        // currentPlayingSet makes the left side null.
        val isCurrent = currentPlayingSet?.id == selectedSet.id
        // Sets missing from the map are treated as NOT_DOWNLOADED.
        val status = downloadStatusMap[selectedSet.id] ?: DownloadStatus.NOT_DOWNLOADED
        // The row shows playing only when it is the current set, so isPlaying alone never marks
        // other rows as playing.
        val playingSelected = isCurrent && isPlaying
        val isFavorite = favoriteIds.contains(selectedSet.id)
        val openSet = remember(onOpenSet, selectedSet) {
            OpenSetItemAction(onOpenSet = onOpenSet, set = selectedSet)
        }
        // The action captures isCurrent, so isCurrent is a key here; without it, a stale value
        // would survive after this set gains or loses current status.
        val togglePlay = remember(isCurrent, onTogglePlayPause, onPlayFromPosition, selectedSet) {
            PlayOrToggleAction(
                isCurrent = isCurrent,
                onTogglePlayPause = onTogglePlayPause,
                onPlayFromPosition = onPlayFromPosition,
                set = selectedSet
            )
        }
        val toggleFavorite = remember(onToggleFavorite, selectedSet) {
            ToggleFavoriteAction(onToggleFavorite = onToggleFavorite, set = selectedSet)
        }
        // Like the other actions, this one is rebuilt only when the callback or the selected set
        // changes.
        val retryDownload = remember(onRetryDownload, selectedSet) {
            RetryDownloadAction(onRetryDownload = onRetryDownload, set = selectedSet)
        }
        RecordBagSetRow(
            set = selectedSet,
            isCurrent = isCurrent,
            isPlaying = playingSelected,
            isFavorite = isFavorite,
            downloadStatus = status,
            onOpenSet = openSet,
            onTogglePlay = togglePlay,
            onToggleFavorite = toggleFavorite,
            onRetryOfflineDownload = retryDownload
        )
    }
}
