/*
 * Renders one saved track moment row by index. It reads the pending-outbox key set from shared
 * state and decides whether this moment is still pending. It wraps the open, play and remove
 * callbacks in remembered per-moment action objects, then passes them to RecordBagTrackMomentRow.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot

internal class RecordBagTrackMomentItemsContent(
    private val items: List<TrackMomentSnapshot>,
    private val onOpenSet: (String) -> Unit,
    private val playMomentAction: (TrackMomentSnapshot) -> Unit,
    private val removeMomentAction: (TrackMomentSnapshot) -> Unit,
    private val pendingMomentOutboxKeysDelegate: State<Set<String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as TrackMomentSnapshot
        // Reading State.value inside the composable subscribes this row, so it recomposes whenever
        // the pending key set changes.
        val pendingMomentOutboxKeys = pendingMomentOutboxKeysDelegate.value
        val pendingOutbox = isTrackMomentPendingOutbox(
            moment = item,
            pendingMomentOutboxKeys = pendingMomentOutboxKeys
        )
        // Falls back to mediaId when setId is empty or only whitespace; for example, a setId of "
        // " opens mediaId instead.
        val targetSetId = item.setId.ifBlank { item.mediaId }
        // Keyed on targetSetId rather than on the whole item, so a new snapshot with the same
        // target reuses the existing action.
        val openMoment = remember(targetSetId, onOpenSet) {
            RecordBagTrackMomentOpenAction(targetSetId = targetSetId, onOpenSet = onOpenSet)
        }
        val playMoment = remember(playMomentAction, item) {
            RecordBagTrackMomentPlayAction(playMomentAction = playMomentAction, moment = item)
        }
        val removeMoment = remember(removeMomentAction, item) {
            RemoveMomentAction(removeMomentAction = removeMomentAction, moment = item)
        }
        RecordBagTrackMomentRow(
            moment = item,
            pendingOutbox = pendingOutbox,
            onOpenSet = openMoment,
        onPlayMoment = playMoment,
        onRemoveMoment = removeMoment
    )
    }
}
