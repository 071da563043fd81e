/*
 * Draws the set row at a given index of a lazy list and skips the work when Compose reports that
 * nothing changed. The item is cast to CatalogueSetItem and passed to SetRow. SetRow also gets a
 * remembered SetRowOpenAction built from the item, the current play state, the player callbacks
 * and the view model. The action is kept across recompositions and rebuilt only when one of those
 * seven inputs changes.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import com.example.beatmonkey.crystal.ui.LivesetViewModel

/** Renders one set row of the catalogue's set list. */
class SetListItemContent(
    private val items: List<Any?>,
    private val onOpenSet: (CatalogueSetItem) -> Unit,
    private val isPlaying: Boolean,
    private val onTogglePlayPause: () -> Unit,
    private val onExpandPlayer: () -> Unit,
    private val onPlayLiveset: (com.example.beatmonkey.crystal.data.LivesetItem, Long?) -> Unit,
    private val viewModel: LivesetViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as CatalogueSetItem
        val onClick = remember(onOpenSet, item, isPlaying, onTogglePlayPause, onExpandPlayer, onPlayLiveset, viewModel) {
            SetRowOpenAction(onOpenSet, item, isPlaying, onTogglePlayPause, onExpandPlayer, onPlayLiveset, viewModel)
        }
        SetRow(item, onClick)
    }
}

/** A tap on a catalogue set row: plays, resumes or expands as resolveCatalogueSetTapAction decides. */
internal class SetRowOpenAction(
    private val onOpenSet: (CatalogueSetItem) -> Unit,
    private val item: CatalogueSetItem,
    private val isPlaying: Boolean,
    private val onTogglePlayPause: () -> Unit,
    private val onExpandPlayer: () -> Unit,
    private val onPlayLiveset: (com.example.beatmonkey.crystal.data.LivesetItem, Long?) -> Unit,
    private val viewModel: LivesetViewModel,
) : () -> Unit {
    override fun invoke() {
        when (val action = resolveCatalogueSetTapAction(item, isPlaying)) {
            is CatalogueSetTapAction.PlayOfflineTrack -> onPlayLiveset(action.track, action.startPositionMs)
            is CatalogueSetTapAction.PlayAlbum -> viewModel.playAlbum(action.albumId, startPositionMs = action.startPositionMs)
            is CatalogueSetTapAction.ResumeOrExpandCurrent -> {
                if (action.shouldResume) onTogglePlayPause()
                onExpandPlayer()
            }
        }
    }
}
