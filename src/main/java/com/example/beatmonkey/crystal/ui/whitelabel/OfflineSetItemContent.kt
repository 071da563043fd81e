/*
 * Renders one row of the offline sets list for a given index. It reads the set, works out whether
 * it is current and playing and its formatted size, and then hands these and three click handlers
 * to OfflineSetRow. The handlers are remembered in separate replace groups, so each has its own
 * slot. The groups and remembered-value reads must run in the same order on every composition so
 * that each read finds its own value.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

import com.example.beatmonkey.crystal.data.LivesetItem

class OfflineSetItemContent(
    private val items: List<LivesetItem>,
    private val currentPlayingSet: LivesetItem?,
    private val sizeBySetId: Map<String, Long>,
    private val isPlaying: Boolean,
    private val onOpenSet: (String) -> Unit,
    private val onTogglePlayPause: () -> Unit,
    private val onPlayFromPosition: (LivesetItem, Long?) -> Unit,
    private val pendingDeleteSet: MutableState<LivesetItem?>
): @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        // With no current set, null is compared with the id and the result is false.
        val isCurrent = currentPlayingSet?.id == it.id
        // Sets missing from the size map are shown as 0 bytes.
        val size = formatStorageBytes(sizeBySetId[it.id] ?: 0L)
        // The row shows as playing only for the current set while playback runs.
        val isPlayingNow = isCurrent && isPlaying
        // Each callback is remembered and rebuilt only when one of its inputs changes. isCurrent
        // is an input of the primary one, because it fixes whether it toggles or starts playback.
        val onOpen = remember(onOpenSet, it) { OpenStorageSetAction(onOpenSet, it) }
        val primaryAction = remember(isCurrent, onTogglePlayPause, onPlayFromPosition, it) {
            PlayOrToggleListAction(isCurrent, onTogglePlayPause, onPlayFromPosition, it)
        }
        // Clicking stores the set in pendingDeleteSet so that whatever reads that state can ask
        // for confirmation.
        val secondaryAction = remember(it) { DeleteSetAction(it, pendingDeleteSet) }
        OfflineSetRow(it, size, isCurrent, isPlayingNow, onOpen, primaryAction, secondaryAction)
    }
}
