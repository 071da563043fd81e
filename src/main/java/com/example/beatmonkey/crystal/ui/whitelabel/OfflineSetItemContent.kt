/*
 * Renders one row of the offline sets list for a given index. It reads the set, works out whether
 * it is current and playing and its formatted size, and then hands these and three click handlers
 * to OfflineSetRow. The handlers are remembered in separate replace groups, so each has its own
 * slot. The groups and remembered-value reads must run in the same order on every composition so
 * that each read finds its own value.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller gives no flags for the scope, the composer is asked, and 4 is added if
        // it changed or 2 if it is the same.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // The index is handled the same way, adding 32 if it changed or 16 if it is the same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // With changed = 128 and neither input changed, dirty = 146 and the row is skipped. Had
        // the index changed, dirty = 162 and 162 and 0x93 = 130, so the row composes again.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val it = items[index]
            composer.startReplaceGroup(-437829606)
            // With no current set, null is compared with the id and the result is false.
            val isCurrent = currentPlayingSet?.id == it.id
            // Sets missing from the size map are shown as 0 bytes.
            val sizeBytes = sizeBySetId[it.id] ?: 0L
            val size = formatStorageBytes(sizeBytes)
            // The row shows as playing only for the current set while playback runs.
            val isPlayingNow = isCurrent && isPlaying

            // Each callback is remembered and rebuilt only when one of its inputs changes.
            composer.startReplaceGroup(817174079)
            // The handler is rebuilt when the callback or the set changes, and Composer.Empty
            // means this slot has never been written.
            val openChanged = composer.changed(onOpenSet) or composer.changed(it)
            var openValue = composer.rememberedValue()
            if (openChanged || openValue == Composer.Empty) {
                openValue = OpenStorageSetAction(onOpenSet, it)
                composer.updateRememberedValue(openValue)
            }
            val onOpen = openValue as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(817176407)
            // isCurrent is an input as well, because the handler fixes at build time whether it
            // toggles or starts playback.
            val primaryChanged = composer.changed(isCurrent) or composer.changed(onTogglePlayPause) or
                composer.changed(onPlayFromPosition) or composer.changed(it)
            var primaryValue = composer.rememberedValue()
            if (primaryChanged || primaryValue == Composer.Empty) {
                primaryValue = PlayOrToggleListAction(
                    isCurrent,
                    onTogglePlayPause,
                    onPlayFromPosition,
                    it
                )
                composer.updateRememberedValue(primaryValue)
            }
            val primaryAction = primaryValue as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(817182468)
            // Keyed only on the set; clicking stores the set in pendingDeleteSet so that whatever
            // reads that state can ask for confirmation.
            val secondaryChanged = composer.changed(it)
            var secondaryValue = composer.rememberedValue()
            if (secondaryChanged || secondaryValue == Composer.Empty) {
                secondaryValue = DeleteSetAction(it, pendingDeleteSet)
                composer.updateRememberedValue(secondaryValue)
            }
            val secondaryAction = secondaryValue as () -> Unit
            composer.endReplaceGroup()

            OfflineSetRow(
                it,
                size,
                isCurrent,
                isPlayingNow,
                onOpen,
                primaryAction,
                secondaryAction,
                composer,
                0
            )
            // Closes the group opened before the row's values were derived, and it must pair with
            // that start.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
